/*
 * Holds one selectable item of a list question from tblQuestionSel, keyed by question and item
 * IDs. DaoQuestion reads these rows to decide whether a chosen item demands a comment.
 */
package cz.zalnevia.magent.visit

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData

import java.util.ArrayList

class DaoQuestionSel(cv: ContentValues? = null): DaoLiveData("tblQuestionSel", cv)
{
    var mIDQuestion by StringDelegate()
    var mIDItem by StringDelegate()
    var mFlags by StringNullDelegate()
    var mName by StringNullDelegate()

    companion object
    {
        const val IDQuestion = "IDQuestion"
        const val IDItem = "IDItem"
        const val Flags = "Flags"
        const val Name = "Name"

        const val CommentMandatory = "c"

        // Returns every item row whose IDQuestion matches, which the multi-choice check scans.
        fun getListFor(idQuestion: String): ArrayList<DaoQuestionSel>
            { return getListWhere(DaoQuestionSel::class.java, "tblQuestionSel", EntityQuery.builder(IDQuestion), *arrayOf(idQuestion)) }

        fun getFor(idQuestion: String, idItem: String): DaoQuestionSel?
            { return getWhere(DaoQuestionSel::class.java, "tblQuestionSel", EntityQuery.builder(IDQuestion).and(IDItem), *arrayOf(idQuestion, idItem)) }
    }

    /**
     * True when the item's flags contain "c". Null flags mean no comment is required.
     */
    val isCommentMandatory get() = mFlags?.contains(CommentMandatory) == true
}
