/*
 * Hosts a master fragment and an optional detail fragment side by side in one activity, with the
 * fragment classes named by string extras in the launching intent. onCreate builds the view model
 * and the first master from those extras. onResume replaces the master if the preferred class
 * differs, then syncDetail decides whether the detail pane is shown. setDetailFragment creates or
 * reuses the detail, and updateDetail feeds it new arguments. The options menu toggles the detail
 * pane through the master's list, and the companion object keeps an eight-slot ring of result
 * callbacks filled by startActivityForResult and drained by handleOnActivityResult. State such as
 * activeDialog, currentActivity, width, height and reqOrientation lives in the companion, so it
 * outlives any single activity instance.
 */
package cz.zalnevia.magent.activity

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.integration.android.IntentIntegrator
import cz.zalnevia.magent.R
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.startMain
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.main.FragmentMain
import cz.zalnevia.magent.main.FragmentMainSimple
import cz.zalnevia.magent.order.OrderEditSingleData
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MATask
import java.lang.ref.WeakReference

/**
 * The layoutOrientation and appActivity overrides come from the implemented interfaces, and
 * ComponentCallbacks2 supplies onTrimMemory.
 */
class ActivityFragmentHost : androidx.appcompat.app.AppCompatActivity(), AppCompatActivityInterface, cz.zalnevia.magent.sql.AppCompatActivityInterface,
    ComponentCallbacks2 {
    //region - master/detail forms
    internal var mFrameMaster: FrameLayout? = null
    /**
     * Null when the inflated layout has no detail frame, i.e. single-pane. Every detail method
     * checks it first and then does nothing detail-related.
     */
    internal var mFrameDetail: FrameLayout? = null
    /**
     * Shown and hidden together with the detail frame in setDetailFragment.
     */
    internal var mViewDivider: View? = null

    /**
     * Created only in onCreateOptionsMenu, and only when a detail frame and a master list both
     * exist. setDetailFragment and setMasterFragmentVisibility swap its icon later.
     */
    internal var mMenuItemShowDetail: MenuItem? = null  // in master list fragment
    /**
     * Belongs to the detail fragment's own toolbar menu, not to the activity menu.
     */
    internal var mMenuItemShowList:   MenuItem? = null  // in detail fragment

    /**
     * Assigned in replaceMasterFragment and compared by identity in isMaster. It stays null after
     * a recreation until onResume replaces the master.
     */
    var mFragmentMaster: Fragment?     = null
    /**
     * Set by setDetailFragment and cleared only by removeDetailFragment. Hiding the pane keeps the
     * reference.
     */
    var mFragmentDetail: FragmentBase<*>? = null

    /**
     * Reads the frame's own visibility, not the list's isDetailVisible flag. It is false when
     * there is no detail frame.
     */
    fun isDetailVisible(): Boolean = run {
        mFrameDetail.let { it != null && it.visibility == View.VISIBLE }
    }

    //endregion

    var mViewModel: ActivityFragmentHostViewModel? = null

    /**
     * Reads and writes the activity's requestedOrientation directly.
     */
    override var layoutOrientation: Int
        get() = requestedOrientation
        set(value) { this.requestedOrientation = value }

    override val appActivity: FragmentActivity
        get() = this

    /**
     * mViewModel is assigned only in onCreate when there is no saved state, so after a recreation
     * this stays null and the list's detailClass is used instead.
     */
    val classDetail get() = mViewModel?.classDetail

    /**
     * Null unless the master is a FragmentData. A null list hides the detail toggle and keeps
     * syncDetail in single-form mode.
     */
    val masterList get() = (mFragmentMaster as? FragmentData<*>)?.masterList
    //region - menu (VK title bar)
    @get:DrawableRes
    val iconVertical get() = when (MAgentApp.isThemeLight) {
        // Black drawable for the light theme, white one otherwise.
        true -> R.drawable.ic_border_vertical_black_32dp
                 else -> R.drawable.ic_border_vertical_white_32dp
    }

    @get:DrawableRes
    val iconClear get() = when (MAgentApp.isThemeLight) {
        true -> R.drawable.ic_border_clear_black_32dp
        else -> R.drawable.ic_border_clear_white_32dp
    }

    /**
     * Vertical-border icon while the master reports its detail as visible, clear-border icon when
     * hidden. A master that is not a FragmentBase always gets the vertical icon.
     */
    val detailFragmentButtonIcon: Int get() = run {
        mFragmentMaster.let { frg ->

            if (frg is FragmentBase<*>) {
                if (frg.isDetailVisible) iconVertical else iconClear
            }
            else iconVertical
        }
    }

    /**
     * Same choice as detailFragmentButtonIcon, but driven by the master's isMasterVisible flag.
     */
    val masterFragmentButtonIcon: Int get() = run {
        mFragmentMaster.let { frg ->

            if (frg is FragmentBase<*>) {
                if (frg.isMasterVisible) iconVertical else iconClear
            }
            else iconVertical
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only a two-pane layout with a list master gets the toggle items, so single-pane hosts
        // keep just the superclass menu.
        if (mFrameDetail != null && masterList != null) {
            // menu item id 37: show/hide detail
            mMenuItemShowDetail = menu.add(Menu.NONE, MAgentApp.CMD_SHOWDETAIL, 20, "Detail").apply {
                setIcon(detailFragmentButtonIcon)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }

            // The detail toolbar's menu is cleared first, so repeated menu creation leaves the
            // show-list item as its only entry instead of stacking copies.
            mFragmentDetail?.let { frg ->
                frg.mToolbar?.let { toolbar ->
                    toolbar.menu?.let { menu ->

                        menu.clear()
                        // menu item id 52: show/hide list
                        mMenuItemShowList = menu.add(Menu.NONE, MAgentApp.CMD_SHOWMASTER, 20, "Přehled").apply {
                            setIcon(masterFragmentButtonIcon)
                            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        }
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Runs on every invalidateOptionsMenu. The detail toggle is enabled when the view model
        // names a detail class or the list reports a selectable detail.
        for (i in 0 until menu.size()) {
            menu.getItem(i).let { item ->

                if (item.itemId == MAgentApp.CMD_SHOWDETAIL) {
                    masterList.let { lst ->
                        item.isEnabled = classDetail != null || (lst != null && lst.isDetailSelectable())
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        // Toggle trace: if the detail is hidden, fFragmentLoaded becomes true and a row's bundle
        // is built, so the pane opens. If it is shown, fFragmentLoaded becomes false and
        // setDetailFragment(false) hides the pane.
        if (itemId == MAgentApp.CMD_SHOWDETAIL) {
            masterList?.let { lst ->

                var fFragmentLoaded = false
                var bundle: Bundle? = null

                fFragmentLoaded = !lst.isDetailVisible

                // The view model's class wins; the list's detailClass is only the fallback.
                var clsDetail: Class<*>? = classDetail

                if (fFragmentLoaded && (clsDetail != null || lst.isDetailSelectable())) {
                    clsDetail = clsDetail ?: lst.detailClass

                    // Makes sure a row is selected before asking for its bundle, so the bundle
                    // describes a real row.
                    lst.ensureSelection()
                    bundle = lst.getBundleForSelectedPosition()
                }
                else fFragmentLoaded = false

                // zobrazení detailu se zobrazenými daty
                val fFragmentCreated = setDetailFragment(fFragmentLoaded, clsDetail, bundle)

                // A reused fragment of the same class got no new arguments from setDetailFragment,
                // so the selected row's bundle is pushed to it here.
                if (!fFragmentCreated && fFragmentLoaded && bundle != null) {
                    updateDetail(bundle)
                }
                // Keeps the list's flag in step with the pane, which isDetailVisible, syncDetail
                // and the icons read later.
                lst.setDetailVisible(fFragmentLoaded)
            }
            // Runs even when there is no master list, refreshing the enabled state and the icons.
            invalidateOptionsMenu()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Both fragments hide their toolbars while a support action mode is active and show them again
     * when it ends.
     */
    fun showToolbars(fShow: Boolean) {
        (mFragmentMaster as? FragmentBase<*>)?.let { it.showToolbars(fShow) }
        mFragmentDetail?.let { it.showToolbars(fShow) }
    }

    override fun onSupportActionModeStarted(mode: ActionMode) {
        super.onSupportActionModeStarted(mode)
        showToolbars(false)
    }

    override fun onSupportActionModeFinished(mode: ActionMode) {
        super.onSupportActionModeFinished(mode)
        showToolbars(true)
    }

    /**
     * Flips the master pane and stores the new state in the fragment, so the frame and the flag
     * agree; the menu is then rebuilt for the new icon.
     */
    fun toddleMasterVisibility() {
        (mFragmentMaster as? FragmentBase<*>)?.let { frg ->

            val state = frg.isMasterVisible.not()
            setMasterFragmentVisibility(state)
            frg.setMasterVisible(state)
        }
        invalidateOptionsMenu()
    }
    //endregion

    //region - GoF / Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView so the inflated views pick up the chosen
        // theme.
        setTheme(MAgentApp.THEME)

        super.onCreate(savedInstanceState)
        // Held weakly so the companion does not keep a destroyed activity alive.
        currentActivity = WeakReference(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.fragment_host)

        mFrameMaster = findViewById(R.id.master)
        mFrameDetail = findViewById(R.id.detail)
        mViewDivider = findViewById(R.id.group_divider)

        // On a recreation the fragment manager restores the fragments, so neither the view model
        // nor the master is built here. onResume later finds mFragmentMaster null and replaces the
        // master.
        if (savedInstanceState == null) {

            val extras = intent.extras

            extras?.getString(CLASS_VIEW_MODEL)?.let { clsName ->

                val cls = Class.forName(clsName) as Class<ActivityFragmentHostViewModel>

                // A class name ending in "Global" is taken from
                // FragmentBase.globalViewModelProvider; any other name is scoped to this activity.
                val vmProvider = if (clsName.endsWith("Global"))
                    FragmentBase.globalViewModelProvider
                else
                    ViewModelProvider(this)

                mViewModel = vmProvider.get(cls)
            }

            (getSystemService(Context.WINDOW_SERVICE) as WindowManager).let {
                // Measured only on first creation, so width and height keep the size seen when the
                // host first started.
                val display = it.defaultDisplay
                val metrics = DisplayMetrics()
                display.getMetrics(metrics)
                width   = metrics.widthPixels
                height  = metrics.heightPixels
            }

            // The whole extras bundle, CLASS_MASTER included, becomes the master fragment's
            // arguments.
            extras?.getString(CLASS_MASTER)?.let { preferredFragmentName ->

                replaceMasterFragment(preferredFragmentName, extras)
            }
        }
    }

    fun replaceMasterFragment(fragmentClass: String, args: Bundle?) {
        // Instantiates the class by name through the fragment factory and commits a replace tagged
        // FRAGMENT_MASTER. The commit is asynchronous, so mFragmentMaster is set before the
        // fragment is attached.
        val fragmentManager = supportFragmentManager
        val fragmentFactory = fragmentManager.fragmentFactory
        val frg =
            fragmentFactory.instantiate(classLoader, fragmentClass).apply {
                arguments = args
            }

        fragmentManager.beginTransaction().apply {
            replace(R.id.master, frg, FRAGMENT_MASTER)
            commit()
        }

        mFragmentMaster = frg

        // Pane weights are applied only in a two-pane layout with a FragmentBase master, and only
        // when the view model provides masterWeight.
        if (mFrameDetail != null && frg is FragmentBase<*>) {
            // masterWeight is the master's share of 100. Example: 30 gives the master weight 30
            // and the detail 70.
            mViewModel?.masterWeight?.let { weight ->
                mFrameMaster?.let { frm ->
                    (frm.layoutParams as LinearLayout.LayoutParams).let { params ->
                        params.weight = weight.toFloat()
                    }
                }
                mFrameDetail?.let { frm ->
                    (frm.layoutParams as LinearLayout.LayoutParams).let { params ->
                        params.weight = 100.0f - weight
                    }
                }
            }
        }
    }

    /**
     * GONE removes the master from the LinearLayout's weight share, so a visible detail frame
     * takes the freed width.
     */
    fun setMasterFragmentVisibility(fVisible: Boolean) {
        mFrameMaster?.let { frm ->

            if (fVisible) {
                frm.visibility = View.VISIBLE
            }
            else {
                frm.visibility = View.GONE
            }
            mMenuItemShowDetail?.setIcon(ContextCompat.getDrawable(this, masterFragmentButtonIcon))
        }
    }
    //endregion

    fun isMaster(frg: Fragment) = run { mFragmentMaster.let { it != null && it === frg } }

    //region - detail form
    fun removeDetailFragment() {
        // Only the fragment is removed; the detail frame's and divider's visibility stay as they
        // were.
        mFragmentDetail?.let { frg ->
            supportFragmentManager.beginTransaction().apply {
                remove(frg)
                commit()
            }
            mFragmentDetail = null
        }
    }

    override fun onResume() {
        // The restart is posted to the handler, so it runs after this onResume has finished.
        if (MAgentApp.checkAppBarHasChanged()) {
            FragmentBase.handler.post {
                this@ActivityFragmentHost.finish()
                this@ActivityFragmentHost.startMain()
            }
        }
        super.onResume()

        val extras = intent.extras

        // Example: with no CLASS_MASTER extra and fSimpleMode true, the preferred name is
        // FragmentMainSimple. A running FragmentMain master is then replaced.
        val preferredFragmentName = extras?.getString(CLASS_MASTER) ?:
            when (ActivitySettings.PreferenceFragmentApp.fSimpleMode) {
                true  -> FragmentMainSimple::class.java
                false -> FragmentMain::class.java
            }.name

        // After a fresh replace, syncDetail is deferred through the handler. With an unchanged
        // master it runs at once.
        if (preferredFragmentName != mFragmentMaster?.javaClass?.name) {
            replaceMasterFragment(preferredFragmentName, extras)
            FragmentBase.handler.post {
                syncDetail()
            }
        }
        else syncDetail()

        // The soft keyboard is forced hidden on every resume.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // A dialog left in activeDialog by an earlier instance is shown again here and gets its
        // dismiss listener back. One that cannot be shown (its window went with the destroyed
        // instance) is dropped, so that instance is not kept.
        activeDialog?.let { dlg ->
            try {
                dlg.show()
                MyAlertDialogOrientationChangeAwareBuilder.restoreOnDismissListener(dlg)
            }
            catch (e: Exception) {
                activeDialog = null
                LOG.e(dlg, e)
            }
        }
    }

    fun syncDetail() {
        // Without a detail frame nothing happens. Two-form mode requires a list master whose
        // detail flag is set.
        mFrameDetail?.let { frm ->

            val fTwoFormsMode = masterList.let { lst ->
                lst != null && lst.isDetailVisible
            }

            if (fTwoFormsMode) {
                // fTwoFormsMode being true means masterList returned non-null just above.
                val detailListData = masterList!!

                // Deciding waits until the list's data has finished loading, so the selected
                // position is valid.
                detailListData.mData.setOnComplete {
                    // With a view-model class the detail gets no arguments, and an existing
                    // fragment of that class is kept without a reload.
                    classDetail?.let{ clsDetail ->
                        this@ActivityFragmentHost.setDetailFragment(fTwoFormsMode, clsDetail)
                    }
                        ?: run {
                            val clsDetail: Class<*>? = detailListData.detailClass
                            val bundle: Bundle?      =
                                if (clsDetail != null && detailListData.isDetailSelectable())
                                    detailListData.getBundleForSelectedPosition()
                                else
                                    null

                            // No selectable row leaves nothing to show. The pane is hidden and the
                            // list's flag reset, so the menu toggle and the pane agree.
                            if (bundle != null) {
                                val fFragmentRecreated = this@ActivityFragmentHost.setDetailFragment(fTwoFormsMode, clsDetail, bundle)
                                if (!fFragmentRecreated) {
                                    this@ActivityFragmentHost.updateDetail(bundle)
                                }
                            }
                            else {
                                this@ActivityFragmentHost.setDetailFragment(false)
                                detailListData.setDetailVisible(false)
                            }
                        }
                }
            }
            else {
                // Single-form mode hides the detail frame but keeps any detail fragment.
                this.setDetailFragment(false)
            }
        }
    }

    fun refreshDetailFragment() {
        // Shows the view model's detail class with no arguments. If a fragment of that class is
        // already present, it is kept and not reloaded.
        setDetailFragment(true, classDetail, null)
    }

    fun notifyDetailHasChanged(fromFragment: Fragment) {
        // Reloads the master list while keeping its position. The fromFragment argument is not
        // read.
        masterList?.reloadContentAndPreservePosition()
    }

    /**
     * Dialogs built here are stored in the companion's activeDialog, so a later instance's
     * onResume can show them again. Dismissing clears the slot.
     */
    open class MyAlertDialogOrientationChangeAwareBuilder(context: Context):
        AlertDialog.Builder(context) {

        companion object {
            fun restoreOnDismissListener(dlg: AlertDialog) {
                dlg.setOnDismissListener { activeDialog = null }
            }
        }

        override fun show(): AlertDialog = run {
            super.show().apply {
                activeDialog = this
                restoreOnDismissListener(this)
            }
        }
    }

    /**
     * The orientation is locked as soon as the builder is constructed. Only dismissing a dialog
     * built from it restores the saved value.
     */
    class MyAlertDialogLockedOrientationBuilder constructor(activity: AppCompatActivity): AlertDialog.Builder(activity) {
        val savedOrientation = activity.requestedOrientation

        init {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            setOnDismissListener {
                activity.requestedOrientation = savedOrientation
            }
        }
    }

    /**
     * Same lock-and-restore rule as the builder, applied when the dialog object is constructed.
     */
    class MyAlertDialogLockedOrientation constructor(activity: FragmentActivity): AlertDialog(activity) {
        val savedOrientation = activity.requestedOrientation

        init {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            setOnDismissListener {
                activity.requestedOrientation = savedOrientation
            }
        }
    }

    //endregion

    //region - TRIM malloc
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Passes the trim level on so the order-editing data can react to memory pressure.
        OrderEditSingleData.onTrimMemory(level)
    }

    //region - GoF dest
    override fun onDestroy() {
        // The dismiss listener is removed before dismissing, so activeDialog stays set and the
        // next instance's onResume can show the dialog again.
        activeDialog?.let { dlg ->
            dlg.setOnDismissListener(null)
            dlg.dismiss()
        }
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Example: a system fontScale of 1.15 with sFontScale 1.2 gives 1.38. ifnull is given 1.0f
        // as the fallback factor.
        val fontConfig = newBase?.resources?.configuration

        val overrideConfig = Configuration(fontConfig).also { config ->
            config.fontScale = config.fontScale * MAgentApp.sFontScale.ifnull(1.0f)
        }
        applyOverrideConfiguration(overrideConfig)
        super.attachBaseContext(newBase)
    }
    //endregion

    override fun onSupportNavigateUp(): Boolean {
        // A FragmentBase primary fragment is asked through onBackPressed and finishes with OK only
        // when it confirms. Any other case finishes with OK at once. The method always returns
        // true.
        supportFragmentManager.primaryNavigationFragment.let { frg ->

            if (frg is FragmentBase<*>) {
                finishBackPressed(frg)
            }
            else finishOK(this)
        }

        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the low 16 bits are compared with the scanner's code. For example, 0x10005 is
        // treated as 5.
        val request = 0xffff and requestCode
        // request code used by the barcode scanner
        if (request == IntentIntegrator.REQUEST_CODE) {
            BarcodeScanner.self?.onActivityResult(request, resultCode, data)
            return
        }
        // The unmasked code goes on, and handleOnActivityResult ignores codes outside 0 until
        // ARRAY_LENGTH.
        handleOnActivityResult(requestCode, resultCode, data)
    }

    //endregion

    fun setDetailFragment(fVisible: Boolean, clsDetail: Class<*>? = null, detailArgs: Bundle? = null): Boolean {
        // Returns true only when a new detail fragment was instantiated. Hiding the pane, or
        // reusing the current one, returns false, and callers then use updateDetail.
        var fFragmentRecreated = false
        mFrameDetail?.let { frm ->

            if (fVisible && clsDetail != null) {

                var fFragmentCreated = false

                val mFrgDetail = mFragmentDetail
                // Reuse needs the exact same class. The reused fragment keeps its old arguments.
                if (mFrgDetail != null && mFrgDetail.javaClass == clsDetail) {
                    fFragmentCreated = false
                }
                else {

                    val fragmentManager = supportFragmentManager
                    val fragmentFactory = fragmentManager.fragmentFactory

                    val frg = fragmentFactory.instantiate(classLoader, clsDetail.name) as FragmentBase<*>
                    frg.arguments = detailArgs

                    fragmentManager.beginTransaction().let { transaction ->

                        if (mFrgDetail != null) {
                            // The first detail is added; later ones replace the previous fragment
                            // in the same container.
                            transaction.replace(R.id.detail, frg, FRAGMENT_DETAIL)
                        }
                        else {
                            transaction.add(R.id.detail, frg, FRAGMENT_DETAIL)
                        }

                        transaction.commit()
                        // Rebuilds the menus so the new detail's toolbar gets its show-list item.
                        invalidateOptionsMenu()
                    }

                    mFragmentDetail = frg
                    fFragmentCreated = true
                }
                fFragmentRecreated = fFragmentCreated

                mViewDivider?.visibility = View.VISIBLE
                frm.visibility = View.VISIBLE
            }
            else {
                mViewDivider?.visibility = View.GONE
                frm.visibility = View.GONE
            }

            // The detail's back callback is active only while the pane is visible.
            mFragmentDetail?.mOnBackPressedCallback?.isEnabled = fVisible

            mMenuItemShowDetail?.setIcon(ContextCompat.getDrawable(this, detailFragmentButtonIcon))
        }
        return fFragmentRecreated
    }

    fun updateDetail(args: Bundle) {
        mFragmentDetail?.let { frg ->
            if (frg.isInitialized) {
                frg.initArgs(args)
                frg.reloadContent(null)
                invalidateOptionsMenu()
            }
            else {
                FragmentBase.handler.post {
                    updateDetail(args)
                }
            }
        }
    }
    //endregion

    fun finishFrom(frgFrom: FragmentBase<*>, fClose: Boolean) {
        // fClose true finishes the host with its exit transition. Otherwise the list reloads and
        // then restores its previous selection; frgFrom is not read.
        val list = masterList

        when (fClose) {
            true -> {
                finishAfterTransition()
            }
            else -> {
                list?.let { list ->
                    list.reloadContent {
                        list.setSelectionByPosition(list.mSelection)
                    }

                }
            }
        }
    }

    companion object {

        /**
         * Request codes cycle through 0 to 7. For example, the ninth start reuses slot 0 and
         * overwrites any callback still waiting there.
         */
        internal val ARRAY_LENGTH = 8

        internal val sRecords = arrayOfNulls<((Int, Intent?)->Unit)?>(ARRAY_LENGTH)
        /**
         * Index of the slot the next startActivityForResult will use.
         */
        internal var sRequest = 0

        fun lockOrientation(activity: AppCompatActivity, fLock: Boolean) {
            // Only reqOrientation is updated; no activity's requestedOrientation is changed here.
            // An unknown rotation maps to portrait, and unlocking gives UNSPECIFIED.
            if (fLock) {
                (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation.let { orientation ->

                    reqOrientation = when (orientation) {
                        Surface.ROTATION_0   -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        Surface.ROTATION_90  -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        else                 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            }
            else reqOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        fun finishOK(cxt: AppCompatActivity) {
            val intent = Intent()
            cxt.setResult(AppCompatActivity.RESULT_OK, intent)
            cxt.finish()
        }

        /**
         * finishOK(frg) resolves to the Fragment overload and finishes only after the fragment
         * confirms.
         */
        fun <DATA: MATask> finishBackPressed(frg: FragmentBase<DATA>) {
            frg.onBackPressed { fOk ->
                if (fOk) {
                    finishOK(frg)
                }
            }
        }

        fun finishOK(frg: Fragment) {
            finish(frg, AppCompatActivity.RESULT_OK)
        }

        fun finishCanceled(frg: Fragment) {
            finish(frg, AppCompatActivity.RESULT_CANCELED)
        }

        /**
         * Does nothing when the fragment is no longer attached to an activity.
         */
        fun finish(frg: Fragment, result: Int) {
            frg.let { fr ->

                fr.activity?.let { act ->
                    val intent = Intent()
                    act.setResult(result, intent)
                    act.finish()
                }
            }
        }

        fun startActivityForResult(cxt: AppCompatActivity, cls: Class<*>, rowId: Long, onResult: ((Int, Intent?)->Unit)) {
            val bundle = Bundle()
            // The row id travels under the key "sqlite_rowid".
            bundle.putLong("sqlite_rowid", rowId)
            startActivityForResult(cxt, cls, bundle, onResult)
        }

        fun startActivityForResult(cxt: AppCompatActivity, cls: Class<*>, args: Bundle?, onResult: ((Int, Intent?)->Unit)) {
            // Always launches this host with cls as the master, even when cls is an Activity;
            // getIntent handles that case differently.
            val intent = Intent(cxt, ActivityFragmentHost::class.java)
            intent.putExtra(CLASS_MASTER, cls.name)

            args?.let { intent.putExtras(it) }
            startActivityForResult(cxt, intent, onResult)
        }

        fun startActivityForResult(cxt: AppCompatActivity, intent: Intent, onResult: ((Int, Intent?)->Unit)) {
            try {
                // The callback is stored before the launch. sRequest advances only if
                // startActivityForResult does not throw, so after a failure the same slot is
                // reused.
                sRecords[sRequest] = onResult
                cxt.startActivityForResult(intent, sRequest)
                sRequest = (sRequest + 1) % ARRAY_LENGTH
            }
            catch (e: Exception) {
                val title = when (e) {
                    is MAgentException -> e.title
                    else               -> e.javaClass.name
                }
                // The message falls back to the stack trace when the exception has no message.
                cxt.messageOk(title!!, e.message.ifnull(e.stackTraceToString()))
            }
        }

        /**
         * The result comes to receiver.onResult with the given request code; a null block is
         * passed on as an empty one.
         */
        fun startActivityForReceiver(cxt: AppCompatActivity, intent: Intent, requestCode: Int, receiver: ActivityResultReceiver, block: (() -> Unit)? = null) {
            startActivityForResult(cxt, intent) { resultCode, data ->
                receiver.onResult(requestCode, resultCode, data, block ?: {})
            }
        }

        fun handleOnActivityResult(request: Int, result: Int, data: Intent?) {
            // Each callback runs at most once; its slot is cleared after it is called.
            if (request >= 0 && request < ARRAY_LENGTH) {
                sRecords[request]?.let { onResult ->
                    onResult(result, data)
                }
                sRecords[request] = null
            }
        }

        fun startActivity(activity: AppCompatActivity, cls: Class<*>) {
            startActivity(activity, cls, null, 0)
        }

        fun startActivity(activity: AppCompatActivity, cls: Class<*>, rowId: Long) {
            val bundle = Bundle()
            bundle.putLong("sqlite_rowid", rowId)
            startActivity(activity, cls, bundle, 0)
        }

        fun startActivity(activity: AppCompatActivity, cls: Class<*>, args: Bundle? = null) {
            startActivity(activity, cls, args, 0)
        }

        /**
         * Flags are added only when nonzero.
         */
        fun startActivity(activity: AppCompatActivity, cls: Class<*>, args: Bundle? = null, flags: Int = 0) {
            getIntent(activity, cls, args).let { intent ->

                if (flags != 0) {
                    intent.addFlags(flags)
                }
                activity.startActivity(intent)
            }
        }

        fun getIntent(activity: Context, cls: Class<*>, args: Bundle?): Intent {
            // An Activity subclass is launched directly. Any other class is hosted here as the
            // master through CLASS_MASTER. For example, FragmentMain yields an intent for this
            // host carrying FragmentMain's name.
            val fClassActivity = Activity::class.java.isAssignableFrom(cls)
            val srcClass = if (fClassActivity) cls else ActivityFragmentHost::class.java

            val intent = Intent(activity, srcClass)
            args?.let { intent.putExtras(it) }

            if (!fClassActivity) {  // podziedek FragmentBase -> hostujeme
                intent.putExtra(CLASS_MASTER, cls.name)
            }
            return intent
        }

        /**
         * Shared by every instance. It is set by the orientation-aware builder and cleared by its
         * dismiss listener or by a failed re-show.
         */
        var activeDialog: AlertDialog? = null

        /**
         * Reading it before any host's onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var currentActivity: WeakReference<AppCompatActivity>


        const val CLASS_MASTER = "class"

        const val CLASS_VIEW_MODEL = "class_view_model"

        const val FRAGMENT_MASTER = "main_fragment"
        const val FRAGMENT_DETAIL = "detail_fragment"

        const val CLASS_GLOBAL_VIEW_MODEL = "global_view_model"

        const val MASTER_VISIBLE = "master_visible"
        const val DETAIL_VISIBLE = "detail_visible"
        const val MASTER_GRAVITY = "master_gravity"

        /**
         * Written only on the first creation of a host, in pixels.
         */
        var width  = 0
        var height = 0


        /**
         * Written by lockOrientation.
         */
        var reqOrientation: Int = 0
    }
}
