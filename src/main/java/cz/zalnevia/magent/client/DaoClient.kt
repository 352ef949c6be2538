/*
 * Wraps one row of tblClient as a live DAO object, with column-name constants and typed delegated
 * properties that read and write the row's values. The companion loads clients by rowid, IDClient
 * or ICO, and starts navigation or phone-call intents for a client found by rowid. Its batch
 * geocoder walks every row, fills GPS from street and city, saves each row, and posts progress and
 * map reloads to the UI handler. Instances build display strings, cached existence checks against
 * related tables and the chain of parent IDs, and update and insert rebuild collation info after
 * the base write.
 */
package cz.zalnevia.magent.client

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.Collation
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.maps.FragmentMapBase
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.sql.MAQueryController

/**
 * Passing a ContentValues builds the object from existing values, as recursive does.
 */
class DaoClient(cv : ContentValues? = null) : DaoLiveData("tblClient", cv) {

    companion object {
        /**
         * Each constant below holds the column name of the same spelling, and these are the keys
         * passed to getAsString, EntityQuery.builder and the parent-field lookup.
         */
        const val IDClient = "IDClient"
        const val IDParent = "IDParent"
        const val AddressType = "AddressType"
        const val Type = "Type"
        const val Category = "Category"
        const val Flags = "Flags"
        const val Group1 = "Group1"
        const val Group2 = "Group2"
        const val State = "State"
        const val IDPriceList = "IDPriceList"
        const val IDDiscount = "IDDiscount"
        const val OrderDueDays = "OrderDueDays"
        const val DeliveryDays = "DeliveryDays"
        const val Name = "Name"
        const val Street = "Street"
        const val City = "City"
        const val Email = "Email"
        const val WWW = "WWW"
        const val Tel = "Tel"
        const val MobileTel = "MobileTel"
        const val Fax = "Fax"
        const val ZIP = "ZIP"
        const val Country = "Country"
        const val ICO = "ICO"
        const val DIC = "DIC"
        const val ICDPH = "ICDPH"
        const val ContactPerson = "ContactPerson"
        const val OpenHours = "OpenHours"
        const val BankID = "BankID"
        const val IBAN = "IBAN"
        const val SWIFT = "SWIFT"
        const val BankName = "BankName"
        const val Account = "Account"
        const val ProductList = "ProductList"
        const val Credit = "Credit"
        const val CreditActive = "CreditActive"
        const val Blocked = "Blocked"
        const val NotPaying = "NotPaying"
        const val IDPaymentType = "IDPaymentType"
        const val StockBlocked = "StockBlocked"
        /**
         * ParentName, ParentStreet, ParentCity and ParentZIP pair with Name, Street, City and ZIP,
         * and replaceParentFields copies them over those plain keys.
         */
        const val ParentName = "ParentName"
        const val ParentStreet = "ParentStreet"
        const val ParentCity = "ParentCity"
        const val ParentZIP = "ParentZIP"
        const val Name2 = "Name2"
        const val Name3 = "Name3"
        const val GlobalList = "GlobalList"
        const val MaxDiscount = "MaxDiscount"
        const val IDDistrType = "IDDistrType"
        const val Comment = "Comment"
        const val IDRegion = "IDRegion"
        const val IDDeliveryType = "IDDeliveryType"
        const val DefOrderType = "DefOrderType"
        const val GPS_LAT = "GPS_LAT"
        const val GPS_LON = "GPS_LON"
        const val ClientMRDRCode = "ClientMRDRCode"

        const val ARGS_IDClient = "ARGS_IDClient"
        /**
         * Codes stored in AddressType. isBillingAddress and isDeliveryAddress compare against them
         * exactly, so any other value, or null, counts as neither.
         */
        const val ADDRESS_TYPE_DELIVERY = "D"
        const val ADDRESS_TYPE_BILLING = "F"

        /**
         * Gives a fragment that is appended to mDaoIDTemplate, so a configured default price list
         * becomes part of a new client's defaults. For example, a setting of X gives
         * ";IDPriceList:X", and an unset value adds nothing.
         */
        fun getDefPriceList() : String {
            val defPriceList = Settings.getString("Forms\\form_client_detail\\IDPriceList")
            return if (!isnull(defPriceList)) ";IDPriceList:$defPriceList" else ""
        }

        fun isBillingAddress(addressType: String?): Boolean {
            return addressType == ADDRESS_TYPE_BILLING
        }

        fun forSqlid(sqlid: Long): DaoClient? {
            return DaoRowid.forSqlid(DaoClient::class.java, sqlid)
        }

        /**
         * A null id returns null at once, without running a query.
         */
        fun forIdClient(idClient: String?): DaoClient? {
            return idClient?.let { DaoRowid.getWhere(DaoClient::class.java, "tblClient", EntityQuery.builder(IDClient), idClient) }
        }

        fun forIco(ico: String?): DaoClient? {
            return EntityQuery.from("tblClient")
                .where(EntityQuery.builder(ICO), ico).selectDao(DaoClient::class.java)
        }

        /**
         * Reads only the IDParent column of the row with the given IDClient. getParentsList calls
         * it once per step up the chain.
         */
        fun getIDParentFor(idClient: String): String? {
            return EntityQuery.from("tblClient").where(EntityQuery.builder(IDClient), idClient)
                .selectString(IDParent)
        }

        /**
         * The getter reads Settings again on every access, so a changed setting takes effect
         * without a restart.
         */
        @Suppress("unused")
        val fSelectOnlyBranches: Boolean get() = !isnull(Settings.getInt("Forms\\form_client_list\\SelectOnlyBranches"))

        /**
         * Overwrites each plain key with its Parent-prefixed value when both are present, then
         * returns the same ContentValues it was given. For example, Name=Shop with ParentName=HQ
         * leaves Name=HQ. A key without a matching Parent column is left as it is. put only
         * targets keys already present, so the key set does not change while it is iterated.
         */
        fun replaceParentFields(cv : ContentValues) : ContentValues {
            val iter = cv.keySet().iterator()
            while (iter.hasNext()) {
                val key = iter.next()
                val keyParent = "Parent$key"
                if (cv.containsKey(keyParent)) cv.put(key, cv.getAsString(keyParent))
            }
            return cv
        }

        /**
         * Stored coordinates win when both are non-null and non-zero. Otherwise street and city
         * are sent as a query. With neither, it returns false before building any intent.
         */
        fun navigate(activity: AppCompatActivity?, sqlid: Long?) : Boolean {
            val client = DaoRowid.forSqlid(DaoClient::class.java, sqlid)
            if (client != null) {
                val gpsLat = client.mGPS_LAT
                val gpsLon = client.mGPS_LON
                // Coordinates are stored as integers scaled by 100000. For example, 5008804 and
                // 1442076 become "ll=50.08804, 14.42076". A zero in either field counts as
                // missing.
                val geoUri = if (gpsLat != null && gpsLat != 0 && gpsLon != null && gpsLon != 0) {
                    "ll=" + gpsLat.toDouble() / 100000.0 + ", " +
                            gpsLon.toDouble() / 100000.0
                } else if (client.mStreet != null && client.mCity != null) {
                    "q=" + ifnull(client.mStreet) + "," + ifnull(client.mCity)
                } else return false
                // A failure to start the activity is logged and falls through to return false. A
                // null activity still returns true, because the safe call skips startActivity.
                try {
                    val gmmIntentUri = Uri.parse("google.navigation:$geoUri")
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    activity?.startActivity(mapIntent)
                    return true
                } catch (e: Exception) {
                    LOG.e(client, e)
                }
            }
            return false
        }

        /**
         * phoneColumn names the column to dial, such as Tel or MobileTel. ACTION_CALL dials
         * directly and needs the call permission at runtime, so any exception, such as a
         * SecurityException, is logged and gives false.
         */
        fun call(activity: AppCompatActivity?, phoneColumn: String, sqlid: Long?) : Boolean {
            val client = DaoRowid.forSqlid(DaoClient::class.java, sqlid)
            if (client != null) {
                val phone = client.getAsString(phoneColumn)
                if (phone != null) {
                    try {
                        val callIntent = Intent(Intent.ACTION_CALL)
                        callIntent.data = Uri.parse("tel:$phone")
                        activity?.startActivity(callIntent)
                        return true
                    } catch (e: Exception) {
                        LOG.e(phone, e)
                    }
                }
            }
            return false
        }

        /**
         * Does the geocoding and database writes on the calling thread, and sends every UI change
         * through FragmentBase.handler.
         */
        fun assignClientPositionsFromAdress(fragment: FragmentMapBase<*>) {
            val cursor = EntityQuery.from("tblClient").select("sqlite_rowid")
            // use closes the cursor even when the loop returns early.
            if (cursor != null) cursor.use {
                // tsLastDB starts at the current time, so the first map reload waits the full
                // interval. tsLastMessage starts at 0, so the first row posts progress at once.
                var tsLastDB = System.currentTimeMillis()
                var tsLastMessage = 0L
                do {
                    // Stops as soon as the fragment is no longer resumed, for example when the
                    // user leaves the screen mid-run.
                    if (!fragment.isResumed) return
                    val client = DaoRowid.forSqlid(DaoClient::class.java, cursor.getLong(0))
                    if (client != null) {
                        try {
                            val tsCurrent = System.currentTimeMillis()
                            // progress message at most every 420 ms
                            if (tsCurrent - tsLastMessage > 420) {
                                tsLastMessage = tsCurrent
                                // Progress is position*100/count in integer math, so row 37 of 200
                                // shows 18.
                                FragmentBase.handler.post {
                                    fragment.setTitle(
                                        "P\u0159i\u0159azuji(${cursor.position * 100 / cursor.count})%")
                                    fragment.setSubTitle(ifnull(client.mName))
                                }
                            }
                            // Each row is geocoded and written back on its own, and update also
                            // rebuilds collation info. An exception on one row is logged, and the
                            // loop moves on to the next row.
                            client.assignLocationFromAddress()
                            client.update()
                            // map reload at most every 13420 ms
                            if (tsCurrent - tsLastDB > 13420) {
                                tsLastDB = tsCurrent
                                FragmentBase.handler.post {
                                    fragment.reloadContent {
                                        fragment.centerMap()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            LOG.e(cursor, e)
                        }
                    }
                } while (cursor.moveToNext())
            }
        }
    }

    /**
     * The default template has the getDefPriceList fragment appended, and Settings is read once
     * per constructed instance.
     */
    override var mDaoIDTemplateKey: String? = "Forms\\form_client_list\\IDTemplate"
    override var mDaoIDTemplate: String? = "IDClient:CL#R2#J3;State:N".plus(getDefPriceList())

    /**
     * Built once per instance by lazy, so later changes to mType, mCategory, mGroup1 or mGroup2 do
     * not show up in this map.
     */
    override val mDaoMap by lazy { mapOf("type" to type, "category" to category, "group1" to group1, "group2" to group2) }

    var mIDClient by DaoBase.StringNullDelegate()
    var mIDParent by DaoBase.StringNullDelegate()
    var mAddressType by DaoBase.StringNullDelegate()
    var mType by DaoBase.StringNullDelegate()
    var mCategory by DaoBase.StringNullDelegate()
    var mFlags by DaoBase.StringNullDelegate()
    var mGroup1 by DaoBase.StringNullDelegate()
    var mGroup2 by DaoBase.StringNullDelegate()
    var mState by DaoBase.StringNullDelegate()
    var mIDPriceList by DaoBase.StringNullDelegate()
    var mIDDiscount by DaoBase.StringNullDelegate()
    var mOrderDueDays by DaoBase.IntNullDelegate()
    var mDeliveryDays by DaoBase.IntNullDelegate()
    var mName by DaoBase.StringNullDelegate()
    var mStreet by DaoBase.StringNullDelegate()
    var mCity by DaoBase.StringNullDelegate()
    var mEmail by DaoBase.StringNullDelegate()
    var mWWW by DaoBase.StringNullDelegate()
    var mTel by DaoBase.StringNullDelegate()
    var mMobileTel by DaoBase.StringNullDelegate()
    var mFax by DaoBase.StringNullDelegate()
    var mZIP by DaoBase.StringNullDelegate()
    var mCountry by DaoBase.StringNullDelegate()
    var mICO by DaoBase.StringNullDelegate()
    var mDIC by DaoBase.StringNullDelegate()
    var mContactPerson by DaoBase.StringNullDelegate()
    var mOpenHours by DaoBase.StringNullDelegate()
    var mBankID by DaoBase.StringNullDelegate()
    var mAccount by DaoBase.StringNullDelegate()
    var mProductList by DaoBase.BooleanNullDelegate()
    var mCredit by DaoBase.DoubleNullDelegate()
    var mCreditActive by DaoBase.BooleanNullDelegate()
    var mBlocked by DaoBase.BooleanNullDelegate()
    var mNotPaying by DaoBase.BooleanNullDelegate()
    var mIDPaymentType by DaoBase.StringNullDelegate()
    var mStockBlocked by DaoBase.BooleanNullDelegate()
    var mParentName by DaoBase.StringNullDelegate()
    var mParentStreet by DaoBase.StringNullDelegate()
    var mParentCity by DaoBase.StringNullDelegate()
    var mParentZIP by DaoBase.StringNullDelegate()
    var mName2 by DaoBase.StringNullDelegate()
    var mName3 by DaoBase.StringNullDelegate()
    var mIDDeliveryType by DaoBase.StringNullDelegate()
    var mMaxDiscount by DaoBase.IntNullDelegate()
    var mIDDistrType by DaoBase.StringNullDelegate()
    var mComment by DaoBase.StringNullDelegate()
    var mIDRegion by DaoBase.StringNullDelegate()
    var mGPS_LAT by DaoBase.IntNullDelegate()
    var mGPS_LON by DaoBase.IntNullDelegate()
    var mICDPH by DaoBase.StringNullDelegate()
    var mGlobalList by DaoBase.BooleanNullDelegate()
    var mDefOrderType by DaoBase.StringNullDelegate()

    /**
     * These lookups run on every access, unlike mDaoMap.
     */
    val type get() = DaoClientType.forId(mType)
    val category get() = DaoClientCategory.forId(mCategory)
    val group1 get() = DaoClientGroup1.forId(mGroup1)
    val group2 get() = DaoClientGroup2.forId(mGroup2)

    // reloaded whenever the client's IDPriceList no longer matches the cached one
    var priceList: DaoPriceList? = null
        get() {
            // Also reloads when the cached value is null, so a client whose price list is not
            // found queries again on every read.
            if (field == null || field?.mIDPriceList != mIDPriceList)
                field = DaoPriceList.forIdPriceList(mIDPriceList)
            return field
        }

    /**
     * title and fullAddress hold the same values except that fullAddress adds ZIP. Unlike these
     * Str.concat variants, fullName uses string templates, so a null field appears as the text
     * null.
     */
    override val title get() : String = Str.concat(", ", mName, mStreet, mCity)
    val address get() : String = Str.concat(", ", mStreet, mCity, mZIP)
    val fullAddress get() : String = Str.concat(", ", mName, address)
    val fullName get() = "$mName $mStreet $mCity $mZIP"
    val fullNameOnNewLine get() = Str.concat("\n", mName, mStreet, mCity, mZIP)
    val isBillingAddress get() = (mAddressType == ADDRESS_TYPE_BILLING)
    val isDeliveryAddress get() = (mAddressType == ADDRESS_TYPE_DELIVERY)
    fun getFullAddress(delimiter : String) : String = Str.concat(delimiter, mName, mStreet, mCity, mZIP)

    /**
     * Geocodes street plus city and keeps only the first entry of the returned list. Each
     * coordinate is scaled by 100000 and truncated by toInt, so 49.1234567 becomes 4912345.
     * Nothing changes when either part is missing or no match comes back, and the caller must save
     * the row with update.
     */
    fun assignLocationFromAddress() {
        if (isnull(mStreet) || isnull(mCity)) return
        val addrStr = "${ifnull(mStreet)} , ${ifnull(mCity)} "
        val addrList = MAgentApp.getLocation(addrStr, 1)
        if (addrList != null && addrList.size > 0) {
            addrList[0].let {
                mGPS_LAT = (it.latitude * 100000.0).toInt()
                mGPS_LON = (it.longitude * 100000.0).toInt()
            }
        }
    }

    /**
     * Counts receivables for this client and for every ancestor returned by getParentsList. The
     * result is computed once, on first access.
     */
    val hasReceivables by lazy {
        val listClients = "IDClient in ${MAQueryController.prepareSetString(getParentsList)}"
        EntityQuery.from("tblReceivable")
            .where(listClients).selectCount() > 0
    }

    /**
     * lazy keeps the answer for the object's lifetime, so a visit added later is not seen until a
     * new DaoClient is loaded. hasOrderProposal and hasProductListing behave the same way.
     */
    val hasVisits by lazy {
        EntityQuery.from("tblVisit")
            .where(EntityQuery.builder(IDClient), mIDClient).selectCount() > 0
    }

    val hasOrderProposal by lazy {
        EntityQuery.from("tblOrderProposal")
            .where(EntityQuery.builder(IDClient), mIDClient).selectCount() > 0
    }

    /**
     * True when either the client's ProductList flag or its GlobalList flag is set.
     */
    val hasForcedProductListing get() = ifnull(mProductList) || ifnull(mGlobalList)

    /**
     * Sums the rows that name this client and the rows with a null IDClient. Any row without a
     * client therefore makes this true for every client.
     */
    val hasProductListing by lazy {
        EntityQuery.from("tblProductList")
            .where(EntityQuery.builder(IDClient), mIDClient).selectCount() +
        EntityQuery.from("tblProductList")
            .where(EntityQuery.isNull(IDClient)).selectCount() > 0
    }

    /**
     * Counts the parent's row when IDParent is set, plus the rows that name this client as their
     * parent. So it is true for a client that has a parent or has branches, and it is recomputed
     * on every read.
     */
    val hasBranches : Boolean
        get() {
        var count = 0
        if (!isnull(mIDParent)) {
            count += EntityQuery.from(daoTable)
                .where(EntityQuery.builder(IDClient), mIDParent).selectCount()
        }
        if (!isnull(mIDClient)) {
            count += EntityQuery.from(daoTable)
                .where(EntityQuery.builder(IDParent), mIDClient).selectCount()
        }
        return count > 0
    }

    /**
     * Starts with AND, so the surrounding query must already have a WHERE clause and must alias
     * the client table as c.
     */
    fun getFilterForBranches() = " AND c.IDParent='$mIDClient'"

    /**
     * Walks up from this client through IDParent. For example, branch B with parent A, whose own
     * parent is null, gives [B, A]. The contains check ends the walk on a cycle such as A to B to
     * A, and an id that isnull accepts also ends it.
     */
    val getParentsList : List<String>
        get() {
            val clients = mutableListOf<String>()
            var curIDClient : String? = mIDClient
            while (!isnull(curIDClient) && !clients.contains(curIDClient)) {
                curIDClient?.let { clients.add(it) }
                curIDClient = getIDParentFor(curIDClient!!)
            }
            return clients
        }

    /**
     * True only when IDClient's first character is not C and the ClientMRDRCode setting is on. A
     * null id gives false.
     */
    fun isMRDRCode() = mIDClient?.get(0)?.let{ it != 'C' && Settings.getBoolean(ClientMRDRCode) } ?: false

    /**
     * Passes the id and parent-id column names to the base class's recursive read.
     */
    fun getCvRecursive() = getCvRecursive(IDClient, IDParent)

    /**
     * Builds a read-only copy in which Parent-prefixed columns override their plain counterparts,
     * through replaceParentFields.
     */
    val recursive get() = DaoClient(replaceParentFields(getCvRecursive())).apply { mfReadOnly = true }

    /**
     * Collation info is rebuilt after the base write finishes, and the base result is returned
     * unchanged.
     */
    override fun update(): Int {
        return super.update().also {
            Collation.buildCollationInfo(daoTable, mSqlid)
        }
    }

    /**
     * mSqlid is read only after super.insert returns, and the inserted rowid is passed through
     * unchanged.
     */
    override fun insert(): Long {
        return super.insert().also {
            Collation.buildCollationInfo(daoTable, mSqlid)
        }
    }

    /**
     * Always true for every client, whatever its fields hold.
     */
    val canCreateDocumentsAndVisits get() = true

}
