/*
 * Maps a tblPhoto row that links a picture to a visit, a client and an optional research, tagged
 * with a type such as the visit or merchandising value. initNew fills a new row, and the companion
 * holds column names, type values and an argument key.
 */
package cz.zalnevia.magent.visit

import android.content.ContentValues

import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoLiveData

class DaoPhoto(cv: ContentValues? = null) : DaoLiveData("tblPhoto",cv) {

    var mIDType by DaoBase.StringNullDelegate()
    var mIDVisit: String? by DaoBase.StringNullDelegate()
    var mIDClient by DaoBase.StringNullDelegate()
    var mIDResearch: String? by DaoBase.StringNullDelegate()
    var mName by DaoBase.StringNullDelegate()
    var mComment by DaoBase.StringNullDelegate()

    fun initNew(
            idType: String?, idVisit: String, idClient: String, idResearch: String?,
            pictureName: String) {
        this.mIDType = idType
        this.mIDVisit = idVisit
        this.mIDClient = idClient
        this.mIDResearch = idResearch
        // The name is backslash-separated: TS.PHOTO, then the client ID, then the picture name.
        // For example, client "C1" with "a.png" gives TS.PHOTO\C1\a.png.
        this.mName = "${TS.PHOTO}\\$idClient\\${pictureName}"
    }

    companion object {
        const val IDType = "IDType"
        const val IDVisit = "IDVisit"
        const val IDClient = "IDClient"
        const val IDResearch = "IDResearch"
        const val Name = "Name"
        const val Comment = "Comment"

        const val TypeVisitPhoto = "Visit"
        const val TypeMerchandisingPhoto = "Merch"

        const val ARGS_IDType = "ARGS_IDType"
    }
}
