/*
 * Provides a generic base for screens that bind to a shared MATask-derived view model, build
 * toolbar menus from command ids or command objects, and keep their settings in a private argument
 * bundle. onCreate loads the data model, copies arguments or restored state into mArgs, applies
 * them through loadState and reads saved preferences. onResume then decides whether to reload the
 * task, wait for a running job, or just refresh the UI. Menu building, preparation and clicks all
 * look commands up in mCommandDescriptor through findCommand. Barcode scanning, edit mode and
 * action mode hang off the same lifecycle callbacks.
 */
package cz.zalnevia.magent.fragmentnew

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MenuItem.SHOW_AS_ACTION_ALWAYS
import android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM
import android.view.MenuItem.SHOW_AS_ACTION_NEVER
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.widget.EditText
import android.widget.TextView
import android.view.inputmethod.InputMethodManager

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.R
import cz.zalnevia.magent.argiPosition
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ActivityResultReceiver
import cz.zalnevia.magent.activity.errorMessage
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.barcode.BarcodeScannerListener
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.voice.recognizeVoice

import kotlinx.coroutines.Job

import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty0

/**
 * Acts as the observer of its own mData, the scanner listener, the action-mode callback and an
 * activity result receiver, so all these events arrive at one instance.
 */
abstract class FragmentBaseNew<DATA : MATask>(@LayoutRes layoutRes: Int = 0) : Fragment(layoutRes), Observer<DATA>, BarcodeScannerListener, ActionMode.Callback, ActivityResultReceiver {

    /**
     * Base of every menu command: the id becomes the menu item id, showAsAction goes to
     * setShowAsAction, prepare (if set) replaces the default enabling in onPrepareOptionsMenu, and
     * action runs from onOptionsItemSelected, whose Boolean becomes that method's result.
     */
    abstract class CommandBase(val id: Int, val caption: String, val showAsAction: Int, val prepare: ((MenuItem) -> Unit)? = null, val action: (CommandBase, MenuItem) -> Boolean) {
        /**
         * Returns a drawable id for the item, or null to leave the icon unset.
         */
        abstract fun getIconId(): Int?
    }

    /**
     * A showAsAction below 0 means "choose automatically": for example, Command(5, "x", iconLight
     * = someIcon) has showAsAction -1 and a non-zero icon, so it resolves to
     * SHOW_AS_ACTION_IF_ROOM, while the same call without icons resolves to SHOW_AS_ACTION_NEVER.
     */
    open class Command(id: Int, caption: String, showAsAction: Int = -1, @DrawableRes val iconLight: Int = 0, @DrawableRes val iconDark: Int = 0, prepare: ((MenuItem) -> Unit)? = null,
                       action: (CommandBase, MenuItem) -> Boolean) : CommandBase(id, caption, when {
                                                  showAsAction >= 0 -> showAsAction
                                                  iconLight != 0 || iconDark != 0 -> SHOW_AS_ACTION_IF_ROOM
                                                  else -> SHOW_AS_ACTION_NEVER
                                              }, prepare, action) {

        // Picks the icon for the current app theme; the result can be 0 when that variant was not
        // given.
        override fun getIconId(): Int? = if (MAgentApp.isThemeLight) iconLight else iconDark
    }

    /**
     * Always shown on the action bar, whatever icons are given.
     */
    open class CommandActionItem(id: Int, caption: String, @DrawableRes iconLight: Int = 0, @DrawableRes iconDark: Int = 0, prepare: ((MenuItem) -> Unit)? = null,
                                action: (CommandBase, MenuItem) -> Boolean) : Command(id, caption, SHOW_AS_ACTION_ALWAYS, iconLight, iconDark, prepare, action)

    /**
     * Only differs in that createMenuItem marks its item as checkable.
     */
    open class CommandCheckable(id: Int, caption: String, showAsAction: Int, @DrawableRes iconLight: Int = 0, @DrawableRes iconDark: Int = 0, prepare: ((MenuItem) -> Unit)? = null,
                                action: (CommandBase, MenuItem) -> Boolean) : Command(id, caption, showAsAction, iconLight, iconDark, prepare, action)

    /**
     * The given action is wrapped so that after it runs, the item's icon is refreshed from
     * iconIdBlock; the icon stays as it was when the block is missing or returns null.
     */
    open class CommandIconDynamic(id: Int, caption: String, showAsAction: Int, val iconIdBlock: (() -> Int?)? = null, prepare: ((MenuItem) -> Unit)? = null,
                                  action: (CommandBase, MenuItem) -> Boolean) : CommandBase(id, caption, showAsAction, prepare, { self, mi ->
                                                                                                val rc = action(self, mi)
                                                                                                self.getIconId()?.let { mi.setIcon(it) }
                                                                                                rc
                                                                                            }) {
        override fun getIconId(): Int? = iconIdBlock?.invoke()
    }

    /**
     * Its own action always returns false; its children are added as a submenu and are searched by
     * findCommand.
     */
    open class CommandSubMenu(id: Int, caption: String, showAsAction: Int, @DrawableRes iconLight: Int = 0, @DrawableRes iconDark: Int = 0, prepare: ((MenuItem) -> Unit)? = null,
                              vararg commands: Command) : Command(id, caption, showAsAction, iconLight, iconDark, prepare, { _, _ -> false}) {
        val mCommands = commands
    }

    /**
     * Uses the fixed item id 41 and always reports the click as handled; recognized phrases go
     * straight to recognize.
     */
    open inner class CommandVoiceRecognizer(caption: String, val prompt: () -> String, val recognize: (ArrayList<String>) -> Unit) : Command(41, caption, SHOW_AS_ACTION_ALWAYS, R.drawable.ic_mic_black_32dp, R.drawable.ic_mic_white_32dp, null, { self, _ ->
        recognizeVoice(appCompatActivity, prompt(), recognize)
        true
    })

    /**
     * Uses the fixed id 26; when uri() yields null nothing is launched, yet the click still counts
     * as handled. The camera writes into the given Uri, and capture runs only for a RESULT_OK
     * answer to TAKE_PICTURE, with data that may be null.
     */
    open inner class CommandCameraTakePicture(caption: String, val uri: () -> Uri?, val capture: (Intent?) -> Unit) : Command(26, caption, SHOW_AS_ACTION_ALWAYS, R.drawable.ic_photo_camera_black_32dp, R.drawable.ic_photo_camera_white_32dp, null, { self, mi ->
        uri()?.let {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, it)
            try {
                ActivityFragmentHost.startActivityForReceiver(appCompatActivity, intent, TAKE_PICTURE, object : ActivityResultReceiver {
                    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?, finishActivity: (() -> Unit)?) {
                        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK) {
                            capture(data)
                        }
                    }
                })
            } catch (t: Exception) {
                // A failure to launch the camera is only logged; the click is still reported as
                // handled.
                LOG.e(this@FragmentBaseNew, t)
            }
        }
        true
    })

    /**
     * Uses the fixed id 39 and asks any content provider for an item of an image MIME type; pick
     * gets the result only when it is RESULT_OK and carries a non-null Intent.
     */
    open inner class CommandPickImage(caption: String, val pick: (Intent) -> Unit) : Command(39, caption, SHOW_AS_ACTION_ALWAYS, R.drawable.ic_photo_library_black_32dp, R.drawable.ic_photo_library_white_32dp, null, { self, mi ->
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        try {
            ActivityFragmentHost.startActivityForReceiver(appCompatActivity, intent, PICK_IMAGE, object : ActivityResultReceiver {
                override fun onResult(requestCode: Int, resultCode: Int, data: Intent?, finishActivity: (() -> Unit)?) {
                    if (requestCode == PICK_IMAGE && data != null && resultCode == RESULT_OK) {
                        pick(data)
                    }
                }
            })
        } catch (t: Exception) {
            LOG.e(this@FragmentBaseNew, t)
        }

        true
    })

    enum class PositionAlignment {
        TOP, CENTER, BOTTOM
    }

    /**
     * Names the SharedPreferences file used by sharedPrefs and onPause; it can also come from the
     * PERSISTENT_KEY argument in loadState.
     */
    open var mPersistentKey: String? = null
    /**
     * Menu item ids resolved through mData.createMenuItem and then Config.createMenuItem; onCreate
     * fills in stdCommandsEditDelete when nothing was set and the fragment is not in a tab.
     */
    open var mCommands: IntArray? = null
    open var mCommandsOther: IntArray? = null
    /**
     * Maps a command id to its menu order; ids not in the map get order 0.
     */
    open var mCommandsOrder: Map<Int, Int>? = null
    var mCommandDescriptor: Array<out CommandBase>? = null
    open var mSubTitle: String? = null
    /**
     * Remembers which action-mode item was clicked until onDestroyActionMode hands it to
     * doSaveCancel.
     */
    protected var mActionItemId = 0
    protected var mActionMode: ActionMode? = null

    /**
     * Key/property pairs used by evalProperties; each property is read anew for every occurrence
     * of its key.
     */
    open val mProperties: Array<Pair<String, KProperty0<String>>>? = null

    protected var mfEditMode = false
    open var mfEditable = false
    var mTabIndex = -1
    open var mfEnabled = true
    var mScanner: BarcodeScanner? = null

    // Replaces every occurrence of a property key in the text with the property's current value
    fun evalProperties(str: String?): String? {
        // Example: with a single pair ("{n}", a property holding "5"), "a{n}b{n}" becomes "a5b5";
        // a null input stays null.
        var result = str
        mProperties?.forEach {
            var nPos = 0
            var sVal: String? = null
            // Each search resumes at the start of the last replacement, so text before it is not
            // scanned again.
            while ({nPos = result?.indexOf(it.first, nPos) ?: -1; nPos}() >= 0) {
                sVal = it.second.get()
                result = result?.replaceRange(nPos, nPos + it.first.length, sVal)
            }
        }

        return result
    }

    val viewNN: View get() = requireView()
    val appCompatActivity: AppCompatActivity
        get() {
            if (activity == null) {
                MAgentApp.nop()
            }
            return super.requireActivity() as AppCompatActivity
        }

    /**
     * Posted through updateToolbar; the title is set only when enabled and not inside a tab, and a
     * non-null subtitle is cleared on the action bar while disabled.
     */
    val runnableUpdateToolbar = Runnable {
        if (isEnabled && !isInTab) setTitle(mTitle)
        if (mSubTitle != null && !isInTab) setSubTitle(if (isEnabled) mSubTitle else null)
    }
    open var mTitle: String? = null
    open val mDataClass: Class<DATA>? = null
    /**
     * Takes the data class from this fragment or, failing that, from a parent FragmentBaseNew, so
     * a child screen can share its parent's model. The model comes from the activity-scoped
     * provider, so all fragments of one activity asking for the same class get the same instance.
     * With no class at all, mData stays unset.
     */
    open fun initFragmentData() {
        @Suppress("UNCHECKED_CAST")
        val dataClass = mDataClass ?: (parentFragment as? FragmentBaseNew<DATA>)?.mDataClass
        dataClass?.let {
            mData = ViewModelProvider(lifecycleOwner).get(it)
            mData.addObserver(this, this)
        }
    }
    lateinit var mData: DATA

    /**
     * A tab index of -1 means standalone; any value from 0 up marks a fragment shown as a tab.
     */
    val isInTab get() = mTabIndex >= 0

    /**
     * Stored in mArgs, so it travels with the saved state like the close flags below.
     */
    open var position: Int?
        get() = mArgs.argiPosition
        set(value) {
            mArgs.argiPosition = value
        }

    /**
     * Reads false when the key is absent, as Bundle.getBoolean does.
     */
    open var closeOnSave:  Boolean
        get() = mArgs.getBoolean(CLOSE_ON_SAVE)
        set(fClose) = mArgs.putBoolean(CLOSE_ON_SAVE, fClose)

    open var closeOnCancel:  Boolean
        get() = mArgs.getBoolean(CLOSE_ON_CANCEL)
        set(fClose) = mArgs.putBoolean(CLOSE_ON_CANCEL, fClose)

    open var closeOnDelete:  Boolean
        get() = mArgs.getBoolean(CLOSE_ON_DELETE)
        set(fClose) = mArgs.putBoolean(CLOSE_ON_DELETE, fClose)

    open var closeOnExitEditMode:  Boolean
        get() = mArgs.getBoolean(CLOSE_ON_EXIT_EDIT_MODE)
        set(fClose) = mArgs.putBoolean(CLOSE_ON_EXIT_EDIT_MODE, fClose)

    open var isEnabled: Boolean
        get() = mfEnabled
        set(fEnabled) {
            mfEnabled = fEnabled
        }
    /**
     * Changes are ignored while the fragment is disabled.
     */
    open var isEditable: Boolean
        get() = mfEditable
        set(fEditable) {
            if (mfEnabled) mfEditable = fEditable
        }

    /**
     * Kept under "detail_visible" in this fragment's preferences; reads false when no preferences
     * file is available.
     */
    open var isDetailEnabled: Boolean
        get() = sharedPrefs?.getBoolean("detail_visible", false) ?: false
        set(visible) {
            sharedPrefs?.edit()?.apply {putBoolean("detail_visible", visible); apply() }
        }
    val sharedPrefs: SharedPreferences?
        get() {
            if (mPersistentKey == null) {
                MAgentApp.nop()
            }
            // The file name is whatever Db.ifnull makes of mPersistentKey and the hash code of the
            // runtime class; a null result gives no preferences.
            return Db.ifnull(mPersistentKey, javaClass.hashCode().toString())?.let { appCompatActivity.getSharedPreferences(it, Context.MODE_PRIVATE) }
        }

    /**
     * Scopes view models to the hosting activity rather than to the fragment.
     */
    open val lifecycleOwner get() = appCompatActivity as ViewModelStoreOwner

    /**
     * The fragment's private copy of its arguments plus the state written by saveState;
     * onSaveInstanceState copies all of it into the outgoing bundle.
     */
    val mArgs = Bundle()

    /**
     * When a different bundle is passed, mArgs is replaced by its content and loadState applies
     * it. mData must already be set when mDataClass is non-null, which is why onCreate calls
     * initFragmentData first. The result is always true.
     */
    open fun initArgs(args: Bundle): Boolean {
        when {
            mArgs != args -> {
                mArgs.clear()
                mArgs.putAll(args)
                loadState()
            }
        }
        if (mDataClass != null)
            mData.initFromArgs(args)

        return true
    }

    fun useBarcodeScanner() {
        // The scanner then gets its lifecycle calls from onActivityCreated, onResume, onPause,
        // onActivityResult and onDestroy.
        mScanner = BarcodeScanner(this, this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mScanner?.onActivityCreated()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // isInTab is checked before the arguments are read, so a tab index only counts here if it
        // was set before onCreate.
        if (mCommands == null && !isInTab) mCommands = stdCommandsEditDelete
        initFragmentData()

        // In a tab the arguments always win; standalone, a restored bundle, which holds the full
        // mArgs from onSaveInstanceState, wins over the original arguments.
        initArgs((if (isInTab || bundle == null) arguments else bundle) ?: Bundle())
        loadState()

        // Command id 30 is the one that onOptionsItemSelected hands to the scanner, so a scanner
        // is created whenever that id appears among the ids or in the descriptor; the descriptor
        // must be set via commands before onCreate for this to work.
        if (mCommands?.any { it == 30 } == true)
            useBarcodeScanner()

        if (mCommandDescriptor?.find { it.id == 30 } != null)
            useBarcodeScanner()

        sharedPrefs?.let { this.loadPersistentData(it) }
        // The screen is kept on for as long as a scanner exists; onDestroy clears the flag again.
        if (mScanner != null) appCompatActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        mScanner?.onResume()
        sharedPrefs?.let { loadPersistentDataAfterView(it) }
        when {
            // Decision table: right after a configuration change, or for a disabled task, only
            // setOnChanged is called. Otherwise, with no data class, or with a task already
            // executed and not obsolete, the UI is refreshed. A NOT_EXECUTED or obsolete task is
            // reloaded, unless a job is still running, in which case the refresh waits for it to
            // complete.
            mData.meExecuted != MATask.eExecState.DISABLED &&
                    !mArgs.containsKey(AFTER_CONFIGURATION_CHANGE) ->
                when {
                    mDataClass == null ->
                        updateUI(true)
                    mData.meExecuted == MATask.eExecState.NOT_EXECUTED || mData.isObsolete -> when {
                        mData.mJob != null ->
                            mData.addOnComplete { updateUI(true) }
                        else ->
                            reloadContent()
                    }
                    else ->
                        updateUI(true)
                }
            else ->
                mData.setOnChanged()
        }
        // Clearing the marker limits the configuration-change path to the first resume after
        // recreation.
        mArgs.remove(AFTER_CONFIGURATION_CHANGE)
    }

    override fun onPause() {
        updateUI(false)

        // Writes only when an explicit persistent key is set, and does so before super.onPause.
        if (mPersistentKey != null) {
            appCompatActivity.getSharedPreferences(mPersistentKey, Context.MODE_PRIVATE)?.edit()?.let {
                savePersistentData(it)
                it.apply()
            }
        }

        super.onPause()

        mScanner?.onPause()
    }

    override fun onChanged(data: DATA) {
        updateUI(true)
    }

    /**
     * Runs the task asynchronously and returns its Job so callers can wait for or cancel it;
     * postExecBlock is handed to execAsync.
     */
    open fun reloadContent(postExecBlock: (() -> Unit)? = null): Job = mData.execAsync(true, postExecBlock)

    open fun updateUI(fUpdate: Boolean) {
        if (fUpdate) {
            // Opts into the options menu only when there are commands to show.
            if (mCommands != null || mCommandDescriptor != null) setHasOptionsMenu(fUpdate)
            updateToolbar()
        }
    }

    open fun lockUI(fLock: Boolean) {
        val window = appCompatActivity.window
        // A window flagged FLAG_NOT_TOUCHABLE ignores touch events until the flag is cleared.
        if (fLock) window.setFlags(FLAG_NOT_TOUCHABLE, FLAG_NOT_TOUCHABLE) else window.clearFlags(FLAG_NOT_TOUCHABLE)
    }

    /**
     * true stores the current title and subtitle in mArgs; false restores them and refreshes the
     * toolbar, giving null for either value that was never stored.
     */
    fun saveTitleAndSubtitle(fSave: Boolean) {
        when (fSave) {
            true -> {
                mArgs.putString(SAVED_TITLE, mTitle)
                mArgs.putString(SAVED_SUBTITLE, mSubTitle)
            }
            else -> {
                mTitle = mArgs.getString(SAVED_TITLE)
                mSubTitle = mArgs.getString(SAVED_SUBTITLE)
                updateToolbar()
            }
        }
    }

    open fun updateTitle(title: String?) {
        mTitle = title

        updateToolbar()
    }

    open fun updateSubTitle(subTitle: String?) {
        mSubTitle = subTitle

        updateToolbar()
    }

    open fun updateToolbar() {
        // Parents refresh first, so nested fragments also post their parents' runnables.
        if (parentFragment is FragmentBaseNew<*>) {
            (parentFragment as FragmentBaseNew<*>?)!!.updateToolbar()
        }

        // Repeated requests collapse into a single delayed toolbar refresh
        handler.run {
            removeCallbacks(runnableUpdateToolbar)
            // The handler is one companion instance shared by all fragments, but each fragment
            // removes only its own runnable, so bursts within 42 ms end in one update.
            postDelayed(runnableUpdateToolbar, 42)
        }
    }

    /**
     * The base only runs the finalizer and returns false; subclasses handle the item ids.
     */
    protected open fun doSaveCancel(@IdRes itemId: Int, finalizer: (() -> Unit)? = null) : Boolean {
        finalizer?.invoke()
        return false
    }

    open fun startActionMode() {

        // Registers this fragment as the callback, so the four action-mode methods below receive
        // its events.
        mActionMode = appCompatActivity.startSupportActionMode(this)
    }

    open fun stopActionMode() {
        mActionMode?.finish()
        mActionMode  = null
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
    /**
     * The id is stored first, because finishing the mode leads to onDestroyActionMode, which reads
     * it.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        mActionItemId = item.itemId
        stopActionMode()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // When the mode is dismissed without clicking an item, doSaveCancel receives 0.
        doSaveCancel(mActionItemId)
        mActionItemId = 0
        mActionMode = null
    }

    /**
     * Returning false tells the framework the menu was not changed.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onSaveInstanceState(outState: Bundle) {
        // saveState runs first so that mArgs holds current values before it is copied out.
        saveState()
        outState.putAll(mArgs)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        if (mScanner != null) activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mScanner?.onDestroy()
        mScanner = null
        // Every instance that reaches onDestroy removes itself from mData.
        mData.removeObserver(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Edit mode shows only the save and cancel items; all other commands are hidden until it
        // ends.
        if (mfEditMode) addMenuSaveCancel(menu)
        else {
            mCommands?.forEach { createMenuItem(menu, it) }
            mCommandDescriptor?.forEach { createMenuItem(menu, it) }
        }
    }

    open fun createMenuItem(menu: Menu, cmd: CommandBase) {
        // Submenus are built recursively, so nesting can go to any depth; their items get order
        // and caption but no icon or showAsAction.
        if (cmd is CommandSubMenu) {
            menu.addSubMenu(0, cmd.id, getCommandOrder(cmd.id), cmd.caption).let { sub ->
                cmd.mCommands.forEach { createMenuItem(sub, it) }
            }
        }
        else menu.add(0, cmd.id, getCommandOrder(cmd.id), cmd.caption)?.let { mi ->
            cmd.getIconId()?.let { mi.setIcon(it) }
            mi.setShowAsAction(cmd.showAsAction)
            // Only the checkable flag is set here; the checked state is left to prepare or action.
            if (cmd is CommandCheckable) mi.setCheckable(true)
        }
    }

    open fun createMenuItem(menu: Menu, itemId: Int) {
        // The data model gets the first chance to create the item; Config handles it when mData
        // returns false.
        if (isActionEnabled(itemId)) {
            if (!mData.createMenuItem(this, menu, itemId)) {
                Config.createMenuItem(this, menu, itemId)
            }
        }
    }

    /**
     * Depth-first search: a command matches before its children, and the first match in array
     * order wins.
     */
    internal fun findCommand(descr: Array<out CommandBase>?, itemId: Int): CommandBase? {
        descr?.forEach {
            if (it.id == itemId) return it
            if (it is CommandSubMenu) {
                findCommand(it.mCommands, itemId)?.let { return it }
            }
        }
        return null
    }

    override fun onPrepareOptionsMenu(menu: Menu) {

        @Suppress("INACCESSIBLE_TYPE")
        fun MenuItem.enableMenuItem() = setEnabled(isActionEnabled(this.itemId))

        // A command's prepare replaces the default enabling by isActionEnabled; items with no
        // matching command are enabled that way too. Submenu items are walked recursively against
        // the submenu's own commands.
        fun MenuItem.invokeItem(descr: Array<out CommandBase>?) {
            val cmd = findCommand(descr, this.itemId)
            if (cmd != null) {
                if (cmd is CommandIconDynamic) {
                    cmd.getIconId()?.let { this.setIcon(it) }
                }
                when {
                    cmd.prepare == null -> enableMenuItem()
                    else -> cmd.prepare.invoke(this)
                }
            } else enableMenuItem()

            if (cmd is CommandSubMenu && this.hasSubMenu()) {
                this.subMenu?.let {
                    for (i in 0 until it.size()) {
                        it.getItem((i)).invokeItem(cmd.mCommands)
                    }
                }
            }
        }

        // Items built only from mCommands ids are not prepared here, and nothing is prepared in
        // edit mode.
        if (!mfEditMode && mCommandDescriptor != null) {
            for (i in 0 until menu.size()) {
                menu.getItem(i).invokeItem(mCommandDescriptor)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Id 30 goes to the scanner even when mScanner is null, and still counts as handled.
            30 -> {
                mScanner?.onScan()
                return true
            }
            // The toolbar home button follows the same path as a back press through
            // checkOnBackPressed.
            android.R.id.home ->
                return checkOnBackPressed()
            else ->
                findCommand(mCommandDescriptor, item.itemId)?.let { return it.action(it, item) }
        }
        // Returning false lets the activity or other fragments handle the item.
        return false
    }

    /**
     * Invalidating the menu rebuilds it through onCreateOptionsMenu, so entering edit mode swaps
     * in save and cancel. isEditable only follows fStart while enabled, and the soft keyboard is
     * shown or hidden to match.
     */
    open fun startEditMode(fStart: Boolean) {
        mfEditMode = fStart
        isEditable = fStart
        val host = appCompatActivity
        host.invalidateOptionsMenu()
        host.window?.setSoftInputMode(if (fStart) WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE else WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results without data are dropped before reaching the scanner.
        if (data != null) mScanner?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val TITLE = "_ARGS_title"
        const val SUBTITLE = "_ARGS_subtitle"
        const val EDIT_MODE = "_ARGS_edit_mode"
        const val ENABLED = "_ARGS_enabled"
        const val EDITABLE = "_ARGS_editable"
        const val SAVED_EDITABLE = "saved_editable"

        const val CLOSE_ON_SAVE = "close_on_save"
        const val CLOSE_ON_CANCEL = "close_on_cancel"
        const val CLOSE_ON_DELETE = "close_on_delete"
        const val CLOSE_ON_EXIT_EDIT_MODE = "close_on_exit_edit_mode"

        const val PERSISTENT_KEY = "persistent_key"
        const val AFTER_CONFIGURATION_CHANGE = "after_configuration_change"
        const val TAB_INDEX = "tab_index"
        /**
         * Request codes checked by the camera and image-picker callbacks above.
         */
        const val TAKE_PICTURE = 41
        const val PICK_IMAGE = 43

        const val RECOGNIZE_VOICE = 42
        const val POSITION = "_ARGI_position"
        const val SAVED_TITLE = "SAVED_TITLE"
        const val SAVED_SUBTITLE = "SAVED_SUBTITLE"

        /**
         * Created when the companion is first used, on the looper of that thread.
         */
        val handler = Handler()

        val columns = arrayOf("Name")
        val to = intArrayOf(android.R.id.text1)
        /**
         * One shared LayoutParams instance.
         */
        val lpMP_WP = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        /**
         * Uses its own ViewModelStore, tied to no activity, so its view models live as long as
         * this companion.
         */
        val globalViewModelProvider: ViewModelProvider by lazy { ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(MAgentApp.inst)) }

        internal val stdCommandsDone = intArrayOf(15)
        internal val stdCommandsEditDelete = intArrayOf(24, 25)

        internal val stdCommandsEmpty = intArrayOf()

        /**
         * Flips a Boolean property through its reflected getter and setter.
         */
        fun toddle(property: KMutableProperty<Boolean>) {
            val value = property.getter.call()
            property.setter.call(!value)
        }

        // Picks the word form for a count of 1, of 2 to 4, or of any other number
        fun inflect(cnt: Int, words: Array<String>) = when {
            // Examples: 1 gives words[0], 3 gives words[1], while 0, 5 or 22 give words[2], so
            // words needs at least three entries.
            cnt == 1 -> words[0]
            cnt !in 2..4 -> words[2]
            else -> words[1]
        }

        fun <T: TextView> clearControls(vararg arr: T) {
            arr.forEach { it.text = "" }
        }

        fun <T: View> enableControls(fEnable: Boolean, vararg arr: T) {
            arr.forEach { it.isEnabled = fEnable}
        }

        fun enableControls(fEnable: Boolean, view: ViewGroup, vararg arr: Int) {
            // Ids with no matching view are skipped.
            arr.forEach { view.findViewById<View?>(it)?.run { isEnabled = fEnable } }
        }

        protected fun addMenuSaveCancel(menu: Menu) {
            // Ids 12 and 11, both at order 0, always on the action bar, with icons matching the
            // theme.
            menu.add(0, 12, 0, "Uložit").setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_save_black_32dp else R.drawable.ic_save_white_32dp).setShowAsAction(SHOW_AS_ACTION_ALWAYS)
            menu.add(0, 11, 0, "Zrušit").setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_clear_black_32dp else R.drawable.ic_clear_white_32dp).setShowAsAction(SHOW_AS_ACTION_ALWAYS)
        }
    }

    fun getCommandOrder(cmdId: Int) = mCommandsOrder?.get(cmdId) ?: 0

    open fun isActionEnabled(actionId: Int) = true

    protected open fun loadState() {
        // Each field changes only when its key is present, so values set by subclasses survive
        // missing keys.
        if (mArgs.containsKey(EDIT_MODE))
            mfEditMode = mArgs.getBoolean(EDIT_MODE)

        if (mArgs.containsKey(ENABLED))
            mfEnabled = mArgs.getBoolean(ENABLED)

        when {
            // The value saved by saveState takes precedence over the one passed in arguments.
            mArgs.containsKey(SAVED_EDITABLE) -> mfEditable = mArgs.getBoolean(SAVED_EDITABLE)  // Z předešlé instance
            mArgs.containsKey(EDITABLE) -> mfEditable = mArgs.getBoolean(EDITABLE)  // Z argumentů
        }

        if (mArgs.containsKey(TITLE)) mTitle = mArgs.getString(TITLE)
        if (mArgs.containsKey(SUBTITLE)) mSubTitle = mArgs.getString(SUBTITLE)

        if (mArgs.containsKey(PERSISTENT_KEY)) {
            (mArgs.getString(PERSISTENT_KEY)).let {
                // A conflicting key is reported, but the key from the bundle is still taken.
                if (mPersistentKey != null && mPersistentKey != it) {
                    appCompatActivity.errorMessage("Persistent Key mismatch", "$this:\n$it != $mPersistentKey")
                }
                mPersistentKey = it
            }
        }

        if (mArgs.containsKey(TAB_INDEX)) mTabIndex = mArgs.getInt(TAB_INDEX)
    }

    protected open fun saveState() {
        // Writes back under the keys loadState reads, so a recreated fragment restores its title,
        // subtitle, key, tab index and editability.
        mArgs.putBoolean(SAVED_EDITABLE, mfEditable)
        mArgs.putString(TITLE, mTitle)
        mArgs.putString(SUBTITLE, mSubTitle)
        mArgs.putString(PERSISTENT_KEY, mPersistentKey)
        mArgs.putInt(TAB_INDEX, mTabIndex)

        // The marker makes the next onResume skip reloading after rotation and similar changes.
        if (appCompatActivity.isChangingConfigurations) mArgs.putBoolean(AFTER_CONFIGURATION_CHANGE, true)
        else mArgs.remove(AFTER_CONFIGURATION_CHANGE)
    }

    open fun checkArgs(vararg argNames: String) {
        argNames.forEach {
            // A key that is missing or holds null opens its own non-cancelable dialog, whose OK
            // button finishes the activity.
            if (!mArgs.containsKey(it) || mArgs.get(it) == null) {
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity).
                setTitle("Argument '$it' is missing").
                setMessage("The fragment cannot be displayed and its activity will be closed").
                setCancelable(false).
                setPositiveButton(android.R.string.ok) { _, _ ->
                    appCompatActivity.finish()
                }.create().show()
            }
        }
    }

    /**
     * Called from onCreate after the data and arguments are set.
     */
    protected open fun loadPersistentData(prefs: SharedPreferences) {
        mData.loadPersistentData(prefs)
    }

    /**
     * Empty hook that onResume calls with the preferences after the view exists.
     */
    protected open fun loadPersistentDataAfterView(prefs: SharedPreferences) {

    }

    protected open fun savePersistentData(editor: SharedPreferences.Editor) {
        mData.savePersistentData(editor)
    }

    /**
     * Empty by default; subclasses that show lists can override it.
     */
    open fun setPosition(position: Int, alignment: PositionAlignment = PositionAlignment.CENTER) {
    }

    /**
     * Always reports the event as handled.
     */
    open fun checkOnBackPressed(): Boolean {
        appCompatActivity.onBackPressed()
        return true
    }

    /**
     * Does nothing when the activity is not an AppCompatActivity or has no action bar.
     */
    fun setTitle(title: String?) {
        (activity as? AppCompatActivity)?.supportActionBar?.title = title
    }

    fun setSubTitle(subtitle: String?) {
        (activity as? AppCompatActivity)?.supportActionBar?.subtitle = subtitle
    }

    /**
     * The base reports every command as valid right away; overrides may call the finalizer later.
     */
    open fun validate(cmdId: Int, finalizer: (cmdId: Int, fValid: Boolean) -> Unit) { finalizer(cmdId, true) }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?, finishActivity: (() -> Unit)?) {
    }

    fun setFocusWithKeyboard(focused: EditText) {
        focused.requestFocus()
        // The 50 ms delay lets the focus change settle before the text is selected and the
        // keyboard is requested; if the activity is gone by then, the keyboard step is skipped.
        MAgentApp.inst.mHandler.postDelayed({
                                 focused.selectAll()
                                 (activity as AppCompatActivity?)?.let {
                                     (it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT)
                                 }
                             }, 50)
    }

    /**
     * Must run before onCreate for id 30 to create a scanner, and before the menu is built for the
     * commands to appear.
     */
    fun commands(vararg commandDescriptor: CommandBase) {
        mCommandDescriptor = commandDescriptor
    }

    /**
     * Empty by default; subclasses that use the scanner override it to receive the scanned value
     * and its type.
     */
    override fun onScannerData(ean: String, type: String?) {
    }
}
