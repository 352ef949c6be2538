/*
 * Read-only inline alias exposing the holder's mTextGroup4 text view.
 */
package cz.zalnevia.magent.order

import android.widget.TextView

internal val FragmentOrderEdit.OrderEditViewHolder.GroupItemTextGroup4: TextView inline get() = mTextGroup4
