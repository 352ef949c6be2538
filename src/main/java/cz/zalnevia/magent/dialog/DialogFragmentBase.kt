package cz.zalnevia.magent.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.barcode.BarcodeScannerListener
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.MATaskState
import kotlinx.coroutines.Job

abstract class DialogFragmentBase<DATA: MATask>: DialogFragment(), Observer<MATaskState>, BarcodeScannerListener {

    lateinit var mData: DATA                        // zdroj dat
    var mScanner: BarcodeScanner? = null            // scanner čárových kódů
    protected lateinit var mView: View              // základní view
    open var mLayoutRes: Int = -1       // souborový layout
    @Suppress("LeakingThis")
    open var mDataClass: Class<DATA>? = null

    val mArgs: Bundle = Bundle()
    open fun updateUI(enabled: Boolean) {}   // metoda pro update view po aktualizaci DATA

    fun getAppCompatActivity(): AppCompatActivity {
        val a = activity
        // activity vždy musí být, jinak pád aplikace
        return a as AppCompatActivity
    }

    fun useBarcodeScanner() { mScanner = BarcodeScanner(this, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state is added to the arguments when present, so the after_configuration_change flag
        // written in onSaveInstanceState reaches mArgs.
        super.onCreate(savedInstanceState)
        arguments?.let { mArgs.putAll(it) }
        savedInstanceState?.let { mArgs.putAll(it) }
        // Runs in onCreate, so mData exists before onCreateView and onResume read it; without
        // mDataClass a subclass must assign mData itself.
        initFragmentData(getAppCompatActivity())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View?
        if (mLayoutRes > 0) {            // načtení layoutu fragmentu
            view = inflater.inflate(mLayoutRes, container, false)
            mView = view
        }
        else
            view = null
        mData.addObserver(this, this)
        return view
    }

    /**
     * inicializace datového modulu
     * @param owner vlastník (fragment nebo activity) daného datového modulu
     */
    open fun initFragmentData(owner: Any) {
        mDataClass?.let {
           // The ViewModel is scoped to the owner; with the activity as owner, the data outlives
           // the fragment across rotation.
           mData = when (owner) {
               is Fragment -> ViewModelProviders.of(owner).get(it)         // data navázaná fragment
               is FragmentActivity -> ViewModelProviders.of(owner).get(it) // data navázaná na nadřazenou activitu
               else -> throw Exception("unknow owner class")
           }
           mData.initFromArgs(mArgs)
        }
    }

    override fun onResume() {
        super.onResume()
        mScanner?.onResume()
        // Runs the task only if it has never run and this is a fresh start, or if the kept data is
        // obsolete after rotation; otherwise the UI shows existing data.
        if (mDataClass != null && ((MATask.eExecState.NOT_EXECUTED == mData.meExecuted &&
            !mArgs.containsKey("after_configuration_change")) || mData.isObsolete)) {
            mData.execAsync()                   // pokud nebylo dosud vykonáno
        }
        else
            updateUI(true)

        // Cleared so that a later resume, such as returning from background, is not treated as a
        // rotation.
        mArgs.remove("after_configuration_change")
    }

    override fun onChanged(value: MATaskState) {}    // volá MATask po ukončení běhu asynchroní úlohy - přepsat pokud se po načtení dat ještě něco updatuje

    /**
     * volá se po načtení dat scannerem
     */
    @CallSuper
    override fun onScannerData(ean: String, type: String) {}

    open fun reloadContent(finalizer: () -> Unit): Job = mData.execAsync(finalizer)

    /**
     * v případě změny kofigurace (otočení displeje) si fragment zapamatuje aby nemusel načítat znovu data
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (getAppCompatActivity().isChangingConfigurations)
            outState.putBoolean("after_configuration_change", true)
        else
            outState.remove("after_configuration_change")
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Pairs with the addObserver call in onCreateView.
        mData.removeObserver(this)
        super.onDestroy()
    }
}
