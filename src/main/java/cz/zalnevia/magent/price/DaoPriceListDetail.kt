/*
 * Represents one row of tblPriceListDetail, a product's price within a price list, as a
 * DaoLiveData whose fields are nullable column-backed properties. The related product, price list
 * and VAT records are looked up lazily on first access and then kept for the object's life. The
 * toolbar title and subtitle come from the price list and product names. Companion functions load
 * a row by rowid or by the price-list and product pair, or build an unsaved row with both ids set.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.vat.DaoVat
import cz.zalnevia.magent.vat.getPriceText

class DaoPriceListDetail(cv: ContentValues? = null) : DaoLiveData( "tblPriceListDetail", cv), FragmentData.ToolbarUpdateInterface {
    var mIDPriceList by StringNullDelegate()
    var mIDProduct by StringNullDelegate()
    var mManualUpdate by BooleanNullDelegate()
    var mPriceUnit by DoubleNullDelegate()
    var mIDVAT by StringNullDelegate()
    var mInclVAT by BooleanNullDelegate()
    var mIDPriceListPackage by StringNullDelegate()
    var mIDProductBonus by StringNullDelegate()
    var mBonusMul by DoubleNullDelegate()
    var mBonusPcs by DoubleNullDelegate()
    var mIDItem by StringNullDelegate()

    /**
     * Resolved only once, so a later change to mIDProduct does not refresh it, nor the vat that
     * may depend on it.
     */
    val product by lazy { DaoProduct.forIdProduct(mIDProduct) }
    val priceList by lazy { DaoPriceList.forIdPriceList(mIDPriceList) }
    // Falls back to the product's VAT id when the detail has none of its own
    val vat by lazy { DaoVat.forId(mIDVAT ?: product?.mIDVAT) }

    override val mDaoMap by lazy {
        mapOf("product" to product)
    }


    override val title: String?
        get() {
            return priceList?.mName
        }

    override val subtitle: String?
        get() {
            return product?.mName
        }

    val productPriceText: String
        get() {
            // Uses this detail's VAT, else the product's own VAT object; with neither available it
            // shows "???" instead of a price. A null mInclVAT is treated as excluding VAT.
            val v=vat ?: product?.vat ?: return "???"
            return v.getPriceText(null, mPriceUnit, mInclVAT ?: false)
        }

    companion object {
        val IDPriceList="IDPriceList"
        val IDProduct="IDProduct"
        val ManualUpdate="ManualUpdate"
        val PriceUnit="PriceUnit"
        val IDVAT= "IDVAT"
        val InclVAT="InclVAT"
        val IDPriceListPackage="IDPriceListPackage"
        val IDProductBonus= "IDProductBonus"
        val BonusMul="BonusMul"
        val BonusPcs="BonusPcs"
        val IDItem="IDItem"

        fun forSqlid(sqlid: Long?): DaoPriceListDetail? {
            return DaoRowid.forSqlid(DaoPriceListDetail::class.java, sqlid)
        }
        fun forIDPriceListIDProduct(idPriceList:String?,idProduct:String?): DaoPriceListDetail? {
            // Both ids are required: if either is null, no query runs and null is returned. The
            // two values bind in order to IDPriceList and IDProduct.
            return if (idPriceList==null || idProduct==null) null
            else DaoRowid.getWhere(
                DaoPriceListDetail::class.java,
                "tblPriceListDetail",
                EntityQuery.builder(DaoPriceListDetail.IDPriceList).and(DaoPriceListDetail.IDProduct),
                *arrayOf(idPriceList,idProduct)
            )
        }

        /**
         * Only the two key fields are set and every other column stays null; nothing here stores
         * the new row.
         */
        fun createNew(idPriceList:String,idProduct: String): DaoPriceListDetail {
            val res=DaoPriceListDetail()
            res.mIDPriceList=idPriceList
            res.mIDProduct=idProduct
            return res
        }

    }

}
