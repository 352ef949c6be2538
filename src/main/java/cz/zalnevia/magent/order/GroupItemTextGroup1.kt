/*
 * Read-only inline alias exposing the holder's mTextGroup1 text view.
 */
package cz.zalnevia.magent.order

import android.widget.TextView

internal val FragmentOrderEdit.OrderEditViewHolder.GroupItemTextGroup1: TextView inline get() = mTextGroup1
