/*
 * Holds company records found by an online lookup as a list of nullable CompanyInfo entries. Each
 * entry keeps the raw text fields of one company and can either build a display address or copy
 * itself into a DaoClient.
 */
package cz.zalnevia.magent.ares

import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull

class CompanyDirectory : ArrayList<CompanyDirectory.CompanyInfo?>() {

    class CompanyInfo {

        @JvmField
        var mIco: String? = null

        @JvmField
        var mDic: String? = null

        @JvmField
        var mDate: String? = null

        @JvmField
        var mName: String? = null

        @JvmField
        var mUlice: String? = null

        @JvmField
        var mCisloPopisne: String? = null

        @JvmField
        var mSidlo: String? = null

        @JvmField
        var mMesto: String? = null

        @JvmField
        var mPsc: String? = null

        @JvmField
        var mZnacka: String? = null

        /**
         * A non-empty mSidlo is returned on its own. Otherwise street, house number, city and
         * postcode are joined with single spaces, for example "Main 12 Brno 60200".
         */
        val address: String?
            get() {
                if (!isnull(mSidlo)) return mSidlo
                return ifnull(mUlice) + " " + ifnull(mCisloPopisne) + " " + ifnull(mMesto) + " " + ifnull(mPsc)
            }

        /**
         * Name, ICO and DIC are copied as they are. The address follows the same mSidlo rule as
         * address. When mSidlo is used, mCity and mZIP are left untouched, so they keep whatever
         * the client already held. mName2 receives the date and mZnacka joined by a space.
         */
        fun assignTo(client: DaoClient) {
            client.mName = mName
            client.mICO = mIco
            client.mDIC = mDic
            if (!isnull(mSidlo)) client.mStreet = mSidlo else {
                client.mStreet = ifnull(mUlice) + " " + ifnull(mCisloPopisne)
                client.mCity = mMesto
                client.mZIP = mPsc
            }
            client.mName2 = ifnull(mDate) + " " + ifnull(mZnacka)
        }
    }
}
