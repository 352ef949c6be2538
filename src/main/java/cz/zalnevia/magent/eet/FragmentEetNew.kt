/*
 * Shows electronic sales records from tblEet in two tabs and sends every record still lacking a
 * Fik through EetService when the user taps refresh. onSync starts a spinning icon, gives DS a
 * weak reference to the fragment and runs DS with execAsync. DS signs the records one by one in
 * the background and pushes title, subtitle and reload updates back to the fragment on the main
 * thread through onFragmentDo. finishProcess stops the spinner, clears the reference, calls
 * saveTitleAndSubtitle(false) and reloads the current tab; it is passed to execAsync and is also
 * called from onCancelled and checkForCancel.
 */
package cz.zalnevia.magent.eet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope

import cz.zalnevia.magent.R
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.extensions.messageOkCancel
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.main.ActivityMainNew
import cz.zalnevia.magent.sql.MADataSetEmpty
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.MATaskState

import java.lang.ref.WeakReference

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FragmentEetNew : FragmentViewPagerNew.TabLayout<FragmentEetNew.DS>() {
    override var mTitle: String? = "Elektronická Evidence Tržeb"
    override var mSubTitle: String? = "Přehled odeslaných zpráv"
    override var mDataClass: Class<DS>? = DS::class.java

    class DS : MADataSetEmpty() {
        /**
         * Must be assigned before DS runs, since a lateinit read throws; onSync does this just
         * before execAsync. Being weak, it lets the fragment be collected while the task is still
         * running.
         */
        lateinit var mFragmentEet: WeakReference<FragmentEetNew>
        override var meExecuted = MATask.eExecState.DISABLED

        /**
         * Runs the block on the main thread only if the fragment is still referenced. After
         * finishProcess clears the reference, later updates are dropped without error.
         */
        suspend fun onFragmentDo(block: FragmentEetNew.() -> Unit) = withContext(Dispatchers.Main) {
            mFragmentEet.get()?.apply { block(this) }
        }

        /**
         * Runs a new query on every read and returns only records whose Fik column is null.
         */
        val unsignedEetList: ArrayList<DaoEet>
            get() {
                val list = EntityQuery
                        .from("tblEet")
                        .where(EntityQuery.isNull("Fik"))
                        .selectDaoList(DaoEet::class.java)
                return list
            }

        /**
         * Does the cleanup in a coroutine launched on viewModelScope, so it runs apart from the
         * coroutine being cancelled.
         */
        override suspend fun onCancelled(ex: Exception) {
            viewModelScope.launch {
                MAgentApp.nop()
                onFragmentDo {
                    finishProcess()
                }
            }
        }

        override suspend fun doInBackground(): MATaskState? {
            var context: AppCompatActivity? = null
            // Reads the activity once through onFragmentDo, so it is null if the fragment is
            // already gone.
            onFragmentDo { context = appCompatActivity }
            // The list is read once, so records added while the loop runs are not sent in this
            // pass.
            val eetList = unsignedEetList
            for (eet in eetList) {

                onFragmentDo { updateTitle("Odesílám: ${eet.mIDOrder}")}

                try {
                    // signEet returns an error message, or null when the receipt got its Fik
                    val err = EetService.signEet(context!!, eet)
                    onFragmentDo {
                        // signEet returns null on success, so the subtitle then shows the newly
                        // assigned Fik.
                        updateSubTitle(err ?: "Fik: ${eet.mFik}")
                        mAdapter.currentFragment?.reloadContent()
                    }
                } catch (e: MAgentException) {
                    withContext(Dispatchers.Main) {
                        context?.let { ctx ->
                            suspendCoroutine<Unit?>
                            { continuation ->
                                ctx.messageOkCancel(e.title.ifnull(), "Doklad: ${eet.mIDOrder}\n${e.message}",
                                        { this@DS.cancel(); continuation.resume(null) }, { continuation.resume(null) })
                            }
                        }
                    }
                }
            }
            // Adds a 420 ms pause after the last record before the task returns.
            delay(420)
            return null
        }
    }

    /**
     * Turns around the view's centre once per second and repeats until stopAnimation clears it.
     */
    val mRotateAnimation = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
        duration = 1000
        repeatCount = Animation.INFINITE
    }

    lateinit var mRotateView : ImageView

    /**
     * Returns true while a send is running, after showing a Yes/No prompt; the abort steps and
     * block run only on Yes. Returns false when idle so the caller goes ahead.
     */
    fun checkForCancel(block: (()->Unit)? = null) : Boolean {
        if (mData.isRunning) {
            appCompatActivity.messageYesNo("Probíhá odesílání EET", "Opravdu ho chcete přerušit?") {
                mData.cancel()
                finishProcess()
                block?.invoke()
            }
            return true
        }
        return false
    }

    override fun checkOnBackPressed(): Boolean {
        // Short-circuits: while sending, the back press is used up and super only runs once the
        // user confirms the abort.
        return checkForCancel { super.checkOnBackPressed() } || super.checkOnBackPressed()
    }

    fun onSync() {
        // A second tap during a run asks whether to abort instead of starting a second run.
        if (!checkForCancel()) {
            startAnimation()
            saveTitleAndSubtitle(true)
            mData.mFragmentEet = WeakReference(this)
            mData.execAsync {
                finishProcess()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Built before super so that onCreateOptionsMenu can attach it as the action view; tapping
        // it calls onSync.
        mRotateView = ImageView(appCompatActivity).apply {
            setImageDrawable(ContextCompat.getDrawable(appCompatActivity,
                if (MAgentApp.isThemeLight) R.drawable.ic_refresh_black_36dp else R.drawable.ic_refresh_light_36dp))
            setOnClickListener { onSync() }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(0, ActivityMainNew.SYNC_ID, 0, "Refresh").apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            actionView = mRotateView
        }
    }

    fun startAnimation() {
        mRotateView.startAnimation(mRotateAnimation)
    }

    fun stopAnimation() {
        mRotateView.clearAnimation()
    }

    /**
     * On a user abort this runs from checkForCancel and clears the reference. The later
     * onCancelled call then finds no fragment through onFragmentDo and skips the block.
     */
    fun finishProcess() {
        stopAnimation()
        mData.mFragmentEet.clear()
        saveTitleAndSubtitle(false)
        mAdapter.currentFragment?.apply {
            reloadContent()
        }
    }

    class FragmentSummary : FragmentListNew<FragmentSummary.QC>() {
        class QC : MAQueryController<DaoLiveData>() {
            override var mTable = "tblPriceList"
            override val mSearchByDescriptor = "ID Dokladu:IDOrder;Fik:Fik;"
            /**
             * The first part makes one green header row per day, with a negated rowid as its _id;
             * for example, 3 signed and 1 unsigned record give "Přeneseno:3, Nepřeneseno:1". The
             * second part adds one red row for each unsigned record. ${'$'} writes a literal
             * dollar sign, so the $AND_EXP$ placeholder stays in the SQL text.
             */
            override val mQuery = """
            |select -sqlite_rowid as _id, null as _ARGS_UuidZpravy, 'green' as _color,
            |IDOrder, Fik, CelkTrzba, date(DatTrzby) ,date(DatTrzby)  as _text0,
            |'Přeneseno:'||  sum(case when fik is not null then 1 else 0 end) || ', Nepřeneseno:'|| sum(case when fik is null then 1 else 0 end) as _text1
            |from tblEet
            |where (1=1) ${'$'}AND_EXP${'$'}
            |group by _text0
            |union all 
            |select sqlite_rowid as _id, UuidZpravy as _ARGS_UuidZpravy, 'red' as _color,
            |IDOrder, Fik, CelkTrzba, date(DatTrzby) ,IDOrder as _text0,
            |'Celkem: ${'$'}FormatMoneyN(CelkTrzba)' as _text1 
            |from tblEet
            |where fik is null ${'$'}AND_EXP${'$'}
            |group by _text0
            |order by date(DatTrzby) desc, IDOrder asc
            """.trimMargin()
        }

        override var mDataClass: Class<QC>? = QC::class.java
        override var mCtxDetailEditor: Class<*>? = FragmentEetDetailNew::class.java
        override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearch
    }

    class FragmentList : FragmentListNew<FragmentList.QC>() {
        class QC : MAQueryController<DaoLiveData>() {
            override var mTable = "tblEetResponse"
            override val mSearchByDescriptor = "ID Dokladu:IDOrder;Fik:Fik;"
            /**
             * One row for every record, signed or not, with the newest first.
             */
            override val mQuery = """
            |select e.sqlite_rowid as _id, UuidZpravy as _ARGS_UuidZpravy, CelkTrzba,
            |strftime(${'$'}DATEFMT${'$'},e.DatTrzby) as _text0,
            |'Celkem: ${'$'}FormatMoneyN(CelkTrzba)' as _text1,
            |'Doklad: '||e.IDOrder as _text2,
            |'Fik: '||e.Fik as _text3
            |from tblEet e
            |where (1=1) ${'$'}AND_EXP${'$'}
            |order by e.DatTrzby desc
            """.trimMargin()
        }

        override var mDataClass: Class<QC>? = QC::class.java
        override var mCtxDetailEditor: Class<*>? = FragmentEetDetailNew::class.java
        override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearch
    }

    override fun onAddTabs() {
        // Both tabs get the same mArgs.
        mAdapter.setTabs(arrayListOf(
                FragmentViewPagerNew.TabInfo("Přehled", FragmentSummary::class.java, mArgs),
                FragmentViewPagerNew.TabInfo("Detail", FragmentList::class.java, mArgs)
        ))
    }

}
