/*
 * Describes one survey question stored in tblQuestion and decides whether a visit has answered it
 * completely. The Flags column packs the question type as uppercase letters and the comment rules
 * as lowercase letters, and getType and getMandatoryFlags split them by case. isQuestionCompleted
 * loads the value and comment answer rows from DaoQuestionaire and checks the value by type. It
 * then checks the comment against the flags, reading DaoQuestionSel items for list questions.
 */
package cz.zalnevia.magent.visit

import android.content.ContentValues

import cz.zalnevia.magent.data.DaoLiveData

class DaoQuestion(cv: ContentValues? = null): DaoLiveData("tblQuestion", cv)
{
    var mIDQuestion by StringDelegate()
    var mName by StringDelegate()
    var mFlags by StringNullDelegate()
    var mDefValue by StringNullDelegate()
    var mComment by StringNullDelegate()

    companion object
    {
        const val IDQuestion = "IDQuestion"
        const val Name = "Name"
        const val Flags = "Flags"
        const val DefValue = "DefValue"
        const val Comment = "Comment"

        // Question types
        const val TypeString = "S"
        // Type letters are uppercase and rule flags lowercase, which is what lets getType and
        // getMandatoryFlags separate them.
        const val TypeInteger = "I"
        const val TypeFloat = "F"
        const val TypeDate = "D"
        const val TypeYesNo = "B"
        const val TypeListSingle = "C"
        const val TypeListMulti = "M"

        // Comment requires flags
        const val CommentMandatoryNo = "n"
        const val CommentMandatoryYes = "y"
        const val CommentMandatory = "c"
        const val CommentHidden = "h"

        // Value requires flags
        const val ValueMandatory = "v"

        // Throws a NullPointerException when no row has this sqlid, so callers get either a
        // question or an exception.
        fun forSqlid(sqlid: Long): DaoQuestion
            { return forSqlid(DaoQuestion::class.java, sqlid)!! }
    }

    /**
     * Keeps only the uppercase letters of mFlags, so "Byc" gives "B". The result equals a Type
     * constant only when exactly one uppercase letter is present, and it is null when mFlags is
     * null.
     */
    fun getType(): String?
    {
        // Cut out uppercase flags
        return mFlags?.run { fold(StringBuilder()) { sb, c -> if(c.isUpperCase()) sb.append(c) else sb }.toString() }
    }

    /**
     * Keeps the lowercase letters, so "Byc" gives "yc". Flags with no lowercase letter give an
     * empty string, not null.
     */
    fun getMandatoryFlags(): String?
    {
        // Cut out lowercase flags
        return mFlags?.run { fold(StringBuilder()) { sb, c -> if(c.isLowerCase()) sb.append(c) else sb }.toString() }
    }

    fun isCommentHidden(): Boolean = mFlags?.contains(CommentHidden) == true

    fun isQuestionCompleted(idVisit: String, idResearch: String, idClient: String): Boolean
    {
        // Value
        fun value(q: DaoQuestionaire?): String? = q?.mData
        // A missing answer row, null data and zero-length data all count as empty.
        fun valueIsEmpty(q: DaoQuestionaire?): Boolean = value(q)?.length ?: 0 == 0
        fun valueIsYes(q: DaoQuestionaire?): Boolean = (value(q) == "1")
        fun valueIsNo(q: DaoQuestionaire?): Boolean = (value(q) == "0")
        // Comment
        fun commentIsEmpty(q: DaoQuestionaire?): Boolean = q?.mData?.length ?: 0 == 0

        fun validateValue(question: DaoQuestion, valueQ: DaoQuestionaire?): Boolean
        {
            return when(question.getType())
            {
                TypeListMulti -> true       // Empty value allowed, if all comments filled
                else -> !valueIsEmpty(valueQ)
            }
        }

        // The comment check runs whenever mandatory is non-null, which means whenever mFlags is
        // non-null, even without lowercase letters. A filled comment always passes.
        fun validateComment(mandatory: String?, question: DaoQuestion, commentQ: DaoQuestionaire?, valueQ: DaoQuestionaire?): Boolean
        {
            // Check comment if needed
            if(mandatory != null && commentIsEmpty(commentQ))
                when(question.getType())
                {
                    TypeListMulti ->
                        // Fails if any selected item requires a comment
                        { return value(valueQ)?.split(";")?.let { values ->
                            DaoQuestionSel.getListFor(question.mIDQuestion).none {
                              // The value is a ";"-separated list of item IDs, so with value "2;5"
                              // and item 5 flagged "c" the check fails. A missing value passes.
                              mandatoryCommentSel -> mandatoryCommentSel.isCommentMandatory && values.contains(mandatoryCommentSel.mIDItem)
                        } } ?: true }

                    // Passes unless the selected item exists and is flagged comment-mandatory, so
                    // a missing value or an unknown item passes.
                    TypeListSingle ->
                        // Selected item is not commentable
                        { return value(valueQ)?.let { DaoQuestionSel.getFor(question.mIDQuestion, it) }?.isCommentMandatory != true }

                    TypeYesNo ->
                        // Per flags
                        { return when  // Mandatory
                        {
                            // "c" requires a comment for any answer, "y" only for value "1" and
                            // "n" only for "0". For example, mandatory "y" with value "0" passes.
                            CommentMandatory in mandatory -> false
                            CommentMandatoryYes in mandatory && valueIsYes(valueQ) -> false
                            CommentMandatoryNo in mandatory && valueIsNo(valueQ) -> false
                            else -> true
                        } }

                    else -> return true     // No Comment specified
                }
            else
            // No mandatory flags or comment already filled
                return true
        }

        // Check Value
        val comment = DaoQuestionaire.getFor(idVisit, idClient, idResearch, mIDQuestion, DaoQuestionaire.TypeComment)
        // DaoQuestionaire.getFor takes client before research, unlike the parameter order of this
        // method.
        val value = DaoQuestionaire.getFor(idVisit, idClient, idResearch, mIDQuestion, DaoQuestionaire.TypeValue)

        // Validating question state against flags
        return validateValue(this, value) && validateComment(getMandatoryFlags(), this, comment, value)
    }

    fun isValid(): Boolean
        { return true }
}
