/*
 * Read-only inline alias exposing the holder's mTextGroup3 text view.
 */
package cz.zalnevia.magent.order

import android.widget.TextView

internal val FragmentOrderEdit.OrderEditViewHolder.GroupItemTextGroup3: TextView inline get() = mTextGroup3
