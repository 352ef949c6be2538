/*
 * Runs the guided visit screen: it loads one visit row plus a questionnaire, builds a pager tab
 * for each question, checks the answers when the user taps "done", and asks whether to save when
 * the user leaves an open visit. The outer DS holds the visit and the question list, and
 * onAddTabs, validate and tabPosition all read that same list, so tab order and error indices line
 * up. The nested fragments each bind radio buttons or a comment box to the parent's DaoVisit and
 * persist every change through replace(). The companion's startNewVisit first asks for a client
 * and a visit type when needed, then inserts a visit and opens it.
 */
package cz.zalnevia.magent.visit

import android.graphics.drawable.Drawable
import android.os.Bundle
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewModelScope

import cz.zalnevia.magent.R
import cz.zalnevia.magent.bundleFor
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.argsIdType
import cz.zalnevia.magent.argsIdVisit
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.barchart.FragmentBarChart
import cz.zalnevia.magent.client.FragmentClientListBase
import cz.zalnevia.magent.client.onClientToolbarUpdate
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.order.FragmentOrderList
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pager fragment whose data set DS carries the visit being edited. Every tab, validation step and
 * back-navigation decision reads mData.getDao() and mData.mQuestionaire.
 */
class FragmentVisitDetailWizzard : FragmentViewPager.TitleStrip<FragmentVisitDetailWizzard.DS>() {

    /**
     * Declares the nested DS as this fragment's data set type.
     */
    override var mDataClass: Class<DS>? = DS::class.java
    override var mCommands: IntArray? = stdCommandsDone

    override fun onToolbarUpdate() {
        updateClientToolbar()
    }

    /**
     * Shows the visit's client in the toolbar. If the visit has not loaded, null is passed on to
     * onClientToolbarUpdate.
     */
    fun updateClientToolbar() {
        val dao = mData.getDao()
        onClientToolbarUpdate(dao?.client)
    }

    /**
     * Data set over one tblVisit row. After the base load, it also fetches the question list that
     * drives the tabs and the validation.
     */
    class DS : MADataSet<DaoVisit>() {
        override var mTable = "tblVisit"
        override val mDaoClass = DaoVisit::class.java
        /**
         * Read by validate, onAddTabs and tabPosition. Any read before doInBackground has assigned
         * it throws UninitializedPropertyAccessException.
         */
        lateinit var mQuestionaire: ArrayList<DaoQuestion>

        /**
         * The base load runs first. The `also` block then fills the question list and hands the
         * base's task state back unchanged.
         */
        override suspend fun doInBackground(): MATaskState? = super.doInBackground().also {
            // Selects the questions of type 'Q' for one fixed research id. The id is aliased as
            // ARGS_IDResearch so each question's mCv carries it. Ordering by coalesce(Number,-1)
            // places unnumbered questions before numbered ones.
            mQuestionaire = EntityQuery.selectDaoList(
                DaoQuestion::class.java, Db.getDb(),
                "select q.*,\nmd.IDResearch as ARGS_IDResearch\n" +
                "from tblMarketingDetail md\n" +
                "inner join tblMarketingResearch mr on md.IDResearch = mr.IDResearch\n" +
                "inner join tblQuestion q on q.IDQuestion=md.IDProductOrQuestion\n" +
                "where md.IDType = 'Q' and md.IDResearch = 'MR1PHARMA'\n" +
                "order by coalesce(Number,-1)"
            )
        }

        /**
         * Returns parallel lists of failing question indices and numbered messages, with one entry
         * in each list per failure. Example: if question 0 is Orders with no documents and
         * question 2 is Photo with no photo, the result is ([0, 2], ["1. …", "3. …"]).
         */
        fun validate(): Pair<ArrayList<Int>, ArrayList<String>> {
            val validationErrors = arrayListOf<String>()
            val validationIndexVector = arrayListOf<Int>()
            val dao = getDao()
            if (dao != null) {
                val idVisit = dao.mRowid
                val idClient = dao.mIDClient
                // A question whose mCv is null, or lacks ARGS_IDResearch, is skipped and can never
                // fail validation.
                mQuestionaire.forEachIndexed { index, question ->
                    val vRow = question.mCv
                    val idResearch: String? = vRow?.getAsString("ARGS_IDResearch")

                    if (idResearch != null) {

                        // Udělej specifické pro otázku
                        var completed = true
                        // Dispatch on the question's default value. Every named branch leaves
                        // completed true, so its own check (or none) is final. Only the else
                        // branch sets completed to false, which sends the question to the generic
                        // answer check below.
                        when (question.mDefValue) {
                            "Orders" -> {
                                if (!FragmentOrderList.isCompleted(idVisit)) {
                                    addValidationError(validationErrors, index, question, validationIndexVector,
                                        "Nebyly vystaveny žádné doklady")
                                }
                            }
                            "Merchandising" -> {
                                // vRow is non-null here because idResearch was read from it. The
                                // run block only scopes the call.
                                vRow.run {
                                    // Returns a flag and a message. On failure, the message is
                                    // appended to the question name.
                                    val (res, message) = FragmentMerchandisingPhoto.isCompleted(idVisit, idResearch, idClient, question.mIDQuestion)
                                    if (!res) {
                                        addValidationError(validationErrors, index, question, validationIndexVector,
                                            question.mName + ", " + message)
                                    }
                                }
                            }
                            "VisitComment" -> completed = true
                            "VisitType" -> {
                                if (!dao.isTypeCompleted) {
                                    addValidationError(validationErrors, index, question, validationIndexVector)
                                }
                            }
                            "VisitRating",
                            "VisitEnd" ->{
                                if (!dao.isRatingCompleted) {
                                    addValidationError(validationErrors, index, question, validationIndexVector)
                                }
                            }
                            "Photo" -> {
                                if (!FragmentVisitPhoto.isCompleted(idVisit, idResearch, idClient)) {
                                    addValidationError(validationErrors, index, question, validationIndexVector)
                                }
                            }
                            "PrevVisitComment" -> completed = true
                            else -> completed = false
                        }

                        // Otázka vyřešena specifickým postupem, nebo to není specifická otázka, nalezni odpověď v reakci
                        if (!completed && !question.isQuestionCompleted(idVisit, idResearch, idClient)) {
                            addValidationError(validationErrors, index, question, validationIndexVector)
                        }
                    }
                }
            } else {
                // Index 0 goes with this message so the caller's jump to errors[0] still has a
                // valid target.
                validationErrors.add("Intenal error:uninitialized daoVisit")
                validationIndexVector.add(0)
            }
            return Pair(validationIndexVector, validationErrors)
        }

        /**
         * Appends one entry to both lists, which keeps them equal in length. The index is 0-based
         * but printed 1-based, so index 4 becomes "5. ".
         */
        private fun addValidationError(
            validationErrors: ArrayList<String>,
            index: Int,
            question: DaoQuestion,
            validationIndexVector: ArrayList<Int>,
            message: String? = null
        ) {
            // When message is null, the question name is passed to ifnull as the second value.
            validationErrors.add("${index + 1}. ${ifnull(message, question.mName)}\n")
            validationIndexVector.add(index)
        }
    }

    /**
     * Builds tabs in question order. A question with null mCv adds no tab, Orders adds two tabs,
     * and every other question adds one. tabPosition relies on exactly this counting.
     */
    override fun onAddTabs() {
        val dao = mData.getDao()
        val tabs = arrayListOf<FragmentViewPager.TabInfo>()
        if (dao != null) {
            mData.mQuestionaire.forEach {
                it.mCv?.run {
                    // Starts from bundleFor with the two column names, then adds the visit id, the
                    // client id and the enabled flag.
                    var args = bundleFor("sqlite_rowid", "ARGS_IDResearch")
                    val defValue = getAsString("DefValue")
                    val name = getAsString("Name")
                    args.argsIdVisit = dao.mRowid
                    args.argsIdClient = dao.mIDClient
                    // Once the visit is closed, every child tab receives enabled=false and shows
                    // read-only.
                    args.putBoolean("enabled", !dao.isClosed)
                    val fClass: Class<out Fragment> = when (defValue) {
                        "Merchandising" -> {
                            args.argsIdType = "Merch"
                            FragmentMerchandisingPhoto::class.java
                        }
                        "VisitRating", "VisitEnd" -> FragmentVisitRating::class.java
                        "VisitType" -> FragmentVisitType::class.java
                        "PrevVisitComment" -> FragmentPrevVisitComment::class.java
                        "VisitComment" -> FragmentPrevVisitComment::class.java
                        "Photo" -> {
                            args.argsIdType = "Visit"
                            FragmentVisitPhoto::class.java
                        }
                        "Orders" -> {
                            // The sales history tab is added with args as they stand before the
                            // static filter reassignment below.
                            tabs.add(FragmentViewPager.TabInfo(
                                "Historie prodejů", FragmentBarChart::class.java, args)
                            )
                            // Doubling single quotes keeps the client id inside the SQL literal.
                            // For example, A'B becomes 'A''B'.
                            args = MAQueryController.argsWithStaticFilter(args, " AND o.IDClient='${dao.mIDClient?.replace("'", "''")}'")
                            FragmentOrderList::class.java
                        }
                        else -> FragmentQuestion::class.java
                    }
                    // name!! throws if the question row has no Name value.
                    tabs.add(FragmentViewPager.TabInfo(
                        name!!, fClass, args
                    ))
                }
            }
        }
        // Called even when no visit loaded, which leaves the pager with an empty tab list.
        mAdapter.setTabs(tabs)
    }

    /**
     * A closed visit goes back normally. An open visit shows the save dialog only when its rating
     * is completed. "No" rolls the visit back and finishes with false. "Yes" persists it with
     * replace() and then runs the base back handling. With no visit loaded, nothing happens.
     */
    override fun onBackPressed(finalizer: ((Boolean) -> Unit)?) {
        val dao = mData.getDao()
        if (dao != null) {
            if (!dao.isClosed) {
                mData.viewModelScope.launch {
                    withContext(Dispatchers.Default) {

                        // Rolls back and finishes only when ask is true. The dialog's negative
                        // button always passes true.
                        fun clearData(ask: Boolean) {
                            if (ask) {
                                mData.viewModelScope.launch {
                                    withContext(Dispatchers.IO){
                                        dao.rollback()
                                        finishFragment(false)
                                    }
                                }
                            }
                        }

                        if (dao.isRatingCompleted) {
                            // Zeptej se na uložení návštěvy
                            appCompatActivity.runOnUiThread {
                                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                                    .setTitle("Uložit návštěvu")
                                    .setMessage("Provedli jste návštěvu?")
                                    .setNegativeButton(android.R.string.no) { _, _ -> clearData(true) }
                                    .setPositiveButton(android.R.string.yes) { dialog, id ->
                                        mData.viewModelScope.launch {
                                            withContext(Dispatchers.IO){
                                                // The visit is saved before the base back handling
                                                // runs, so the row is persisted before the screen is
                                                // left.
                                                dao.replace()
                                                super.onBackPressed(finalizer)
                                            }
                                        }
                                    }
                                    .create().show()
                            }
                        }
                    }
                }
            } else {
                super.onBackPressed(finalizer)
            }
        }
    }

    // Maps a question index to its tab position, as tabs are built in onAddTabs.
    private fun tabPosition(index: Int): Int =
        mData.mQuestionaire.take(index).sumOf { q ->
            val cv = q.mCv
            // Example: for questions [Orders, VisitType, Photo], index 2 maps to 2 + 1 = 3,
            // because Orders produced the sales history tab and the order list tab.
            if (cv == null) 0 else if (cv.getAsString("DefValue") == "Orders") 2 else 1
        }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        // On "done", an open visit is validated off the main thread. With no errors, it is closed
        // and finished with true. Otherwise a dialog lists the errors. A closed visit, or no visit
        // at all, finishes with true right away.
        when(item.itemId) {
            // command "done"
            MAgentApp.CMD_DONE -> {
                val dao = mData.getDao()
                if (dao?.isClosed == false) {
                    mData.viewModelScope.launch {
                        withContext(Dispatchers.Default){
                            // Validuj - vrátí dva seznamy, seznam indexů na chybnou položku a seznam textů chybných položek
                            // Počet položek v seznamu indexů odpovídá počtu položek v seznamu textů
                            val (errors, errorMessages) = mData.validate()
                            if (errors.isEmpty()) {
                                // Nastav návštěvu jako uzavřnou
                                mData.viewModelScope.launch {
                                    withContext(Dispatchers.IO) {
                                        // closeVisit runs before finishFragment(true), so the
                                        // visit is closed before the screen finishes.
                                        dao.closeVisit()
                                        finishFragment(true)
                                    }
                                }
                            } else {
                                appCompatActivity.runOnUiThread {
                                    // Dialog work needs the UI thread. Its neutral button scrolls
                                    // the pager to the tab of the first failing question,
                                    // converting the question index through tabPosition.
                                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                                        .setTitle("Uložení návštěvy není možné")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("Návštěva ještě není hotova k uložení nebo nemá správný stav.\n" +
                                                "Dokončit či opravit následující položky:\n\n" +
                                                errorMessages.joinToString("\n")
                                        )
                                        .setNeutralButton("Pokračovat") { _, _ ->
                                            mViewPager.setCurrentItem(tabPosition(errors[0]), true)
                                        }
                                        .create().show()
                                }
                            }
                        }
                    }
                    // Returns at once; validation and any dialog finish later in the coroutine.
                    return true
                }

                finishFragment(true)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Lists tblVisitType rows as radio buttons and stores the chosen type on the parent visit.
     * validate marks the frame red until a type is chosen, and restoreFrameBkg clears that mark on
     * the next selection.
     */
    class FragmentVisitType : FragmentData<FragmentVisitType.DS>(R.layout.fragment_visit_type) {

        override var mDataClass: Class<DS>? = DS::class.java
        /**
         * Holds the frame's background from before the first red highlight, so restoreFrameBkg can
         * put it back.
         */
        var mFrameBkg: Drawable? = null
        /**
         * Guards mFrameBkg, so repeated failed validations never save the red highlight as the
         * original background.
         */
        private var mFrameHighlighted = false
        lateinit var mFrameLayout : LinearLayout

        class DS : MADataSet<DaoVisitType>() {
            override var mTable = "tblVisitType"
            override val mDaoClass = DaoVisitType::class.java

            override fun prepareDataSet() {
                prepareDataSetWhere(ROW_POSITION, "")
            }

            /**
             * True only when the parent visit exists and its mIDVisitType is non-empty. A null
             * parent, a null id or "" all give false.
             */
            val validateValue : Boolean
            get() {
                val daoVisit = parent?.getDao() as DaoVisit?
                if (daoVisit != null) {
                    val idVisitType = daoVisit.mIDVisitType
                    if ((idVisitType?.length ?: 0) > 0) {
                        return true
                    }
                }
                return false
            }
        }

        /**
         * On failure only the highlight is applied and the finalizer is not called. super.validate
         * runs only once a type is set.
         */
        override fun validate(cmdId: Int, finalizer: (Int, Boolean) -> Unit)
        {
            if (!mData.validateValue) {
                if (!mFrameHighlighted) { mFrameBkg = mFrameLayout.background; mFrameHighlighted = true }
                mFrameLayout.setBackgroundResource(R.drawable.background_highlight_red)
            } else {
                super.validate(cmdId, finalizer)
            }
        }

        fun restoreFrameBkg()
        {
            // Restores only when the current background differs from the saved one, then clears
            // the saved copy. The flag is reset in every case so the next failure saves afresh.
            if (mFrameLayout.background != mFrameBkg) {
                mFrameLayout.background = mFrameBkg
                mFrameBkg = null
            }
            mFrameHighlighted = false
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return super.onCreateView(inflater, container, savedInstanceState)?.also { view ->
                mFrameLayout = view.findViewById(R.id.frame)
                // The frame is looked up before the data completes, because initVisitType's click
                // handler calls restoreFrameBkg, which uses it.
                mData.setOnComplete { initVisitType() }
            }
        }
        /**
         * Adds one radio button per visit type row, in row order. A button is checked when its
         * type id matches the visit's. Each call appends new buttons to the group.
         */
        fun initVisitType() {
            val radioGroup = viewNN.findViewById<RadioGroup>(R.id.radio_group)
            val daoVisit = mData.run { parent?.getDao() } as DaoVisit?
            val enabled = isEnabled
            mData.mRowMap?.values?.forEachIndexed { i, daoVisitType ->
                val idVisitType = daoVisitType.mIDVisitType
                val button = RadioButton(appCompatActivity)
                // Ids run 1, 2, 3 … by row position within this group.
                button.id = i + 1
                button.layoutParams = lpMP_WP
                button.text = daoVisitType.mName
                button.isChecked = (daoVisit?.mIDVisitType.equals(idVisitType))
                button.isEnabled = enabled
                if (enabled) {
                    // A click stores the type on the visit, persists it, and removes any red
                    // highlight left by a failed validation.
                    button.setOnClickListener { view ->
                        daoVisit?.run { mIDVisitType = idVisitType ; replace() }
                        restoreFrameBkg()
                    }
                }
                radioGroup?.addView(button)
            }
        }
    }

    /**
     * Same radio-list pattern over tblVisitRating, writing mIDRating. A comment box is bound to
     * the visit's mComment. When the fragment is disabled, the buttons and the comment are shown
     * read-only.
     */
    class FragmentVisitRating : FragmentData<FragmentVisitRating.DS>(R.layout.fragment_visit_rating_state) {
        override var mDataClass: Class<DS>? = DS::class.java

        class DS : MADataSet<DaoVisitRating>() {
            override var mTable = "tblVisitRating"
            override val mDaoClass = DaoVisitRating::class.java

            override fun prepareDataSet() {
                prepareDataSetWhere(ROW_POSITION, "")
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return super.onCreateView(inflater, container, savedInstanceState).also {
                mData.setOnComplete { initView() }
            }
        }

        fun initView() {
            // Fixed heading text, since the layout is shared with the visit state and previous
            // comment fragments.
            viewNN.findViewById<TextView>(R.id.question).text = "Zadejte hodnocení návštěvy"
            val radioGroup = viewNN.findViewById<RadioGroup>(R.id.radio_group)
            val daoVisit = mData.run { parent?.getDao() } as DaoVisit?
            val enabled = isEnabled
            mData.mRowMap?.values?.forEachIndexed { i, daoVisitRating ->
                val idGroup = daoVisitRating.mIDGroup
                val button = RadioButton(appCompatActivity)
                button.id = i + 1
                button.layoutParams = lpMP_WP
                button.text = daoVisitRating.mName
                button.isChecked = (daoVisit?.mIDRating.equals(idGroup))
                if (enabled) {
                    button.setOnClickListener { view ->
                        daoVisit?.run { mIDRating = idGroup ; replace() }
                    }
                } else {
                    button.isEnabled = false
                }
                radioGroup?.addView(button)
            }
            val comment = viewNN.findViewById<EditText>(R.id.comment)
            if (daoVisit != null) {
                // The stored comment is loaded before the watcher is attached, so filling the box
                // does not trigger a save.
                comment.setText(daoVisit.mComment)
            }
            if (enabled) {
                comment.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // Every edit is written at once with replace(), so typing five characters
                        // performs five saves.
                        daoVisit?.run { mComment = s?.toString() ; replace() }
                    }
                })
            } else {
                comment.isEnabled = false
            }
        }
    }

    /**
     * Same layout and pattern over tblVisitState, writing mIDState and mStateComment. There is no
     * enabled check here, so the buttons and the comment stay editable even for a closed visit.
     */
    class FragmentVisitState : FragmentData<FragmentVisitState.DS>(R.layout.fragment_visit_rating_state) {
        override var mDataClass: Class<DS>? = DS::class.java

        class DS : MADataSet<DaoVisitState>() {
            override var mTable = "tblVisitState"
            override val mDaoClass = DaoVisitState::class.java

            override fun prepareDataSet() {
                prepareDataSetWhere(ROW_POSITION, "")
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return super.onCreateView(inflater, container, savedInstanceState).also {
                mData.setOnComplete { initView() }
            }
        }

        fun initView() {
            viewNN.findViewById<TextView>(R.id.question).text = "Zadejte stav návštěvy"
            val radioGroup = viewNN.findViewById<RadioGroup>(R.id.radio_group)
            val daoVisit = mData.run { parent?.getDao() } as DaoVisit?
            mData.mRowMap?.values?.forEachIndexed { i, daoVisitState ->
                val idGroup = daoVisitState.mIDGroup
                val button = RadioButton(appCompatActivity)
                button.id = i + 1
                button.layoutParams = lpMP_WP
                button.text = daoVisitState.mName
                button.isChecked = (daoVisit?.mIDState.equals(idGroup))
                button.setOnClickListener { view ->
                    daoVisit?.run { mIDState = idGroup ; replace() }
                }
                radioGroup?.addView(button)
            }
            viewNN.findViewById<EditText>(R.id.comment).run {
                if (daoVisit != null) {
                    setText(daoVisit.mStateComment)
                }
                // Attached after setText, so only the user's edits are saved.
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        daoVisit?.run { mStateComment = s?.toString() ; replace() }
                    }
                })
            }
        }
    }

    /**
     * Shows the client's previous visit and its comment. With no earlier visit, only a heading is
     * shown and the comment box is hidden. When the fragment is enabled, the comment becomes
     * editable only after a long press and a confirmation.
     */
    class FragmentPrevVisitComment : FragmentData<FragmentPrevVisitComment.DS>(R.layout.fragment_visit_rating_state) {
        override var mDataClass: Class<DS>? = DS::class.java
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            val daoPrevVisit = mData.getDao()
            // Adds " - end date" only when the previous visit has an end date; otherwise the
            // heading shows the start date alone.
            val prevVisitDateEnd = if (daoPrevVisit == null || daoPrevVisit.mDateEnd.isNull()) "" else " - ${daoPrevVisit.mDateEnd.dateFormat}"
            viewNN.findViewById<TextView>(R.id.question).text =
                if (daoPrevVisit == null) "U tohoto zákazníka ještě nebyla provedena návštěva" else "Poznámka z minulé návštěvy dne: ${daoPrevVisit.mDateStart.dateFormat}$prevVisitDateEnd"
            with(viewNN.findViewById<EditText>(R.id.comment)) {
                if (daoPrevVisit == null) {
                    visibility = View.GONE
                } else {
                    setText(daoPrevVisit.mComment)
                    if (!this@FragmentPrevVisitComment.isEnabled) {
                        isEnabled = false
                    } else {
                        // Non-focusable, so a tap cannot open the keyboard. Only a confirmed long
                        // press makes the box editable.
                        isFocusable = false
                        isClickable = true
                        setOnLongClickListener {
                            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                                .setTitle("Upravit poznámku")
                                .setMessage("Opravdu chcete upravit poznámku z minulé návštěvy?")
                                .setNegativeButton(android.R.string.no, null)
                                .setPositiveButton(android.R.string.yes) { dialog_, which_ ->
                                    editResponse(this, daoPrevVisit)
                                }
                                .create().show()
                            // Returns true to consume the long press.
                            true
                        }
                    }
                }
            }
        }

        /**
         * Makes the box focusable, drops its click listener, and saves every later change straight
         * to the previous visit's row.
         */
        fun editResponse(response: EditText, daoPrevVisit: DaoVisit) {
            with(response) {
                isFocusable = true
                setOnClickListener(null)
                addTextChangedListener(afterTextChanged = {
                    daoPrevVisit.mComment = it?.toString()
                    daoPrevVisit.replace()
                })
            }
        }

        /**
         * Loads a visit row other than the current one. prepareDataSet picks the latest visit of
         * the same client that started before the current visit.
         */
        class DS : MADataSet<DaoVisit>() {
            override var mTable = "tblVisit"
            override val mDaoClass = DaoVisit::class.java

            override fun prepareDataSet() {
                // With no parent visit, no filter is prepared.
                parent?.let { dsParent ->
                    (dsParent.getDao() as DaoVisit?)?.let { daoVisit ->
                        prepareDataSetWhere(CURRENT_ROW, "IDClient=? and DateStart<? order by DateStart desc limit 1",
                            *arrayOf(daoVisit.mIDClient, daoVisit.mDateStart.toISOString()!!))
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Collects missing input by recursion: each picker's callback calls startNewVisit again
         * with one more value. Example: a call with a null client and a null type shows the client
         * picker, then the type picker, then inserts the visit.
         */
        fun startNewVisit(activity: AppCompatActivity, idClient: String?, idVisitPlanCalendar: String?, idVisitType: String?) {
            if (idClient == null) {
                FragmentClientListBase.selectClient(activity, null, false, null, null) {
                    startNewVisit(activity, it, idVisitPlanCalendar, idVisitType)
                }
            } else if (idVisitType == null && DaoVisitType.count() > 0) {
                DaoVisitType.selectType(activity) {
                    startNewVisit(activity, idClient, idVisitPlanCalendar, it)
                }
            } else {
                DaoVisit().apply {
                    defaults(idVisitPlanCalendar, idClient, idVisitType)
                    // The app preference decides whether the visit opens in this wizard or in
                    // FragmentVisitDetail.
                    val fragmentClass = if(ActivitySettings.PreferenceFragmentApp.fVisitWizzard) FragmentVisitDetailWizzard::class.java else FragmentVisitDetail::class.java
                    // The new row is inserted before getArgs() is read and the host activity
                    // starts.
                    insert()
                    ActivityFragmentHost.startActivity(activity, fragmentClass, getArgs())
                }
            }
        }
    }



}
