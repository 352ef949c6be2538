/*
 * Shows one visit as a pager of tabs and keeps the visit row up to date as the user edits it. DS
 * loads the visit and then a questionnaire query. onAddTabs turns each questionnaire row into a
 * tab, choosing the fragment class from the row's DefValue. validate walks the same rows and
 * reports which ones are incomplete. The nested fragments read the parent dataset's DaoVisit and
 * write each change straight back through value2ContentValues and update. startNewVisit inserts a
 * new visit row and opens this screen, first asking for a client when none is given.
 */
package cz.zalnevia.magent.visit

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.viewModelScope

import cz.zalnevia.magent.R
import cz.zalnevia.magent.bundleFor
import cz.zalnevia.magent.setArgsIdClient
import cz.zalnevia.magent.setArgsIdType
import cz.zalnevia.magent.setArgsIdVisit
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.FragmentClientListNewBase
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.ordernew.FragmentOrderListNew
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

import kotlinx.coroutines.launch

/**
 * Title-strip pager for one visit; the generic DS argument ties the pager to the visit dataset
 * declared below.
 */
class FragmentVisitDetailNew : FragmentViewPagerNew.TitleStrip<FragmentVisitDetailNew.DS>() {
    override var mDataClass = DS::class.java
    override var mCommands = FragmentBaseNew.stdCommandsDone

    /**
     * Title and subtitle come from the visit's client only when enabled and a visit with a client
     * is loaded; otherwise they keep their previous values.
     */
    override fun updateUI(enabled: Boolean) {
        if (enabled) mData.getDao()?.client?.apply {
            mTitle = mName
            mSubTitle = address
        }
        super.updateUI(enabled)
    }

    /**
     * For an open visit, checkNP is launched in the dataset's viewModelScope and not awaited, so
     * super's result is returned before that check finishes.
     */
    override fun checkOnBackPressed(): Boolean {
        mData.getDao()?.apply {
            if (!isClosed) mData.viewModelScope.launch { DaoVisit.checkNP(mData, mRowid, this@apply) }
        }
        return super.checkOnBackPressed()
    }

    /**
     * Unlike the back key, this item waits for checkNP inside the coroutine before running the
     * base back handling. A closed or missing visit finishes the activity at once.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            15 -> {
                mData.getDao()?.apply {
                    if (!isClosed) {
                        mData.viewModelScope.launch {
                            DaoVisit.checkNP(mData, mRowid, this@apply)
                            super.checkOnBackPressed()
                        }
                        // Returns immediately while the launched coroutine keeps running.
                        return true
                    }
                }
                getAppCompatActivity().finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds one tab per questionnaire row whose content values are present, in questionnaire
     * order. Each tab's args start from the row's sqlite_rowid and _ARGS_IDResearch via bundleFor.
     * If no visit is loaded, setTabs still runs, with an empty list.
     */
    override fun onAddTabs() {
        val tabs = ArrayList<FragmentViewPagerNew.TabInfo>()
        mData.getDao()?.let { v ->
            mData.mQuestionaire.forEach { q ->
                q.mCv?.let { cv ->
                            var args = cv.bundleFor("sqlite_rowid", "_ARGS_IDResearch")
                            val name = cv.getAsString("Name")
                            // VisitEnd and VisitRating share the rating fragment, and VisitComment
                            // and PrevVisitComment share the previous-comment fragment. Photo and
                            // Merchandising also tag the args with a type. Any other DefValue
                            // becomes a FragmentQuestion.
                            val f = when (cv.getAsString("DefValue")) {
                                "VisitType" -> FragmentVisitType::class.java
                                "VisitEnd" -> FragmentVisitRating::class.java
                                "VisitRating" -> FragmentVisitRating::class.java
                                "VisitComment" -> { FragmentPrevVisitComment::class.java }
                                "PrevVisitComment" -> { FragmentPrevVisitComment::class.java }
                                "Photo" -> { args.setArgsIdType("PHOTO"); FragmentVisitPhoto::class.java }
                                "Merchandising" -> { args.setArgsIdType("MERCH"); FragmentMerchandisingPhoto::class.java }
                                "Orders" -> {
                                    // Limits the order list to the visit's client; the client id
                                    // is concatenated into the filter text, so a null id appears
                                    // as the text null.
                                    args = MAQueryController.argsWithStaticFilter(args, " AND o.IDClient='" + v.mIDClient + "'")
                                    FragmentOrderListNew::class.java
                                }
                                else -> FragmentQuestion::class.java
                            }
                            // Every tab receives the visit id, the client id and an enabled flag,
                            // which is false once the visit is closed.
                            args.setArgsIdVisit(v.mRowid)
                            args.setArgsIdClient(v.mIDClient)
                            args.putBoolean("_ARGS_enabled", !v.isClosed)
                            tabs.add(FragmentViewPagerNew.TabInfo(name, f, args))
                        }
            }
        }
        mAdapter.setTabs(tabs)
    }

    /**
     * Dataset for one tblVisit row, extended with the questionnaire that drives both the tabs and
     * validation.
     */
    class DS : MADataSet<DaoVisit>() {
        override var mTable = "tblVisit"
        override val mDaoClass = DaoVisit::class.java

        /**
         * Assigned only in doInBackground; onAddTabs and validate throw if they run before it has
         * completed.
         */
        lateinit var mQuestionaire: ArrayList<DaoQuestion>
        /**
         * The visit is loaded by super first, then the questionnaire: marketing detail rows of
         * type Q joined to their research and question. A row with no Number sorts as -1, so it
         * comes first. IDResearch is aliased _ARGS_IDResearch so it lands in each row's content
         * values.
         */
        override suspend fun doInBackground() {
            super.doInBackground()
            mQuestionaire = EntityQuery.fetchDaoList(DaoQuestion::class.java,
                    Db.mDb,  "select q.*,\n" +
                    "md.IDResearch as _ARGS_IDResearch\n" +
                    "from tblMarketingDetail md\n" +
                    "inner join tblMarketingResearch mr on md.IDResearch = mr.IDResearch\n" +
                    "inner join tblQuestion q on q.IDQuestion=md.IDProductOrQuestion\n" +
                    "where md.IDType = 'Q'\n" +
                    "order by coalesce(Number,-1)" )
        }


        /**
         * Returns parallel lists: indices into mQuestionaire of incomplete rows, and one message
         * per index. Rows without _ARGS_IDResearch are skipped, and comment rows never fail.
         * Example: rows [VisitType with no type set, Photo complete, Orders with none issued] give
         * ([0, 2], [name of row 0, the orders message]).
         */
        fun validate(): Pair<ArrayList<Int>, ArrayList<String>> {
            val messages = ArrayList<String>()
            val validation = ArrayList<Int>()

            getDao()?.let { visit->
                val idVisit = visit.mRowid
                val idClient = visit.mIDClient
                mQuestionaire.forEachIndexed { index, q ->
                    // records the question at this position as not completed
                    fun addInvalid(message: String? = null) {
                        // With no explicit message the question name is used; a null name yields
                        // the text null through the string template.
                        messages.add(message ?: "${q.mName}")
                        validation.add(index)
                    }
                    q.mCv?.getAsString("_ARGS_IDResearch")?.let { idResearch ->
                        when (q.mDefValue) {
                            "VisitType" -> { if (!visit.isTypeCompleted()) addInvalid() }
                            "VisitEnd" -> { if (!visit.isRatingCompleted()) addInvalid() }
                            "VisitRating" -> { if (!visit.isRatingCompleted()) addInvalid() }
                            "VisitComment" -> {}
                            "PrevVisitComment" -> {}
                            "Photo" -> { if (!FragmentVisitPhoto.isCompleted(idVisit, idResearch, idClient)) addInvalid() }
                            "Merchandising" -> {
                                // Merchandising supplies its own detail, which is appended after
                                // the question name.
                                val (completed, message) = FragmentMerchandisingPhoto.isCompleted(idVisit, idResearch, idClient, q.mIDQuestion)
                                if (!completed) addInvalid(q.mName + ", " + message)
                            }
                            "Orders" -> { if (!FragmentOrderListNew.isCompleted(idVisit)) addInvalid("Nebyly vystaveny žádné doklady") }
                            else -> { if (!q.isQuestionCompleted(idVisit, idResearch, idClient)) addInvalid() }
                        }
                    }
                }
                // This return exits validate from inside the let lambda, so the fallback below
                // runs only when there is no visit.
                return Pair(validation, messages)
            }
            // Without a visit, a single failure at index 0 is reported.
            messages.add("Intenal error:uninitialized daoVisit")
            validation.add(0)
            return Pair(validation, messages)
        }
    }

    companion object {
        /**
         * Applies defaults to a new DaoVisit, inserts it and opens this screen with the insert
         * result. With no client, the insert happens only in the selection callback, using the
         * chosen client.
         */
        fun startNewVisit(activity: AppCompatActivity, idClient: String?, idVisitPlanCalendar: String?, idVisitType: String?) {
            if(idClient == null) {
                FragmentClientListNewBase.selectClient(activity, null, null) { idSelectedClient ->
                    DaoVisit().apply { defaults(idVisitPlanCalendar, idSelectedClient, idVisitType) }.let { visit ->
                        ActivityFragmentHost.startActivity(activity, FragmentVisitDetailNew::class.java, visit.insert())
                    }
                }
                // Stops the non-null path below from also creating a visit with a null client.
                return
            }
            DaoVisit().apply { defaults(idVisitPlanCalendar, idClient, idVisitType) }.let { visit ->
                ActivityFragmentHost.startActivity(activity, FragmentVisitDetailNew::class.java, visit.insert())
            }
        }
    }

    /**
     * Visit type tab: one radio button per visit type, and choosing one writes IDVisitType onto
     * the parent visit.
     */
    class FragmentVisitType : FragmentDataNew<FragmentVisitType.DS>(R.layout.fragment_visit_type) {
        override var mDataClass = DS::class.java
        lateinit var mFrameLayout: LinearLayout
        /**
         * Original frame background, kept while the red highlight is shown so it can be put back.
         */
        var mFrameBkg: Drawable?= null
        /**
         * Ensures the original background is saved only once, so a repeated failed validation does
         * not save the red drawable as the original.
         */
        private var mFrameHighlighted = false

        /**
         * With no visit type chosen, the frame turns red and the finalizer is never called, so the
         * command does not complete; otherwise the base validation runs.
         */
        override fun validate(cmdId: Int, finalizer: (Int, Boolean) -> Unit) {
            if (!mData.validateValue) {
                if (!mFrameHighlighted) { mFrameBkg = mFrameLayout.background; mFrameHighlighted = true }
                mFrameLayout.setBackgroundResource(R.drawable.background_highlight_red)
                return
            }
            super.validate(cmdId, finalizer)
        }
        /**
         * Restores the saved background only when it differs from the current one, and clears the
         * saved copy only in that case.
         */
        fun restoreFrameBkg() {
            if(mFrameLayout.background != mFrameBkg) { mFrameLayout.background = mFrameBkg; mFrameBkg = null }
            mFrameHighlighted = false
        }

        /**
         * The radio list is built only after the dataset reports completion, because it needs both
         * the type rows and the parent visit.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return super.onCreateView(inflater, container, savedInstanceState)?.apply {
                mFrameLayout = findViewById<LinearLayout>(R.id.frame)
                mData.onComplete {
                    initVisitType()
                }
            }
        }

        /**
         * Button ids count up from 1 in map order. A button is checked when the visit's type
         * equals the row's id; a null visit or null type matches only a row whose id is also null.
         */
        fun initVisitType() {
            val group: RadioGroup? = getViewNN().findViewById(R.id.radio_group)
            val visit = mData.getParent()?.getDao() as DaoVisit?
            val context = getAppCompatActivity()
            val isEnabled = isEnabled()
            var id = 1
            mData.mRowMap?.values?.forEach {
                val midVisitType = it.mIDVisitType
                RadioButton(context).apply {
                    setId(id++)
                    layoutParams = FragmentBaseNew.lpMP_WP
                    text = it.mName
                    setTextAppearance(context, R.style.TextAppearance_AppCompat_Body2)
                    isChecked = visit?.mIDVisitType.equals(midVisitType)
                    setEnabled(isEnabled)
                    if(isEnabled) {
                        // On click: store the type, persist it, mark the activity result OK and
                        // clear any red highlight. The group is then disabled and re-enabled after
                        // 1000 ms on the main looper.
                        setOnClickListener {
                            visit?.value2ContentValues(DaoVisit.FN_IDVISITTYPE, midVisitType)
                            visit?.update()
                            context.setResult(Activity.RESULT_OK)
                            restoreFrameBkg()
                            group?.isEnabled = false
                            Handler(Looper.getMainLooper()).postDelayed(
                                    { group?.isEnabled = true },
                                    1000
                            )
                        }
                    }
                }.let { radioButton ->
                    group?.addView(radioButton)
                }
            }
        }

        /**
         * Dataset of the selectable visit types; validateValue is false when the parent, its visit
         * or the type is missing or empty.
         */
        class DS : MADataSet<DaoVisitType>() {
            override var mTable = "tblVisitType"
            override val mDaoClass = DaoVisitType::class.java

            override fun prepareDataSet() {
                prepareDataSetWhere(ROW_POSITION)
            }
            val validateValue: Boolean get() = ((getParent()?.getDao() as DaoVisit?)?.mIDVisitType?.isNotEmpty()) ?: false
        }
    }


    /**
     * Rating tab, also used for the VisitEnd row: radio buttons for ratings plus a free-text visit
     * comment.
     */
    class FragmentVisitRating : FragmentDataNew<FragmentVisitRating.DS>(R.layout.fragment_visit_rating_state) {
        override var mDataClass = DS::class.java

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = super.onCreateView(inflater, container, savedInstanceState)
            mData.onComplete {
                initView()
            }
            return view
        }

        fun initView() {
            getViewNN().findViewById<TextView>(R.id.question).apply {
                text = "Zadejte hodnocení návštěvy"
            }
            val group: RadioGroup? = getViewNN().findViewById(R.id.radio_group)
            val visit = mData.getParent()?.getDao() as DaoVisit?
            val context = getAppCompatActivity()
            val isEnabled = isEnabled()
            var i = 1
            mData.mRowMap?.values?.forEach {
                val rIdAnswer = it.mIDGroup
                RadioButton(context).apply {
                    setId(i++)
                    layoutParams = FragmentBaseNew.lpMP_WP
                    text = it.mName
                    setTextAppearance(context, R.style.TextAppearance_AppCompat_Body2)
                    // Compares the visit's IDRating with the row's IDGroup, case-sensitively.
                    isChecked = visit?.mIDRating.equals(rIdAnswer, ignoreCase = false)
                    // Only an enabled tab gets click handlers; otherwise every button is disabled.
                    if(isEnabled) setOnClickListener {
                            visit?.value2ContentValues(DaoVisit.FN_IDRATING, rIdAnswer)
                            visit?.update()
                            context.setResult(Activity.RESULT_OK)
                            group?.isEnabled = false
                            Handler(Looper.getMainLooper()).postDelayed(
                                { group?.isEnabled = true },
                                1000
                            )
                        }                                    else setEnabled(false)
                }.let { radioButton ->
                    group?.addView(radioButton)
                }
            }
            // The stored comment is set before the watcher is added, so the initial fill is not
            // written back. Each later change saves the whole text and updates the row.
            getViewNN().findViewById<EditText>(R.id.comment).apply {
                if (visit != null) setText(visit.mComment)
                if(isEnabled) addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        visit?.value2ContentValues(DaoVisit.FN_COMMENT, s.toString())
                        visit?.update()
                    }
                })
                else setEnabled(false)
            }
        }

        /**
         * Dataset of rating options, read through mIDGroup and mName.
         */
        class DS : MADataSet<DaoVisitRating>() {
            override var mTable = "tblVisitRating"
            override val mDaoClass = DaoVisitRating::class.java
            override fun prepareDataSet() {
                prepareDataSetWhere(ROW_POSITION)
            }
        }
    }

    /**
     * State tab: same layout as the rating tab, but the chosen IDGroup is stored in the visit's
     * IDVisitType field and the text in its state comment. It has no enabled checks.
     */
    class FragmentVisitState : FragmentDataNew<FragmentVisitState.DS>(R.layout.fragment_visit_rating_state) {
        override var mDataClass = DS::class.java

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = super.onCreateView(inflater, container, savedInstanceState)
            mData.onComplete {
                initView()
            }
            return view
        }

        fun initView() {
            getViewNN().findViewById<TextView>(R.id.question).apply {
                text = "Zadejte stav návštěvy"
            }
            val group: RadioGroup? = getViewNN().findViewById(R.id.radio_group)
            val visit = mData.getParent()?.getDao() as DaoVisit?
            val context = getAppCompatActivity()
            var i = 1
            mData.mRowMap?.values?.forEach {
                val rIdAnswer = it.mIDGroup
                RadioButton(context).apply {
                    setId(i++)
                    layoutParams = FragmentBaseNew.lpMP_WP
                    text = it.mName
                    setTextAppearance(context, R.style.TextAppearance_AppCompat_Body2)
                    // The checked button is the one whose IDGroup equals the visit's current
                    // IDVisitType.
                    isChecked = visit?.mIDVisitType.equals(rIdAnswer, ignoreCase = false)
                    setOnClickListener {
                        visit?.value2ContentValues(DaoVisit.FN_IDVISITTYPE, rIdAnswer)
                        visit?.update()
                        context.setResult(Activity.RESULT_OK)
                    group?.isEnabled = false
                    Handler(Looper.getMainLooper()).postDelayed(
                            { group?.isEnabled = true },
                        1000
                    )
                    }
                }.let { radioButton ->
                    group?.addView(radioButton)
                }
            }
            // Loads the state comment before attaching the watcher, so only user edits trigger
            // update.
            getViewNN().findViewById<EditText>(R.id.comment).apply {
                if (visit != null) setText(visit.mStateComment)
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        visit?.value2ContentValues(DaoVisit.FN_STATECOMMENT, s.toString())
                        visit?.update()
                    }
                })
            }
        }

        /**
         * Dataset of state options shown as radio buttons.
         */
        class DS : MADataSet<DaoVisitState>() {
            override var mTable = "tblVisitState"
            override val mDaoClass = DaoVisitState::class.java

            override fun prepareDataSet() {
                prepareDataSetWhere(ROW_POSITION)
            }
        }
    }

    /**
     * Shows the comment of this client's most recent earlier visit, editable only after a long
     * press.
     */
    class FragmentPrevVisitComment : FragmentDataNew<FragmentPrevVisitComment.DS>(R.layout.fragment_visit_rating_state) {
        override var mDataClass = DS::class.java

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = super.onCreateView(inflater, container, savedInstanceState)
            mData.onComplete {
                initView()
            }
            return view
        }

        /**
         * With no earlier visit, a notice is shown and the field is hidden. A disabled tab shows
         * the text read-only. An enabled tab makes the field non-focusable until a long press
         * calls editResponse.
         */
        fun initView() {
            val dao = mData.getDao()
            getViewNN().let { view ->
                val dateEnd = if(dao == null || dao.mDateEnd.isNull()) "" else " - ${dao.mDateEnd.getDateFormat()}"
                view.findViewById<TextView>(R.id.question).text =
                    if (dao == null) "U tohoto zákazníka ještě nebyla provedena návštěva"
                    else "Poznámka z minulé návštěvy dne: ${dao.mDateStart.getDateFormat()}$dateEnd"
                view.findViewById<EditText>(R.id.comment).let { response ->
                        if (dao == null) response.visibility = View.GONE
                        else {
                            response.setText(dao.mComment)
                            if (!isEnabled()) response.setEnabled(false)
                            else {
                                response.setFocusable(false)
                                response.isClickable = true
                                response.setOnLongClickListener {
                                    editResponse(response, dao)
                                    true
                                }
                            }
                        }
                    }
            }
        }

        /**
         * Makes the field focusable and saves edits to the previous visit, not the current one.
         * Only pure insertions or deletions are saved: typing one character (before 0, count 1)
         * saves, but replacing three selected characters with one (before 3, count 1) does not.
         */
        fun editResponse(response: EditText, daoPrevVisit: DaoVisit) {
            response.let {
                it.setFocusable(true)
                it.setOnClickListener(null)
                it.addTextChangedListener(onTextChanged = { s, _, before, count ->
                    if(before == 0 || count == 0) daoPrevVisit.update(s.toString())
                })
            }
        }
        /**
         * Selects the client's single latest tblVisit row that started before the current visit.
         * When the parent has no visit, prepareDataSetWhere is not called at all.
         */
        class DS : MADataSet<DaoVisit>() {
            override var mTable = "tblVisit"
            override val mDaoClass = DaoVisit::class.java
            override fun prepareDataSet() {
                (getParent()?.getDao() as DaoVisit?)?.let { visit -> prepareDataSetWhere(CURRENT_ROW, "IDClient=? and DateStart<? order by DateStart desc limit 1", visit.mIDClient, visit.mDateStart.toISOString()) }
            }
        }
    }
}
