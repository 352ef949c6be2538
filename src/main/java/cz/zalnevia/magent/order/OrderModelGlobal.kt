/*
 * Holds the account that currently backs order editing, exposed as an `OrderInterface`. On
 * construction it restores the persisted account id, or creates a new account if that id is
 * missing or unknown. `setCurrentAccount` switches the account and signals both live-data channels
 * so that the master and detail views refresh. The detail pane shows the basket or the account
 * fragment, depending on the persisted `basketVisible` flag.
 */
package cz.zalnevia.magent.order

import androidx.lifecycle.MutableLiveData
import cz.zalnevia.magent.account.DaoAccount
import cz.zalnevia.magent.account.FragmentAccount
import cz.zalnevia.magent.activity.ActivityFragmentHostViewModel
import cz.zalnevia.magent.basket.FragmentBasket
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValue

class OrderModelGlobal @Throws(MAgentException::class) constructor()
    : ActivityFragmentHostViewModel() {

    lateinit var ifc: OrderInterface
    val detailLiveData = MutableLiveData<Boolean>()
    val masterLiveData = MutableLiveData<Boolean>()
    var idCurrentAccount: String? by GlobalSettingsPreferenceValue<String?>("CurrentAccount", null)
    var basketVisible by GlobalSettingsPreferenceValue("BasketVisible", true)
    override var masterWeight: Int = 66

    init {
        // When no stored account matches, a new one is added under a suggested name, so `ifc` is
        // always set once construction finishes.
        setCurrentAccount(DaoAccount.forIDAccount(idCurrentAccount) ?: DaoAccount.addAccount(DaoAccount.suggestNewName()))
    }

	/**
	 * The detail fragment is derived only from `basketVisible`; assigned values are ignored.
	 */
	@Suppress("UNUSED_PARAMETER")
    override var classDetail: Class<out FragmentBase<*>>?
        get() =
            if (basketVisible)
                FragmentBasket::class.java
            else
                FragmentAccount::class.java
        set(value) { }

    fun setCurrentAccount(idAccount: String): Boolean {
        return setCurrentAccount(DaoAccount.forIDAccount(idAccount))
    }

    fun setCurrentAccount(daoAccount: DaoAccount?): Boolean {
        when (daoAccount) {
            null -> {
                // A null account throws only if no interface was ever set; otherwise the current
                // account stays active and the call returns false.
                if (!this::ifc.isInitialized) throw MAgentException("OrderModel", "order interface is not initialized")
                return false
            }
            else -> {
                // The cast requires the account to implement `OrderInterface`, otherwise it throws
                // a `ClassCastException`.
                ifc = daoAccount as OrderInterface
                idCurrentAccount = daoAccount.mIDAccount
                // `postValue` allows switching from any thread; both observers are notified.
                detailLiveData.postValue(true)
                masterLiveData.postValue(true)
                return true
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
    }
}
