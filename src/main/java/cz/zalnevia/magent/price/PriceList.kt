/*
 * Computes product prices from one row of tblPriceList, following its chain of base lists, each
 * product's unit links and the action lists valid on a date, and also adds products to the list or
 * deletes it. A PriceList is filled once from tblPriceList by rowid or IDPriceList through load.
 * Later lookups read this list's base, coefficient and offset from those fields instead of
 * querying again. getPrice is the main entry point: regular price, then list discount, then set
 * price, then action price, then packaging scale. The walks over base lists and unit links stop
 * after eight levels.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues
import android.os.Bundle
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.stock.DaoStockItem

class PriceList {

    /**
     * Set to true only by load, so it stays false when no matching tblPriceList row was found.
     */
    var isValid: Boolean = false
    var mSqlid: Long = 0
    lateinit var mIDType: String
    var mIDPriceList: String = ""
    var mIDPriceListBase: String? = null
    var mCoefficient: Double? = null
    var mOffset: Double? = null
    var mName: String? = null
    var mIDCurrency: String? = null
    /**
     * Always assigned by every constructor, falling back to the current date-time. getActionPrice
     * skips actions when the date is null.
     */
    lateinit var mPriceDate: SQLiteDateTime

    constructor(sqlid: Long, priceDate: SQLiteDateTime?) {
        // When no row has this rowid, load returns false and the fields keep their defaults.
        val data = Db.fetchBundle("select * from tblPriceList where sqlite_rowid=?", *Db.sqlidArgs(sqlid))
        load(data)
        mPriceDate = if (priceDate != null) priceDate else SQLiteDateTime.nowDateTime
    }

    constructor(idPriceList: String?, priceDate: SQLiteDateTime?) {
        init(idPriceList, priceDate, TYPE_PRICE_LIST)
    }

    constructor(idPriceList: String?, priceDate: SQLiteDateTime?, type: String) {
        init(idPriceList, priceDate, type)
    }

    /**
     * A null id skips loading entirely, so only the price date is set. The type argument is not
     * stored here; mIDType comes only from the loaded row.
     */
    protected fun init(idPriceList: String?, priceDate: SQLiteDateTime?, type: String) {
        if (idPriceList != null) {
            val data = Db.fetchBundle("select * from tblPriceList where IDPriceList=?", idPriceList)
            load(data)
        }
        if (priceDate != null)
            mPriceDate = priceDate
        else
            mPriceDate = SQLiteDateTime.nowDateTime
    }

    /**
     * Column names in the companion object double as Bundle keys here. Coefficient and Offset come
     * back from getDouble as plain numbers, which the base-list branches later unwrap with !!.
     */
    fun load(data: Bundle?): Boolean {
        if (data == null)
            return false
        mSqlid = data!!.getLong("sqlite_rowid")
        mIDType = data!!.getString(IDType)!!
        mIDPriceList = data!!.getString(IDPriceList)!!
        mIDPriceListBase = data!!.getString(IDPriceListBase)
        mCoefficient = data!!.getDouble(Coefficient)
        mOffset = data!!.getDouble(Offset)
        mName = data!!.getString(Name)
        mIDCurrency = data!!.getString("IDCurrency")
        // A currency that Db.isDBFNull treats as empty is replaced by DaoCurrency's default, so
        // mIDCurrency is normally filled after a successful load.
        if (Db.isDBFNull(mIDCurrency))
            mIDCurrency = DaoCurrency.getDefaultCurrency()
        isValid = true
        return true
    }

    fun addProduct(idProduct: String) {
        // Counts existing detail rows first so that adding the same product twice leaves a single
        // row.
        val nCnt = Db.fetchInt("select count(sqlite_rowid) from tblPriceListDetail where IDPriceList=? and IDProduct=?", mIDPriceList, idProduct)
        if (nCnt!! == 0) {
            val values = ContentValues()
            values.put(IDPriceList, mIDPriceList)
            values.put("IDProduct", idProduct)
            Db.insert("tblPriceListDetail", null, values)
        }
    }

    fun delete() {
        // If a transaction is already open, the caller owns it: this method neither begins,
        // commits nor ends it, and its deletes succeed or roll back with the caller's work.
        val bNestedTrasaction = Db.inTrasaction()
        try {
            if (!bNestedTrasaction)
                Db.beginTransaction()
            // Removes the header by rowid and the detail and discount rows by IDPriceList. Lists
            // that use this one as their base are not touched.
            Db.delete("tblPriceList", "sqlite_rowid=?", *Db.sqlidArgs(mSqlid))
            Db.delete("tblPriceListDetail", "IDPriceList=?", mIDPriceList)
            Db.delete("tblPriceListDiscount", "IDPriceList=?", mIDPriceList)
            if (!bNestedTrasaction)
                Db.setTransactionSuccessful()
        } finally {
            if (!bNestedTrasaction)
                Db.endTransaction()
        }
    }

    fun getVatFor(idProduct: String): String? {
        // Reads VAT only from this list's own detail row. Base lists and unit links are not
        // consulted, so an inherited price can come with a null VAT.
        return Db.fetchString("select IDVAT from tblPriceListDetail where IDPriceList=? and IDProduct=?", *arrayOf(mIDPriceList, idProduct))
    }

    /**
     * Produces one Price per stock item that has a price, attaching the (item, quantity) pair to
     * it. Items without a price are dropped, so the result can be shorter than stockItems.
     */
    fun getPriceListForProductItemList(idProduct: String, packaging: String?, pcs: Double?, allowAction: Boolean, stockItems: ArrayList<Pair<DaoStockItem, Double>>, idClient: String): ArrayList<Price> {
        val retval = ArrayList<Price>(stockItems.size)
        for (pItem in stockItems) {
            val pr = getPrice(idProduct, packaging, pcs, allowAction, pItem.first.mIDItem, idClient)
            if (pr != null) {
                pr.mStockItem = pItem
                retval.add(pr)
            }
        }
        return retval
    }

    fun getPrice(idProduct: String, packaging: String?, pcs: Double?, allowAction: Boolean, idItem: String?, idClient: String?): Price? {
        // Eight bounds how many base-list and unit hops getProductPrice and getProductDiscount may
        // take, which also stops cycles between lists.
        val cRecurseDepth = 8
        var retval: Price? = null
        retval = getProductPrice(mIDPriceList, idProduct, cRecurseDepth, true)

        // The discount is looked up through the same base-list chain as the price and rewrites
        // mUnitPrice for the requested pcs. It is applied only when a regular price exists.
        val disc = getProductDiscount(mIDPriceList, idProduct, cRecurseDepth, true)
        if (disc != null) {
            //discounting of regular price
            if (retval != null)
                retval!!.mUnitPrice = disc!!.getPrice(retval!!.mUnitPrice, pcs, 1.0)
        }

        // Only when no regular price was found is the product checked for a T in its Flags. In
        // that case the price is summed from its tblProductSet components by getSetPrice.
        if (retval == null) {
            val flags = Db.fetchString("select Flags from tblProduct where IDProduct=?", idProduct)
            if (!Db.isDBFNull(flags)) {
                if (flags!!.contains("T"))
                    retval = getSetPrice(idProduct, pcs)
            }
        }

        if (allowAction)
            // Action pricing runs even when retval is still null, so a product priced only by an
            // action list still gets a Price.
            retval = getActionPrice(retval, idProduct, pcs, idItem, idClient)

        // When only an action price exists, it is copied into the unit price so callers always see
        // a unit price.
        if (retval != null && retval.mUnitPrice == null)
            retval.mUnitPrice = retval.mActionPrice

        val daoProduct = DaoProduct.forIdProduct(idProduct)
        if (daoProduct != null && retval != null) {
            // The quantity per packaging unit scales the whole Price through multiplyBy, and does
            // so only when Db.isDBFNull does not treat it as empty.
            val pcsAlternate = daoProduct.getPcsPerUnitForPackaging(packaging)
            if (!Db.isDBFNull(pcsAlternate))
                retval.multiplyBy(pcsAlternate)
        }

        return retval
    }

    /**
     * Lookup order is: this list's detail row, then the product's IDUnit in the same list, then
     * the base list. It returns null when the id is empty or recurseCnt reaches zero.
     */
    internal fun getProductPrice(idPriceList: String, idProduct: String, recurseCnt: Int, bRecursePriceList: Boolean): Price? {
        if (Db.isDBFNull(idPriceList) || recurseCnt == 0) return null

        var data: Bundle? = null

        val headerType = Db.fetchStringNotNull("select IDType from tblPriceList where IDPriceList=?", idPriceList)

        // Only lists of type P are searched for detail rows. Any other type goes straight to its
        // base list.
        if (headerType == TYPE_PRICE_LIST) {

            //pricelist
            data = Db.fetchBundle("select * from tblPriceListDetail where IDPriceList=? and IDProduct=?", idPriceList, idProduct)
            if (data != null)
                return Price(data)
            data = Db.fetchBundle("select IDUnit,PcsPerUnit from tblProduct where IDProduct=?", idProduct)
            if (data != null) {
                val idUnit = data.getString("IDUnit")
                if (idUnit != null && idUnit != idProduct) {
                    var pcsPerUnit: Double? = data.getDouble("PcsPerUnit")

                    if (Db.isDBFNull(pcsPerUnit))
                        pcsPerUnit = 1.0

                    // Passing false keeps the unit lookup inside this same list. The price found
                    // is per unit and is scaled up, for example a unit price of 2.0 with
                    // PcsPerUnit 12 gives 24.0.
                    val pplu = getProductPrice(idPriceList, idUnit, recurseCnt - 1, false)
                    if (pplu != null) {
                        pplu.mIDProduct = idProduct
                        pplu.mUnitPrice = ifnull(pplu.mUnitPrice) * ifnull(pcsPerUnit)
                        return pplu
                    }
                }
            }
        }

        if (bRecursePriceList) {
            //recurse to base pricelist
            if (idPriceList == mIDPriceList) {
                data = Bundle()
                data.putString(IDPriceListBase, mIDPriceListBase)
                data.putDouble(Coefficient, mCoefficient!!)
                data.putDouble(Offset, mOffset!!)
            } else {
                data = Db.fetchBundle("select IDPriceListBase, Coefficient, Offset from tblPriceList where IDPriceList=?", idPriceList)
            }
            if (data != null) {
                val idPriceListBase = data.getString(IDPriceListBase)
                // A list naming itself as base is ignored. Longer cycles end when recurseCnt hits
                // zero.
                if (idPriceListBase != null && idPriceListBase != idPriceList) {
                    val coefficient = data.getDouble(Coefficient)
                    val offset = data.getDouble(Offset)

                    val pr = getProductPrice(idPriceListBase!!, idProduct, recurseCnt - 1, true)
                    if (pr != null) {
                        pr.mIDProduct = idProduct
                        // The base price is adjusted by the coefficient through
                        // Discount.getPriceWithDiscount and then reduced by the offset. If that
                        // call returns 90.0 and Offset is 5.0, the price becomes 85.0. A null
                        // result stays null.
                        pr.mUnitPrice = Discount.getPriceWithDiscount(pr.mUnitPrice, coefficient)?.minus(offset)
                        return pr
                    }
                }
            }
        }
        return null
    }

    /**
     * Mirrors getProductPrice, except that it is gated on the list having any discount rows rather
     * than on its type. Inherited discounts are returned unchanged, without applying coefficient
     * or offset.
     */
    internal fun getProductDiscount(idPriceList: String, idProduct: String, recurseCnt: Int, bRecursePriceList: Boolean): PriceDiscount? {
        if (Db.isDBFNull(idPriceList) || recurseCnt == 0)
            return null
        var data: Bundle? = null

        val anyDiscountIDProduct = Db.fetchString("select IDProduct from tblPriceListDiscount where IDPriceList=?", idPriceList)
        if (anyDiscountIDProduct != null) {

            //discount
            data = Db.fetchBundle("select * from tblPriceListDiscount where IDPriceList=? and IDProduct=?", idPriceList, idProduct)
            if (data != null)
                return PriceDiscount(data)
            data = Db.fetchBundle("select IDUnit,PcsPerUnit from tblProduct where IDProduct=?", idProduct)
            if (data != null) {
                val idUnit = data.getString("IDUnit")
                if (idUnit != null && idUnit != idProduct) {
                    var pcsPerUnit: Double? = data.getDouble("PcsPerUnit")

                    if (Db.isDBFNull(pcsPerUnit))
                        pcsPerUnit = 1.0

                    val dpplu = getProductDiscount(idPriceList, idUnit, recurseCnt - 1, false)
                    if (dpplu != null) {
                        dpplu.mIDProduct = idProduct
                        // The nine tiers are rescaled only when Db.isDBFNull does not treat 1.0
                        // minus pcsPerUnit as empty. With PcsPerUnit 12, a threshold of 24 becomes
                        // 2 and a price of 1.5 becomes 18.0.
                        if (!Db.isDBFNull(1.0 - Db.ifnull(pcsPerUnit))) {
                            // force pcs from cntr to abs pcs
                            for (j in 0..8) {
                                if (!Db.isDBFNull(dpplu.mPcs[j]))
                                    dpplu.mPcs[j] = dpplu.mPcs[j]!! / Db.ifnull(pcsPerUnit)

                                if (!Db.isDBFNull(dpplu.mPrice[j]))
                                    dpplu.mPrice[j] = dpplu.mPrice[j]!! * Db.ifnull(pcsPerUnit)

                            }
                        }
                        return dpplu

                    }

                }
            }
        }

        //recurse to base pricelist

        if (bRecursePriceList) {
            var idPriceListBase: String? = null
            if (idPriceList == mIDPriceList) {
                data = Bundle()
                data.putString(IDPriceListBase, mIDPriceListBase)
                data.putDouble(Coefficient, mCoefficient!!)
                data.putDouble(Offset, mOffset!!)
            } else {
                data = Db.fetchBundle("select IDPriceListBase, Coefficient, Offset from tblPriceList where IDPriceList=?", idPriceList)
            }
            if (data != null) {
                idPriceListBase = data.getString(IDPriceListBase)
                if (idPriceListBase != null && idPriceListBase != idPriceList) {
                    val pd = getProductDiscount(idPriceListBase!!, idProduct, recurseCnt - 1, true)
                    if (pd != null) {
                        pd.mIDProduct = idProduct
                        return pd
                    }
                }
            }
        }
        return null
    }

    /**
     * Sums each component's price, after its own discount, times its quantity in the set. A
     * component with no price adds nothing, and a missing component quantity counts as 1.0. For
     * example, 10.0 times 2 plus 5.0 times 1 gives 25.0.
     */
    internal fun getSetPrice(idProduct: String, pcs: Double?): Price? {
        var retval: Price? = null
        val cursor = Db.getCursor("select IDProduct,Pcs from tblProductSet where IDSet=?", idProduct)
        if (cursor != null) {
            retval = Price(idProduct)
            retval!!.mUnitPrice = 0.0
            // The do/while reads the current row before moveToNext, so it relies on Db.getCursor
            // returning a cursor already positioned on its first row.
            do {
                val idProdItem = cursor!!.getString(0)
                val pcsItem = ifnull(cursor.getDouble(1), 1.0)

                val setItem = getProductPrice(mIDPriceList, idProdItem, 8, true) // get item price
                val setItemDisc = getProductDiscount(mIDPriceList, idProdItem, 8, true) // get item discount
                if (setItem != null) {
                    if (setItemDisc != null)
                        setItem.mUnitPrice = setItemDisc.getPrice(setItem.mUnitPrice, pcs, pcsItem)
                    retval!!.mUnitPrice = retval.mUnitPrice!! + ifnull(setItem.mUnitPrice) * pcsItem
                }
            } while (cursor.moveToNext())
            cursor.close()
        }
        return retval
    }

    // applies the action price lists valid on the price date: action prices, coefficients and action discounts
    private fun getActionPrice(_retval: Price?, idProductDB: String, pcs: Double?, idItem: String?, idClient: String?): Price? {
        var num: Double
        var bu: Bundle? = null
        var idProduct: String? = idProductDB
        var retval = _retval

        if (mPriceDate.isNull())
            return retval
        val strDate = mPriceDate.toISOString()!!

        var priceLists: String? = null
        // With client assignment, 'U' lists linked to the client are added. Missing dates
        // count as open-ended for both 'A' and 'U' lists.
        if (idClient != null && Metadata.existsTable("tblClientPriceList")) { //with client-priceL
            // Action lists qualify when based on this list or on no list. priceLists is spliced
            // directly after IN below, so fetchStringSet must return it in a form SQL accepts
            // there.
            priceLists = Db.fetchStringSet("select IDPriceList FROM tblPriceList WHERE IDType ='A' AND (IDPriceListBase=?  OR ifnull(IDPriceListBase,'')='')\n" +
                    "AND date(?) between date(coalesce(DateStart,?)) and date(coalesce(DateEnd,?))\n"+
            "union\n" +
	        "select pl.IDPriceList\n" +
            "FROM tblPriceList pl\n" +
            "inner join tblClientPriceList cpl on cpl.IDPriceList=pl.IDPriceList\n" +
            "WHERE pl.IDType='U' AND cpl.IDClient=? AND date(?) between date(coalesce(pl.DateStart,?)) and date(coalesce(pl.DateEnd,?))\n",mIDPriceList, strDate, strDate, strDate,
                    idClient, strDate, strDate, strDate)
        } else { //without client-priceL
            priceLists = Db.fetchStringSet("select IDPriceList FROM tblPriceList WHERE IDType='A' AND (IDPriceListBase=? OR ifnull(IDPriceListBase,'')='')\n"+
                    "AND date(?) between date(coalesce(DateStart,?)) and date(coalesce(DateEnd,?))",mIDPriceList, strDate, strDate, strDate)
        }

        if (priceLists == null)
            return retval

        val cRecurseDepth = 8
        var pcsPerUnitAll = 1.0

        var strSelect: String

        //PriceAction normal price
        if (Db.fetchString("select IDProduct FROM tblPriceListDetail WHERE IDPriceList IN " + priceLists) != null) {
            // Walks up to eight levels of IDUnit links. pcsPerUnitAll accumulates the factors, so
            // a unit action price of 3.0 reached through PcsPerUnit 6 becomes 18.0 for the
            // product.
            for (j in cRecurseDepth downTo 1) {
                if (Metadata.existsColumn("IDItem", "tblPriceListDetail")) {
                    // The ordering puts lists with the higher IDType first and, within them, the
                    // lowest PriceUnit. A match on the stock item is tried before a match on the
                    // product alone.
                    strSelect = "select d.IDPriceList,d.PriceUnit,d.InclVAT FROM tblPriceListDetail d\n" +
                            "inner join tblPriceList p on p.IDPriceList=d.IDPriceList\n" +
                            "WHERE d.IDPriceList IN " + priceLists + " AND IDProduct=? AND IDItem=? ORDER BY IDType desc, PriceUnit"
                    bu = Db.fetchBundle(strSelect, idProduct, idItem)
                }
                if (bu == null) {
                    strSelect = "select d.IDPriceList,d.PriceUnit,d.InclVAT\n" +
                            "FROM tblPriceListDetail d \n" +
                            "inner join tblPriceList p on p.IDPriceList=d.IDPriceList\n" +
                            "WHERE d.IDPriceList IN " + priceLists + " AND IDProduct=? ORDER BY IDType desc, PriceUnit"
                    bu = Db.fetchBundle(strSelect, idProduct)
                }

                if (bu != null) {
                    if (retval == null)
                        retval = Price(idProductDB)
                    retval!!.mActionInclVat = retval.mInclVat
                    retval!!.mIDAction = bu!!.getString("IDPriceList")
                    retval!!.mActionPrice = bu!!.getDouble("PriceUnit") * Db.ifnull(pcsPerUnitAll, 1.0)
                    retval!!.mActionInclVat = bu!!.getBoolean("InclVAT")
                    break
                } else {
                    // The walk stops when the product row is missing, its unit is empty, or the
                    // unit is the product itself.
                    val pu = Db.fetchBundle("select IDUnit,PcsPerUnit from tblProduct where IDProduct=?", idProduct) ?: break
                    val idUnit = pu.getString("IDUnit")
                    if (Db.isDBFNull(idUnit))
                        break
                    if (idProduct != idUnit) {
                        idProduct = idUnit
                        val pcsPerUnit = pu.getDouble("PcsPerUnit")
                        pcsPerUnitAll *= Db.ifnull(pcsPerUnit, 1.0)
                    } else
                        break
                }
            }
        }
        // Nothing more can be applied when neither a regular nor an action price exists.
        if (retval == null)
            return null

        //try the action pricelist with the highest coefficient
        if (bu == null) {
            // This fallback runs only when no action detail price was found. It takes the A-type
            // list with the largest Coefficient and applies it to the regular unit price.
            bu = Db.fetchBundle("select * FROM tblPriceList WHERE IDPriceList IN " + priceLists!! + " AND IDType='A' ORDER BY ifnull(Coefficient,0.0) DESC")
            if (bu != null) {
                num = bu!!.getDouble("Coefficient")
                if (!Db.isDBFNull(num)) {
                    retval!!.mIDAction = bu!!.getString("IDPriceList")
                    retval!!.mActionPrice = Discount.getPriceWithDiscount(retval!!.mUnitPrice, num)
                }
            }
        }

        //apply PriceDiscount
        idProduct = idProductDB
        pcsPerUnitAll = 1.0
        // The action-discount walk starts again from the original product with a factor of 1.0,
        // independent of the price walk above.
        for (j in cRecurseDepth downTo 1) {

            if (Metadata.existsColumn("IDItem", "tblPriceListDiscount")) {
                strSelect = "select * FROM tblPriceListDiscount WHERE IDPriceList IN " + priceLists!! + " AND IDProduct=? AND IDItem=? ORDER BY IDPriceList"
                bu = Db.fetchBundle(strSelect, idProduct, idItem)
            } else {
                strSelect = "select * FROM tblPriceListDiscount WHERE IDPriceList IN " + priceLists!! + " AND IDProduct=? ORDER BY IDPriceList"
                bu = Db.fetchBundle(strSelect, idProduct)
            }
            if (bu != null) {
                var disc = PriceDiscount(bu)
                // The discount is applied to the action price if one is set, otherwise to the unit
                // price. The pcs and the accumulated unit factor are passed in.
                retval!!.mActionPrice = disc.getPrice(if (Db.isDBFNull(retval!!.mActionPrice)) retval!!.mUnitPrice else retval!!.mActionPrice, pcs, pcsPerUnitAll)
                // If the discounted result differs from the unit price by an amount Db.isDBFNull
                // treats as empty, the action price is dropped and the IDAction from this discount
                // is not recorded.
                if (Db.isDBFNull(ifnull(retval!!.mActionPrice) - ifnull(retval!!.mUnitPrice)))
                    retval!!.mActionPrice = null
                if (!Db.isDBFNull(retval!!.mActionPrice)) {
                    retval!!.mIDAction = bu!!.getString("IDPriceList")
                }
                break
            } else {
                val pu = Db.fetchBundle("select IDUnit,PcsPerUnit from tblProduct where IDProduct=?", idProduct)
                if (pu == null)
                    break

                val idUnit = pu!!.getString("IDUnit")
                var pcsPerUnit: Double? = pu!!.getDouble("PcsPerUnit")
                if (Db.isDBFNull(idUnit))
                    break
                if (idProduct != idUnit) {
                    idProduct = idUnit
                    if (Db.isDBFNull(pcsPerUnit))
                        pcsPerUnit = 1.0
                    pcsPerUnitAll *= pcsPerUnit!!
                } else
                    break
            }
        }

        // Called once, after all action fields are settled, on every path that returns a non-null
        // Price.
        retval!!.normalizeActionVAT()

        return retval

    }
    companion object {
        /**
         * Column names, used both as SQL column names and as Bundle and ContentValues keys.
         */
        val IDType = "IDType"
        val IDPriceList = "IDPriceList"
        val IDPriceListBase = "IDPriceListBase"
        val Coefficient = "Coefficient"
        val Offset = "Offset"
        val DateStart = "DateStart"
        val DateEnd = "DateEnd"
        val Name = "Name"
        val Comment = "Comment"

        /**
         * Values of the IDType column. TYPE_PRICE_LIST gates detail lookups in getProductPrice,
         * and the literal 'A' in the action queries matches TYPE_ACTIONS.
         */
        val TYPE_PRICE_LIST = "P"
        val TYPE_DISCOUNT = "D"
        val TYPE_ACTIONS = "A"

        val MOD_PRICE_LIST_OPTIONS = "Forms\\mod_price_list\\Options"

        val GLOBAL_ACTIONS = "G"

        fun hasDependentPriceLists(sqlid: Long): Boolean {
            // Counts lists whose IDPriceListBase names the list at the given rowid.
            val nDep = Db.fetchInt("select count(s.sqlite_rowid) from tblPriceList s inner join tblPriceList m on s.IDPriceListBase=m.IDPriceList where m.sqlite_rowid=?", *Db.sqlidArgs(sqlid))
            return nDep!! > 0
        }

        /**
         * Always returns true. A rowid with no matching row still reaches delete, which then uses
         * the default rowid 0 and an empty IDPriceList.
         */
        fun deletePriceList(sqlid: Long): Boolean {
            val pl = PriceList(sqlid, null)
            pl.delete()
            return true
        }
    }

}
