/*
 * Handles OK in the comment dialog by showing the edited text on the card and saving it to the
 * photo row with update.
 */
package cz.zalnevia.magent.visit

import android.content.DialogInterface
import android.widget.EditText

internal class PhotoCommentSaver(private val owner: ItemLongClickListener, private val input: EditText, private val dao: DaoPhoto) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        val text = input.text
        val holder = owner.viewHolder as FragmentVisitPhoto<*>.PhotoViewHolder
        holder.mComment.text = text
        dao.mComment = text.toString()
        dao.update()
    }
}
