/*
 * Models one product entry of a product set in tblProductSet: the product, its piece count, an
 * optional price coefficient, packaging and a string of one-letter flags. The related DaoProduct
 * and its four group hierarchies are loaded on demand from mIDProduct, and the companion creates
 * or looks up entries by set and product ids.
 */
package cz.zalnevia.magent.product

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData

import java.util.ArrayList

class DaoProductSet(cv: ContentValues? = null) : DaoLiveData("tblProductSet", cv), DaoProductInterface {

    var mIDSet by StringDelegate()
    override var mIDProduct by StringDelegate()
    var mPcs by DoubleDelegate()
    var mPriceCoefficient by DoubleNullDelegate()
    var mFlags by StringNullDelegate()
    var mPackaging by StringNullDelegate()

    /**
     * Loads the DaoProduct matching mIDProduct; lazyOn is given the IDProduct column it depends
     * on.
     */
    val product by lazyOn(arrayOf("IDProduct")) { DaoProduct.forIdProduct(mIDProduct) }

    override val mDaoMap by lazy { mapOf("product" to product) }
    /**
     * Plain lazy: computed once from mIDProduct at first read, so later changes to mIDProduct are
     * not reflected here.
     */
    override val group1Hierarchy by lazy { DaoProduct.getGroupHierarchy("tblProductGroup1", mIDProduct) }
    override val group2Hierarchy by lazy { DaoProduct.getGroupHierarchy("tblProductGroup2", mIDProduct) }
    override val group3Hierarchy by lazy { DaoProduct.getGroupHierarchy("tblProductGroup3", mIDProduct) }
    override val group4Hierarchy by lazy { DaoProduct.getGroupHierarchy("tblProductGroup4", mIDProduct) }

    override val mName get() = product?.mName

    override val fullName get() = super.fullName

    /**
     * Flags are tested by containment, so mFlags "NE" enables pcs edit and excludes from totals,
     * while null flags make all three checks false.
     */
    val isEnabledPcsEdit: Boolean get() = mFlags?.contains(ENABLE_PCS_EDIT) == true

    val isNotAddToTotals: Boolean get() = mFlags?.contains(NOT_ADD_TO_TOTALS) == true

    val isHidden: Boolean get() = mFlags?.contains(HIDDEN) == true

    /**
     * Returns false and leaves the entry unchanged when productPackaging is null.
     */
    fun setProductPackaging(productPackaging: DaoProduct.ProductPackaging?): Boolean =
            if (productPackaging!=null){
                mIDProduct = productPackaging.idProduct
                mPackaging = productPackaging.packaging
                true
            }else {
                false
            }

    companion object{
        val IDSet:String = "IDSet"
        val IDProduct:String = "IDProduct"
        val Pcs:String = "Pcs"
        val PriceCoefficient:String = "PriceCoefficient"

        val NOT_ADD_TO_TOTALS = "N"
        val ENABLE_PCS_EDIT = "E"
        val SHORT_PRINT_MODE = "S"
        val AGGREGATE_PRINT_MODE = "A"
        val SHORT_PRINT_MODE_WITH_VAT = "V"
        val HIDDEN = "H"

        /**
         * Builds an unsaved entry with only the set and product ids filled.
         */
        fun createNewFor(idSet:String, idProduct: String) = DaoProductSet().also {
            it.mIDSet = idSet
            it.mIDProduct = idProduct
        }

        fun forIdSetIdProduct(idSet: String?, idProduct: String?): DaoProductSet? =
                getWhere(DaoProductSet::class.java,"tblProductSet", EntityQuery.builder(IDSet).and(IDProduct), idSet, idProduct)

        fun listForIdSet(idSet: String?): ArrayList<DaoProductSet> =
                getListWhere(DaoProductSet::class.java,"tblProductSet", EntityQuery.builder(IDSet), idSet)
    }
}
