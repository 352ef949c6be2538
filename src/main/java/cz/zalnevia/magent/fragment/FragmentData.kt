/*
 * FragmentData is an abstract fragment base that ties an MADataSet to editing screens. It links
 * the data set to the parent fragment's data set and resolves per-form options from Settings. It
 * builds and dispatches the menu commands save, cancel, new, edit and delete. A save or cancel
 * runs from onOptionsItemSelected through doSaveCancel and validate to onCommit, which commits or
 * rolls back mData, and then to a finalizer that decides whether the fragment closes. It also
 * opens detail editors with bundles built from the selected cursor row, and runs work in
 * coroutines tied to the data set's viewModelScope.
 */
package cz.zalnevia.magent.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.copyArgs
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.extensions.navigateToDetail
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.iif
import cz.zalnevia.magent.argiPosition
import cz.zalnevia.magent.arglSqlid
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * DATA limits mData to an MADataSet over DaoLiveData or a subtype, so getDao, commit, rollback and
 * swapDao are available to every method below.
 */
abstract class FragmentData<DATA: MADataSet<out DaoLiveData>>(layoutRes:Int=0): FragmentBase<DATA>(layoutRes) {

    open val masterList: FragmentRecyclerViewBase<*>? = null

    /**
     * onItemSelect opens this editor for existing rows, and also for new rows when
     * mCtxAppendEditor is null.
     */
    open var mCtxDetailEditor:  Class<*>? = null
    /**
     * Used only for new rows (position below zero). When it and mCtxDetailEditor are both null,
     * CMD_NEW and CMD_NEW_MULTIPLE are disabled.
     */
    open var mCtxAppendEditor:  Class<*>? = null

    /**
     * If a subclass leaves this null, loadState fills it from the "FormOptionsKey" argument.
     */
    open var mFormOptionsKey: String? = null
    /**
     * Resolved once in loadState and passed to Settings.isEnabled to gate the new, edit and delete
     * commands.
     */
    open var mFormOptions: String? = null

    @JvmField
    var mfObserverRegistered: Boolean = false

    open val detailClass: Class<*>? get() = mCtxDetailEditor

    /**
     * true if data changed, need to be saved otherwise rollback
     */
    open val dataChanged: Boolean get() = mData.isChanged()


    /**
     * onChanged reads this. NEVER never starts edit mode. ON_NEW starts it only for a new row
     * (position below zero). WHEN_EDITABLE starts it whenever the dao is editable.
     */
    open var meEditMode: eEditMode = eEditMode.ON_NEW

    enum class eEditMode { NEVER, ON_NEW, WHEN_EDITABLE }

    companion object {
        const val   FormOptionsKey  = "FormOptionsKey"
    }

    /**
     * onToolbarUpdate looks for this on the fragment first, then on the data set, then on its dao.
     */
    interface ToolbarUpdateInterface {
        val  title: String?
        val  subtitle: String?
    }


    /**
     * Runs after the base setup so mData already exists. Nothing is linked unless both this
     * fragment and a FragmentBase parent declare a data class.
     */
    override fun initFragmentData() {
        super.initFragmentData()

        val  parentDataSet = if( mDataClass != null ) {
            val parentFragmentBase = parentFragment as? FragmentBase<*>
            val parentDataClass = parentFragmentBase?.mDataClass
            if( parentDataClass != null ) {
                // ViewModelProvider returns the instance already held in the parent's store, so
                // this fragment shares the parent's data set and does not create a new one. The
                // cast is unchecked.
                ViewModelProvider(parentFragmentBase.lifecycleOwner)[parentDataClass] as MADataSet<out DaoLiveData>
            } else
                null
        } else
            null
        if( parentDataSet!=null )
            mData.parent = parentDataSet
    }

    /**
     * Options must be resolved before super.loadState, because the base class may already consult
     * isActionEnabled, which reads mFormOptions.
     */
    override fun loadState() {
        if( mFormOptionsKey==null && mArgs.containsKey(FormOptionsKey) )
            mFormOptionsKey = mArgs.getString(FormOptionsKey)

        val formOptionsKey = mFormOptionsKey
        if( mFormOptions==null && formOptionsKey!=null ) {
            // first descriptor with a stored setting wins
            for( optionKey in formOptionsKey.prepareDescriptor() ) {
                // Each descriptor's first element is the Settings key. Empty descriptors are
                // skipped, and if no key has a stored value, mFormOptions stays null.
                val option = if( optionKey.isNotEmpty() ) Settings.getString(optionKey[0]) else null
                if( option!=null ) {
                    mFormOptions = option
                    break
                }
            }
        }

        super.loadState()
    }
    /**
     * The edit flag is written into mArgs before the base class persists them, so it survives
     * recreation under the "edit_mode" key.
     */
    override fun saveState() {
        mArgs.putBoolean("edit_mode",mfEditMode)
        super.saveState()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val  mc = mData

        // Submenus are added only when a toolbar menu exists and the data set is an
        // MAQueryController. Otherwise only the base menu is built.
        getToolbarMenu(menu)?.also {
            if( mc is MAQueryController<*> )
                mc.onCreateSubMenus(this, it)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val  mc = mData

        getToolbarMenu(menu)?.also {
            if( mc is MAQueryController<*> )
                mc.onPrepareOptionsMenu(it)
        }
    }

    /**
     * In debug builds with fEnableAllActions set, every action is enabled. Example: CMD_EDIT on a
     * dao not yet synchronized to the server is enabled whatever the settings say, but never while
     * mfEnabled is false.
     */
    override fun isActionEnabled(actionId: Int): Boolean {
        if( Config.DEBUG && Config.fEnableAllActions)
            return true
        return when( actionId ) {
            MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS -> {
                mData.isActionEnabled(actionId)
            }
            MAgentApp.CMD_NEW, MAgentApp.CMD_NEW_MULTIPLE -> { // append / detail
                mfEnabled && (mCtxDetailEditor != null || mCtxAppendEditor != null) && Settings.isEnabled(mFormOptions, actionId)
            }
            MAgentApp.CMD_EDIT, MAgentApp.CMD_DELETE -> { // edit / delete
                if( !mfEnabled ) false
                else if( mData.getDao()?.isNotSynchronizedToServer == true ) true
                else Settings.isEnabled(mFormOptions, actionId)
            }
            else -> super.isActionEnabled(actionId)
        }
    }

    /**
     * Save and Cancel are added only while mActionMode is set. Returning true always lets the
     * action mode start, even with an empty menu.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        if( mActionMode!=null ) {
            // 12 = save
            menu.add( 0, MAgentApp.CMD_SAVE, getCommandOrder(MAgentApp.CMD_SAVE), "Uložit"  ).
                        setIcon(if( MAgentApp.isThemeLight )R.drawable.ic_save_black_32dp else R.drawable.ic_save_white_32dp).
                        setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // 11 = cancel
            menu.add( 0, MAgentApp.CMD_CANCEL, getCommandOrder(MAgentApp.CMD_CANCEL),"Zrušit" ).
                        setIcon(if( MAgentApp.isThemeLight )R.drawable.ic_clear_black_32dp else R.drawable.ic_clear_white_32dp).
                        setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mActionItemId = 0
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Commands owned by neither this fragment nor its data set are left to other handlers.
        if (!isCommandHandledByThisFragment(item.groupId, item.itemId))
            return false

        // Built-in commands are handled only when the fragment is enabled and no dynamic command
        // handler claimed the item. A null answer from isCommandHandled counts as not handled.
        if(  mfEnabled && ( mCommandsDynamic==null || true!=mCommandsDynamic!!.isCommandHandled(item.groupId,item.itemId) ) ) {
            if (isActionEnabled(item.itemId)) {
                when (item.itemId) {
                    MAgentApp.CMD_CANCEL,
                    MAgentApp.CMD_SAVE -> { // cancel, save
                        doSaveCancel(item.itemId) { fCommited ->
                            finishFragment(fCommited)
                        }
                        return true
                    }
                    MAgentApp.CMD_NEW,
                    MAgentApp.CMD_NEW_MULTIPLE -> { // append
                        // The row id is removed so the editor cannot reopen the current record.
                        // onItemSelect(-1) then sets the sql id to 0.
                        val  detailArgs = mArgs.copyArgs()
                        detailArgs.remove("sqlite_rowid")
                        onItemSelect(-1, detailArgs)
                        return true
                    }
                    MAgentApp.CMD_EDIT -> { // edit
                        startEditMode( true )
                        return true
                    }
                    MAgentApp.CMD_DELETE -> { // delete

                        // The record is deleted and the fragment finished only after the positive
                        // button is pressed. Pressing no does nothing.
                        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity(this)).
                                        setTitle("Odstranit ${ifnull(mTitle)}?").setMessage("Záznam bude odstraněn. Pokračovat?").
                                        setNegativeButton(R.string.no, null).
                                        setPositiveButton(R.string.yes) { _, _ ->
                            mData.deleteItem(null,true)
                            finishFragment(true)
                        }.show()
                        return true
                    }
                }
            }
        }
        // Disabled or unrecognized built-in commands fall through to the query controller and then
        // to the base class.
        with( mData ) {
            if (this is MAQueryController<*> && this.onOptionsItemSelected(this@FragmentData, item))
                return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun isCommandHandledByThisFragment(groupId: Int, itemId: Int): Boolean {
        return  super.isCommandHandledByThisFragment(groupId, itemId) || mData.isCommandHandledByThisDataSet(groupId, itemId)
    }

    /**
     * Returns the provider found, or null. Title and subtitle are overwritten only when a provider
     * exists.
     */
    override fun onToolbarUpdate(): Any? {
        // first search for ToolbarUpdateInterface in THIS fragment
        var tui: ToolbarUpdateInterface? = this as? ToolbarUpdateInterface
        // then in the data set and its dao
        if( tui==null )
            tui = mData as? ToolbarUpdateInterface
        if( tui==null )
            tui = mData.getDao() as? ToolbarUpdateInterface
        if( tui!=null ) {
            mTitle = tui.title
            mSubTitle = tui.subtitle
        }
        return  tui
    }

    override fun startEditMode( fStart:Boolean ) {
        super.startEditMode(fStart)
        // A transaction is opened only when edit mode starts, the data set asks for one, and the
        // database has none open yet, so transactions are never nested.
        if( fStart && mData.mfUseTransactionOnEdit && !Db.db.inTransaction() )
            mData.beginTransaction()
    }

    /**
     * The edit flag is captured before onCommit and startEditMode change it. Example: saving in
     * edit mode with closeOnSave false and closeOnExitEditMode true passes true to the finalizer.
     * If validation fails, the finalizer is never called, and other item ids do nothing.
     */
    override fun doSaveCancel( itemId: Int, finalizer: ((Boolean)->Unit)? ) {
        val wasEditMode = mfEditMode
        when( itemId ) {
            MAgentApp.CMD_SAVE -> { // Save
                validate(itemId) { _, fValidate ->
                    if( fValidate ) {
                        onCommit(true)
                        if( wasEditMode )
                            startEditMode(false)
                        finalizer?.invoke( closeOnSave || ( wasEditMode && closeOnExitEditMode ) )
                    }
                }
            }
            MAgentApp.CMD_CANCEL -> { // Cancel
                validate(itemId) { _, fValidate ->
                    if( fValidate ) {
                        onCommit(false)
                        if( wasEditMode )
                            startEditMode(false)
                        finalizer?.invoke( closeOnCancel || ( wasEditMode && closeOnExitEditMode ) )
                    }
                }
            }
        }
    }

    /**
     * Without a transaction, and with the data unchanged or the dao not editable, nothing can be
     * lost, so the base back handling runs directly. Otherwise the user is asked whether to save.
     */
    override fun onBackPressed(finalizer: ((Boolean)->Unit)?) {
        val  mfEditMode = mfEditMode
        var fFinish = true
        val isEditable = true == mData.getDao()?.isEditable
        if( !mData.mfUseTransaction && ( !dataChanged || !isEditable ) ) {
            super.onBackPressed(finalizer)
            return
        }

        if( mfEditMode ) {
            // a detail shown beside the master list stays open
            val host = getAppCompatActivity(this) as? ActivityFragmentHost
            // When the detail is visible next to the master list, the finalizer receives false so
            // the pane stays open.
            if( host!=null && host.isDetailVisible() )
                fFinish = false
            startEditMode(false)
        }

        // The verb ending follows grammatical gender: a title ending in "karta" takes the feminine
        // form, and a null title becomes "Záznam".
        val title = ifnull(mTitle,"Záznam")+(if( ifnull(mTitle).endsWith("karta") )" byla změněna." else " byl změněn.")
        // In debug builds the dao's changed values are added to the question.
        val showChanged = Config.DEBUG && mData.getDao()?.mCvChanged!=null
        // The first callback rolls back and the second commits. Both pass on fFinish whatever the
        // validation result.
        getAppCompatActivity(this).messageYesNo(title,
                iif(mData.mfUseTransaction,"in transaction\n","")+iif(showChanged,"${mData.getDao()?.mCvChanged}\n")+"Chcete změny uložit?",
                {
                    validate(MAgentApp.CMD_CANCEL) { _, _ ->
                        onCommit(false)
                        finalizer?.invoke(fFinish)
                    }
                },
                {
                    validate(MAgentApp.CMD_SAVE) { _, _ ->
                        onCommit(true)
                        finalizer?.invoke(fFinish)
                    }
                }
        )
    }

    /**
     * The toolbar refresh and the host notification are posted to the handler, so they run after
     * the commit or rollback has finished and the current call has returned.
     */
    open fun onCommit( fCommit:Boolean ) {
        if( fCommit ) {
            mData.commit()
        } else {
            mData.rollback()
        }
        handler.post {
            updateToolbar()
            (activity as? ActivityFragmentHost)?.notifyDetailHasChanged(this)
        }
    }

    /**
     * An explicit editor overrides both configured classes. Returns false only when no editor
     * applies, and in that case nothing is opened.
     */
    open fun onItemSelect(position: Int, args: Bundle?, editor: Class<*>? = null)  : Boolean {

        val  detailArgs = getBundleForPosition(position,args)

        val  appendEditorClass = if( editor==null ) mCtxAppendEditor else editor
        val   detailEditorClass = if( editor==null ) mCtxDetailEditor else editor

        if (position<0 && appendEditorClass!=null) {
            getAppCompatActivity(this).navigateToDetail(this, appendEditorClass, detailArgs)
        } else {
            if( detailEditorClass==null )
                return false
            getAppCompatActivity(this).navigateToDetail(this, detailEditorClass, detailArgs)
        }
        return true
    }


    /**
     * Swaps the current detail dao, or only moves the master list selection when the detail is shown beside it
     */
    open fun swapDao( dao: DaoLiveData ) {
        val  host = getAppCompatActivity(this) as? ActivityFragmentHost
        val masterList = host?.masterList
        if( host!=null && masterList!=null && host.isDetailVisible()  ) {
            masterList.reloadContent {
                masterList.setSelectionById(dao.mSqlid)
            }
        } else {
            // The row id is stored in mArgs so a recreated fragment reloads the new row and not
            // the old one.
            mArgs.putLong("sqlite_rowid",dao.mSqlid)

            mData.swapDao(dao)

            getAppCompatActivity(this).invalidateOptionsMenu()
        }
    }

    /**
     * Starts edit mode automatically for editable data according to meEditMode
     */
    override fun onChanged(value: MATaskState) {
        super.onChanged(value)

        val  position         = ifnull(position)

        mData.getDao()?.also {
            if( true == it.isEditable ) {
                if (  meEditMode == eEditMode.WHEN_EDITABLE   ||   meEditMode == eEditMode.ON_NEW && position < 0  ) {
                    handler.postDelayed( { startEditMode(true) }, 240 )
                }
            }
        }
    }

    /**
     * Builds the arguments for a detail editor. Example: a row with an "_id_detail" column gets
     * its sql id from that column, not "_id", and a column ARGL_customer holding 42 becomes a long
     * 42 under the key "ARGL_customer".
     */
    open fun getBundleForPosition(position:Int,args:Bundle?=null): Bundle {
        // Bundle(args) copies the caller's bundle, so the caller's arguments are left unchanged.
        var  detailArgs = if( args==null ) Bundle() else Bundle(args)

        detailArgs.argiPosition = position

        if (position < 0) {
            detailArgs.arglSqlid = 0L
            return detailArgs  // nothing selected, no row values to copy
        }

        val  dataSet   = mData
        val   dataCursor  = dataSet.mCursor
        if( dataSet is MAQueryController<*> && dataCursor!=null ) {
            // The sql id is set only for an MAQueryController with an open cursor. Otherwise any
            // id copied from args stays in place.
            detailArgs.arglSqlid = dataSet.getSqlidFor(position,if(dataCursor.getColumnIndex("_id_detail") < 0) "_id" else "_id_detail")
        }

        // copy ARGS_/ARGL_/ARGI_ columns of the row into the bundle
        dataSet.mCursor?.also {
            // If the cursor cannot move to the position, the bundle carries only the position and
            // sql id.
            if( it.moveToPosition(position) ) {
                val  columnCount = it.columnCount
                var  columnName: String
                for (i in 0 until columnCount) {
                    columnName = it.getColumnName(i)
                    if (columnName.startsWith("ARGS_"))
                        detailArgs.putString(columnName, it.getString(i))
                    else if (columnName.startsWith("ARGL_"))
                        detailArgs.putLong(columnName, it.getLong(i))
                    else if (columnName.startsWith("ARGI_"))
                        detailArgs.putInt(columnName, it.getInt(i))
                }
            }
        }
        return detailArgs
    }

    /**
     * Runs block on a background thread; a progress dialog is shown when it takes longer,
     * the finalizer gets the result on the main thread and errors are shown in a message
     */
    fun <T> execSuspend(progressMessage: String?=null, finalizer: ((T)->Unit)?=null, progressStyle:Int=0, block: suspend CoroutineScope.(dialog: ProgressDialog?)->T): Job {
        val fragment = this

        return mData.viewModelScope.launch(Dispatchers.Main) {
            val dialog = if( progressMessage!=null )
                                    ProgressDialog( getAppCompatActivity(fragment) ).apply {
                                        setTitle(progressMessage)
                                        setCancelable(false)
                                        setProgressStyle(progressStyle)
                                    }
                         else
                            null

            // The dialog job shows the dialog only after 1420 ms and then waits until it is
            // cancelled. Cancellation ends the wait and the finally block dismisses the dialog.
            val uiJob = if (progressMessage != null)
                launch(Dispatchers.Main) {
                    delay(1420)
                    dialog?.show()
                    try {
                        delay(Long.MAX_VALUE)
                    } catch (ex: Exception) {
                        LOG.e(this@launch, ex)
                    } finally {
                        dialog?.dismiss()
                    }
                }
            else
                null
            withContext(Dispatchers.Default) {
                try {
                    // A failure skips the finalizer. The message title is the MAgentException
                    // title or the exception class name, and the body is the message or, if there
                    // is none, the stack trace.
                    val result = block(this, dialog)
                    withContext(Dispatchers.Main) {
                        finalizer?.invoke(result)
                    }
                }  catch (ex: Exception) {
                    withContext(Dispatchers.Main) {
                        getAppCompatActivity(fragment).messageOk((if( ex is MAgentException ) ex.title else ex.javaClass.name)!!, ifnull(ex.message,ex.stackTraceToString()))
                    }
                } finally {
                    // The dialog job is cancelled on both success and failure, so a block that
                    // finishes within 1420 ms never shows the dialog.
                    withContext(Dispatchers.Main) {
                        uiJob?.cancel()
                    }
                }
            }
        }
    }

    /**
     * coroutine for call block on main thread
     * On exception the message is shown and the dao state saved before the block is restored
     */
    fun execOnMain(finalizer: (()->Unit)?=null, block:()->Unit): Job {

        return mData.viewModelScope.launch {
            withContext(Dispatchers.Main) {
                val daoValues = mData.getDao()?.saveState()
                try {
                    block()
                    finalizer?.invoke()
                } catch( ex: Exception ) {
                    getAppCompatActivity(this@FragmentData).messageOk((if( ex is MAgentException ) ex.title else ex.javaClass.name)!!,ifnull(ex.message,ex.stackTraceToString()))
                    mData.getDao()?.restoreState(daoValues)
                    mData.setOnChanged()
                }
            }
        }
    }

    /**
     * Both default to doing nothing. Subclasses override them to attach and detach their own
     * observers.
     */
    open fun bindObservers(owner:LifecycleOwner) {}
    open fun removeObservers(owner:LifecycleOwner) {}
}
