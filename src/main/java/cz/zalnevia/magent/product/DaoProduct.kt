/*
 * DaoProduct maps one tblProduct row to typed properties, and its companion finds rows by sqlid,
 * Code, IDProduct or IDUnit. Products form a chain of units in which a row's IDUnit names the
 * IDProduct of the next smaller unit. daoTop climbs that chain, daoUnit and daoBottom descend it,
 * and getPackagings walks it from the top, collecting each level's packagings with running
 * multipliers. The Flags string holds letter codes that drive the kind and type checks and the row
 * colours in setViewColor. update and insert rebuild collation info after the base class writes
 * the row.
 */
package cz.zalnevia.magent.product

import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.TextView

import cz.zalnevia.magent.get
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.Collation
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.vat.DaoVat
import cz.zalnevia.magent.product.DaoProductInterface.eProductKind
import cz.zalnevia.magent.product.DaoProductInterface.eProductType

/**
 * The table name and the optional ContentValues are passed straight to DaoLiveData.
 */
class DaoProduct(cv: ContentValues?=null) : DaoLiveData("tblProduct", cv),
    DaoProductInterface {
    companion object {
        const val ARGS_IDProduct        = "ARGS_IDProduct"
        const val ARGS_Ean              = "ARGS_Ean"

        /**
         * These are column names used in the queries below; forEan searches the Code column, and
         * IDUnit links a product to its next smaller unit.
         */
        const val IDProduct             = "IDProduct"
        const val IDUnit                = "IDUnit"
        const val IDVAT                 = "IDVAT"
        const val Flags                 = "Flags"
        const val Group1                = "Group1"
        const val Group2                = "Group2"
        const val Group3                = "Group3"
        const val Group4                = "Group4"
        const val Code                  = "Code"
        const val Packaging             = "Packaging"
        const val Packaging2            = "Packaging2"
        const val Packaging3            = "Packaging3"
        const val Packaging4            = "Packaging4"
        const val PcsPerOrder           = "PcsPerOrder"
        const val PcsPerUnit            = "PcsPerUnit"
        const val PcsPerUnit2           = "PcsPerUnit2"
        const val PcsPerUnit3           = "PcsPerUnit3"
        const val PcsPerUnit4           = "PcsPerUnit4"
        const val WeightPerUnit         = "WeightPerUnit"
        const val AddOrderPcs           = "AddOrderPcs"
        const val NoDiscount            = "NoDiscount"
        const val PriceListOnly         = "PriceListOnly"
        const val Nickname              = "Nickname"
        const val Name                  = "Name"
        const val EUPrice               = "EUPrice"
        const val MinPrice              = "MinPrice"
        const val DateStart             = "DateStart"
        const val DateEnd               = "DateEnd"
        const val RoundPcs              = "RoundPcs"
        const val Cargo1                = "Cargo1"
        const val Cargo2                = "Cargo2"
        const val Cargo3                = "Cargo3"
        const val Cargo4                = "Cargo4"
        const val Cargo5                = "Cargo5"
        const val Picture               = "Picture"
        const val Comment               = "Comment"
        const val SqlidProduct          = "sqlid_product"

        /**
         * Flags are found by substring search in the Flags column; FLAG_EXPIRATION and
         * FLAG_IGNORE_STOCK are Chars, so they go through String.contains(Char) while the others
         * are Strings.
         */
        const val FLAG_CATEGORY         = "C"
        const val FLAG_SERVICE          = "V"
        const val FLAG_SERIAL_NR        = "S"
        const val FLAG_BATCH            = "B"
        const val FLAG_EXPIRATION       = 'X'
        const val FLAG_SET              = "T"
        const val FLAG_MACRO            = "M"
        const val FLAG_RELATED          = "R"
        const val FLAG_IGNORE_STOCK     = 'I'

        /**
         * Each lookup returns a nullable DaoProduct, and the unit-chain walks below stop when a
         * lookup yields null.
         */
        fun forSqlid(sqlid: Long?) = DaoRowid.forSqlid(DaoProduct::class.java, sqlid)
        fun forEan(ean: String?) = DaoRowid.getWhere(DaoProduct::class.java, "tblProduct", EntityQuery.builder(Code), ean)
        fun forIdProduct(idProduct: String?) = DaoRowid.getWhere(DaoProduct::class.java, "tblProduct", EntityQuery.builder(IDProduct), idProduct)
        fun forIdUnit(idUnit: String?) = DaoRowid.getWhere(DaoProduct::class.java, "tblProduct", EntityQuery.builder(IDUnit), idUnit)

        /**
         * These are ARGB colours held as UInt so that literals with 0xFF alpha fit; setViewColor
         * converts them with toInt() before handing them to the views.
         */
        val colorCategory:          UInt = 0xFFCCAA00u
        val colorService:           UInt = 0xFF0000A0u
        val colorSerialOrBatch:     UInt = 0xFF008800u
        val colorSetMacroRelated:   UInt = 0xFFA00000u

        /**
         * isKind picks the first entry whose value equals the whole Flags string, so the order of
         * this array decides ties.
         */
        val listOfProductKinds = arrayOf(
            eProductKind.Product,
            eProductKind.Category,
            eProductKind.Service,
            eProductKind.Set,
            eProductKind.MacroCard,
            eProductKind.Related,
            eProductKind.SerialNr,
            eProductKind.SerialNrIgnoreStock,
            eProductKind.Batch,
            eProductKind.BatchIgnoreStock,
            eProductKind.BatchExpiration,
            eProductKind.BatchExpirationIgnoreStock,
        )

        // <packaging, pcs per unit> property pairs
        // index 0 = default packaging, 1..3 alternate packagings
        val listOfAlternatePackagings = arrayOf(
            DaoProduct::mPackaging  to DaoProduct::mPcsPerUnit,
            DaoProduct::mPackaging2 to DaoProduct::mPcsPerUnit2,
            DaoProduct::mPackaging3 to DaoProduct::mPcsPerUnit3,
            DaoProduct::mPackaging4 to DaoProduct::mPcsPerUnit4)

        /**
         * The text colour comes from the flags in priority order (category, service, serial or
         * batch, set/macro/related), then from a non-null IDRelated column. A Color2 string, or
         * Color1 when Color2 is null, can then replace the text colour and add a background.
         * action forces blue text. The method returns true when any colour was applied.
         */
        fun setViewColor(textView: TextView?, parent: View?, cursor: Cursor, action: Boolean): Boolean {
            var colorText:       UInt? = null
            var colorBackground: UInt? = null

            // The format is "#text#background", and splitting on "#" leaves an empty first
            // element. For example, "#FF0000#00FF00" gives ["", "FF0000", "00FF00"], so a[1] is
            // the text colour and a[2] the background. Parts that Color.parseColor rejects are
            // left unset.
            fun parseColor(color: String?) {
                // parse color string
                //      #text_color#background_color
                fun getColorString(s: String): String {
                    try {
                        s.toLong(16)
                        return "#$s"
                    }
                    catch (_: Exception) { // ignore
                    }
                    return s
                }
                if (color?.startsWith("#") == true) {
                    val a = color.split("#")
                    if (a.size > 1 && !a[1].isnull) {
                        try { colorText = Color.parseColor(getColorString(a[1])).toUInt() } catch(_: Exception) {}
                    }
                    if (a.size > 2 && !a[2].isnull) {
                        try { colorBackground = Color.parseColor(getColorString(a[2])).toUInt() } catch(_: Exception) {}
                    }
                }
            }

            cursor.run {
                val flags = this.get(Flags)
                val color1 = this.get("Color1")
                val color2 = this.get("Color2")
                // A result of zero or more from Str.containsAny means one of the given letters
                // occurs in flags, and only the first matching branch sets the colour.
                if (Str.containsAny(flags, FLAG_CATEGORY) >= 0) {
                    colorText = colorCategory
                } else if (Str.containsAny(flags, FLAG_SERVICE) >= 0) {
                    colorText = colorService
                } else if (Str.containsAny(flags, FLAG_SERIAL_NR, FLAG_BATCH) >= 0) {
                    colorText = colorSerialOrBatch
                } else if (Str.containsAny(flags, FLAG_SET, FLAG_MACRO, FLAG_RELATED) >= 0) {
                    colorText = colorSetMacroRelated
                } else if (getColumnIndex("IDRelated") >= 0 && !get("IDRelated").isnull) {
                    colorText = colorSetMacroRelated
                }
                // Only one of Color2 and Color1 is parsed, and because this runs after the flag
                // checks, a valid text colour in the string replaces the flag colour.
                if (color2 != null) {
                    parseColor(color2)
                }
                else if (color1 != null) {
                    parseColor(color1)
                }
                // action overrides the text colour only, so any background parsed from Color1 or
                // Color2 is kept.
                if (action) {
                    colorText = 0xFF0000FFu
                }
            }
            colorText?.let {
                textView?.setTextColor(it.toInt())
            }
            colorBackground?.let {
                parent?.setBackgroundColor(it.toInt())
            }
            return (colorText!=null || colorBackground!=null)
        }

        /**
         * The last character of the table name picks the Group column, so "tblProductGroup2" reads
         * p.Group2. The query joins the group and its three nearest ancestors, and each coalesce
         * drops a missing level together with its "/", giving for example "Top/Mid/Leaf". When the
         * group id has no row in the table, the raw Group value is returned.
         */
        fun getGroupHierarchy(groupTable: String, idProduct: String?): String {
            val parent = "IDParent"
            val name = "Name"
            val groupID = "IDGroup"
            val nr = groupTable[groupTable.length-1]
            val sql = """select coalesce(pppg.name||'/','') || coalesce(ppg.name||'/','') || coalesce(pg.name||'/','') || coalesce(g.$name,p.Group$nr)
from tblProduct p
left join $groupTable g on g.$groupID=p.Group$nr
left join $groupTable pg on pg.$groupID=g.$parent
left join $groupTable ppg on ppg.$groupID=pg.$parent
left join $groupTable pppg on pppg.$groupID=ppg.$parent
where p.IDProduct=?"""
            return Db.fetchStringNotNull(sql, idProduct)
        }
    }
    override var mDaoIDTemplate: String?     = "IDProduct:P#R4#W2#J3;$Flags:P;"
    override var mDaoIDTemplateKey: String?  = "Forms\\form_product_list\\IDTemplate"

    /**
     * mIDProduct and mIDVAT use non-null delegates, whereas the other columns use nullable ones.
     */
    override val mIDProduct         by StringDelegate()
    var mIDUnit                     by StringNullDelegate()
    var mIDVAT                      by StringDelegate()
    var mFlags                      by StringNullDelegate()
    var mGroup1                     by StringNullDelegate()
    var mGroup2                     by StringNullDelegate()
    var mGroup3                     by StringNullDelegate()
    var mGroup4                     by StringNullDelegate()
    var mCode                       by StringNullDelegate()
    var mPackaging                  by StringNullDelegate()
    var mPackaging2                 by StringNullDelegate()
    var mPackaging3                 by StringNullDelegate()
    var mPackaging4                 by StringNullDelegate()
    var mPcsPerOrder                by DoubleNullDelegate()
    var mPcsPerUnit                 by DoubleNullDelegate()
    var mPcsPerUnit2                by DoubleNullDelegate()
    var mPcsPerUnit3                by DoubleNullDelegate()
    var mPcsPerUnit4                by DoubleNullDelegate()
    var mWeightPerUnit              by DoubleNullDelegate()
    var mAddOrderPcs                by DoubleNullDelegate()
    var mNoDiscount                 by BooleanNullDelegate()
    var mPriceListOnly              by BooleanNullDelegate()
    var mNickname                   by StringNullDelegate()
    override var mName              by StringNullDelegate()
    var mEUPrice                    by DoubleNullDelegate()
    var mMinPrice                   by DoubleNullDelegate()
    var mDateStart                  by SQLiteDateTimeNullDelegate()
    var mDateEnd                    by SQLiteDateTimeNullDelegate()
    var mRoundPcs                   by StringNullDelegate()
    var mCargo1                     by StringNullDelegate()
    var mCargo2                     by StringNullDelegate()
    var mCargo3                     by StringNullDelegate()
    var mCargo4                     by StringNullDelegate()
    var mPicture                    by StringNullDelegate()
    var mComment                    by StringNullDelegate()

    /**
     * Each hierarchy is computed once per instance, on first access, from mIDProduct as it is at
     * that time.
     */
    override val group1Hierarchy: String by lazy {
        getGroupHierarchy("tblProductGroup1", mIDProduct)
    }
    override val group2Hierarchy: String by lazy {
        getGroupHierarchy("tblProductGroup2", mIDProduct)
    }
    override val group3Hierarchy: String by lazy {
        getGroupHierarchy("tblProductGroup3", mIDProduct)
    }
    override val group4Hierarchy: String by lazy {
        getGroupHierarchy("tblProductGroup4", mIDProduct)
    }

    val vat by lazyOn(arrayOf(IDVAT)) { DaoVat.forId(mIDVAT) }
    
    /**
     * Each test is a substring check on Flags, so one product can report several of these at once;
     * a null Flags gives false.
     */
    val isService:      Boolean         get() = mFlags?.contains(FLAG_SERVICE)?:false
    val isSet:          Boolean         get() = mFlags?.contains(FLAG_SET)?:false
    val isRelated:      Boolean         get() = mFlags?.contains(FLAG_RELATED)?:false
    val isIgnoreStock:  Boolean         get() = mFlags?.contains(FLAG_IGNORE_STOCK)?:false
    val isBatch:        Boolean         get() = mFlags?.contains(FLAG_BATCH)?:false
    val isExpiration:   Boolean         get() = mFlags?.contains(FLAG_EXPIRATION)?:false
    val isSerialNr:     Boolean         get() = mFlags?.contains(FLAG_SERIAL_NR)?:false

    /**
     * Unlike the isX checks, this needs the whole Flags string to equal a kind's value; a null
     * Flags or a string matching no kind falls back to Product.
     */
    val isKind:         eProductKind    get() = listOfProductKinds.find { it.value == mFlags } ?: eProductKind.Product

    // product types contained in flags
    val productTypes: ArrayList<eProductType>? get() {
        var alProductTypes: ArrayList<eProductType>? = null
        mFlags?.let {
            eProductType.values().forEach {productType ->
                if (it.contains(productType.value)) {
                    if (alProductTypes == null) alProductTypes = ArrayList()
                    alProductTypes?.add(productType)
                }
            }
        }
        return alProductTypes
    }

    /**
     * The bitmaps are loaded through TS by each type's imgName on every access, and the result is
     * null whenever productTypes is null.
     */
    val productTypesWithBitmaps: ArrayList<Pair<eProductType, Bitmap?>>? get() {
        var alProductTypes: ArrayList<Pair<eProductType, Bitmap?>>? = null
        productTypes?.forEach {
            if (alProductTypes == null) alProductTypes = ArrayList()
            alProductTypes?.add(Pair(it, TS.getExternalImageFileBitmap(it.imgName)))
        }
        return alProductTypes
    }

    /**
     * The lazy value caches one getPackagings result, so it runs the unit-chain queries only once
     * per instance.
     */
    val listOfPackagings by lazy {
        getPackagings()
    }

    /**
     * Slot 1 is the base packaging and always counts 1.0, while slots 2..4 return the stored
     * mPcsPerUnit2..4, which may be null. After the range check, getOrNull always finds a pair.
     */
    fun pcsPerUnit(nr: Int): Double? {
        if (nr !in 1..4)
            throw IllegalArgumentException("Value must be in the range 1..4")
        else if (nr == 1)
            return 1.0
        return listOfAlternatePackagings.getOrNull(nr-1)?.second?.get(this)
    }

    /**
     * The method maps a packaging name to its slot, 1..4, checking mPackaging first. When names
     * repeat, the lowest slot wins, and a null name or no match gives null.
     */
    fun packaging(packaging: String?): Int? {
        if(packaging != null) {
            if (packaging == mPackaging)
                return 1
            return listOfAlternatePackagings.withIndex().firstOrNull { (_, v) ->
                v.first.get(this) == packaging
            }?.index?.plus(1)
        }
        return null
    }

    /**
     * This is the inverse of packaging(String): it returns the name stored in slot nr.
     */
    fun packaging(nr: Int): String? {
        when (nr) {
            in 1..4 -> return listOfAlternatePackagings[nr-1].first.get(this)
            else -> throw IllegalArgumentException("Value must be in the range 1..4")
        }
    }

    /**
     * For example, a packaging of 12 pcs with mWeightPerUnit 0.5 gives 6.0; an unset weight gives
     * 0.0 whatever the packaging.
     */
    fun getWeightPerUnitForPackaging(packaging: String?): Double {
        return if (mWeightPerUnit.isnull) {
            0.0
        } else getPcsPerUnitForPackaging(packaging) * mWeightPerUnit!!
    }

    /**
     * A null or base packaging counts 1.0 unless fShowRealPcsPerUnit0 is set. Otherwise the first
     * packaging with that name anywhere in the unit chain supplies the count, and a name that is
     * not found also gives 1.0.
     */
    fun getPcsPerUnitForPackaging(packaging: String?, fShowRealPcsPerUnit0: Boolean = false): Double {
        return if (!fShowRealPcsPerUnit0 && (packaging == null || mPackaging == packaging)) {
            1.0
        } else {
            getPackagings(fShowRealPcsPerUnit0).firstOrNull { packaging == it.packaging }?.pcsPerUnit.ifnull(1.0)
        }
    }

    /**
     * idProduct is the unit in the chain that owns the packaging, and pcsPerUnit is that unit's
     * own count. multiplyBy also includes the product of the mPcsPerUnit values of all higher
     * units.
     */
    data class ProductPackaging(
        val idProduct: String,
        val packaging: String,
        val pcsPerUnit: Double,
        val multiplyBy: Double,
    )

    /**
     * The walk starts at daoTop and follows IDUnit downward, adding every non-empty packaging slot
     * at each level. For example, if the top unit has mPcsPerUnit 12, the next level's packagings
     * get multiplyBy equal to their pcsPerUnit times 12.
     */
    fun getPackagings(fShowRealPcsPerUnit0: Boolean = false): ArrayList<ProductPackaging> {
        val alPackagings = ArrayList<ProductPackaging>(4)
        fun addPackaging(daoProduct: DaoProduct, multiplier: Double) {
            for ((index, kPackaging) in listOfAlternatePackagings.withIndex()) {
                val packaging = kPackaging.first.get(daoProduct)
                // Slot 0 reports 1.0 unless fShowRealPcsPerUnit0 is set, and a null count in any
                // slot is treated as 1.0.
                val pcsPerUnit = if (index == 0 && !fShowRealPcsPerUnit0) 1.0 else kPackaging.second.get(daoProduct).ifnull(1.0)
                if (!packaging.isnull) {
                    alPackagings.add(ProductPackaging(
                        daoProduct.mIDProduct,
                        packaging!!,
                        pcsPerUnit,
                        pcsPerUnit * multiplier))
                }
            }
        }
        var daoProduct = daoTop
        var multiplier = 1.0
        while (daoProduct != null) {
            addPackaging(daoProduct, multiplier)
            // The multiplier for the next level uses this level's slot-0 count, mPcsPerUnit,
            // whatever fShowRealPcsPerUnit0 says.
            multiplier *= daoProduct.mPcsPerUnit.ifnull(1.0)
            daoProduct = forIdProduct(daoProduct.mIDUnit)
        }
        return alPackagings
    }

    /**
     * The next smaller unit is the product whose IDProduct equals this row's IDUnit.
     */
    val daoUnit: DaoProduct?    get() = Companion.forIdProduct(mIDUnit)
    /**
     * daoTop climbs by looking for a product whose IDUnit equals the current IDProduct, and it
     * returns this when there is none.
     */
    val daoTop: DaoProduct?     get() { // dao of parent unit
        var daoResult = this
        while (true) {
            val daoTemp = forIdUnit(daoResult.mIDProduct)
            if (daoTemp != null) {
                daoResult = daoTemp
            }
            else break
        }
        return daoResult
    }
    /**
     * daoBottom follows daoUnit until no smaller unit exists, and it returns this when the product
     * has no unit.
     */
    val daoBottom: DaoProduct?  get() { // dao of child unit
        var daoResult = this
        while (true) {
            val daoTemp = daoResult.daoUnit
            if (daoTemp != null) {
                daoResult = daoTemp
            }
            else break
        }
        return daoResult
    }
    /**
     * Each entry pairs a unit with the running product of the mPcsPerUnit values of the units
     * below it so far. For example, this → child (6) → grandchild (4) gives (this, 1), (child, 6),
     * (grandchild, 24).
     */
    fun getUnitListWithMultiply(fFromTop: Boolean = false): ArrayList<Pair<DaoProduct, Double>> { // collect child units
        return ArrayList<Pair<DaoProduct, Double>>(3).also {
            var mult = 1.0
            var dao = if (fFromTop) daoTop else this
            while (dao != null) {
                val daoChild = dao.daoUnit
                it.add(Pair(dao, mult))
                mult *= daoChild?.mPcsPerUnit.ifnull(1.0)
                dao = daoChild
            }
        }
    }
    /**
     * This is the same downward walk as getUnitListWithMultiply, but without multipliers; fFromTop
     * starts it at daoTop instead of this.
     */
    fun getUnitList(fFromTop: Boolean = false): ArrayList<DaoProduct> { // collect child units
        return ArrayList<DaoProduct>(3).also {
            var dao = if (fFromTop) daoTop else this
            while (dao != null) {
                it.add(dao)
                dao = dao.daoUnit
            }
        }
    }

    /**
     * Collation info is rebuilt after the base write, so it is built from the row as just stored.
     */
    override fun update(): Int {
        val result = super.update()
        Collation.buildCollationInfo(daoTable, mSqlid)
        return result
    }

    /**
     * As in update, the collation step runs only after super.insert has written the row.
     */
    override fun insert(): Long {
        val result = super.insert()
        Collation.buildCollationInfo(daoTable, mSqlid)
        return result
    }

    /**
     * The packagings of getPackagings whose unit passes the product filter (conditions on
     * tblProduct p, as Order.productTypeFilter + productListFilter give them), as rows with
     * IDProduct, Packaging and PcsPerUnit. An empty filter keeps every packaging.
     */
    fun getAvailablePackagings(productFilter: String = ""): ArrayList<ContentValues> {
        val result = ArrayList<ContentValues>(4)
        for (p in getPackagings()) {
            // productFilter is appended directly after p.IDProduct=?, so it must be a condition
            // fragment that begins with a connective such as "and". One count query runs for each
            // packaging, against the unit that owns it.
            if (productFilter.isEmpty() || 0 < Db.fetchIntNotNull("select count(*) from tblProduct p where p.IDProduct=? $productFilter", p.idProduct)) {
                result.add(ContentValues().apply {
                    put("IDProduct", p.idProduct)
                    put("Packaging", p.packaging)
                    // PcsPerUnit holds the packaging's own per-level count, not its multiplyBy.
                    put("PcsPerUnit", p.pcsPerUnit)
                })
            }
        }
        return result
    }
}
