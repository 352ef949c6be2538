/*
 * Backs a list screen with a SQL query built from a template and lets the user search, sort, group
 * and check its rows. Menu items, the search view and the grouping spinner change state such as
 * mSearchText, mSearchBy, mSearchMode, mOrderBy and mfGroupingActive, and each change calls
 * execAsync, whose background step doInBackground runs executeQuery. executeQueryWithMap turns the
 * template into SQL through getQuery and getSearchString, adds ordering and grouping columns, and
 * opens a main cursor plus, when grouping, a cursor of distinct groups; setOnChanged then swaps
 * these in and closes the old ones a little later. Checkbox edits stay in mCheckedItems until
 * updateCheckedItems hands them to onCheckedItemChanged. initFromArgs and loadPersistentData
 * restore the state that savePersistentData writes.
 */
package cz.zalnevia.magent.sql

import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.os.CancellationSignal
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.cursoradapter.widget.SimpleCursorAdapter

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.R
import cz.zalnevia.magent.copyArgs
import cz.zalnevia.magent.argsForPosition
import cz.zalnevia.magent.getBoolean
import cz.zalnevia.magent.getLongNotNull
import cz.zalnevia.magent.getLongOrThrow
import cz.zalnevia.magent.getObject
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.iif
import cz.zalnevia.magent.isAnyNull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.projectionArrayListNN
import cz.zalnevia.magent.semicolonDelimitedString
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.ArgsNotNull
import cz.zalnevia.magent.core.Collation
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.StringBuilder2048
import cz.zalnevia.magent.extensions.StringBuilder256
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.voice.recognizeVoice

import kotlinx.coroutines.coroutineScope

/**
 * Generic over the DAO type of the rows; the controller itself is the text listener of the search
 * view and the selection listener of the grouping spinner.
 */
abstract class MAQueryController<DATA : DaoLiveData> : MADataSet<DATA>(),
        SearchView.OnQueryTextListener,
        AdapterView.OnItemSelectedListener {
    /**
     * Menu items built in createMenuItem; each stays null until its item is created, so every use
     * goes through a safe call.
     */
    protected var mActionItemSearch: MenuItem? = null
    protected var mActionItemLabels: MenuItem? = null
    protected var mActionItemVoiceRecognizer: MenuItem? = null
    /**
     * Set by setSearchViewListenersFor and told when the search or labels action view opens or
     * closes.
     */
    protected var mActionItemListener: ActionItemListener? = null
    /**
     * Distinct groups from executeQueryWithMap, with columns _id and _groupname; feeds the labels
     * spinner and onItemSelected, is replaced in setOnChanged and closed in onCleared.
     */
    var mCursorGrouping: Cursor? = null
    var mGroupingAdapter: SimpleCursorAdapter? = null
    /**
     * Parsed by prepareDescriptor into rows, one per sort option: element 0 is the menu title, 1
     * the comma-separated order fields ("#," stands for a literal comma), 2 and 3 the group id and
     * group name expressions, 4 an optional "asc" or "desc" default, 5 "inner" to group through an
     * inner query, 6 "noDefaultGroup". Null turns off sorting and labels.
     */
    open val mOrderByDescriptor: String? = null
    /**
     * Body of the ORDER BY clause built by setOrderBy, without the keyword; null or empty means
     * executeQueryWithMap adds no ordering.
     */
    var mOrderBy: String? = null
    /**
     * Handed to the Collation calls in getSearchString; when null, a map from null to mTable is
     * used in its place.
     */
    open val mAliasMap: Map<String?, String>? = null
    /**
     * Rows parsed by prepareDescriptor: element 0 is the title shown in the search-by dialog and
     * the last element is the column name kept in mSearchBy.
     */
    open val mSearchByDescriptor: String = ""
    /**
     * Columns that getSearchString searches; insertion order is kept, so the saved string and the
     * generated SQL follow the order in which they were added. Names starting with numeric_ are
     * compared as numbers, the rest with like.
     */
    val mSearchBy = LinkedHashSet<String>()
    var mSearchText: String? = null
    /**
     * Starts as full-text search; the object also carries the numeric-keyboard flag that
     * getOrdinal packs into the saved value.
     */
    var mSearchMode: SearchMode = SearchMode.FullText()
    /**
     * True joins the comparisons for one numeric field with AND and separate numeric fields with
     * OR; false swaps both joins.
     */
    var mfNumericAND: Boolean = true
    /**
     * Index of the chosen row of mOrderByDescriptor; negative means no row, which also hides the
     * labels item and disables grouping.
     */
    var mOrderById: Int = -1
    var mfOrderByAscending: Boolean = true
    var mfGroupingActive: Boolean = false
    open var mfGroupingEnabled: Boolean = true
    /**
     * Select-list fragment "expr as _group,expr as _groupname, " made by setOrderBy; the trailing
     * comma and space let it be put directly in front of an existing select list. Null or empty
     * means no grouping columns.
     */
    var mGroupingCol: String? = null
    /**
     * When true, executeQueryWithMap wraps the query in subselects for grouping and ordering
     * instead of editing the query text.
     */
    var mfGroupByInnerQuery = false
    /**
     * Text put in place of $FILTER$ in mQuery; set from arguments built by argsWithStaticFilter.
     */
    var mStaticFilter: String? = null
    /**
     * Set by onItemSelected to the first row of the chosen group just before setOnChanged is
     * called.
     */
    var mPosition: Int = -1
    /**
     * When not null, doInBackground passes these as plain SQL arguments, so getQuery does not bind
     * $ARG...$ placeholders from the bundle.
     */
    open val mQueryArgs: Array<String>? = null
    /**
     * False (default): for each search word any field may match, and every word must match; true:
     * every field must match a word and any word is enough.
     */
    var mfFulltextAND: Boolean = false
    open val actionModeReloadContent: Boolean = false
    /**
     * SQL template; getQuery fills $KEY$, $SET1$, $OR_EXP$/$AND_EXP$/$WHERE_EXP$/$EXP$ and
     * $ARG...$ placeholders, and executeQueryWithMap handles $FILTER$, $ORDER_BY$ and $GROUP_COL$.
     */
    abstract val mQuery: String
    open fun isItemCheckable(id: Any, position: Int): Boolean = true
    /**
     * SINGLE: mCheckedItems holds single-row changes against the cursor values; ALL: every row
     * counts as checked except rows with an entry saying otherwise; NONE: the reverse of ALL.
     */
    var meCheckState = eCheckState.SINGLE
    /**
     * INACTIVE turns checking off; the ordinal also limits how many eCheckState values
     * toddleCheckableState cycles through.
     */
    open var meCheckableState = eCheckableState.INACTIVE
    open var meDefaultCheckableState = eCheckableState.CHECKBOX2STATE
    /**
     * Pending UI check changes keyed by row id; isChanged reports them and updateCheckedItems
     * writes them out and clears them.
     */
    var mCheckedItems: HashMap<Long, CheckedState> = HashMap()
    /**
     * sqlid is the row id, position the cursor row when the entry was made, sqlid_checked the
     * _id_checked column value, checked the UI value and cursorChecked the value the cursor had.
     */
    data class CheckedState (var sqlid: Long, var position: Int, var sqlid_checked: Long, var checked: Boolean,
                var cursorChecked: Boolean)
    /**
     * Copied from the task state in setOnChanged; getCntCheckedUnchecked uses them as the starting
     * count in ALL and NONE mode when they are above zero.
     */
    var mCntChecked = 0
    var mCntUnchecked = 0
    fun isInCheckableState() = meCheckableState != eCheckableState.INACTIVE

    open fun setSearchBoxNumeric(fNumeric: Boolean) {
        // Returns quietly while the search item or its SearchView does not exist yet, so it may be
        // called before the menu is built.
        val searchView = mActionItemSearch?.actionView as? SearchView ?: return
        searchView.inputType = if (fNumeric) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
    }

    override fun isChanged(): Boolean {
        // Unsaved check changes count as changes even when the base class sees none.
        return mCheckedItems.size > 0 || super.isChanged()
    }

    /**
     * With a check column in the cursor, scans every row and counts rows whose UI value differs
     * from the cursor value. In ALL mode a row with no entry (UI value null) and original false
     * counts as newly checked; in NONE mode a row with no entry and original true counts as newly
     * unchecked.
     */
    fun getCntCheckedUncheckedOriginal(): Pair<Int, Int> {
        mCursor?.let { cursor ->
            val ixCheck = cursor.getColumnIndex(ARGI_CHECK).takeIf { it >= 0 } ?: cursor.getColumnIndex(CHECK)
            if (ixCheck >= 0) {
                // The position is saved and restored after the scan so that code relying on the
                // current row finds it unchanged.
                val iPosition = cursor.position
                var cntChecked = 0
                var cntUnchecked = 0
                if (cursor.moveToFirst())
                    do {
                        val originalValue = cursor.getBoolean(ixCheck)
                        // Needs an _id column; getLongOrThrow is used, so a cursor without it
                        // fails here.
                        val uiValue = isItemCheckedByUI(cursor.getLongOrThrow("_id"))
                        if (originalValue != uiValue) {
                            // In SINGLE mode a null UI value cannot differ in a way that is
                            // counted, since it lands in the empty branch.
                            when (meCheckState) {
                                eCheckState.SINGLE -> when (uiValue) {
                                    true -> cntChecked++
                                    false -> cntUnchecked++
                                    null -> { }
                                }
                                eCheckState.ALL -> if (uiValue != false && !originalValue) cntChecked++
                                eCheckState.NONE -> if (uiValue != true && originalValue) cntUnchecked++
                            }
                        }
                    } while (cursor.moveToNext())
                cursor.moveToPosition(iPosition)
                return cntChecked to cntUnchecked
            }
        }
        // Without a check column only mCheckedItems is known. For example 50 rows in ALL mode with
        // 3 entries marked unchecked give 47 checked and 3 unchecked.
        var cntChecked = 0
        var cntUnchecked = 0
        for (cs in mCheckedItems.values) {
            if (cs.checked) cntChecked++ else cntUnchecked++
        }
        return when (meCheckState) {
            eCheckState.SINGLE -> cntChecked to cntUnchecked
            eCheckState.ALL -> mCursorCnt - cntUnchecked to cntUnchecked
            eCheckState.NONE -> cntChecked to mCursorCnt - cntChecked
        }
    }

    /**
     * Counts from mCheckedItems alone, without scanning the cursor. SINGLE counts entries whose
     * value differs from the cursor value; ALL counts only entries now unchecked; NONE counts only
     * entries now checked.
     */
    fun getCntCheckedUnchecked(): Pair<Int, Int> {
        var cntCheckedNow = 0
        var cntUncheckedNow = 0

        for (cs in mCheckedItems.values) {
            val check = when (meCheckState) {
                eCheckState.SINGLE -> cs.checked != cs.cursorChecked
                eCheckState.ALL -> !cs.checked
                eCheckState.NONE -> !!cs.checked
            }
            if (check) {
                if (cs.checked)
                    cntCheckedNow++
                else
                    cntUncheckedNow++
            }
        }
        return when (meCheckState) {
            eCheckState.SINGLE -> cntCheckedNow to cntUncheckedNow
            // Base is mCntUnchecked when above zero, else mCursorCnt. For example 20 rows,
            // mCntUnchecked 0 and 2 unchecked entries give 18 checked and 2 unchecked.
            eCheckState.ALL -> (mCntUnchecked.takeIf { it > 0 } ?: mCursorCnt) - cntUncheckedNow + cntCheckedNow to cntUncheckedNow
            eCheckState.NONE -> cntCheckedNow to
                    (mCntChecked.takeIf { it > 0 } ?: mCursorCnt) - cntCheckedNow + cntUncheckedNow
        }
    }

    /**
     * Moves the cursor to pos first; false when the row cannot be reached. While checking is on, a
     * UI entry wins, then ALL and NONE give the same answer for every row; otherwise the cursor
     * value decides.
     */
    open fun getCheck(id: Any, pos: Int): Boolean {
        val c = mCursor
        if (c?.moveToPosition(pos) == true) {
            if (meCheckableState != eCheckableState.INACTIVE) {
                // Only finds an entry when id equals one of the Long keys of mCheckedItems.
                mCheckedItems[id]?.let { return it.checked }
                when (meCheckState) {
                    eCheckState.ALL -> return true
                    eCheckState.NONE -> return false
                    else -> { }
                }
            }
            return getCursorCheckedValue(c)
        }
        return false
    }

    /**
     * Each key is applied only when present, so missing keys keep earlier values.
     */
    override fun initFromArgs(args: Bundle) {
        super.initFromArgs(args)
        if (args.containsKey(SEARCH_TEXT))
            mSearchText = args.getString(SEARCH_TEXT)
        if (args.containsKey(STATIC_FILTER))
            mStaticFilter = args.getString(STATIC_FILTER)
        if (args.containsKey(ORDERBY_ASCENDING))
            mfOrderByAscending = args.getBoolean(ORDERBY_ASCENDING)
        if (args.containsKey(ORDERBY_ID)) {
            mOrderById = args.getInt(ORDERBY_ID)
            // ORDERBY_ASCENDING is read first so setOrderBy gets the stored direction.
            setOrderBy(mOrderById, mfOrderByAscending)
        } else {
            // A negative index makes setOrderBy pick the descriptor's default row and its default
            // direction, because asc is null.
            setOrderBy(-2, null)
        }
        if (args.containsKey(GROUPING_ACTIVE))
            mfGroupingActive = args.getBoolean(GROUPING_ACTIVE)
        // When the query refers to the current-location placeholders (containsAny returns an index
        // of at least 0), the location is stored in mArgs in thousandths of a degree as ints, so
        // getQuery binds them as ARGI values. For example latitude 50.0876 gives 50087, because
        // toInt cuts off the fraction. Fixed fallback coordinates are used when no location is
        // available.
        mQuery.let {
            if ((Str.containsAny(it, ARGI_CURRENT_LAT1000, ARGI_CURRENT_LON1000)) >= 0) {
                val location = MAgentApp.getLocation()
                mArgs.putInt(ARGI_CURRENT_LAT1000, ((location?.latitude  ?: 49.866)*1000.0).toInt())
                mArgs.putInt(ARGI_CURRENT_LON1000, ((location?.longitude ?: 14.241)*1000.0).toInt())
            }
        }
    }

    /**
     * Only keys found in the preferences override the current values.
     */
    override fun loadPersistentData(prefs: SharedPreferences) {
        if (prefs.contains(SEARCH_TEXT))
            mSearchText = prefs.getString(SEARCH_TEXT, "")
        if (prefs.contains(SEARCH_BY)) {
            // When the stored list yields no columns, the last element of the first descriptor row
            // becomes the only search column.
            mSearchBy.semicolonDelimitedString = prefs.getString(SEARCH_BY, null)
            if (mSearchBy.size == 0) mSearchByDescriptor.prepareDescriptor().takeIf { it.size > 0 }?.let {
                mSearchBy.add(it[0][it[0].size - 1])
            }
        } else {
            // With nothing stored, every descriptor row contributes the element at the first row's
            // last index as a default search column.
            mSearchByDescriptor.prepareDescriptor().takeIf { it.size > 0 }?.let {
                mSearchBy.addAll(it.projectionArrayListNN(it[0].size - 1))
            }
        }
        if (prefs.contains(SEARCH_MODE)) {
            val iSearchMode = prefs.getInt(SEARCH_MODE, 0)
            // forIndex splits the stored value into mode and numeric flag.
            mSearchMode = SearchMode.forIndex(iSearchMode)
        }
        if (prefs.contains(ORDERBY_ASCENDING))
            mfOrderByAscending = prefs.getBoolean(ORDERBY_ASCENDING, true)
        if (prefs.contains(ORDERBY_ID)) {
            mOrderById = prefs.getInt(ORDERBY_ID, 0)
            setOrderBy(mOrderById, mfOrderByAscending)
        }
        if (prefs.contains(GROUPING_ACTIVE))
            mfGroupingActive = prefs.getBoolean(GROUPING_ACTIVE, true)
    }

    /**
     * Writes every key each time, including a null search text, so a later loadPersistentData
     * finds them all present.
     */
    override fun savePersistentData(editor: SharedPreferences.Editor) {
        editor.putString(SEARCH_TEXT, mSearchText)
        editor.putString(SEARCH_BY, mSearchBy.semicolonDelimitedString)
        editor.putInt(ORDERBY_ID, mOrderById)
        // getOrdinal adds 0x10 for the numeric flag: Exact with numeric on is stored as 2 + 16 =
        // 18, and forIndex(18) gives Exact with numeric set again.
        editor.putInt(SEARCH_MODE, mSearchMode.getOrdinal)
        editor.putBoolean(ORDERBY_ASCENDING, mfOrderByAscending)
        editor.putBoolean(GROUPING_ACTIVE, mfGroupingActive)
    }

    /**
     * Returns 0 when there is no cursor or the position cannot be reached. Only the default "_id"
     * falls back to sqlite_rowid when the cursor lacks that column; any other column name is read
     * as given and must exist.
     */
    open fun getSqlidFor(position: Int, column: String = "_id"): Long {
        mCursor?.let {
            if (it.moveToPosition(position)) {
                return it.getLongOrThrow(if (column == "_id" && it.getColumnIndex(column) < 0)
                    "sqlite_rowid" else column)
            }
        }
        return 0L
    }

    @Suppress("UNCHECKED_CAST")
    open fun <DAO : DaoLiveData> daoForPosition(position: Int, column: String = "_id"): DAO? {
        // A missing row gives id 0, which is passed to forSqlid as is; the result is cast
        // unchecked to the type the caller asks for.
        val sqlid = getSqlidFor(position, column)
        return DaoLiveData.forSqlid(mTable, mDaoClass, sqlid) as DAO?
    }

    /**
     * Null when there is no cursor or the position cannot be reached; otherwise argsForPosition is
     * read at that row.
     */
    fun getArgsForPosition(position: Int): Bundle? {
        mCursor.let {
            if (it?.moveToPosition(position) == true) {
                return it.argsForPosition
            }
        }
        return null
    }

    fun getRowstatForPosition(position: Int): String {
        // Ids of 0 or below give an empty string without querying.
        val sqlid = getSqlidFor(position)
        return if (sqlid > 0) getRowstatForSqlid(sqlid) else ""
    }

    fun getRowstatForSqlid(sqlid: Long): String {
        // The id is bound as a query argument through EntityQuery.sqlidArgs rather than pasted
        // into the SQL.
        return Db.fetchStringOrThrow(
                "select ROWSTAT from $mTable where sqlite_rowid=?", *EntityQuery.sqlidArgs(sqlid))
    }

    /**
     * The DAO is looked up from the row at position; the sqlid argument is used only when no DAO
     * is found, deleting straight from mTable.
     */
    open fun deleteRow(sqlid: Long, position: Int, more: Boolean) {
        val dao = daoForPosition<DaoLiveData>(position)
        if (dao != null) dao.delete(true, more)
        else deleteRowForSqlid(sqlid)
    }

    fun deleteRowForSqlid(sqlid: Long) {
        val cnt = Db.delete(mTable, "sqlite_rowid=?", sqlid.toString())
        // In debug builds a delete that removes anything other than exactly one row throws.
        if (Config.DEBUG && cnt != 1) throw MAgentException("MAQueryController", "deleteRowForSqlid.cnt!=1")
    }

    /**
     * Uses the first result, so the list must not be empty. mSearchText is set before setQuery, so
     * the text listener sees no change and does not start a query; execAsync below starts the only
     * one.
     */
    open fun onVoiceRecognize(results: ArrayList<String>) {
        mSearchText = results[0]
        // The labels view is collapsed so only the search view is expanded.
        if (mActionItemLabels?.isActionViewExpanded ?: false)
            mActionItemLabels?.collapseActionView()
        mActionItemSearch?.let {
            (it.actionView as SearchView?)?.setQuery(mSearchText, true)
            (it.actionView as SearchView).isIconified = false
            mActionItemListener?.onSearchOpened()
            execAsync()
        }
    }

    open fun clearSearch() {
        // Clearing the text drops the search condition in the next getSearchString call, since an
        // empty search with an empty filter gives an empty expression.
        mSearchText = null
        execAsync()
    }

    /**
     * Icon depends on the check mode and the theme; onPrepareOptionsMenu calls it again to refresh
     * the select-all item.
     */
    open fun getActionModeSelectAllIcon(): Int {
        return when (meCheckState) {
            eCheckState.SINGLE -> if (MAgentApp.isThemeLight) R.drawable.ic_select_all_black_32dp else R.drawable.ic_select_all_white_32dp
            eCheckState.ALL -> if (MAgentApp.isThemeLight) R.drawable.ic_check_box_black_32dp else R.drawable.ic_check_box_white_32dp
            eCheckState.NONE -> if (MAgentApp.isThemeLight) R.drawable.ic_check_box_outline_blank_black_32dp else R.drawable.ic_check_box_outline_blank_white_32dp
        }
    }

    open fun getActionModeActionIcon(): Int {
        return if (MAgentApp.isThemeLight) R.drawable.ic_delete_black_32dp else R.drawable.ic_delete_white_32dp
    }

    /**
     * Adopts the cursors from a finished query. The old cursors are closed 420 ms later on the
     * handler instead of at once, so anything still reading them during the swap can finish. Other
     * task states go straight to the base class.
     */
    override fun setOnChanged(taskState: MATaskState?) {
        if (taskState is MAQueryControllerState) {
            val oldCursor = mCursor
            val oldCursorGrouping = mCursorGrouping
            mCursor = taskState.cursorMain
            mCursorCnt = taskState.cursorMainCnt
            mCursorGrouping = taskState.cursorGrouping
            // The spinner adapter is switched to the new group cursor before the old one is
            // closed.
            mGroupingAdapter?.swapCursor(taskState.cursorGrouping)
            mCntChecked = taskState.cntChecked
            mCntUnchecked = taskState.cntUnchecked
            FragmentBase.handler.postDelayed({
                oldCursorGrouping?.close()
                oldCursor?.close()
            }, 420)
        }
        super.setOnChanged(taskState)
    }

    /**
     * Returns true when itemId is one of the commands built here, false for any other id.
     */
    override fun createMenuItem(fragment: FragmentBase<*>, menu: Menu, itemId: Int): Boolean {
        when (itemId) {
            MAgentApp.CMD_SEARCH -> {
                // Builds the search item; saved search text is put back and the view opened,
                // closing clears the search and opening re-submits the current text.
                mActionItemSearch = menu.add(Menu.NONE, itemId, fragment.getCommandOrder(itemId), "Hledat")?.apply {
                    setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_search_black_32dp else R.drawable.ic_search_white_32dp)
                    setActionView(R.layout.collapsible_edittext)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    actionView.let {
                        val searchView = it as SearchView
                        if (!mSearchText.isnull()) {
                            searchView.setQuery(mSearchText, false)
                            searchView.isIconified = false
                        }
                        searchView.setOnQueryTextListener(this@MAQueryController)
                        searchView.setOnCloseListener {
                            clearSearch()
                            mActionItemListener?.onSearchClosed()
                            // Returning false lets the SearchView carry on with its own close
                            // handling.
                            false
                        }
                        searchView.setOnSearchClickListener {
                            // Opening search collapses the labels view so only one action view is
                            // expanded at a time.
                            if (mActionItemLabels?.isActionViewExpanded ?: false)
                                mActionItemLabels?.collapseActionView()
                            (actionView as SearchView?)?.setQuery(mSearchText, true)
                            mActionItemListener?.onSearchOpened()
                        }
                        // The keyboard type follows the numeric flag of the current search mode.
                        setSearchBoxNumeric(mSearchMode.mfNumeric)
                    }
                }
                return true
            }
            MAgentApp.CMD_LABELS -> {
                // The labels item is enabled and visible only while grouping is active; its
                // spinner lists the groups from mCursorGrouping.
                mActionItemLabels = menu.add(Menu.NONE, itemId, fragment.getCommandOrder(itemId), "Vybrat Skupinu")?.apply {
                    setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_labels_light else R.drawable.ic_labels_dark)
                    setActionView(R.layout.collapsible_spinner).setEnabled(mfGroupingActive).setVisible(mfGroupingActive)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                    (actionView as Spinner).let { spinner ->
                        val adapter = object : SimpleCursorAdapter(getAppCompatActivity(fragment),
                                android.R.layout.simple_dropdown_item_1line, mCursorGrouping,
                                sGroupingColumns, sGroupingBinds, 0) {}
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        // The later setDropDownViewResource call replaces the earlier one, so this
                        // layout is the one used.
                        adapter.setDropDownViewResource(R.layout.collapsible_spinner_item)
                        mGroupingAdapter = adapter
                        spinner.adapter = adapter
                        spinner.onItemSelectedListener = this@MAQueryController
                    }
                    setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                        // Expanding labels collapses the search view; returning true lets the
                        // expansion go ahead.
                        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                            mActionItemSearch?.let {
                                if (it.isActionViewExpanded) it.collapseActionView()
                            }
                            mActionItemListener?.onLabelsOpened()
                            return true
                        }
                        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                            mActionItemListener?.onLabelsClosed()
                            return true
                        }
                    })
                }
                return true
            }
            MAgentApp.CMD_VOICE_SEARCH -> {
                mActionItemVoiceRecognizer = menu.add(Menu.NONE, itemId, fragment.getCommandOrder(itemId), "Hledat")?.apply {
                    setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_mic_black_32dp else R.drawable.ic_mic_white_32dp)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
                // Reports false if menu.add gave no item.
                return mActionItemVoiceRecognizer != null
            }
            MAgentApp.CMD_ACTION -> {
                // Action and select-all items show as checked while a bulk mode (ALL or NONE) is
                // on.
                menu.add(Menu.NONE, itemId, 0, "Akce")
                        .setIcon(getActionModeActionIcon())
                        .setCheckable(true).setChecked(meCheckState != eCheckState.SINGLE)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                return true
            }
            MAgentApp.CMD_SELECT_ALL -> {
                menu.add(Menu.NONE, itemId, 0, "Vybrat Vše")
                        .setIcon(getActionModeSelectAllIcon())
                        .setCheckable(true).setChecked(meCheckState != eCheckState.SINGLE)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                return true
            }
            else -> return false
        }
    }

    /**
     * Refreshes titles, check marks and visibility each time the menu is prepared, going by the
     * current search, order and grouping state.
     */
    open fun onPrepareOptionsMenu(menu: Menu) {
        for (iItem in 0 until menu.size()) {
            val item = menu.getItem(iItem)
            val groupId = item.groupId
            val itemId = item.getItemId()
            when (itemId) {
                MAgentApp.CMD_SEARCH_MODE -> {
                    item.setTitle("Hledat - ${mSearchMode.getName}")
                    item.subMenu?.item
                    // The first submenu item is the numeric toggle, because onCreateSubMenus adds
                    // it before the modes.
                    val numericItem: MenuItem? = item.subMenu?.getItem(0)
                    numericItem?.isChecked = mSearchMode.mfNumeric
                }
                MAgentApp.CMD_LABELS -> {
                    // Same rule as updateGroupingUI: labels need active grouping and a chosen sort
                    // row.
                    val fGroupingMode = mfGroupingActive && mOrderById >= 0
                    if (fGroupingMode == false) {
                        mActionItemLabels?.run { if (isActionViewExpanded) collapseActionView() }
                    }
                    item.setEnabled(fGroupingMode).setVisible(fGroupingMode)
                }
                MAgentApp.CMD_SELECT_ALL ->
                    item.setIcon(getActionModeSelectAllIcon())
                MAgentApp.CMD_ORDER_BY -> when {
                    mOrderById < 0 -> item.setTitle("Řadit")
                    else -> mOrderByDescriptor.prepareDescriptor().let {
                        // An index beyond the descriptor is clamped to the last row before it is
                        // used: with 3 rows and mOrderById 5, row 2 is shown.
                        if (it.size <= mOrderById) mOrderById = it.size - 1
                        // Title is the row's first element followed by " a<z" or " z>a" for the
                        // direction.
                        item.setTitle("Řadit - ${it[mOrderById][0]}" + if (mfOrderByAscending) " a<z" else " z>a") }
                }
                MAgentApp.CMD_GROUPING ->
                    item.setEnabled(mOrderById >= 0).setChecked(mfGroupingActive)
            }
        }
    }

    /**
     * Every item in the order and search-mode groups belongs here; items without a group only when
     * their id is in the listed set.
     */
    override fun isCommandHandledByThisDataSet(groupId: Int, itemId: Int): Boolean {
        return when (groupId) {
            MAgentApp.MENU_GROUP_ORDER, MAgentApp.MENU_GROUP_SEARCH_MODE -> true
            Menu.NONE -> itemId in setOf(MAgentApp.CMD_SELECT_ALL, MAgentApp.CMD_LABELS, MAgentApp.CMD_VOICE_SEARCH, MAgentApp.CMD_ORDER_BY, MAgentApp.CMD_GROUPING, MAgentApp.CMD_SEARCH_BY, MAgentApp.CMD_SEARCH_MODE)
            else -> false
        }
    }

    /**
     * Search is always available; labels only when sort options exist.
     */
    override fun isActionEnabled(id: Int): Boolean {
        return when (id) {
            MAgentApp.CMD_SEARCH -> true
            MAgentApp.CMD_LABELS -> mOrderByDescriptor != null
            else -> false
        }
    }

    /**
     * mQueryArgs, when set, go to executeQuery as plain SQL arguments.
     */
    suspend override fun doInBackground(): MATaskState {
        val queryArgs = mQueryArgs
        return if (queryArgs == null) executeQuery() else executeQuery(*queryArgs)
    }

    companion object {
        const val QUERY = "query"
        const val ORDER = "order"
        const val TABLE = "table"
        const val SEARCH = "search"
        const val GROUPNAME = "_groupname"
        /**
         * Keys shared by argument bundles and SharedPreferences; SEARCH_TEXT, ORDERBY_ASCENDING,
         * ORDERBY_ID and GROUPING_ACTIVE are read in both initFromArgs and loadPersistentData.
         */
        const val STATIC_FILTER = "ARGSStaticFilter"
        const val SEARCH_BY = "SearchBy"
        const val SEARCH_MODE = "SearchMode"
        const val SEARCH_TEXT = "SearchText"
        const val ORDERBY_ASCENDING = "OrderByAscending"
        const val ORDERBY_ID = "OrderById"
        const val GROUPING_ACTIVE = "GroupingActive"
        /**
         * Aliases that setOrderBy gives to the group expressions; the group cursor, the spinner,
         * manageGroupingSeparator and navigateToGroupRecursive all read these column names.
         */
        const val FIELD_GROUP = "_group"
        val sEmptyMap = HashMap<String, List<String>>()
        /**
         * getList copies this list before returning it, so the shared empty list is never handed
         * out.
         */
        val sEmptyList = emptyList<Any>()
        private val sGroupingColumns = arrayOf(GROUPNAME)
        private val sGroupingBinds = intArrayOf(android.R.id.text1)
        /**
         * Splits args like executeQuery, builds the SQL without a search expression and runs it
         * with the given cancellation signal. On failure the SQL is logged with the message and
         * the exception is rethrown.
         */
        fun getCancellableCursor(query: String, argsBundle: Bundle?, cancellationSignal: CancellationSignal?,
                                 vararg args: Any?): Cursor {
            val (mapSets, varargs) = processVarargs(*args)
            val (q, varg) = getQuery(query, argsBundle, mapSets, null, *varargs)
            try {
                return Db.getDb().rawQuery(q, varg, cancellationSignal)
            } catch (e: Exception) {
                LOG.e(this, "getCancellableCursor(${e.message})", q)
                throw e
            }
        }

        /**
         * Starts with ARGI, so as a $...$ placeholder getQuery binds it from the bundle as an int;
         * as a column name it is preferred over CHECK when reading check values.
         */
        val ARGI_CHECK = "ARGICheck"
        val ARGI_CURRENT_LAT1000 = "ARGI_CURRENT_LAT1000"
        val ARGI_CURRENT_LON1000 = "ARGI_CURRENT_LON1000"
        val CHECK = "_check"
        /**
         * Each call returns a new mutable list, empty or holding the given strings.
         */
        fun getList(vararg args: String): List<Any> {
            return if (args.size == 0) sEmptyList.toMutableList() else ArrayList<Any>(args.size).apply { for (a in args) add(a) }
        }
        /**
         * Meant for $SET1$, $SET2$ placeholders, which getQuery turns into quoted SQL lists.
         */
        fun getMap(vararg args: ArrayList<String>): Map<String, Any> {
            // Lists are keyed "SET1", "SET2" and so on, numbered from 1.
            return HashMap<String, Any>(args.size).apply { for ((iSet, set) in args.withIndex()) put("SET${iSet + 1}", set) }
        }
        /**
         * Reads alternating keys and values; getQuery puts each value in place of its $KEY$
         * placeholder as plain text. For example ("A","x","B") gives {A=x}.
         */
        fun getMap(vararg args: String): Map<String, Any> {
            val iLimit = args.size
            return HashMap<String, Any>(iLimit / 2).apply {
                for (iArg in 0 until iLimit step 2) {
                    val iValue = iArg + 1
                    put(args[iArg], if (iValue < iLimit) args[iValue] else break) // odd number is OK (last ignored)
                }
            }
        }
        /**
         * initFromArgs reads STATIC_FILTER into mStaticFilter, which executeQueryWithMap puts in
         * place of $FILTER$.
         */
        fun argsWithStaticFilter(args: Bundle, filter: String) = args.copyArgs().also { it.putString(STATIC_FILTER, filter) }
        /**
         * Builds an SQL list literal with single quotes doubled and null as NULL. For example
         * ["a", "O'x", null] gives ('a','O''x',NULL); a null or empty list gives "()".
         */
        fun prepareSetString(set: List<String?>?): String {
            var sb: StringBuilder? = null
            set?.forEach { a ->
                val sbBuf = sb
                if (sbBuf == null) sb = StringBuilder2048().also { it.append("(") }
                else sbBuf.append(",")
                if (a != null) sb?.append("'${a.replace("'", "''")}'")
                else sb?.append("NULL")
            }
            sb?.append(")")
            return sb?.toString() ?: "()"
        }
        /**
         * Same as prepareSetString without quotes: [1, null, 3] gives (1,NULL,3).
         */
        fun prepareSetLong(set: List<Long?>?): String {
            var sb: StringBuilder? = null
            set?.forEach { a ->
                val sbBuf = sb
                if (sbBuf == null) sb = StringBuilder2048().also { it.append("(") }
                else sbBuf.append(",")
                if (a != null) sb?.append(a)
                else sb?.append("NULL")
            }
            sb?.append(")")
            return sb?.toString() ?: "()"
        }
        /**
         * False when the cursor has neither check column; otherwise true for an integer value
         * above 0 or text that Str.getBoolean accepts.
         */
        fun getCursorCheckedValue(cursor: Cursor): Boolean {
            val ixChecked = cursor.getColumnIndex(ARGI_CHECK).takeIf { it >= 0 }
                    ?: cursor.getColumnIndex(CHECK).takeIf { it >= 0 } ?: return false
            return cursor.getInt(ixChecked) > 0 || Str.getBoolean(cursor.getString(ixChecked))
        }
        /**
         * Leading Pair, Map and list arguments go into the map, lists as SET1, SET2 and so on; the
         * first argument of any other type starts the plain SQL arguments, and it and every later
         * argument are turned into strings. For example (arrayListOf("a"), "x", true) gives
         * {SET1=[a]} and ["x", "1"].
         */
        fun processVarargs(vararg args: Any?): Pair<Map<String, Any>?, Array<String>> {
            val cntSql = args.size
            // No arguments at all: no map and no SQL arguments.
            if (cntSql == 0) return null to emptyArray()
            var cntSets = 0
            var mapSets: MutableMap<String, Any>? = null
            loop@for ((iArg, arg) in args.withIndex()) {
                when (arg) {
                    is Pair<*, *> -> (mapSets ?: LinkedHashMap<String, Any>().also { mapSets = it})[arg.first as String] = arg.second!!
                    is Map<*, *> -> (mapSets ?: LinkedHashMap<String, Any>().also { mapSets = it})
                            .putAll(arg as Map<out String, Any>)
                    is ArrayList<*>, is MutableList<*> -> (mapSets ?: HashMap<String, Any>().also { mapSets = it})["SET${++cntSets}"] = arg as Any
                    else -> {
                        // the remaining arguments are plain SQL arguments
                        val nArgsSql = cntSql - iArg
                        return mapSets to Array<String>(nArgsSql) {
                            when (val argSql = args[iArg + it]) {
                                is Boolean -> if (argSql) "1" else "0"
                                is String -> argSql
                                is SQLiteDateTime -> ifnull(argSql.toISOString())
                                else -> argSql.toString()
                            }
                        }
                    }
                }
            }
            // Reached only when every argument was a pair, map or list, so there are no SQL
            // arguments.
            return mapSets to emptyArray()
        }
        /**
         * Steps in order: date format replacement, $KEY$ replacement from the map, insertion of
         * the search expression, and binding of $ARG...$ placeholders from the bundle when no
         * explicit args are given.
         */
        fun getQuery(query: String, bundleArgs: Bundle?, map: Map<String, Any>?, searchString: String?,  vararg args: Any?): Pair<String, Array<String?>> {
            var query = Db.replaceDateTimeFmt(query)
            // substitute $KEY$ placeholders with the map values, lists become SQL sets
            if (map != null) {
                // The pass over the keys is repeated map.size times, so a value that brings in
                // another key's placeholder is still replaced whatever order the keys come in.
                for (it in 0 until map.size) {
                    for (mapKey in map.keys) {
                        val placeholder = "\$$mapKey\$"
                        // The key name check ignores case and only skips keys that cannot occur;
                        // the replace calls themselves match case exactly.
                        if (!query.contains(mapKey, true)) continue // in case it was already processed
                        val field = map[mapKey]
                        // A null SET value becomes "()" so "in $SET1$" stays valid SQL; any other
                        // null value removes its placeholder.
                        if (field == null) {
                            if (mapKey.startsWith("SET")) { // special empty value
                                query = query.replace(placeholder, prepareSetString(null))
                            } else {
                                // empty string
                                if (query.contains(placeholder, true))
                                    query = query.replace(placeholder, "")
                            }
                            continue
                        }
                        @Suppress("UNCHECKED_CAST")
                        if (field is ArrayList<*>) {
                            query = query.replace(placeholder, prepareSetString(field as ArrayList<String?>))
                        } else if (field is String) {
                            query = query.replace(placeholder, field)
                        }
                    }
                }
            }
            // The first placeholder found wins. A search string longer than one character gets the
            // connective in front; shorter ones, such as an empty string, go in as they are, so an
            // empty search just removes the placeholder.
            if (searchString != null) {
                when {
                    query.contains("\$OR_EXP\$", true) -> {
                        query = query.replace("\$OR_EXP\$", if (searchString.length > 1) " or $searchString" else searchString)
                    }
                    query.contains("\$AND_EXP\$", true) -> {
                        query = query.replace("\$AND_EXP\$", if (searchString.length > 1) " and $searchString" else searchString)
                    }
                    query.contains("\$WHERE_EXP\$", true) -> {
                        query = query.replace("\$WHERE_EXP\$", if (searchString.length > 1) " where $searchString" else searchString)
                    }
                    query.contains("\$EXP\$", true) -> {
                        query = query.replace("\$EXP\$", searchString)
                    }
                    // With no placeholder, a non-empty expression is appended with "and" if
                    // "where" occurs anywhere in the query (subselects included), else with
                    // "where".
                    searchString.isnull().not() -> {
                        query = if (query.contains("where", true)) query + " and $searchString" else query + " where $searchString"
                    }
                }
            }
            val argsSql: Array<String?>
            // Splits on '$': each piece that starts with ARG, or equals sqlite_rowid, becomes '?'
            // with its value read from the bundle by prefix (ARGS string, ARGI int, ARGL long,
            // ARGD double). For example "a=$ARGSName$ and b=$ARGI_N$" becomes "a=? and b=?" with
            // the string and the int as text.
            if (args.isEmpty() && (query.contains("\$ARG") || query.contains("\$sqlite_rowid\$"))) {
                val fields = query.split("$")
                val argsList = ArrayList<String?>(0)
                val sbQuery = StringBuilder(query.length)
                var fPrevArg = false
                for (field in fields) {
                    if (field.startsWith("ARG") || field == "sqlite_rowid") {
                        sbQuery.append('?')
                        fPrevArg = false
                    }
                    when {
                        field.startsWith("ARGS") -> argsList.add(bundleArgs?.getString(field))
                        field.startsWith("ARGI") -> argsList.add(bundleArgs?.getInt(field).toString())
                        field.startsWith("ARGL") || field == "sqlite_rowid" -> argsList.add(bundleArgs?.getLong(field).toString())
                        field.startsWith("ARGD") -> argsList.add(bundleArgs?.getDouble(field).toString())
                        else -> {
                            // A '$' is put back between two pieces that are not arguments, so
                            // "cost $5$ x" comes out unchanged.
                            if (fPrevArg) sbQuery.append("\$")
                            sbQuery.append(field)
                            fPrevArg = true
                        }
                    }
                }
                query = sbQuery.toString()
                argsSql = Array<String?>(argsList.size) { argsList[it] }
            } else {
                // Explicit arguments are used as given and the $ARG...$ text is left in place.
                argsSql = args as Array<String?>
            }
            val argsNotNull = ArgsNotNull(query, argsSql)
            return argsNotNull.mQuery as String to argsNotNull.mArgs!!
        }
    }

    /**
     * Builds a WHERE fragment from the search text over the given columns and appends filter with
     * AND. Full-text mode splits the text on spaces; the other modes keep it as one value.
     * Apostrophes are doubled. A leading space asks for a match from the start of the column.
     */
    fun getSearchString(filter: String, search: String?, vararg fields: String): String {
        // Two-character comparators come before "<" and ">" in the list, so "<=10" is taken as
        // "<=" and not "<".
        val comparators = arrayOf("<=", ">=", "<>", "<", ">", "=")
        // Empty filter and empty search give an empty string, so no condition is added.
        if (filter.isnull() && search.isnull()) return ""
        val sbSearch = StringBuilder256()
        if (search != null && fields.size > 0) {
            val fExactBegin = search.startsWith(' ')
            val values = if (mSearchMode is SearchMode.FullText) search.replace("'", "''")
                    .split(" ".toRegex()).dropWhile { it.isEmpty() }.toTypedArray() else arrayOf(search.replace("'", "''"))
            // numeric fields: comparisons such as ">=10" or "> 10"
            var fFirst = true
            var fInNumericBrackets = false
            for (field in fields) {
                // For numeric_ columns, either a token like ">=10" or a lone comparator token
                // followed by a number makes a comparison. For example ">=10 <20" with
                // mfNumericAND gives "((numeric_price >= 10 AND numeric_price < 20". Numbers with
                // no comparator are skipped here.
                if (field.startsWith("numeric_")) {
                    if (fFirst.not()) sbSearch.append(if (mfNumericAND) ")OR(" else ")AND(")
                    var fSuccess = false
                    var sFilterMethod = ""
                    var fFirstValue = true
                    for (valueOrig in values) {
                        var value = valueOrig
                        if (value.isnull()) continue
                        // A lone comparator is remembered for the next numeric token.
                        if (Str.equalsToAny(value, *comparators) >= 0) {
                            sFilterMethod = value
                            fSuccess = true
                        } else {
                            val iComparator = Str.startsWithAny(value, *comparators)
                            if (iComparator >= 0) {
                                val lenComparator = comparators[iComparator].length
                                sFilterMethod = value.substring(0, lenComparator)
                                value = value.substring(lenComparator)
                                // A comparator followed by something that is not a number is
                                // ignored.
                                if (!Str.isNumeric(value)) continue
                                fSuccess = true
                            }
                            if (fSuccess && Str.isNumeric(value)) {
                                if (fInNumericBrackets.not()) {
                                    sbSearch.append("((")
                                    fInNumericBrackets = true
                                }
                                if (fFirstValue.not()) sbSearch.append(if (mfNumericAND) " AND " else " OR ")
                                sbSearch.append(field).append(' ').append(sFilterMethod).append(' ').append(value)
                                fFirst = false
                                fFirstValue = false
                            }
                            fSuccess = false
                        }
                    }
                }
            }
            // Numeric brackets are closed once after all numeric fields.
            if (fInNumericBrackets) sbSearch.append("))")
            // text fields
            var fInBrackets = false
            var fAfterComparator = false
            var fFirstOR = true
            // Text search: each word makes a bracket of like tests, one per non-numeric column.
            // For example "ab cd" over name and city in full-text mode gives "((name like '%ab%'
            // OR city like '%ab%')AND(name like '%cd%' OR city like '%cd%'))".
            for (value in values) {
                if (value.isnull()) continue
                // The number right after a lone comparator was used by the numeric part and is not
                // searched as text.
                if (fAfterComparator) {
                    fAfterComparator = false
                    if (Str.isNumeric(value)) continue
                }
                if (Str.equalsToAny(value, *comparators) >= 0) {
                    fAfterComparator = true
                } else if (Str.startsWithAny(value, *comparators) < 0) {
                    if (fFirstOR.not()) sbSearch.append(if (mfFulltextAND) ")OR(" else ")AND(")
                    val fields_alias = mAliasMap ?: mapOf<String?, String>(null to mTable)
                    var fFirstField = true
                    for (field in fields) {
                        if (field.isnull() || field.startsWith("numeric_")) continue
                        val cleanValue = value.trim(' ')
                        if (cleanValue.isnull()) continue
                        if (fInBrackets.not()) {
                            // Joins the numeric and text groups as "))AND((".
                            if (fInNumericBrackets) sbSearch.append("AND")
                            sbSearch.append("((")
                        }
                        if (fFirstField.not()) sbSearch.append(if (mfFulltextAND) " AND " else " OR ")
                        // With accent-free search on, the column goes through
                        // Collation.patchField, and the value loses its accents only when
                        // Collation reports a collation column for it.
                        val patchedField = if (ActivitySettings.PreferenceFragmentApp.fSearchNoAccent)
                            Collation.patchField(field, fields_alias) else field
                        // Patterns: full text '%v%', prefix 'v%', exact 'v'; a leading space gives
                        // 'v%' in full text and prefix mode and 'v' in exact mode.
                        sbSearch.append(patchedField).append(if (fExactBegin) " like '" else
                            if (mSearchMode is SearchMode.FullText) " like '%" else " like '")
                        if (ActivitySettings.PreferenceFragmentApp.fSearchNoAccent
                                && Collation.existsCollationColumn(field, fields_alias))
                            sbSearch.append(Collation.removeAccents(cleanValue))
                        else sbSearch.append(cleanValue)
                        if (mSearchMode is SearchMode.Exact) sbSearch.append("'")
                        else sbSearch.append("%'")
                        fFirstOR = false
                        fFirstField = false
                        fInBrackets = true
                    }
                }
            }
            if (fInBrackets) sbSearch.append("))")
        }
        if (filter.isnull().not()) {
            if (sbSearch.length > 0) sbSearch.append(" AND ")
            sbSearch.append(filter)
        }
        // The finished expression is written to the debug log under the "SearchExpression" tag.
        return sbSearch.toString().also { str -> Log.d("SearchExpression", str) }
    }

    /**
     * Drops pending checks and closes the group cursor held by this class.
     */
    override fun onCleared() {
        super.onCleared()
        mCheckedItems.clear()
        mCursorGrouping?.close()
        mCursorGrouping = null
    }

    /**
     * Reordering is not supported unless a subclass overrides this; false means nothing moved.
     */
    open fun moveItem(from: Int, to: Int): Boolean {
        return false
    }

    /**
     * Cycles through the first meCheckableState.ordinal + 1 check modes: CHECKBOX2STATE (ordinal
     * 1) switches between SINGLE and ALL, CHECKBOX3STATE goes SINGLE, ALL, NONE, and INACTIVE
     * stays on SINGLE.
     */
    open fun toddleCheckableState() {
        meCheckState = eCheckState.values()[(meCheckState.ordinal + 1) % (meCheckableState.ordinal + 1)]
        // we'll reset list of modified
        mCheckedItems.clear()
    }

    open fun clearSelection() {
        mCheckedItems.clear()
    }

    /**
     * Flips the check of one row and returns the new value, or false when the row is not checkable
     * or not reachable.
     */
    open fun toddleCheck(id: Long, position: Int): Boolean {
        val c = mCursor
        if (c != null && isItemCheckable(id, position) && c.moveToPosition(position)) {
            val fCheckToSet = !getCheck(id, position)
            val fCheckOriginal = getCursorCheckedValue(c)
            // In SINGLE mode going back to the cursor value removes the entry, so mCheckedItems
            // holds only real changes; in ALL and NONE entries stay, since they override the
            // mode's default for every row.
            if (fCheckToSet == fCheckOriginal && meCheckState == eCheckState.SINGLE) {
                mCheckedItems.remove(id)
            } else if (mCheckedItems.containsKey(id)) {
                mCheckedItems[id]?.checked = fCheckToSet
            } else {
                // The stored id comes from _id, or from sqlite_rowid when there is no _id column;
                // _id_checked is read with getLongNotNull.
                mCheckedItems[id] = CheckedState(
                        c.getLongOrThrow(if (c.getColumnIndex("_id") < 0) "sqlite_rowid" else "_id"),
                        position,
                        c.getLongNotNull("_id_checked"),
                        fCheckToSet,
                        fCheckOriginal
                )
            }
            return fCheckToSet
        }
        return false
    }

    /**
     * Null means the UI has not changed this row.
     */
    open fun isItemCheckedByUI(id: Any): Boolean? {
        return mCheckedItems[id]?.checked
    }

    /**
     * Runs on the writer with progress and a transaction; the finalizer then resets the mode to
     * SINGLE, clears mCheckedItems and calls finalizer. In a bulk mode each row is compared with
     * its effective value; in SINGLE mode every entry is reported.
     */
    open fun updateCheckedItems(fragment: FragmentData<*>, finalizer: (() -> Unit)? = null) {
        fragment.execOnWriterWithProgressAndTransaction("Zpracovávám", {
            meCheckState = eCheckState.SINGLE
            mCheckedItems.clear()
            finalizer?.invoke() }) {
            if (meCheckState != eCheckState.SINGLE) {
                mCursor?.let { cursor ->
                    val ixCheck = cursor.getColumnIndex(ARGI_CHECK).takeIf { it >= 0 } ?: cursor.getColumnIndex(CHECK)
                    // Changes are collected first because the handlers may delete rows and move
                    // the cursor, which must not happen in the middle of the scan.
                    val changed = ArrayList<Triple<Long, CheckedState, Bundle?>>()
                    if (cursor.moveToFirst())
                        do {
                            val sqlid = cursor.getLongNotNull(if (cursor.getColumnIndex("_id") < 0) "sqlite_rowid" else "_id")
                            // Rows whose id reads as 0 are skipped.
                            if (sqlid != 0L) {
                                val sqlidChecked = cursor.getLongNotNull("_id_checked")
                                val originalValue = when {
                                    ixCheck >= 0 -> cursor.getBoolean(ixCheck)
                                    else -> false
                                }
                                // Rows without an entry take the mode's default: checked in ALL,
                                // unchecked in NONE.
                                val cs = mCheckedItems[sqlid] ?: CheckedState(sqlid, cursor.position, sqlidChecked,
                                        meCheckState == eCheckState.ALL, originalValue)
                                if (cs.checked != originalValue)
                                    // getArgsForPosition moves to the row the cursor is already
                                    // on, so the scan goes on unchanged.
                                    changed.add(Triple(sqlid, cs, getArgsForPosition(cursor.position)))
                            }
                        } while (cursor.moveToNext())
                    // Changes are reported after the scan; more is false only for the last one.
                    changed.forEachIndexed { index, (sqlid, cs, args) ->
                        onCheckedItemChanged(sqlid, cs, args, index + 1 < changed.size) }
                    fragment.onCommit(true)
                }
            } else {
                mCheckedItems.entries.let { entries ->
                    entries.forEachIndexed { index, (sqlid, cs) ->
                        onCheckedItemChanged(sqlid, cs,
                                getArgsForPosition(cs.position), index + 1 < entries.size)
                    }
                }
                // onCommit is called after every entry has been reported.
                fragment.onCommit(true)
            }
        }
    }

    /**
     * The default handling only fits two-state checkboxes: a checked row is deleted, using
     * sqlid_checked when it is above 0. In debug builds other checkable states throw so that
     * subclasses must override.
     */
    open fun onCheckedItemChanged(sqlid: Long, state: CheckedState, args: Bundle?, more: Boolean) {
        if (meCheckableState != eCheckableState.CHECKBOX2STATE && Config.DEBUG)
            throw MAgentException("MAQueryController",
                "for ${meCheckableState.name} must override onCheckedItemChanged")
        if (state.checked) deleteRow(
                if (state.sqlid_checked > 0) state.sqlid_checked else sqlid,
                state.position, more)
    }

    /**
     * Splits args into placeholder map and SQL arguments as processVarargs does.
     */
    open suspend fun executeQuery(vararg args: Any?): MAQueryControllerState {
        val (mapSets, varargs) = processVarargs(*args)
        return executeQueryWithMap(mapSets, *varargs)
    }

    /**
     * Builds the final SQL from mQuery, the static filter, the search expression, the order and
     * the grouping, then opens the cursors that setOnChanged later adopts.
     */
    open suspend fun executeQueryWithMap(map: Map<String, Any>?, vararg args: String): MAQueryControllerState {
        val searchString = getSearchString("", mSearchText, *mSearchBy.toTypedArray())
        val taskStateQuery = MAQueryControllerState()
        val (query, argsSql) = getQuery(
                if (mQuery.contains("\$FILTER\$", true)) mQuery.replace("\$FILTER\$", mStaticFilter.ifnull()) else mQuery,
                mArgs, map, searchString, *args)
        var querySql = query
        var finalArgsSql = argsSql
        if (mfGroupByInnerQuery) {
            // mGroupingCol ends with ", ", so this gives "select <group columns>, inner_query.*
            // from (...) inner_query".
            if (mfGroupingActive && mGroupingCol.isnull().not()) {
                querySql = "select ${mGroupingCol} inner_query.* from ($querySql) inner_query"
            }
            if (mOrderBy.isnull().not()) {
                querySql = "select * from ($querySql) inner_query\norder by ${mOrderBy}"
            }
        } else {
            // Without inner-query mode the order goes where $ORDER_BY$ is, or is appended at the
            // end of the query.
            val sOrderBy = if (mOrderBy.isnull()) "" else "\norder by $mOrderBy"
            when {
                querySql.contains("\$ORDER_BY\$", true) -> {
                    querySql = querySql.replace("\$ORDER_BY\$", sOrderBy)
                }
                sOrderBy.isnull().not() -> {
                    querySql = "$querySql$sOrderBy"
                }
            }
            when {
                querySql.contains("\$GROUP_COL\$", true) -> {
                    // $GROUP_COL$ is replaced by iif(mfGroupingActive, mGroupingCol.ifnull()),
                    // matching case-insensitively.
                    querySql = querySql.replace("\$GROUP_COL\$", iif(mfGroupingActive, mGroupingCol.ifnull()), true)
                }
                mfGroupingActive && mGroupingCol.isnull().not() -> {
                    // sub-selects are masked so that only the outer select gets the grouping columns
                    querySql = querySql.replace("(select", "s_e_l_e_c_t", true)
                    if (querySql.contains("select", true)) querySql = querySql.replace("select", "select $mGroupingCol", true)
                    querySql = querySql.replace("s_e_l_e_c_t", "(select", true)
                }
            }
        }
        // Removes any $word$ placeholder still left, such as an unused $EXP$.
        querySql = querySql.replace(Regex("""\${'$'}\w+\${'$'}"""), "")
        coroutineScope {
            // main cursor and, with grouping active, the distinct groups for the spinner
            Db.getDb().rawQuery(querySql, finalArgsSql, null).let { cursor ->
                taskStateQuery.cursorMain = cursor
                // Reading the count here makes the query run on this background path.
                taskStateQuery.cursorMainCnt = cursor.count
            }
            if (mfGroupingActive && !mGroupingCol.isnull()) {
                // The group cursor runs the same final SQL and names _group as _id, which the
                // spinner's cursor adapter and onItemSelected read.
                taskStateQuery.cursorGrouping = Db.getDb().rawQuery(
                        "select distinct $FIELD_GROUP as _id, $GROUPNAME from ($querySql) group_query order by _id",
                        finalArgsSql, null)
            }
        }
        return taskStateQuery
    }

    /**
     * Same visibility rule as onPrepareOptionsMenu, for use after grouping or order changes
     * outside menu preparation.
     */
    protected fun updateGroupingUI() {
        mActionItemLabels?.let {
            val fGroupingMode = mfGroupingActive && mOrderById >= 0
            if (fGroupingMode == false) {
                if (it.isActionViewExpanded) it.collapseActionView()
            }
            it.setEnabled(fGroupingMode).setVisible(fGroupingMode)
        }
    }

    /**
     * Shows the separator with the group name on the first row of each group and hides it on other
     * rows, and always when grouping is off or the cursor has no _groupname column.
     */
    fun manageGroupingSeparator(separator: TextView?, cursor: Cursor) {
        if (separator != null) {
            val iGroupName = cursor.getColumnIndex(GROUPNAME)
            if (mfGroupingActive && iGroupName >= 0) {
                val groupName = cursor.getString(iGroupName)
                val iPosition = cursor.position
                // Reads the previous row's group and moves back, so the cursor ends on the row it
                // started on.
                val groupNamePrev = if (iPosition > 0) {
                    val fMoved = cursor.moveToPrevious()
                    cursor.getString(iGroupName).also { if (fMoved) cursor.moveToNext() }
                } else groupName
                // Row 0 always shows its group name.
                if (iPosition != 0 && Db.equalsObjects(groupNamePrev, groupName)) {
                    separator.visibility = View.GONE
                } else {
                    separator.text = groupName
                    separator.visibility = View.VISIBLE
                    separator.setTextColor(Color.BLACK)
                }
            } else separator.visibility = View.GONE
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    /**
     * Finds the first row of the chosen group with a binary search over the main cursor and moves
     * the list there through mPosition and setOnChanged; nothing happens if the group is not
     * found.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        mGroupingAdapter?.let { _ ->
            mCursorGrouping?.let { cursor ->
                if (cursor.moveToPosition(position)) {
                    val groupId = cursor.getObject("_id")
                    if (groupId != null) {
                        navigateToGroupRecursive(mCursor, groupId, 0, mCursorCnt-1).takeIf { it >= 0 }?.let {
                            mPosition = it
                            setOnChanged()}
                    }
                }
            }
        }
    }

    /**
     * The ordinals matter: toddleCheckableState cycles by ordinal.
     */
    enum class eCheckState(index: Int) {
        SINGLE(0), ALL(1), NONE(2)
    }

    /**
     * The ordinal gives how many check modes toddleCheckableState may cycle through.
     */
    enum class eCheckableState {
        INACTIVE, CHECKBOX2STATE, CHECKBOX3STATE
    }

    /**
     * Adds the sort submenu, with item id index + 1 in MENU_GROUP_ORDER, and the grouping toggle
     * when sort options exist; adds the search-mode submenu and the search-by item only when the
     * fragment has a search command.
     */
    open fun onCreateSubMenus(fragment: FragmentBase<*>, menu: Menu) {
        mOrderByDescriptor?.let { descriptor ->
            descriptor.prepareDescriptor().apply {
                menu.addSubMenu(Menu.NONE, MAgentApp.CMD_ORDER_BY, fragment.getCommandOrder(MAgentApp.CMD_ORDER_BY), "").let { subMenu ->
                    forEachIndexed { index, column ->
                        with(subMenu.add(MAgentApp.MENU_GROUP_ORDER, index + 1, Menu.NONE, column[0])) {
                            isCheckable = true
                            // With no sort row chosen yet, the first row that has a default
                            // direction becomes the chosen one.
                            if (mOrderById < 0 && column.size > 4 && (column[4] == "asc" || column[4] == "desc")) {
                                mOrderById = index
                            }
                            if (mOrderById == index)
                                isChecked = true
                        }
                    }
                    // Exclusive checking makes the sort items behave as one choice.
                    subMenu.setGroupCheckable(MAgentApp.MENU_GROUP_ORDER, true, true)
                }
                if (mfGroupingEnabled) menu.add(Menu.NONE, MAgentApp.CMD_GROUPING,
                        fragment.getCommandOrder(MAgentApp.CMD_GROUPING),
                        "Skupiny").apply {
                    isCheckable = true
                    isChecked = mfGroupingActive
                }
            }
        }
        if ((fragment.mCommands?.firstOrNull { it == MAgentApp.CMD_SEARCH }) != null) menu.addSubMenu(Menu.NONE, MAgentApp.CMD_SEARCH_MODE,
                fragment.getCommandOrder(MAgentApp.CMD_SEARCH_MODE), "").let { subMenu ->
            subMenu.add(MAgentApp.MENU_GROUP_SEARCH_MODE, MAgentApp.CMD_SEARCH_MODE_NUMERIC, Menu.NONE, "Numericky").apply {
                isCheckable = true
                isChecked = mSearchMode.mfNumeric
            }
            for (searchMode in SearchMode.values)
                // Mode item ids are ord + 1, undone by forIndex(itemId - 1) in
                // onOptionsItemSelected.
                subMenu.add(MAgentApp.MENU_GROUP_SEARCH_MODE, searchMode.ord + 1, Menu.NONE, searchMode.localizedName)
            if (mSearchByDescriptor.prepareDescriptor().size > 0) {
                menu.add(Menu.NONE, MAgentApp.CMD_SEARCH_BY,
                        fragment.getCommandOrder(MAgentApp.CMD_SEARCH_BY), "Hledat dle...")
            }
        }
    }

    /**
     * Returns false only for unknown items without a group; every other item counts as handled.
     */
    open fun onOptionsItemSelected(fragment: FragmentData<*>, item: MenuItem): Boolean {
        when (item.groupId) {
            Menu.NONE -> {
                when (item.itemId) {
                    MAgentApp.CMD_SEARCH_BY -> {
                        // Shows a multi-choice dialog of the search-by column titles, ticked for
                        // columns already in mSearchBy; OK rebuilds mSearchBy in descriptor order
                        // and reloads, cancel changes nothing.
                        mSearchByDescriptor.prepareDescriptor().takeIf { it.size > 0 }?.also { colList ->
                            val items = colList.projectionArrayListNN(0).toTypedArray<CharSequence>()
                            val option_Checked = BooleanArray(colList.size)
                            colList.forEachIndexed { index, column -> column.get(column.size - 1).let { if (it in mSearchBy) option_Checked[index] = true } }
                            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity(fragment))
                                .setTitle("Vyberte pole pro hledání")
                                .setMultiChoiceItems(items, option_Checked) { dialog, which, isChecked -> option_Checked[which] = isChecked }
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok) { dialog, which ->
                                    mSearchBy.apply {
                                        clear()
                                        colList.forEachIndexed { index, column -> if (option_Checked[index]) add(column.get(column.size - 1)) }
                                    }
                                    fragment.reloadContent(null)
                                }
                                .create().show()
                        }
                    }
                    MAgentApp.CMD_GROUPING -> {
                        // Grouping toggles, the menu check and labels item follow, and the query
                        // runs again.
                        mfGroupingActive = mfGroupingActive.not()
                        item.isChecked = mfGroupingActive
                        updateGroupingUI()
                        execAsync()
                    }
                    MAgentApp.CMD_VOICE_SEARCH -> getAppCompatActivity(fragment).recognizeVoice(
                            "Řekněte co chcete najít...") { results -> onVoiceRecognize(results) }
                    MAgentApp.CMD_SAVE -> updateCheckedItems(fragment)
                    else -> return false
                }
            }
            // Item id 0 calls setOrderBy with index -1 and ascending order, which picks the
            // descriptor's default row; grouping is then switched off even if that row turned it
            // on.
            MAgentApp.MENU_GROUP_ORDER -> if (item.itemId == 0) {
                setOrderBy(-1, true)
                mfGroupingActive = false
                item.isChecked = true
                updateGroupingUI()
                execAsync()
            } else {
                // Other items map to row itemId - 1; asc is left null, so picking the current row
                // again reverses the direction.
                val fChecked = item.isChecked.not()
                if (mOrderByDescriptor != null) {
                    item.isChecked = fChecked
                    setOrderBy(item.itemId - 1, null)
                    execAsync()
                }
            }
            // The numeric toggle only flips the flag and the keyboard, without a new query;
            // choosing a mode keeps the current numeric flag and runs the query again.
            MAgentApp.MENU_GROUP_SEARCH_MODE -> {
                with(item.itemId) {
                    val fPreviousModeNumeric = mSearchMode.mfNumeric
                    if (MAgentApp.CMD_SEARCH_MODE_NUMERIC == this) {
                        val numericSearch = !fPreviousModeNumeric
                        mSearchMode.mfNumeric = numericSearch
                        setSearchBoxNumeric(numericSearch)
                    } else {
                        mSearchMode = SearchMode.forIndex(this - 1)
                        mSearchMode.mfNumeric = fPreviousModeNumeric
                        execAsync()
                    }
                }
            }
            else -> { }
        }
        return true
    }

    /**
     * Sets mOrderBy, the grouping columns, mOrderById and the direction from a descriptor row;
     * does nothing without mOrderByDescriptor.
     */
    protected fun setOrderBy(_index: Int, _asc: Boolean?) {
        var index = _index
        var asc = _asc
        if (mOrderByDescriptor != null) {
            val descriptor = mOrderByDescriptor.prepareDescriptor()
            // A negative index picks the first row with more than four elements and, when asc is
            // null, its "asc"/"desc" value; with no such row index 1 is used.
            if (index < 0 && descriptor.size > 0) {
                for (pair in descriptor.withIndex()) {
                    if (pair.value.size > 4) {
                        if (asc == null) {
                            if (pair.value[4] == "desc") {
                                asc = false
                            } else if (pair.value[4] == "asc") {
                                asc = true
                            }
                        }
                        index = pair.index
                        break
                    }
                }
                if (index < 0) index = 1
            }
            if (index >= 0 && index < descriptor.size) {
                descriptor[index].let {
                    if (it.size >= 2) {
                        // Splits the order fields on commas, keeping "#," as a comma inside one
                        // field: "coalesce(a#,b),c" gives "coalesce(a,b)" and "c".
                        val queryOrder = it[1].replace("#,", "COMMA_PLACEHOLDER").split(",".toRegex()).toTypedArray()
                        for (i in queryOrder.indices) queryOrder[i] = queryOrder[i].replace("COMMA_PLACEHOLDER", ",")
                        // With no direction given, a different row starts with its default
                        // (descending only for "desc"), and the same row again gets the opposite
                        // of the current direction.
                        if (asc == null) asc = if (index != mOrderById) {
                            it.size <= 4 || it[4] != "desc"
                        } else if (index == mOrderById) {
                            !mfOrderByAscending
                        } else mfOrderByAscending
                        mOrderBy = null
                        // Fields not ending in " asc" or " desc" get " collate localized" and the
                        // direction: row "name,surname" ascending gives "name collate localized
                        // asc,surname collate localized asc".
                        queryOrder.forEach { fieldDirect ->
                            mOrderBy = "${if (mOrderBy.isnull()) "" else "$mOrderBy,"}${Db.replaceDateTimeFmt(fieldDirect)}" +
                                    if (fieldDirect.endsWith(" asc") || fieldDirect.endsWith(" desc")) ""
                                    else " collate localized ${if (asc!!) "asc" else "desc"}"
                        }
                        // Rows with fewer than four elements, null group expressions or
                        // "noDefaultGroup" turn grouping off.
                        if (it.size < 4 || isAnyNull(it[2], it[3]) || (it.size >= 7 && it[6] == "noDefaultGroup")) {
                            mGroupingCol = ""
                            mfGroupingActive = false
                        } else {
                            mGroupingCol = "${Db.replaceDateTimeFmt(it[2])} as $FIELD_GROUP," +
                                    "${Db.replaceDateTimeFmt(it[3])} as $GROUPNAME, "
                            mfGroupByInnerQuery = it.size > 5 && it[5] == "inner"
                            mfGroupingActive = true
                            updateGroupingUI()
                        }
                    } else {
                        mOrderBy = null
                        mGroupingCol = null
                    }
                }
            } else {
                // An index outside the descriptor clears ordering and grouping columns; the index
                // is still stored below.
                mOrderBy = null
                mGroupingCol = null
            }
            mOrderById = index
            if (asc != null) mfOrderByAscending = asc
        }
    }

    /**
     * The listener gets the search and labels open and close events.
     */
    fun setSearchViewListenersFor(fragment: ActionItemListener) {
        mActionItemListener = fragment
    }
    /**
     * Every method has an empty default, so implementers override only the events they need.
     */
    interface ActionItemListener {
        fun onSearchOpened() {}
        fun onSearchClosed() {}
        fun onLabelsOpened() {}
        fun onLabelsClosed() {}
    }
    override fun onQueryTextSubmit(query: String): Boolean {
        // Submitting is handled the same as typing.
        return onQueryTextChange(query)
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // A query runs only when the text really changes, so repeated calls with the same text
        // cost nothing.
        if (!Db.equalsObjects(mSearchText, newText)) {
            mSearchText = newText; execAsync()
        }
        return true
    }

    /**
     * Binary search over rows ordered by _group in the current direction, then a walk back to the
     * first row of the matching group. Returns -1 when the cursor is null, the row cannot be
     * reached, or an IllegalArgumentException is raised.
     */
    protected fun navigateToGroupRecursive(c: Cursor?, id: Any, from: Int, to: Int): Int {
        var iPos = (from + to) / 2
        if (c != null) {
            try {
                if (c.moveToPosition(iPos)) {
                    val idBuf = c.getObject(FIELD_GROUP)
                    val result = Db.compareObjects(idBuf, id)
                    if (from < to && result != 0) {
                        // For ascending order a row group greater than the target sends the search
                        // to the lower half; for descending order to the upper half.
                        return if ((result > 0) xor mfOrderByAscending)
                            navigateToGroupRecursive(c, id, iPos + 1, to)
                        else
                            navigateToGroupRecursive(c, id, 0, iPos - 1)
                    }
                    if (iPos == 0 && result == 0) return iPos
                    // walk back to the first row of the group
                    while (c.moveToPrevious()) {
                        val testResult = Db.compareObjects(id, c.getObject(FIELD_GROUP))
                        // Stops once the previous row is in an earlier group in sort order and
                        // returns the row after it.
                        if ((mfOrderByAscending && testResult > 0) || (!mfOrderByAscending && testResult < 0)) return iPos
                        iPos = c.position
                        if (iPos <= 0) return iPos
                    }
                }
            } catch (e: IllegalArgumentException) {
            }
        }
        return -1
    }
    /**
     * The low four bits of a stored value pick the mode by ord and bit 0x10 marks numeric input;
     * forIndex always builds a new instance, so setting mfNumeric on mSearchMode leaves the shared
     * values array untouched.
     */
    abstract class SearchMode private constructor(val ord: Int, val localizedName: String, var mfNumeric: Boolean = false) {
        companion object {
            val values = arrayOf(FullText(), Prefix(), Exact())
            /**
             * For example 17 gives Prefix with numeric on; any low value other than 1 or 2 gives
             * FullText.
             */
            fun forIndex(ordinal: Int) = when (ordinal and 0xf) {
                1 -> Prefix()
                2 -> Exact()
                else -> FullText()
            }.also { searchMode -> searchMode.mfNumeric = (ordinal and 0xf0) > 0 }
        }
        class FullText : SearchMode(0, "Fulltextově")
        class Prefix : SearchMode(1, "Od začátku")
        class Exact : SearchMode(2, "Přesná shoda")
        val getOrdinal get() = ord + (if (mfNumeric) 0x10 else 0)
        /**
         * Menu title for the current mode, with " (Num)" when numeric input is on.
         */
        val getName get() = "$localizedName${if (mfNumeric) " (Num)" else ""}"
    }

}
