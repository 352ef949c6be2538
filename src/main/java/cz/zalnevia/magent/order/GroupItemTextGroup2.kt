/*
 * Read-only inline alias exposing the holder's mTextGroup2 text view.
 */
package cz.zalnevia.magent.order

import android.widget.TextView

internal val FragmentOrderEdit.OrderEditViewHolder.GroupItemTextGroup2: TextView inline get() = mTextGroup2
