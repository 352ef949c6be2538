/*
 * Stores one answer row in tblQuestionaire for a visit, research, client and question. IDType
 * tells the value row apart from the comment row, and DaoQuestion fetches both through getFor.
 */
package cz.zalnevia.magent.visit

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData

class DaoQuestionaire(cv: ContentValues? = null): DaoLiveData("tblQuestionaire", cv)
{
    var mIDVisit by StringDelegate()
    var mIDResearch by StringDelegate()
    var mIDClient by StringDelegate()
    var mIDQuestion by StringDelegate()
    var mIDType by StringDelegate()
    var mData by StringNullDelegate()

    companion object
    {
        const val IDVisit = "IDVisit"
        const val IDResearch = "IDResearch"
        const val IDClient = "IDClient"
        const val IDQuestion = "IDQuestion"
        const val IDType = "IDType"
        const val Data = "Data"

        const val TypeValue = "V"
        const val TypeComment = "C"

        // Arguments follow the query column order of visit, client, research, question and type.
        // Returns null when no row matches.
        fun getFor(idVisit: String, idClient: String, idResearch: String, idQuestion: String, idType: String): DaoQuestionaire?
            { return getWhere(DaoQuestionaire::class.java, "tblQuestionaire", EntityQuery.builder(IDVisit).and(IDClient).and(IDResearch).and(IDQuestion).and(IDType), *arrayOf(idVisit, idClient, idResearch, idQuestion, idType)) }
    }

    /**
     * Yes is stored as "1" and no as "0". Any other data, including null, counts as neither.
     */
    val isYes: Boolean
        get() { return (mData == "1") }

    val isNo: Boolean
        get() { return (mData == "0") }
}
