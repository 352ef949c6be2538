/*
 * Wraps one tblDeliveryType row, optionally built from ContentValues, as typed properties and
 * supplies the toolbar text for it.
 */
package cz.zalnevia.magent.ordernew

import android.content.ContentValues
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentData

class DaoDeliveryType(cv:ContentValues? = null) : DaoLiveData("tblDeliveryType", cv), FragmentData.ToolbarUpdateInterface {
    var mIDDeliveryType     by DaoBase.StringDelegate()
    var mName               by DaoBase.StringNullDelegate()
    var mPrice              by DaoBase.DoubleNullDelegate()
    var mIDVAT              by DaoBase.StringNullDelegate()
    var mInclVAT            by DaoBase.BooleanNullDelegate()
    var mFreeTotal          by DaoBase.DoubleNullDelegate()
    var mFreeInclVAT        by DaoBase.BooleanNullDelegate()
    var mCoefficient        by DaoBase.DoubleNullDelegate()

    // toolbar title,subtitle
    override fun getTitle() = mIDDeliveryType
    override fun getSubtitle() = mName
}
