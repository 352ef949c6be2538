/*
 * Base for fragments bound to an MADataSet that adds record editing and navigation. Menu commands
 * enter through onOptionsItemSelected, which checks ownership with isCommandHandledByThisFragment
 * and hands every command to doSaveCancel while in edit mode. Otherwise it handles add, edit and
 * delete, then lets a query controller and the base class try. Save and cancel run through
 * validate and onCommit, which commits or rolls back mData. onItemSelect and getBundleForPosition
 * turn a row into arguments for an editor activity, and loadState and onChanged decide when edit
 * mode starts on its own.
 */
package cz.zalnevia.magent.fragmentnew

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.annotation.LayoutRes
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.navigateToActivity
import cz.zalnevia.magent.copyArgs
import cz.zalnevia.magent.argiPosition
import cz.zalnevia.magent.arglSqlid
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.Options
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

abstract class FragmentDataNew<DATA : MADataSet<out DaoLiveData>>(@LayoutRes layoutRes: Int = 0) : FragmentBaseNew<DATA>(layoutRes) {

    /**
     * Chooses when edit mode starts by itself: NEVER not at all, ON_NEW when loadState sees a
     * negative position, and WHEN_EDITABLE when onChanged sees an editable dao.
     */
    enum class eEditMode {
        NEVER,
        ON_NEW,
        WHEN_EDITABLE
    }

    /**
     * Activities opened by onItemSelect. A new row prefers the append editor and falls back to the
     * detail editor, and the add command is enabled only if one of them is set.
     */
    open var mCtxDetailEditor: Class<*>? = null
    open var mCtxAppendEditor : Class<*>? = null

    open var meEditMode : eEditMode = eEditMode.ON_NEW

    /**
     * Options string that gates add, edit and delete in isActionEnabled; when null, loadState
     * loads it by mFormOptionsKey, which may itself come from the arguments.
     */
    open var mFormOptions   : String? = null
    open var mFormOptionsKey : String? = null

    var mfObserverRegistered : Boolean = false

    open val dataChanged get() = mData.isChanged

    /**
     * ViewModelProvider returns the instance already stored for the parent's owner and data class
     * when one exists, so mData.parent links to that set rather than to a separate copy; nothing
     * is linked unless both fragments declare a data class.
     */
    override fun initFragmentData() {
        super.initFragmentData()
        mDataClass?.let{
            val fbn = parentFragment as? FragmentBaseNew<*>
            fbn?.mDataClass?.let{ parentClass ->
                mData.parent = ViewModelProvider(fbn.lifecycleOwner)[parentClass]
            }
        }
    }

    override fun loadState() {
        // The key from the arguments is used only when no key was set on the field, and the stored
        // options only while mFormOptions is still null.
        if(mFormOptionsKey == null && mArgs.containsKey(FORM_OPTIONS_KEY))
            mFormOptionsKey = mArgs.getString(FORM_OPTIONS_KEY)
        if(mFormOptions == null && mFormOptionsKey != null){
            mFormOptions = Options.getString(mFormOptionsKey)
        }
        super.loadState()

        // Under ON_NEW a negative position, as onItemSelect uses for a new record, opens the
        // fragment editable and in edit mode: position -1 sets both flags, position 3 leaves them
        // unchanged.
        position?.let {
            when(meEditMode) {
                eEditMode.ON_NEW -> {
                    if(it < 0) {
                        mfEditMode = true
                        mfEditable = true
                    }
                }
                eEditMode.WHEN_EDITABLE -> {}
                eEditMode.NEVER -> {}
            }
        }
    }

    override fun saveState() {
        mArgs.putBoolean("_ARGS_edit_mode", mfEditMode)
        super.saveState()
    }




    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        (mData as? MAQueryController<*>)?.onCreateFilterAndGroupingMenu(this, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        (mData as? MAQueryController<*>)?.onPrepareOptionsMenu(menu)
    }

    // Zablokuje zobrazení odpovídajících ikon
    override fun isActionEnabled(action: Int) = when(action) {
        // Add (21) needs an editor class and form options allowing it. Edit (24) and delete (25)
        // need an enabled fragment and either a dao not yet synchronized to the server or form
        // options allowing them. 2 and 3 are left to the data set.
        21
            -> { (mCtxDetailEditor != null || mCtxAppendEditor != null) && Options.isEnabled(mFormOptions, action) }
        24, 25
            -> { mfEnabled && ((mData.dao?.isNotSynchronizedToServer ?: false) || Options.isEnabled(mFormOptions, action)) }
        2, 3
              -> { mData.isActionEnabled(action) }
        else  -> super.isActionEnabled(action)
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Save and cancel icons are added only while an action mode exists, with the black or
        // white variant chosen by theme; mActionItemId is then reset to 0.
        mActionMode?.let {
            // Přidá Uložit a Zrušit jako akční ikonky v headru
            menu.add(0, 12, getCommandOrder(12), "Uložit")
                .setIcon(
                    if(MAgentApp.isThemeLight) R.drawable.ic_save_black_32dp else R.drawable.ic_save_white_32dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 11, getCommandOrder(11), "Zrušit")
                .setIcon(
                    if(MAgentApp.isThemeLight) R.drawable.ic_clear_black_32dp else R.drawable.ic_clear_white_32dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            mActionItemId = 0
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if(!isCommandHandledByThisFragment(item.groupId, item.itemId))
            return false

        // While editing, every owned command goes to doSaveCancel, which calls
        // startEditMode(false) once a save, cancel or home completes; any other command returns
        // false there and goes no further.
        if(mfEditMode) {
            // Odchycení povelů uložení a zrušení
            return doSaveCancel(item.itemId,{
                startEditMode(false)
            })
        }

        if(mfEnabled){

            if(isActionEnabled(item.itemId)) {

                when (item.itemId) {
                    // Přidání nového záznamu
                    21 -> {
                        // The copied arguments drop sqlite_rowid, so the new-record editor is not
                        // given the current row's id.
                        onItemSelect(position = -1, args = mArgs.copyArgs().apply{ remove("sqlite_rowid") })
                        return true
                    }
                    // Editace
                    24 -> {
                        startEditMode(immediate = true)
                        return true
                    }
                    // Odstranění
                    25 -> {
                        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                            .setTitle("Odstranit " +  mTitle.ifnull() + "?")
                            .setMessage("Záznam bude odstraněn. Pokračovat?")
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                                mData.deleteItem(null, true)
                                this@FragmentDataNew.appCompatActivity.finish()
                            })
                            .show()
                        return true
                    }
                }
            }

        }

        if(( mData as? MAQueryController<*> )?.onOptionsItemSelected(this, item) == true) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    open fun isCommandHandledByThisFragment(groupId: Int, itemId: Int): Boolean {

        // Items with a group id belong to data-set menus and are decided by mData alone. Otherwise
        // home, listed commands and descriptor commands are owned here, as are save (12) and
        // cancel (11) in edit mode; anything else is again left to mData.
        if(groupId != Menu.NONE) {
            return mData.isCommandHandledByThisDataSet(groupId, itemId)
        }

        if(
            android.R.id.home == itemId ||
            mCommands?.contains(itemId) == true ||
            mCommandsOther?.contains(itemId) == true ||
            mCommandDescriptor?.firstOrNull { it.id == itemId } != null){
            return true
        }

        if( mfEditMode && setOf(12, 11).contains(itemId)) {
            return true
        }

        return mData.isCommandHandledByThisDataSet(groupId, itemId)
    }

    override fun doSaveCancel(cmdId: Int, finalizer: (() -> Unit)?): Boolean {

        when(cmdId) {
            // Uložit
            12 -> {
                // Read before validate, because the callback's onCommit and finalizer may change
                // mfEditMode; closing then depends on the mode in effect when the command arrived.
                val wasEditMode = mfEditMode
                validate(cmdId){ _, _ ->
                    onCommit(true)
                    finalizer?.invoke()
                    if(closeOnSave || (wasEditMode && closeOnExitEditMode))
                        appCompatActivity.finish()
                }
            }
            // Zrušit
            11 -> {
                val wasEditMode = mfEditMode
                validate(cmdId){ _, _ ->
                    onCommit(false)
                    finalizer?.invoke()
                    if(closeOnCancel || (wasEditMode && closeOnExitEditMode))
                        appCompatActivity.finish()
                }
            }
            // With unsaved changes, home asks whether to save. No rolls back and Yes commits, both
            // through validate, and checkOnBackPressed then decides whether the activity finishes.
            // Without changes, only the finalizer runs and closeOnExitEditMode decides.
            android.R.id.home -> {
                if(dataChanged){
                    // The verb agrees with the title: a title ending in karta gets " byla
                    // změněna.", while any other title, including the default Záznam, gets " byl
                    // změněn.".
                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                        .setTitle(Db.ifnull(mTitle, "Záznam") + if(Db.ifnull(mTitle).endsWith("karta")) " byla změněna." else " byl změněn.")
                        .setMessage("Chcete změny uložit?")
                        .setNegativeButton(R.string.no, DialogInterface.OnClickListener { dialog, which ->
                            validate(11){ _, _ ->
                                onCommit(false)
                                finalizer?.invoke()
                                val activity1 = appCompatActivity
                                if(checkOnBackPressed())
                                    activity1.finish()
                            }
                        })
                        .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                            validate(12){ _, _ ->
                                onCommit(true)
                                finalizer?.invoke()
                                val activity1 = appCompatActivity
                                if(checkOnBackPressed())
                                    activity1.finish()
                            }
                        })
                        .show()
                } else {
                    finalizer?.invoke()
                    if(closeOnExitEditMode)
                        appCompatActivity.finish()
                }
            }
            else -> return false
        }

        return true
    }

    open fun onCommit(fCommit: Boolean) {
        if(fCommit){
            mData.commit()
        } else {
            mData.rollback()
        }
    }

    open fun onItemSelect(position : Int, args : Bundle?): Boolean {
        // A bundle that carries sqlite_rowid but has an arglSqlid of zero or less is refused with
        // false before any navigation.
        val argsf = getBundleForPosition(position, args).apply {
            if(containsKey("sqlite_rowid") && 0L >= arglSqlid)
                return false
        }
        val ctxAppendEditor = mCtxAppendEditor
        val ctxDetailEditor = mCtxDetailEditor
        // E.g. position -1 with no append editor but a detail editor opens the detail editor
        // without setSelection; with neither editor set the call returns false.
        when {
            position < 0 && ctxAppendEditor != null
            -> appCompatActivity.navigateToActivity(caller = this, target = ctxAppendEditor, args = argsf)
            ctxDetailEditor != null
            -> {
                if(position >= 0) {
                    setSelection(position)
                }
                appCompatActivity.navigateToActivity(caller = this, target = ctxDetailEditor, args = argsf)
            }
            else -> return false
        }
        return true
    }

    override fun onChanged(item: DATA?) {
        super.onChanged(item)
        // Every change notification that finds an editable dao under WHEN_EDITABLE schedules its
        // own switch to edit mode 240 ms later.
        if(eEditMode.WHEN_EDITABLE == meEditMode && item != null) {
            item.dao?.let { sl ->
                if(sl.isEditable == true) {
                    // Pro jistotu, že běží v event loop
                    handler.postDelayed({
                        // Potřebujeme editovat
                        editable = true
                        startEditMode(true)
                    }, 240L)
                }
            }
        }
    }

    /**
     * Starts from a copy of args, or from an empty bundle, and always records the position, even a
     * negative one. Only rows at position 0 or above get an sql id and cursor arguments.
     */
    open fun getBundleForPosition(position: Int, args : Bundle?): Bundle {
        // Bundle který si předá pro inicializaci
        val arguments = (if(null == args) Bundle() else Bundle(args)).apply { argiPosition = position }

        // SqlId
        if(position >= 0){
            val mData = mData
            val mCursor = mData.mCursor
            if(mData is MAQueryController<*> && mCursor != null) {
                // A cursor with an _id_detail column supplies the sql id from it, otherwise from
                // _id.
                val keyName = if( 0 <= mCursor.getColumnIndex("_id_detail") ) "_id_detail" else "_id"
                arguments.arglSqlid = mData.getSqlidFor(position, keyName)
            }

            // ArgXX
            mData.mCursor?.let{
                // Columns prefixed _ARGS_, _ARGL_ or _ARGI_ are copied under their full name as
                // String, Long or Int, e.g. a column _ARGS_UuidZpravy becomes a string argument
                // with that key. Other columns are ignored, and nothing is copied if the row
                // cannot be reached.
                if (it.moveToPosition(position))
                    for (i in 0 until it.columnCount) {
                        it.getColumnName(i).let { column ->
                            if (column.startsWith("_ARGS_")) {
                                arguments.putString(column, it.getString(i))
                            } else
                            if (column.startsWith("_ARGL_")) {
                                arguments.putLong(column, it.getLong(i))
                            } else
                            if (column.startsWith("_ARGI_")) {
                                arguments.putInt(column, it.getInt(i))
                            }
                        }
                    }
            }
        }

        return arguments
    }

    open fun swapDao(dao: DaoLiveData) {
        // Keeps sqlite_rowid in mArgs pointing at the new dao's row before the data set switches
        // to it.
        mArgs.putLong("sqlite_rowid", dao.mSqlid)
        mData.swapDao(dao)
        // Aktualizuje toolbar
        appCompatActivity.invalidateOptionsMenu()
    }

    /**
     * Empty hooks for subclasses; nothing in this class calls them.
     */
    open fun bindObservers(
        owner: LifecycleOwner
    ): Unit = Unit
    open fun setSelection(
        position: Int
    ): kotlin.Unit = Unit

    open fun removeObservers(
        owner: LifecycleOwner
    ): Unit = Unit

    companion object {
        const val FORM_OPTIONS_KEY = "form_options_key"
    }
}

/**
 * Stores the key under the same name as FORM_OPTIONS_KEY, which loadState reads when
 * mFormOptionsKey is unset.
 */
fun Bundle.addFormOptionsKey(formOptionsKey: String) { putString("form_options_key", formOptionsKey) }
