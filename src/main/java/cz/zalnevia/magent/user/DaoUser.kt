/*
 * Maps rows of tblUser onto a typed record built on DaoLiveData, with companion constants giving
 * the column names. The companion finds users by UserUID or by row id, and getAdminAid returns the
 * UserAID of an admin user who has a PDA. A row id of 0 yields an in-memory record that never
 * touches the database. The user's role comes from the letters in Privilegia, and that role
 * decides which AIDs end up in aidList.
 */
package cz.zalnevia.magent.user

import android.content.ContentValues
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.extensions.toStringSet
import cz.zalnevia.magent.sql.SQLiteDateTime

/**
 * The optional ContentValues are handed to the base class together with the table name, and every
 * typed property below is nullable and backed by a delegate.
 */
class DaoUser(cv: ContentValues? = null) : DaoLiveData("tblUser", cv) {

    companion object {
        const val AidListDefault = "('*')"

        const val BirthDate = "BirthDate"
        const val Name = "Name"
        const val UserUID = "UserUID"
        const val Privilegia = "Privilegia"
        const val Password = "Password"
        const val Area = "Area"
        const val Comment = "Comment"
        const val MaxDiscount = "MaxDiscount"
        const val FirstName = "FirstName"
        const val LastName = "LastName"
        const val IDParent = "IDParent"
        const val Type = "Type"
        const val Phone = "Phone"
        const val Mobile = "Mobile"
        const val EMail = "EMail"
        const val HasPDA = "HasPDA"
        const val Street = "Street"
        const val City = "City"
        const val ZIP = "ZIP"
        const val Country = "Country"
        const val GPS_LAT = "GPS_LAT"
        const val GPS_LON = "GPS_LON"
        const val UserAID = "UserAID"
        const val IDCCenter = "IDCCenter"

        @JvmStatic
        fun forUserUID(idUser: String): DaoUser? {
            // Matches the UserUID column against idUser through DaoRowid.getWhere, and the result
            // is nullable.
            return DaoRowid.getWhere(DaoUser::class.java, "tblUser", EntityQuery.builder(UserUID), idUser)
        }

        @JvmStatic
        fun forSqlid(sqlid: Long): DaoUser? {
            // Sqlid 0 stands for the built-in root administrator
            if (0L == sqlid) {
                // Only the id fields and the name are set, so mPrivilegia stays null and userType
                // resolves to User. As a result, aidList holds "ROOT" and "*".
                return DaoUser().apply {
                    this.mSqlid = 0
                    this.mAid = "ROOT"
                    this.mUid = "ROOT"
                    this.mUserAID = "ROOT"
                    this.mUserUID = "ROOT"
                    this.mName = "Administrator"
                }
            }
            // Any other id is loaded from tblUser through DaoRowid.forSqlid.
            return DaoRowid.forSqlid(DaoUser::class.java, sqlid)
        }

        fun getAdminAid(): String? {
            // LIKE '%A%' matches any Privilegia string that contains A, including "SA". With a
            // count of 2, the query below also filters on the current Db.aid. With a count of 0 or
            // 1, the AID filter is dropped.
            return if (EntityQuery.from("tblUser").where("Privilegia like '%A%'").selectCount() > 1) {
                EntityQuery.from("tblUser").where("AID=? and HasPDA=1 and Privilegia like '%A%'", Db.aid).selectString("UserAID")
            } else {
                EntityQuery.from("tblUser").where("HasPDA=1 and Privilegia like '%A%'").selectString("UserAID")
            }
        }

    }

    var mName: String? by StringNullDelegate()

    var mUserAID: String? by StringNullDelegate()

    var mUserUID: String? by StringNullDelegate()

    var mPrivilegia: String? by StringNullDelegate()

    var mPassword: String? by StringNullDelegate()

    var mComment: String? by StringNullDelegate()

    var mIDCCenter: String? by StringNullDelegate()

    var mMaxDiscount: Int? by IntNullDelegate()

    var mFirstName: String? by StringNullDelegate()

    var mLastName: String? by StringNullDelegate()

    var mIDParent: String? by StringNullDelegate()

    var mArea: String? by StringNullDelegate()

    var mType: String? by StringNullDelegate()

    var mPhone: String? by StringNullDelegate()

    var mMobile: String? by StringNullDelegate()

    var mEMail: String? by StringNullDelegate()

    var mBirthDate: SQLiteDateTime? by SQLiteDateTimeNullDelegate()

    var mHasPDA: Boolean? by BooleanNullDelegate()

    var mStreet: String? by StringNullDelegate()

    var mCity: String? by StringNullDelegate()

    var mZIP: String? by StringNullDelegate()

    var mCountry: String? by StringNullDelegate()

    var mGPS_LAT: Int? by IntNullDelegate()

    var mGPS_LON: Int? by IntNullDelegate()

    /**
     * Computed once on the first read, so later changes to mPrivilegia or mUserAID do not change
     * it. Admins get every UserAID in tblUser plus "*", Su gets an empty string, and everyone else
     * gets their own UserAID plus "*".
     */
    val aidList by lazy {
        when (userType) {
            eUserType.Admin -> {
                val userAids = EntityQuery.from("tblUser").selectStringList("UserAID").apply { add("*") }
                userAids.toStringSet()
            }
            eUserType.Su -> {
                ""
            }
            else -> {
                val userAids = arrayListOf<String?>().apply {
                    add(mUserAID)
                    add("*")
                }
                (userAids as ArrayList<String>).toStringSet()
            }
        }
    }

    /**
     * Recomputed on every read, and S is checked before A. For example, "AS" gives Su, "A" gives
     * Admin, and null or "" gives User.
     */
    val userType: eUserType
        get() =
            if (mPrivilegia?.contains("S") == true) {
                eUserType.Su
            } else if (mPrivilegia?.contains("A") == true) {
                eUserType.Admin
            } else {
                eUserType.User
            }
}
