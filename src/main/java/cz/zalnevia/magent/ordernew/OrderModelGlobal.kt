/*
 * Keeps the current account for the order screens as a shared ViewModel. Its id is stored in a
 * global preference so the choice survives restarts. At creation it loads the stored account, or
 * creates a new one if none is found. Each successful switch posts true to both LiveData objects
 * so observers refresh. The detail fragment follows the basket_visible preference.
 */
package cz.zalnevia.magent.ordernew

import androidx.lifecycle.MutableLiveData

import cz.zalnevia.magent.account.DaoAccount
import cz.zalnevia.magent.account.FragmentAccount
import cz.zalnevia.magent.activity.ActivityFragmentHostViewModel
import cz.zalnevia.magent.basket.FragmentBasket
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.settings.GlobalPreferenceValue

class OrderModelGlobal : ActivityFragmentHostViewModel()
{
    val detailLiveData = MutableLiveData<Boolean>()
    val masterLiveData = MutableLiveData<Boolean>()

    var idCurrentAccount : String? by GlobalPreferenceValue("current_account", null)

    var basketVisible by GlobalPreferenceValue("basket_visible", true)

    override var classDetail: Class<out FragmentBase<*>>?
        get() = if (basketVisible) FragmentBasket::class.java else FragmentAccount::class.java
        set(value) {}

    override var masterWeight = 66

    lateinit var ifc: OrderInterface

    init {

        // build interface for current account

        val idAcc = idCurrentAccount
        // Local ifc shadows the property; a missing stored account leads to a new account with a
        // suggested name.
        val ifc = DaoAccount.forIDAccount(idAcc)
        setCurrentAccount(ifc ?: DaoAccount.addAccount(DaoAccount.suggestNewName()))

    }

    fun setCurrentAccount(idAccount: String): Boolean {
        return setCurrentAccount(DaoAccount.forIDAccount(idAccount))
    }

    fun setCurrentAccount(ifc: DaoAccount?): Boolean
    {
        // A null account keeps the current one and returns false; only before any account is set
        // does it throw.
        if (null!=ifc) {
            this.ifc = ifc
            idCurrentAccount = ifc.mIDAccount
            // postValue lets this run off the main thread.
            detailLiveData.postValue(true)
            masterLiveData.postValue(true)
        } else {
            if (this::ifc.isInitialized)
                return false
            else
                throw MAgentException("OrderModel", "order interface is not initialized")
        }

        return true
    }

    override fun onCleared() {
        super.onCleared()
    }
}
