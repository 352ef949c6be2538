/*
 * Lists EET receipt records in two tabs and sends any unsigned records one by one in the
 * background. The rotating refresh icon in the menu calls onSync, which starts the animation,
 * hands DS a weak reference to this fragment and starts DS. DS then works through every record
 * that has no Fik, signs each through EetService and pushes progress to the fragment on the main
 * thread. When the run ends or is cancelled, finishProcess stops the animation, drops the
 * reference and reloads the visible tab.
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
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.messageOkCancel
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.sql.MADataSetLiveData
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.sync.SyncTraitsImpl

import java.lang.ref.WeakReference

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FragmentEet : FragmentViewPager.TabLayout<FragmentEet.DS>()
{
    companion object
    {
        val eetConfig = ModuleConfig(FragmentEet::class.java, "ModuleEetPriority", 60)
    }

    class DS : MADataSetLiveData()
    {
        /**
         * Weak, so the background task does not keep the fragment alive. It is lateinit and is set
         * in onSync before execAsync. After finishProcess clears it, onFragmentDo calls do
         * nothing.
         */
        lateinit var mFragmentEet : WeakReference<FragmentEet>

        override var meExecuted = MATask.eExecState.DISABLED

        /**
         * Runs block on the main thread, but only while the fragment is still referenced.
         * Otherwise the block is silently skipped.
         */
        suspend fun onFragmentDo(block : FragmentEet.() -> Unit) = withContext(Dispatchers.Main) {
            mFragmentEet.get()?.apply {
                block(this)
            }
        }

        /**
         * Unsigned records are those in tblEet whose Fik column is still null.
         */
        fun getUnsignedEetList() =
            EntityQuery.from("tblEet")
                .where(EntityQuery.isNull("Fik"))
                .selectDaoList(DaoEet::class.java)

        override suspend fun onCancelled(ex: Exception)
        {
            // Cleanup runs in a new coroutine on viewModelScope, so it does not depend on the
            // cancelled task's own coroutine.
            viewModelScope.launch {
                MAgentApp.nop()
                onFragmentDo { finishProcess() }
            }
        }

        override suspend fun doInBackground(): MATaskState?
        {
            var activityCompat : AppCompatActivity? = null

            // The activity is read once on the main thread and reused for signing and for error
            // dialogs. It stays null if the fragment is already gone.
            onFragmentDo { activityCompat = appCompatActivity }

            // The list is queried once before the loop, so records added during the run are not
            // picked up.
            for (eet in getUnsignedEetList())
            {
                onFragmentDo { mTitle = "Odesílám: ${eet.mIDOrder}" }

                try {
                    val s = EetService.signEet(activityCompat!!, eet)
                    onFragmentDo {
                        // A non-null result from signEet is shown as the subtitle. Otherwise the
                        // subtitle shows the Fik that signing stored on the record.
                        mSubTitle = s ?: "Fik: ${eet.mFik}"
                        // Reloads the visible tab so the record just sent shows its new state.
                        mAdapter.currentFragment?.reloadContent(null)
                    }
                } catch (e: MAgentException) {
                    // Dialogs must be shown on the main thread. The loop cannot go on until one of
                    // the two callbacks resumes the continuation.
                    withContext(Dispatchers.Main) {
                        // waits until the user answers the dialog
                        suspendCoroutine<FragmentEet?> {  continuation ->
                            activityCompat?.messageOkCancel(e.title.ifnull(),
                                "Doklad: ${eet.mIDOrder}\n${e.message}",
                                {
                                    // Requests cancellation of the whole task, then resumes so the
                                    // suspended dialog coroutine can finish.
                                    this@DS.cancel()
                                    continuation.resume(null)
                                },
                                {
                                    // Resumes without cancelling, so the loop moves on to the next
                                    // record.
                                    continuation.resume(null)
                                })
                        }
                    }
                }
            }
            delay(420L)
            return null
        }
    }

    class FragmentList : FragmentListView<FragmentList.QC>()
    {
        class QC : MAQueryController<DaoLiveData>()
        {
            override val mSearchByDescriptor: String = "ID Dokladu:IDOrder;Datum:DatTrzby;Fik:Fik;"
            override var mTable: String = "tblEetResponse"
            /**
             * In the raw string, ${"$"} yields a literal dollar sign, so $DATEFMT$ and $AND_EXP$
             * reach the controller as placeholders. The (1=1) lets an inserted filter start with
             * AND. Rows are sorted newest first.
             */
            override val mQuery: String =
"""select e.sqlite_rowid as _id, UuidZpravy as ARGS_UuidZpravy, CelkTrzba,
strftime(${"$"}DATEFMT${"$"},e.DatTrzby) as _text0,
'Celkem: ${"$"}FormatMoneyN(CelkTrzba)' as _text1,
'Doklad: '||e.IDOrder as _text2,
'Fik: '||e.Fik as _text3
from tblEet e
where (1=1) ${"$"}AND_EXP${"$"}
order by e.DatTrzby desc"""
        }

        override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearch
        override var mDataClass: Class<QC>? = QC::class.java

        /**
         * Editor class opened for a row of this list.
         */
        override var mCtxDetailEditor: Class<*>? = FragmentEetDetail::class.java

    }

    class FragmentSummary : FragmentListView<FragmentSummary.QC>()
    {
        class QC : MAQueryController<DaoLiveData>()
        {
            override val mSearchByDescriptor: String = "ID Dokladu:IDOrder;Datum:DatTrzby;Fik:Fik;"
            override var mTable: String = "tblPriceList"
            /**
             * Combines one green summary row per day with one red row per unsigned record.
             * Example: a day with three records, two of them having a Fik, yields "Přeneseno:2,
             * Nepřeneseno:1". Both halves take the same $AND_EXP$ filter, appended after their own
             * where condition.
             */
            override val mQuery: String =
"""select random() as _id, null as ARGS_UuidZpravy, 'green' as _color,
IDOrder, Fik, CelkTrzba, date(DatTrzby) ,date(DatTrzby)  as _text0,
'Přeneseno:'||  sum(case when fik is not null then 1 else 0 end) || ', Nepřeneseno:'|| sum(case when fik is null then 1 else 0 end) as _text1
from tblEet
where (1=1) ${"$"}AND_EXP${"$"}
group by _text0
union all 
select random() as _id, UuidZpravy as ARGS_UuidZpravy, 'red' as _color,
IDOrder, Fik, CelkTrzba, date(DatTrzby) ,IDOrder as _text0,
'Celkem: ${"$"}FormatMoneyN(CelkTrzba)' as _text1 
from tblEet
where fik is null ${"$"}AND_EXP${"$"}
group by _text0
order by date(DatTrzby) desc, IDOrder asc"""
        }

        override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearch
        override var mDataClass: Class<QC>? = QC::class.java
    }

    lateinit var mRotateView : ImageView
    /**
     * Pivots at half the view's width and height, so the icon turns around its own centre. The
     * init block makes each turn last 1000 ms and repeat until clearAnimation is called.
     */
    val mRotateAnimation = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    init {
        mRotateAnimation.duration = 1000
        mRotateAnimation.repeatCount = Animation.INFINITE
    }

    /**
     * Called when execAsync completes, from onCancelled, and after the user confirms cancelling.
     * It undoes what onSync set up, including the saveTitleAndSubtitle(true) call.
     */
    fun finishProcess()
    {
        stopAnimation()
        mData.mFragmentEet.clear()
        saveTitleAndSubtitle(false)
        mAdapter.currentFragment?.reloadContent(null)
    }

    override var mTitle: String? = "Elektronická Evidence Tržeb"

    override var mSubTitle: String? = "Přehled odeslaných zpráv"

    override var mDataClass: Class<DS>? = DS::class.java

    override fun onAddTabs()
    {
        // Both tabs receive the same mArgs.
        mAdapter.setTabs(arrayListOf(
                FragmentViewPager.TabInfo("Přehled", FragmentSummary::class.java, mArgs),
                FragmentViewPager.TabInfo("Detail", FragmentList::class.java, mArgs)
        ))
    }

    /**
     * While a run is active, this only offers to stop it instead of starting a second run.
     * mFragmentEet is assigned before execAsync because doInBackground reads that lateinit field.
     */
    fun onSync()
    {
        if (!checkForCancel())
        {
            startAnimation()
            saveTitleAndSubtitle(true)
            mData.mFragmentEet = WeakReference(this)
            mData.execAsync {
                finishProcess()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        // The action view is built before super.onCreateView so that onCreateOptionsMenu can
        // attach it.
        mRotateView = ImageView(this.appCompatActivity)
        // The light icon is chosen when the theme is not light, and the black icon otherwise.
        mRotateView.setImageDrawable(ContextCompat.getDrawable(this.appCompatActivity, if (!MAgentApp.isThemeLight) R.drawable.ic_refresh_light_36dp else R.drawable.ic_refresh_black_36dp))
        mRotateView.setOnClickListener { onSync() }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        val item = menu.add(0, SyncTraitsImpl.SYNC_ID, 0, "Refresh")
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // The ImageView replaces the normal menu icon so the rotation is visible in the toolbar.
        item.setActionView(mRotateView)
    }

    fun startAnimation()
    {
        mRotateView.startAnimation(mRotateAnimation)
    }

    fun stopAnimation()
    {
        mRotateView.clearAnimation()
    }

    /**
     * Returns true while a run is active and shows the confirmation dialog without waiting for an
     * answer. block runs only if the user confirms. When nothing is running, returns false and
     * block is never invoked.
     */
    fun checkForCancel(block: (() -> Unit)? = null) =
        if (mData.isRunning) {
            appCompatActivity.messageYesNo("Probíhá odesílání EET",
                         "Opravdu ho chcete přerušit?")
            {
                mData.cancel()
                finishProcess()
                block?.invoke()
            }
            true
        } else {
            false
        }

}
