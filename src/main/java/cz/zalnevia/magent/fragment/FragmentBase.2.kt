/*
 * A base fragment that binds a view model of type MATask to the fragment lifecycle, builds the
 * toolbar menu from command ids and command objects, and keeps its arguments and preferences
 * across restarts. In onCreate, initFragmentData gets the shared view model and registers this
 * fragment as its observer; after that, initArgs copies the arguments into mArgs, and loadState
 * and loadPersistentData restore the flags. onResume either reloads the data or refreshes the UI.
 * Each change of task state reaches onChanged, which calls updateUI, which enables the options
 * menu and calls updateToolbar. onCreateOptionsMenu, onPrepareOptionsMenu and
 * onOptionsItemSelected then build, enable and dispatch the commands. mArgs is the single working
 * bundle that onSaveInstanceState writes out.
 */
package cz.zalnevia.magent.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.CallSuper
import androidx.annotation.DrawableRes
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.barcode.BarcodeScannerListener
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.error
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MADataSetLiveData
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.visit.DaoPhotoInterface
import cz.zalnevia.magent.voice.recognizeVoice
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.argiPosition
import cz.zalnevia.magent.getValue
import cz.zalnevia.magent.setValue
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty0
import kotlin.Pair

/**
 * Generic over the task type held in mData. The fragment observes that task's state, receives
 * scanner results and acts as the callback for its own action mode, so all of these events arrive
 * at overridable hooks on this one class.
 */
@Suppress("UNCHECKED_CAST")
abstract class FragmentBase<DATA : MATask> (layoutRes: Int = 0) : Fragment(layoutRes), Observer<MATaskState>, BarcodeScannerListener, ActionMode.Callback {

    /**
     * Shared across every subclass: the bundle keys, a handler, the layout parameters, the command
     * presets and small helpers for views and reflection.
     */
    companion object
    {
        // Bundle keys in mArgs. loadState reads ENABLED, EDIT_MODE, EDITABLE, TITLE, SUBTITLE and
        // PERSISTENT_KEY, and only the keys that are present override the current field values.
        const val ENABLED                     = "enabled"
        const val PERSISTENT_KEY              = "persistent_key"
        const val POSITION                    = "position"
        const val EDIT_MODE                   = "edit_mode"
        const val EDITABLE                    = "editable"
        const val TITLE                       = "title"
        const val SUBTITLE                    = "subtitle"
        // SAVED_TITLE and SAVED_SUBTITLE are written and read only by saveTitleAndSubtitle.
        // SAVED_EDITABLE is written by saveState and takes precedence over EDITABLE in loadState.
        const val SAVED_TITLE                 = "SAVED_TITLE"
        const val SAVED_SUBTITLE              = "SAVED_SUBTITLE"
        const val SAVED_EDITABLE              = "saved_editable"
        // These flags are held in mArgs through the closeOn properties, so they travel with the
        // bundle that onSaveInstanceState writes out.
        const val CLOSE_ON_SAVE               = "close_on_save"
        const val CLOSE_ON_CANCEL             = "close_on_cancel"
        const val CLOSE_ON_DELETE             = "close_on_delete"
        const val CLOSE_ON_EXIT_EDIT_MODE     = "close_on_exit_edit_mode"
        // saveState sets this key only while the activity is changing configuration. onResume then
        // skips reloading and removes the key, so the skip happens on one resume only.
        const val AFTER_CONFIGURATION_CHANGE  = "after_configuration_change"

        @Suppress("HardCodedStringLiteral")
        val handler = Handler()

        // A single shared instance of layout parameters: width matches the parent and height wraps
        // the content.
        val lpMP_WP = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Lazily built on its own ViewModelStore, which belongs to no activity or fragment. View
        // models taken from it therefore outlive any single screen, and they are created through
        // the application-level AndroidViewModelFactory.
        val globalViewModelProvider: ViewModelProvider by lazy {
            ViewModelProvider(
                ViewModelStore(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(MAgentApp.inst)
            )
        }

        // Paired by index: the column named Name maps to the view android.R.id.text1.
        val columns = Array(1){ "Name" }
        val to      = IntArray(1){ android.R.id.text1 }

        // Adds the save and cancel items as always-visible actions, choosing black or white icons
        // to match the theme. onCreateOptionsMenu uses it in edit mode for fragments that are not
        // in a tab.
        protected fun addMenuSaveCancel(menu: Menu) {
            menu.add(Menu.NONE, MAgentApp.CMD_SAVE, 0, "Uložit").setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_save_black_32dp  else R.drawable.ic_save_white_32dp ).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            menu.add(Menu.NONE, MAgentApp.CMD_CANCEL, 0, "Zrušit").setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_clear_black_32dp else R.drawable.ic_clear_white_32dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        // Preset command id arrays. onCreate assigns stdCommandsEditDelete when a fragment that is
        // not in a tab has set no commands.
        internal val stdCommandsEmpty = intArrayOf()
        internal val stdCommandsEditDelete = intArrayOf(MAgentApp.CMD_EDIT, MAgentApp.CMD_DELETE)
        internal val stdCommandsDone = intArrayOf(MAgentApp.CMD_DONE)

        // Flips a Boolean property through its reflective getter and setter. For example, passing
        // a reference to a property holding true leaves it false.
        fun toddle(property: KMutableProperty<Boolean>) {
            property.setter.call(!property.getter.call())
        }

        // Both helpers apply one change to every view passed in; an empty argument list does
        // nothing.
        fun <T : TextView> clearControls(vararg arr: T) = arr.forEach { it.text = "" }
        fun <T : View>     enableControls(enable: Boolean, vararg arr: T) = arr.forEach { it.isEnabled = enable }

        // Looks each id up inside the given view group. Ids that are not found are skipped because
        // of the safe call.
        fun enableControls(enable: Boolean, view: ViewGroup, vararg arr: Int) = arr.forEach {
            view.findViewById<View?>(it)?.isEnabled = enable
        }
    }

    /**
     * Assigned only in initFragmentData, when a data class resolves either from this fragment or
     * from its parent. isInitialized reports whether that has happened yet.
     */
    lateinit var mData: DATA
    /**
     * When this is null, initFragmentData falls back to the parent FragmentBase's class. initArgs
     * and onResume still test this fragment's own value.
     */
    open val mDataClass: Class<DATA>? = null
    /**
     * onResume compares this with FragmentPreferenceNew.version and reloads the data when they
     * differ. onResume and onPause both record the current version afterwards.
     */
    @JvmField var mGlobalPreferencesVersion = 0

    /**
     * Non-null only between addBackPressedCallback and removeBackPressedCallback, that is, while
     * edit mode is on.
     */
    var mOnBackPressedCallback: OnBackPressedCallback? = null

    open val viewNN: View
        get() = requireView()

    /**
     * The fragment's working argument bundle. Every property backed by an argument reads and
     * writes here, and onSaveInstanceState copies the whole bundle into the saved state.
     */
    @JvmField val mArgs = Bundle()
    /**
     * When false, the isEditable setter does nothing and updateToolbarInternal does not set the
     * title.
     */
    open var mfEnabled = true
    @JvmField var mfEditMode   = false
    open var mfEditable   = false
    /**
     * A value of -1 means the fragment is not in a tab. Any value of 0 or more makes isInTab true
     * and also shifts the ids that recalculateIds starts from.
     */
    @JvmField var mTabIndex    = -1
    open var mSubTitle: String? = null
    open var mTitle: String? = null
    open var mPersistentKey: String? = null
    open var mToolbar: Toolbar? = null
    /**
     * Plain command ids that onCreateOptionsMenu turns into menu items through mData or Config.
     */
    open var mCommands: IntArray? = null
    open val mCommandsOther: IntArray? = null    // commands not added to the menu by this fragment but still treated as handled by it
    /**
     * Command objects added through commands(). Those without an id get one from recalculateIds
     * before they are added to the menu.
     */
    open var mCommandsDynamic: ArrayList<CommandBase>? = null
    /**
     * The id of the last clicked action-mode item. onDestroyActionMode passes it to doSaveCancel
     * and then resets it to 0.
     */
    @JvmField var mActionMode: ActionMode? = null
    @JvmField var mActionItemId = 0

    /**
     * Maps a command id to its menu order. getCommandOrder falls back to the parent fragment's map
     * and then to 0.
     */
    open val mCommandsOrder: Map<Int, Int>? = null

    /**
     * Each pair holds a placeholder token and a property. evalProperties replaces the token with
     * the property's current value.
     */
    open val mProperties: Array<Pair<String, KProperty0<String>>>? = null

    open val isInTab: Boolean
        get() = mTabIndex >= 0

    @JvmField var settings: ModuleConfig? = null

    /**
     * Null text yields null, and null mProperties returns the text unchanged. The pairs are
     * applied in order, and each pair sees the output of the pairs before it. For example, "Hi
     * {n}, {n}" with the pair ("{n}", a property returning "Ann") becomes "Hi Ann, Ann". The
     * property is read once for each occurrence.
     */
    open fun evalProperties(text: String?): String? = text?.let {
        mProperties?.fold(text) { acc, prop ->
            var result = acc
            var index = 0
            while(true){
                // A search result of -1 ends the loop for this token.
                index = result.indexOf(prop.first, index).takeIf{ it >= 0 } ?: break
                val value = prop.second.get()
                result = result.replaceRange(index, index + prop.first.length, value)
                // Resumes the search after the inserted value, so a value that itself contains the
                // token is not expanded again.
                index += value.length
            }
            result
        } ?: text
    }

    /**
     * Created by useBarcodeScanner. While it exists, the window keeps the screen on, from onCreate
     * until onDestroy.
     */
    @JvmField var mScanner: BarcodeScanner? = null

    /**
     * Stored through the argiPosition extension, so the position travels in mArgs with the other
     * arguments.
     */
    open var position: Int?
        get() = mArgs.argiPosition
        set(value) { mArgs.argiPosition = value }

    /**
     * Bundle.getBoolean returns false when the key is missing, so each of these flags defaults to
     * off.
     */
    open var closeOnSave: Boolean
        get() = mArgs.getBoolean(CLOSE_ON_SAVE)
        set(value) { mArgs.putBoolean(CLOSE_ON_SAVE, value) }
    open var closeOnCancel: Boolean
        get() = mArgs.getBoolean(CLOSE_ON_CANCEL)
        set(value) { mArgs.putBoolean(CLOSE_ON_CANCEL, value) }
    open var closeOnDelete: Boolean
        get() = mArgs.getBoolean(CLOSE_ON_DELETE)
        set(value) { mArgs.putBoolean(CLOSE_ON_DELETE, value) }
    open var closeOnExitEditMode: Boolean
        get() = mArgs.getBoolean(CLOSE_ON_EXIT_EDIT_MODE)
        set(value) { mArgs.putBoolean(CLOSE_ON_EXIT_EDIT_MODE, value) }

    open var isEnabled: Boolean
        get() = mfEnabled
        set(enabled) { mfEnabled = enabled }

    /**
     * Assignments are ignored while the fragment is disabled. For example, startEditMode(true) on
     * a disabled fragment turns edit mode on but leaves it not editable.
     */
    open var isEditable: Boolean
        get() = mfEditable
        set(editable) { if (mfEnabled) mfEditable = editable}

    open val isInitialized: Boolean
        get() = ::mData.isInitialized

    /**
     * false when the host activity is not an ActivityFragmentHost.
     */
    open val isMaster: Boolean
        get() = (this.appCompatActivity as? ActivityFragmentHost)?.isMaster(this) ?: false

    /**
     * The visibility of the detail and master panes is stored in this fragment's own preferences
     * file, and both default to visible.
     */
    open val isDetailVisible: Boolean
        get() = sharedPrefs.getValue("detail_visible", true)
    open fun setDetailVisible(visible: Boolean) { sharedPrefs.setValue("detail_visible", visible) }
    open val isMasterVisible: Boolean
        get() = sharedPrefs.getValue("master_visible", true)
    open fun setMasterVisible(visible: Boolean) { sharedPrefs.setValue("master_visible", visible) }

    /**
     * The file name comes from mPersistentKey and the class name through ifnull, so fragments with
     * different keys keep separate values.
     */
    open val sharedPrefs
        get() = this.appCompatActivity.getSharedPreferences(ifnull(mPersistentKey, javaClass.name), Context.MODE_PRIVATE)

    /**
     * The host activity. initFragmentData gets its view model from the activity's store, so
     * fragments in one activity that ask for the same class share one instance.
     */
    open val lifecycleOwner: ViewModelStoreOwner
        get() = this.appCompatActivity

    /**
     * Idempotent: a second call keeps the existing scanner.
     */
    fun useBarcodeScanner() {
        if (mScanner == null)
            mScanner = BarcodeScanner(this, this)
    }

    /**
     * The order of these steps matters. mCommands gets its default before the scanner check reads
     * it. initFragmentData runs before initArgs because initArgs uses mData. A fragment in a tab,
     * or one starting fresh, reads its arguments; a recreated fragment that is not in a tab reads
     * the saved state instead; an empty Bundle is used when neither exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (mCommands == null)
            if (!isInTab)
                mCommands = stdCommandsEditDelete

        initFragmentData()
        initArgs(when { isInTab || savedInstanceState == null -> arguments; else -> savedInstanceState } ?: Bundle())

        // 30 is the barcode scan command
        mCommands?.contains(MAgentApp.CMD_SCAN)?.let{ if (it) useBarcodeScanner() }
        // Permission launchers are registered here because activity-result launchers must be
        // registered before the fragment is started. Commands added after onCreate get no
        // launcher.
        mCommandsDynamic?.forEach{ cmd ->
            if (cmd.id == MAgentApp.CMD_SCAN && mScanner == null)
                useBarcodeScanner()
            if (cmd.commandPermission != null)
                cmd.registerPermissionRequest()
        }

        // Restores the PersistentValue entries and then the data's own preferences, after initArgs
        // has run, so the file name can depend on a persistent key passed in the arguments.
        val sharedPrefs = this.sharedPrefs

        if (sharedPrefs != null)
            loadPersistentData(sharedPrefs)

        // Keeps the screen on while the scanner is in use. onDestroy clears the flag.
        mScanner?.let {
            it.onCreate()
            appCompatActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // This is null when the fragment has no layout, and then the toolbar-related steps below
        // have no effect.
        val toolbarOwn: Toolbar? = view?.findViewById(R.id.toolbar)

        val activity = this.appCompatActivity

        when {
            isInTab -> {
                toolbarOwn?.visibility = View.GONE
                view?.findViewById<View?>(R.id.toolbar_divider)?.visibility = View.GONE
            }
            isMaster -> {
                activity.setSupportActionBar(toolbarOwn)
                activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
            else -> toolbarOwn?.setOnMenuItemClickListener({ item: MenuItem ->
                val detailLayout = activity as? ActivityFragmentHost
                // 52 toggles the visibility of the master page
                if(MAgentApp.CMD_SHOWMASTER == item.itemId) {
                    // Toggling the master pane does not consume the click; the item still goes
                    // through the normal dispatch below.
                    detailLayout?.toddleMasterVisibility()
                }
                var newView: Fragment? = null
                if(!this.onOptionsItemSelected(item)) {
                    for (f in this.childFragmentManager.fragments) {
                        if (f.isVisible) {
                            if (f.onOptionsItemSelected(item)) {
                                newView = f
                                break
                            }
                        }
                    }
                    // The click counts as handled only if a child fragment accepted it.
                    newView != null
                } else true
            })
        }

        // A fragment in a tab ends up with no toolbar if its parent is not a FragmentBase.
        mToolbar = if(isInTab) {
            (parentFragment as? FragmentBase<*>)?.mToolbar
        } else toolbarOwn

        return view
    }

    open fun showToolbars(fShow: Boolean) {
        // The divider is looked up in this fragment's own view, even when mToolbar belongs to the
        // parent.
        mToolbar?.visibility = if(fShow) View.VISIBLE else View.GONE
        view?.run{
            findViewById<View?>(R.id.toolbar_divider)?.visibility = if (fShow) View.VISIBLE else View.GONE
        }
    }

    open fun initFragmentData() {
        // The fragment's own class wins over the parent's. If neither resolves, mData stays unset
        // and no observer is added.
        val dataClass: Class<DATA>? = mDataClass
                ?: (parentFragment as? FragmentBase<DATA>)?.mDataClass
        if (dataClass != null) {
            mData = ViewModelProvider(lifecycleOwner).get(dataClass)
            // The view model is registered with this fragment both as the lifecycle owner and as
            // the observer of state changes.
            mData.addObserver(this, this as FragmentBase<MATask>)
        }
    }

    open fun initArgs(args: Bundle) {
        // Bundle has no value equality, so this skips the copy only when the same instance is
        // passed in, for example mArgs itself.
        if (mArgs != args) {
            mArgs.clear()
            mArgs.putAll(args)
        }
        if (mDataClass != null)
            // The data is initialized from the bundle that was passed in, and loadState then reads
            // the values copied into mArgs.
            mData.initFromArgs(args)
        loadState()
    }

    override fun onResume() {
        super.onResume()

        mScanner?.onResume()
        sharedPrefs?.let { loadPersistentDataAfterView(it) }

        // Three cases skip loading and just call setOnChanged: data of the MADataSetLiveData
        // class, a disabled task, or the first resume after a configuration change. Otherwise the
        // data reloads if it was never run, is obsolete, or the preferences version has changed.
        // For example, after the user edits the global preferences, the stored version differs
        // from FragmentPreferenceNew.version, so the data reloads.
        if (!(mDataClass == MADataSetLiveData::class.java || mData.meExecuted == MATask.eExecState.DISABLED || mArgs.containsKey(AFTER_CONFIGURATION_CHANGE))) {
            @Suppress("IfThenToElvis")
            if (mDataClass != null && (mData.meExecuted == MATask.eExecState.NOT_EXECUTED || mData.isObsolete || mGlobalPreferencesVersion != FragmentPreferenceNew.version))
                // If a job is already running, the UI refresh is queued until it finishes, which
                // avoids starting a second load.
                if (mData.mJob != null)
                    mData.addOnComplete { updateUI(true) }
                else
                    reloadContent()
            else
                updateUI(true)
        }
        else {
            mData.setOnChanged()
        }

        if (mfEditMode)
            // Edit mode is resumed only after the data completes, and then only after a delay of
            // 240 ms posted on the shared handler.
            mData.addOnComplete {
                handler.postDelayed({
                    startEditMode(true)
                }, 240L)
            }

        // The version is recorded after the decision above, so the next resume reloads only if the
        // preferences change again.
        mGlobalPreferencesVersion = FragmentPreferenceNew.version

        mArgs.remove(AFTER_CONFIGURATION_CHANGE)
    }

    @CallSuper
    override fun onPause() {
        // With false, updateUI only reports a pending exception; it leaves the menu and toolbar
        // alone.
        updateUI(false)

        // Saved only under an explicit key, whereas loading falls back to a name from the class
        // name.
        mPersistentKey?.let { key -> appCompatActivity.getSharedPreferences(key, Context.MODE_PRIVATE)?.run{
            // Preference changes are written asynchronously through apply before super.onPause.
            edit()?.run {
                savePersistentData(this)
                apply()
            }
        }}

        super.onPause()

        mScanner?.onPause()
        mGlobalPreferencesVersion = FragmentPreferenceNew.version
    }

    /**
     * Every change in task state refreshes the UI through updateUI(true).
     */
    override fun onChanged(value: MATaskState) {
        updateUI(true)
    }

    /**
     * Starts an asynchronous run of the task and returns its Job. The finalizer is passed to
     * execAsync.
     */
    open fun reloadContent(finalizer: (()->Unit)? = null): Job = mData.execAsync(finalizer)

    open fun onToolbarUpdate(): Any? = null

    @CallSuper
    open fun updateUI(enabled: Boolean) {
        // A pending exception is shown once and then cleared. That call returns early, so neither
        // the menu nor the toolbar is refreshed on that pass.
        mData.mException?.let {
            mData.mException = null
            this.appCompatActivity.error(it)
            return
        }
        if (enabled) {
            // The options menu is turned on only when this fragment has commands of either kind.
            if (mCommands != null || mCommandsDynamic != null)
                setHasOptionsMenu(enabled)
            updateToolbar()
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE applies to the whole activity window, so touches are blocked for every
     * fragment until it is cleared. The window is returned so calls can be chained.
     */
    open fun lockUI(fLock: Boolean): Window = this.appCompatActivity.window.apply{ if (fLock) setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) else clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) }

    /**
     * true stores the current title and subtitle under the SAVED keys; false restores them and
     * pushes them to the toolbar right away.
     */
    open fun saveTitleAndSubtitle(fSave: Boolean) {
        if(fSave) {
            mArgs.putString(SAVED_TITLE   , mTitle)
            mArgs.putString(SAVED_SUBTITLE, mSubTitle)
        } else {
            mTitle    = mArgs.getString(SAVED_TITLE)
            mSubTitle = mArgs.getString(SAVED_SUBTITLE)
            updateToolbarInternal()
        }
    }

    /**
     * Walks up the chain of parents first, so a parent refreshes before its child writes to a
     * toolbar they share. It then calls the onToolbarUpdate hook before the titles are written.
     */
    open fun updateToolbar() {
        (parentFragment as? FragmentBase<*>)?.updateToolbar()
        onToolbarUpdate()
        updateToolbarInternal()
    }

    open fun updateToolbarInternal() {
        (parentFragment as? FragmentBase<*>)?.updateToolbarInternal()
        // A fragment in a tab writes only the subtitle to its parent's toolbar. Because
        // setSubTitle ignores null, a null subtitle leaves the previous one in place.
        if(isEnabled && !isInTab)
            setTitle(mTitle)
        setSubTitle(mSubTitle)
    }

    /**
     * Empty default; subclasses that can scroll to a position override it.
     */
    open fun setPosition(position: Int, alignment: ePositionAlignment = ePositionAlignment.CENTER) {
    }

    /**
     * The default reports success without doing anything.
     */
    open fun doSaveCancel(itemId: Int, finalizer: ((Boolean) -> Unit)?) {
        finalizer?.invoke(true)
    }

    open fun startActionMode() {
        // The toolbar is hidden while the action mode bar replaces it; stopActionMode shows it
        // again.
        mToolbar?.visibility = View.GONE
        mActionMode = appCompatActivity.startSupportActionMode(this)
    }

    open fun stopActionMode() {
        mActionMode?.finish()
        mActionMode = null
        mToolbar?.visibility = View.VISIBLE
    }

    /**
     * Returning true lets the mode start, and returning false from prepare means the mode's menu
     * was not changed.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // The id is recorded before the mode is stopped, because onDestroyActionMode, which reads
        // it, runs as a result of finish.
        mActionItemId = item.itemId
        stopActionMode()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Passes the id of the last clicked action item. If the mode ends without a click, 0 is
        // used.
        doSaveCancel(mActionItemId, null)
        mActionItemId = 0
        mActionMode = null
        (appCompatActivity as? ActivityFragmentHost)?.showToolbars(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // saveState runs first so that mArgs holds the current flags and titles before it is
        // copied into outState.
        saveState()
        outState.putAll(mArgs)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The keep-screen-on flag is cleared only if a scanner existed, matching the step in
        // onCreate that set it.
        if (mScanner != null) activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mScanner?.onDestroy(); mScanner = null
        mData.removeObserver(this as FragmentBase<MATask>)
        super.onDestroy()
    }

    /**
     * Does nothing when the host is not an ActivityFragmentHost.
     */
    fun finishFragment(fClose: Boolean) {
        (appCompatActivity as? ActivityFragmentHost)?.finishFrom(this, fClose)
    }

    /**
     * Ignores the menu passed in and returns this fragment's toolbar menu, so items go to that
     * toolbar. Nothing is built while mToolbar is null.
     */
    fun getToolbarMenu(menu: Menu): Menu? = mToolbar?.menu

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        getToolbarMenu(menu)?.also {
            // Edit mode outside a tab shows only save and cancel. Edit mode inside a tab adds
            // nothing here. Outside edit mode, the plain ids come first and the command objects
            // after them.
            if (mfEditMode) {
                if (!isInTab) {
                    addMenuSaveCancel(it)
                    return
                }
            }
            else {
                mCommands?.forEach{ itemId -> createMenuItem(it, itemId) }
                mCommandsDynamic?.let{ dynamic ->
                    dynamic.recalculateIds()
                    // Detail commands appear only when the detail pane is hidden. When the host is
                    // not an ActivityFragmentHost, detailVisible is false, so they always appear.
                    val detailVisible = (appCompatActivity as? ActivityFragmentHost)?.isDetailVisible() ?: false
                    dynamic.forEach { cmd ->
                        when (cmd) {
                            is CommandDetailFragment -> { if (!detailVisible) createMenuItem(it, cmd) }
                            else                     -> createMenuItem(it, cmd)
                        }
                    }
                }
            }
        }
    }

    /**
     * A submenu command becomes a submenu, and its children are added to it recursively. Other
     * commands become items with their icon, display mode and, for CommandCheckable, a checkbox.
     * The order comes from getCommandOrder.
     */
    open fun createMenuItem(menu: Menu, cmd: CommandBase) {
        if (cmd is CommandSubMenu)
            menu.addSubMenu(Menu.NONE, cmd.id, getCommandOrder(cmd.id), cmd.caption).run {
                cmd.mCommands.forEach {
                    createMenuItem(this, it)
                }
            }
        else {
            menu.add(Menu.NONE, cmd.id, getCommandOrder(cmd.id), cmd.caption).run {
                cmd.iconId?.let { this.setIcon(it) }
                this.setShowAsAction(cmd.showAsAction)
                if (cmd is CommandCheckable)
                    this.setCheckable(true)
            }
        }
    }

    open fun createMenuItem(menu: Menu, itemId: Int) {
        // Ids rejected by isActionEnabled are skipped. mData gets the first chance to create the
        // item, and Config is used only when mData reports that it did not.
        if (isActionEnabled(itemId) && !mData.createMenuItem(this, menu, itemId))
            Config.createMenuItem(this, menu, itemId)
    }

    /**
     * The default allows every action. enableItem and prepareItem use this hook to decide whether
     * an item is enabled.
     */
    open fun isActionEnabled(actionId: Int) = true

    open fun loadPersistentDataAfterView(prefs: SharedPreferences) {}

    /**
     * Only items in group Menu.NONE count. Such an item counts if it is the home button, one of
     * the plain or other ids, a command object (searched in submenus too), or, in edit mode, save
     * or cancel.
     */
    open fun isCommandHandledByThisFragment(groupId: Int, itemId: Int) = groupId == Menu.NONE && (
            setOf(android.R.id.home).contains(itemId)
            || mCommands?.contains(itemId) == true
            || mCommandsOther?.contains(itemId) == true
            || mCommandsDynamic?.isCommandHandled(groupId, itemId) == true
            || (mfEditMode && setOf(MAgentApp.CMD_SAVE, MAgentApp.CMD_CANCEL).contains(itemId))
        )

    /**
     * A depth-first search through submenus. The return statements inside the inline forEach leave
     * the function as soon as a match is found; otherwise the final let produces null, as does a
     * null list.
     */
    open fun findCommand(descriptor: ArrayList<CommandBase>?, id: Int): CommandBase? = descriptor?.forEach { d ->
        if (d.id == id)
             return d
        else if(d is CommandSubMenu)
            findCommand(d.mCommands, id)?.let{ return it }
    }.let{ null }

    private fun MenuItem.enableItem() { this.isEnabled = isActionEnabled(itemId) }

    private fun MenuItem.prepareItem(commands: ArrayList<CommandBase>?) {
        // For a known command, a dynamic icon is refreshed, and a prepare callback, if present,
        // replaces the default enabling. Unknown items are enabled according to isActionEnabled.
        val cmd = findCommand(commands, itemId)
        cmd?.let {
            if (cmd is CommandIconDynamic) cmd.iconId?.let { icon -> setIcon(icon) }
            cmd.prepare?.let{ prepare -> prepare(this) } ?: enableItem()
        } ?: apply{ this.isEnabled = isActionEnabled(itemId) }

        // Submenu items are prepared against the submenu's own commands, one level at a time.
        if (cmd is CommandSubMenu && hasSubMenu())
            subMenu?.run {
                for (i in 0 until size())
                    getItem(i).prepareItem(cmd.mCommands)
            }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Runs only when command objects exist and edit mode is off, and it touches only the items
        // that belong to this fragment.
        getToolbarMenu(menu)?.also { toolbarMenu ->
            mCommandsDynamic?.let { dynamic ->
                if (!mfEditMode)
                    for (i in 0 until toolbarMenu.size()) {
                        toolbarMenu.getItem(i)?.run {
                            if (isCommandHandledByThisFragment(groupId, itemId))
                                prepareItem(dynamic)
                        }
                    }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Scan and home report the item as handled even when there is no scanner. A command object
        // that has a permission launcher stores the item and asks for the permission; its action
        // runs later in the permission callback. Other command objects return their action's
        // result, and an unknown id returns false.
        when (item.itemId) {
            MAgentApp.CMD_SCAN -> mScanner?.onScan()
            android.R.id.home -> appCompatActivity.onBackPressedDispatcher.onBackPressed()
            else -> findCommand(mCommandsDynamic, item.itemId)?.also { c ->
                c.permissionRequest?.also { rq ->
                    c.menuItem = item
                    rq.launch(c.commandPermission)
                    return true
                } ?:
                    return c.action(c, item)
            }.let{ return false }
        }
        return true
    }

    @Suppress("unused")
    open fun startEditMode(fStart: Boolean) {
        // Edit mode and editability change together. A back callback is added while editing so
        // that back leaves edit mode instead of closing the fragment.
        mfEditMode = fStart
        isEditable = fStart
        if(fStart)          addBackPressedCallback()
        else    removeBackPressedCallback()

        appCompatActivity.run{
            (this as? ActivityFragmentHost)?.run {
                // While editing, the master pane is hidden when the detail pane is visible, and it
                // is shown again on exit.
                if (isDetailVisible)
                    setMasterFragmentVisibility(!fStart)
            }
            // Rebuilding the menu makes onCreateOptionsMenu switch between save and cancel and the
            // normal commands.
            invalidateOptionsMenu()

            window?.setSoftInputMode(when (fStart) {
                true  -> WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                false -> WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            })
        }
    }

    /**
     * In edit mode, back only leaves edit mode, and the finalizer is not called. Otherwise the
     * finalizer receives true, which the callback passes on to finishFragment.
     */
    open fun onBackPressed(finalizer: ((Boolean) -> Unit)?) {
        if (mfEditMode) {
            startEditMode(false)
            return
        }
        finalizer?.invoke(true)
    }

    fun addBackPressedCallback() {
        // At most one callback is registered. Tying it to this fragment's lifecycle means the
        // dispatcher also drops it when the fragment is destroyed.
        if(mOnBackPressedCallback == null)
            object : OnBackPressedCallback(true) {
                @Suppress("Deprecation")
                override fun handleOnBackPressed() {
                    onBackPressed { finishFragment(it) }
                }
            }.also{
                mOnBackPressedCallback = it
                appCompatActivity.onBackPressedDispatcher.addCallback(this, it)
            }
    }

    fun removeBackPressedCallback() {
        mOnBackPressedCallback?.remove()
        mOnBackPressedCallback = null
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only results that carry an intent reach the scanner; nothing else here handles activity
        // results.
        if (intent != null)
            mScanner?.onActivityResult(requestCode, resultCode, intent)
    }

    open fun setTitle(title: String?) { mToolbar?.run { this.title = title } }
    /**
     * A null subtitle is ignored, so it leaves the toolbar's current subtitle in place.
     */
    open fun setSubTitle(subtitle: String?) { if (subtitle != null) mToolbar?.run { this.subtitle = subtitle } }

    open fun loadState() {
        if (mArgs.containsKey(EDIT_MODE))
            mfEditMode = mArgs.getBoolean(EDIT_MODE)
        if (mArgs.containsKey(ENABLED))
            mfEnabled = mArgs.getBoolean(ENABLED)
        when {
            // The saved editable state wins over the initial EDITABLE argument, so a restored
            // fragment keeps the value the user last had.
            mArgs.containsKey(SAVED_EDITABLE) -> mfEditable = mArgs.getBoolean(SAVED_EDITABLE)
            mArgs.containsKey(EDITABLE      ) -> mfEditable = mArgs.getBoolean(EDITABLE      )
        }
        if(mArgs.containsKey(TITLE    )) mTitle     = mArgs.getString(TITLE)
        if(mArgs.containsKey(SUBTITLE )) mSubTitle  = mArgs.getString(SUBTITLE)
        if(mArgs.containsKey(PERSISTENT_KEY)) mPersistentKey = mArgs.getString(PERSISTENT_KEY)
    }

    open fun saveState() {
        // The title and subtitle are written under TITLE and SUBTITLE, so loadState reads them
        // back on restore. Edit mode and the enabled flag are not written here.
        mArgs.putBoolean(SAVED_EDITABLE, mfEditable)
        mArgs.putString(TITLE, mTitle)
        mArgs.putString(SUBTITLE, mSubTitle)
        if (mPersistentKey != null)
            mArgs.putString(PERSISTENT_KEY, mPersistentKey)
        if (this.appCompatActivity.isChangingConfigurations) mArgs.putBoolean(AFTER_CONFIGURATION_CHANGE, true)
        else mArgs.remove(AFTER_CONFIGURATION_CHANGE)
    }

    open fun checkArgs(vararg argNames: String) { argNames.forEach{
        // A key whose value is null counts as missing. Each missing name opens its own dialog that
        // cannot be cancelled, and its OK button closes the fragment.
        if(!mArgs.containsKey(it) || mArgs[it] == null)
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                    .setTitle("Argument '$it' is missing")
                    .setMessage("The fragment cannot be displayed and its activity will be closed")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok){ _, _ -> finishFragment(true) }
                    .create().show()
    }}

    /**
     * The default passes validation by calling the finalizer with the command id and true.
     */
    open fun validate(cmdId: Int, finalizer: (Int, Boolean) -> Unit) = finalizer(cmdId, true)

    fun ArrayList<CommandBase>.containsCommand(itemId: Int): Boolean = find {
        // Searches submenus recursively, regardless of the group.
        it.id == itemId || (it is CommandSubMenu && it.mCommands.containsCommand(itemId))
    } != null

    fun ArrayList<CommandBase>.isCommandHandled(groupId: Int, itemId: Int): Boolean {
        // Same search as containsCommand, but any group other than Menu.NONE is rejected at once.
        if(groupId == Menu.NONE)
            forEach {
                if(it.id == itemId)
                    return true
                else if(it is CommandSubMenu)
                    if(it.mCommands.isCommandHandled(groupId, itemId))
                        return true
            }
        return false
    }

    open fun loadPersistentData(prefs: SharedPreferences) {
        // The PersistentValue entries load before the data's own preferences; savePersistentData
        // uses the same order.
        mPersistentValues.forEach{ it.loadFrom(prefs)}
        mData.loadPersistentData(prefs)
    }

    open fun savePersistentData(editor: SharedPreferences.Editor) {
        mPersistentValues.forEach{ it.saveTo(editor)}
        mData.savePersistentData(editor)
    }

    // assigns free ids to commands created without an explicit id
    fun ArrayList<CommandBase>.recalculateIds(start: Int = 0): Int {
        // With no start given, numbering begins at (mTabIndex + 2) * 200: 200 outside a tab, 400
        // for tab 0. Ids already used in this list are skipped. For example, commands with ids -1,
        // 200 and -1 outside a tab get 201, 200 and 202. Children of a submenu continue from the
        // same counter.
        var nextIndex = if(start <= 0) (mTabIndex + 2) * 200 else start
        forEach { c ->
            if(c.id < 0) {
                while(containsCommand(nextIndex))
                    ++nextIndex
                c.id = nextIndex++
            }
            if(c is CommandSubMenu)
                nextIndex = c.mCommands.recalculateIds(nextIndex)
        }
        return nextIndex
    }

    fun commands(vararg commandDescriptor: CommandBase?) {
        // A command with a positive id replaces an existing command with the same id, since
        // equality is by id. Commands with no positive id are always appended, and null entries
        // are skipped.
        if (mCommandsDynamic == null) mCommandsDynamic = ArrayList(7)
        for (idx in 0 until commandDescriptor.size) {
            val d = commandDescriptor[idx]
            if(d != null) {
                val i= if (d.id > 0) mCommandsDynamic!!.indexOf(d) else -1
                if (i >= 0) mCommandsDynamic!![i] = d
                else mCommandsDynamic!!.add(d)
            }
        }
    }

    /**
     * An inner class, so commands can reach the fragment's activity and register launchers through
     * it. Equality and hash code depend only on the mutable id, so commands still at -1 compare
     * equal until recalculateIds assigns them ids.
     */
    abstract inner class CommandBase (id: Int, val caption: String, val showAsAction: Int, val prepare: ((MenuItem) -> Unit)? = null, val action: (CommandBase, MenuItem) -> Boolean) {
        var id = id
        abstract val iconId: Int?
        open val commandPermission: String? = null
        var permissionRequest: ActivityResultLauncher<String>? = null
        /**
         * Set by onOptionsItemSelected just before the permission request, and read by the
         * callback when the permission is granted.
         */
        lateinit var menuItem: MenuItem

        override fun equals(other: Any?) = (other as? FragmentBase<*>.CommandBase)?.id == this.id
        override fun hashCode() = this.id

        fun registerPermissionRequest() {
            if (commandPermission != null)
                // When permission is granted, the action runs with the item stored in menuItem;
                // when it is denied, a toast is shown.
                permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
                    if (isGranted)
                        action(this, menuItem)
                    else
                        Toast.makeText(appCompatActivity, "Nebylo získáno oprávnění", Toast.LENGTH_LONG).show()
                }
        }
    }

    /**
     * The order is looked up in this fragment, then in its ancestors, and falls back to 0.
     */
    open fun getCommandOrder(cmd: Int): Int = mCommandsOrder?.get(cmd) ?: (parentFragment as? FragmentBase<*>)?.getCommandOrder(cmd) ?: 0

    /**
     * A negative showAsAction picks SHOW_AS_ACTION_NEVER when neither icon is given and
     * SHOW_AS_ACTION_IF_ROOM otherwise. Any other value passes through unchanged.
     */
    open inner class Command(id: Int, caption: String, showAsAction: Int = -1,
                             val iconLight: Int = 0,
                             val iconDark: Int = 0,
                             prepare: ((MenuItem) -> Unit)? = null,
                             action: (CommandBase, MenuItem) -> Boolean)
        : CommandBase(id, caption, if(showAsAction < 0) if(iconLight == 0 && iconDark == 0) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM else showAsAction, prepare, action) {

        /**
         * Uses id -1, so recalculateIds assigns the id when the menu is built.
         */
        constructor(caption: String, showAsAction: Int = -1,
            @DrawableRes iconLight: Int = 0,
            @DrawableRes iconDark: Int = 0,
            prepare: ((MenuItem) -> Unit)? = null,
            action: (CommandBase, MenuItem) -> Boolean) :
                this(-1, caption, showAsAction, iconLight, iconDark, prepare, action)

        override val iconId: Int?
            @DrawableRes get() = if(MAgentApp.isThemeLight) iconLight else iconDark
    }

    /**
     * A Command that always shows as an action.
     */
    open inner class CommandActionItem(id: Int,
            caption: String,
            @DrawableRes iconLight: Int = 0,
            @DrawableRes iconDark: Int = 0,
            prepare: ((MenuItem) -> Unit)? = null,
            action: (CommandBase, MenuItem) -> Boolean)
        : Command(id, caption, MenuItem.SHOW_AS_ACTION_ALWAYS, iconLight, iconDark, prepare, action) {

        constructor(
            caption: String,
            @DrawableRes iconLight: Int = 0,
            @DrawableRes iconDark: Int = 0,
            prepare: ((MenuItem) -> Unit)? = null,
            action: (CommandBase, MenuItem) -> Boolean) :
                this(-1, caption, iconLight, iconDark, prepare, action)
    }

    /**
     * The prompt is evaluated on every click, and the recognized phrases go to recognize.
     */
    open inner class CommandVoiceRecognizer(caption: String, val prompt: () -> String, val recognize:( (ArrayList<String>) -> Unit)) : Command(MAgentApp.CMD_VOICE_RECOGNIZER, caption, MenuItem.SHOW_AS_ACTION_IF_ROOM,
            R.drawable.ic_mic_black_32dp,
            R.drawable.ic_mic_white_32dp,
            action = { _, _ -> appCompatActivity.recognizeVoice(prompt(), recognize); true })

    /**
     * By default, the captured file is inserted into the data set, and the save then runs on the
     * default dispatcher within the data's viewModelScope. On click, the action checks for a
     * camera, creates a file in the external cache named after the current time, passes its
     * FileProvider URI as EXTRA_OUTPUT, and calls capture only on RESULT_OK.
     */
    open inner class CommandCameraTakePicture<DATA>(caption: String,
            val capture: (pictureFile: File, intent: Intent) -> Unit = { pictureFile, _ ->
                @Suppress("UNCHECKED_CAST")
                with(mData as DATA) {
                    insertPicture(appCompatActivity, pictureFile) {
                        viewModelScope.launch(Dispatchers.Default){
                            saveCapturedPicture(this@with, pictureFile, this@FragmentBase)
                        }
                    }
                }
            }
        ) : Command(MAgentApp.CMD_CAMERA, caption, MenuItem.SHOW_AS_ACTION_ALWAYS,
            R.drawable.ic_photo_camera_black_32dp,
            R.drawable.ic_photo_camera_white_32dp,
            action = { _, _ ->
                if (!appCompatActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                    appCompatActivity.messageOk("Chybí kamera", "Zařízení není vybaveno kamerou")
                else {

                    // Create a file to save the image
                    val pictureFile = File(MAgentApp.inst.externalCacheDir, "${SQLiteDateTime.stripFmt(SQLiteDateTime.nowISOString())}.png")

                    val photoURI: Uri? = FileProvider.getUriForFile(
                            appCompatActivity,
                            "cz.zalnevia.magent",
                            pictureFile)

                    photoURI?.also {
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, it)

                        try {
                            ActivityFragmentHost.startActivityForResult(appCompatActivity, intent) { i: Int, _ ->
                                if (i == Activity.RESULT_OK)
                                    capture(pictureFile, intent)
                            }
                        } catch(ex: Exception) { appCompatActivity.error(ex); LOG.e(this@FragmentBase, ex) }
                    }
                }
                true
            }
        ) where DATA : MADataSet<out DaoLiveData>, DATA : DaoPhotoInterface {
        // Because this is not null, onCreate registers a launcher, so every click asks for the
        // camera permission before the action runs.
        override val commandPermission = Manifest.permission.CAMERA
    }

    /**
     * createMenuItem marks its items as checkable.
     */
    open inner class CommandCheckable(id: Int, caption: String, showAsAction: Int,
            iconLight: Int = 0,
            iconDark: Int = 0,
            prepare: ((MenuItem) -> Unit)? = null,
            action: (CommandBase, MenuItem) -> Boolean)
        : Command(id, caption, showAsAction, iconLight, iconDark, prepare, action) {

        constructor(caption: String, showAsAction: Int,
            @DrawableRes iconLight: Int = 0,
            @DrawableRes iconDark: Int = 0,
            prepare: ((MenuItem) -> Unit)? = null,
            action: (CommandBase, MenuItem) -> Boolean) :
                this(-1, caption, showAsAction, iconLight, iconDark, prepare, action)
    }

    /**
     * Starts an activity of detailClass. onCreateOptionsMenu adds it only when the detail pane is
     * hidden.
     */
    open inner class CommandDetailFragment(id: Int,
            caption: String,
            @DrawableRes iconLight: Int = 0,
            @DrawableRes iconDark: Int = 0,
            detailClass: Class<*>,
            prepare: ((MenuItem) -> Unit)? = null) : CommandActionItem(id, caption, iconLight, iconDark, prepare,
        { _, _ -> ActivityFragmentHost.startActivity(this@FragmentBase.appCompatActivity, detailClass); true })

    /**
     * Picks any image type. When the result is OK and carries data, the URI is opened, and a
     * successful stream is passed to pick. A missing URI, or a stream that fails to open, shows an
     * error message. A cancelled pick does nothing.
     */
    open inner class CommandGalleryPickImage<DATA>(caption: String,
            val pick: (pictureStream: InputStream, intent: Intent) -> Unit = { pictureStream, _ ->
                @Suppress("UNCHECKED_CAST")
                with(mData as DATA) {
                    insertStream(appCompatActivity, pictureStream) { stream ->
                        viewModelScope.launch(Dispatchers.Default){
                            saveGalleryStream(this@with, stream, this@FragmentBase)
                        }
                    }
                }
            }
        ) : Command(MAgentApp.CMD_GALLERY, caption, MenuItem.SHOW_AS_ACTION_ALWAYS,
            R.drawable.ic_photo_library_black_32dp,
            R.drawable.ic_photo_library_white_32dp,
            action = { _, _ ->
                val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")

                try {
                    ActivityFragmentHost.startActivityForResult(appCompatActivity, intent) { resultCode, intent ->
                        if (intent != null && resultCode == Activity.RESULT_OK) {
                            intent.data?.also { photoUri ->
                                val opened = try { appCompatActivity.contentResolver.openInputStream(photoUri) } catch (ex: Exception) { LOG.e(this@FragmentBase, ex); null }
                                opened?.also { pictureStream ->
                                    pick(pictureStream, intent)
                                    // Returns from the result lambda so that the error message
                                    // below is skipped.
                                    return@startActivityForResult
                                }
                            }
                            appCompatActivity.messageOk("Chyba kopírování", "Nepodařilo se zkopírovat obrázek")
                        }
                    }
                } catch(ex: Exception) { appCompatActivity.error(ex); LOG.e(this@FragmentBase, ex) }

                true

            }
        ) where DATA : MADataSet<out DaoLiveData>, DATA : DaoPhotoInterface

    /**
     * The icon comes from iconIdBlock when it is read. The action is wrapped so that after it
     * runs, the item's icon is refreshed from the new value.
     */
    open inner class CommandIconDynamic(id: Int, caption: String, showAsAction: Int,
            @DrawableRes val iconIdBlock: (()->Int?)? = null, prepare: ((MenuItem) -> Unit)? = null,
            action: (CommandBase, MenuItem) -> Boolean) :
        CommandBase(id, caption, showAsAction, prepare, { c, mi -> action(c, mi).also{ c.iconId?.let { mi.setIcon(it) } }}) {

        override val iconId: Int?
            @DrawableRes get() = iconIdBlock?.invoke()
    }

    /**
     * Its own action does nothing and returns false, so clicks are meant for the child commands in
     * mCommands.
     */
    open inner class CommandSubMenu(id: Int, caption: String,
            showAsAction: Int,
            iconLight: Int = 0,
            iconDark: Int = 0,
            prepare: ((MenuItem) -> Unit)? = null,
            vararg commands: CommandBase) :
        Command(id, caption, showAsAction, iconLight, iconDark, prepare, { _, _ -> false }) {

        val mCommands: ArrayList<CommandBase> = arrayListOf(*commands)

        constructor(caption: String,
            showAsAction: Int,
            @DrawableRes iconLight: Int = 0,
            @DrawableRes iconDark: Int = 0,
            prepare: ((MenuItem) -> Unit)? = null,
            vararg commands: CommandBase) :
                this(-1, caption, showAsAction, iconLight, iconDark, prepare, *commands)
    }

    /**
     * Each instance adds itself to mPersistentValues when constructed, so loadPersistentData and
     * savePersistentData reach it without being registered separately.
     */
    @Suppress("PropertyName")
    inner class PersistentValue <T>
        constructor(val key: String, val def: T? = null) {

            /**
             * Reading returns the default when no value has been set or loaded.
             */
            var value: T? = null
                get() = field ?: def

            init {
                mPersistentValues.add(this)
            }

            /**
             * Missing keys keep the current value. The stored type is chosen from the runtime type
             * of def, and a null or unsupported default throws IllegalStateException, but only
             * when the key exists.
             */
            fun loadFrom(prefs: SharedPreferences) {
                if (prefs.contains(key))
                    value = when (def) {
                        is String -> prefs.getString(key, def)
                        is Int    -> prefs.getInt(key, def)
                        is Long   -> prefs.getLong(key, def)
                        is Float  -> prefs.getFloat(key, def)
                        else      -> throw IllegalStateException()
                    } as T?
            }

            /**
             * The type is chosen from the current value, which falls back to def. The key is
             * removed only when both the value and the default are null.
             */
            fun saveTo(editor: SharedPreferences.Editor) {
                value?.let {
                    when (it) {
                        is String -> editor.putString(key, it)
                        is Int    -> editor.putInt(key, it)
                        is Long   -> editor.putLong(key, it)
                        is Float  -> editor.putFloat(key, it)
                        else      -> throw IllegalStateException()
                    }
                } ?: editor.remove(key)
            }
        }
    /**
     * Filled by the PersistentValue initializer blocks in the order the values are constructed.
     */
    val mPersistentValues = ArrayList<PersistentValue<*>>()

    enum class ePositionAlignment { TOP, CENTER, BOTTOM }

    /**
     * Empty default; subclasses that use the scanner override it.
     */
    override fun onScannerData(ean: String, type: String?) {}
}

/**
 * Casts the set to MADataSet and delegates to CameraPictureSaver for the given file and fragment.
 */
private suspend fun FragmentBase<*>.saveCapturedPicture(set: Any, pictureFile: File, fragment: FragmentBase<out MATask>) = CameraPictureSaver(set as MADataSet<*>, pictureFile, fragment).save()
/**
 * Casts the set to MADataSet and delegates to GalleryPictureImporter for the picked stream.
 */
private suspend fun saveGalleryStream(set: Any, stream: InputStream, fragment: FragmentBase<out MATask>) = GalleryPictureImporter(set as MADataSet<*>, stream, fragment).import()
