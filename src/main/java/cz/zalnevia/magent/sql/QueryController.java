/*
 * Builds the SQL for a list screen from a base query with placeholders, the typed search text, an
 * optional stored filter, and an order-by descriptor that can also add grouping columns. It runs
 * that SQL and stores the main and grouping cursors in the listener's task. It also wires the
 * search action view, the group spinner and the filter and order menus to that state, and keeps
 * the state across a Bundle or SharedPreferences. setOrderBy has to run before getQuery, because
 * getQuery only reads mOrderBy, mGroupingCol and mfGroupByInnerQuery, and only setOrderBy derives
 * them from the descriptor. The nested FragmentFilter keeps per-key filter choices in tblFilter
 * and tblFilterDetail, and prepareFilter turns them into the in / not in clauses that getQuery
 * adds.
 */
package cz.zalnevia.magent.sql;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import cz.zalnevia.magent.Config;
import cz.zalnevia.magent.EtcKt;
import cz.zalnevia.magent.R;
import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.core.Collation;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.fragment.FragmentListBase;
import cz.zalnevia.magent.fragment.FragmentViewPagerIndicatorBase;
import cz.zalnevia.magent.settings.ActivitySettings;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Šachtička komunikující s databází:
 * vytvoří dotaz od externích vstupů (hledaný výraz, vybraný filtr atd.),
 * řídí grupping.
 */
@SuppressWarnings("unused")
public class QueryController implements MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener
		, AdapterView.OnItemSelectedListener
{

	/**
	 * Keys shared by the Bundle, the SharedPreferences and the task's cursor map. loadState reads
	 * many of them, but saveState and savePersistentData write only the five user-changeable ones.
	 * The structural keys such as TABLE_NAME or ORDER must therefore come from the caller's
	 * arguments.
	 */
	public static final String
			SEARCH      = "search"
		, TABLE_NAME  = "table_name"
		, QUERY       = "query"
		, FILTER_KEY  = "filter_key"
		, FILTER_CLASS      = "filter_class"
		, FILTER      = "filter"
		, FILTER_ACTIVE     = "filter_active"
		, SEARCH_TEXT       = "search_text"
		, ORDER       = "order"
		, ARGS        = "args"
		, ORDERBY_ID  = "orderby_id"
		, ORDERBY_ASCENDING = "orderby_ascending"
		, GROUPING_ACTIVE   = "grouping_active"
		, STATIC_FILTER     = "static_filter"
		, CURSOR_MAIN       = "cursor_main"
		;

	/**
	 * FIELD_GROUP is the alias that mGroupingCol gives the group key, and navigateToGroupRecursive
	 * reads it back by that name. CURSOR_GROUPING is the task key of the cursor that holds the
	 * distinct groups.
	 */
	protected static final String
        _CHECK       = "_check"
     ,  FIELD_GROUP  = "_group"
	 ,  CURSOR_GROUPING = "cursor_grouping";

	/* member fields */
	public Class<?> mCtxFilterEditor = null;
    /**
     * mSearch is a semicolon-separated list of searched columns, and getQuery splits it on ';'.
     * mFilterKey selects rows in tblFilter. mFilterDescriptor is only tested for being non-empty,
     * to decide whether the filter menu items appear.
     */
    public String // parametry sestavení dotazu
		  mTableName
		, mSearch
		, mFilterKey
		, mFilterDescriptor = null
		;
	/**
	 * Base SQL, which may contain the $SET$, $OR_EXP$, $AND_EXP$, $WHERE_EXP$, $EXP$, $FILTER$,
	 * $ORDER_BY$ and $GROUP_COL$ placeholders that getQuery fills.
	 */
	protected String mQuery;

    /**
     * When true and mFilterKey is set, getQuery adds the clause built by
     * FragmentFilter.prepareFilter.
     */
    public boolean mfFilterActive = false;

    /* Stavy sloupců pro řazení výpisu. */
	public String mOrderByDescriptor = null;
	/**
	 * Finished order-by text built by setOrderBy, for example "name collate localized asc". A null
	 * or empty value adds no ordering.
	 */
	public String mOrderBy           = null;
	/**
	 * Index into the parsed order descriptor; -1 means none has been chosen yet. The menu item ids
	 * for this list are this index plus one.
	 */
	public int    mOrderById         = -1;
	public boolean mfOrderByAscending = true;

	public boolean mfGroupingEnabled = true;    // povoluje položku "Skupiny" v menu
	/**
	 * While true and mGroupingCol is non-empty, group columns are added to the main query and a
	 * second query of distinct groups is run.
	 */
	public boolean mfGroupingActive  = false;
	/**
	 * Text placed after "select", for example "x as _group,y as _groupname, ". It is an empty
	 * string when the chosen descriptor entry has fewer than four fields, and null when the chosen
	 * index is out of range.
	 */
	public String  mGroupingCol      = null;
	public SimpleCursorAdapter mGroupingAdapter = null;   // navazuje na cursor_grouping
	/**
	 * Both items stay null until onCreateOptionsMenuItems creates them, and the other methods
	 * check or use them after that point.
	 */
	protected MenuItem mActionItemSearch;
	protected MenuItem mActionItemLabels;

	/**
	 * Current search text; onQueryTextChange turns an empty string into null.
	 */
	protected String   mSearchText = null;
	/**
	 * Created on first use in onQueryTextChange and then reused, so that removeCallbacks can
	 * cancel a search that is still pending.
	 */
	Handler mDelayedSearchHandler  = null;
	Runnable mDelayedSearch        = null;
	/**
	 * Set by setOrderBy when descriptor field 5 is "inner". getQuery then wraps the whole query
	 * instead of inserting columns after its select.
	 */
	public boolean mfGroupByInnerQuery;
	/**
	 * Substituted for $FILTER$ in the base query; it can be set only through the STATIC_FILTER
	 * bundle key.
	 */
	protected String mStaticFilter;

	/**
	 * Source of the task that holds the cursors, of the hosting activity, and of the scroll target
	 * for group navigation.
	 */
	public QueryControllerListener mListener;

	/***** rozhraní k Activity *****/
	// .ctor
	public QueryController(QueryControllerListener listener) {
		mListener = listener;
	}

	// .ctor
	public QueryController(QueryControllerListener listener, String tableName,
	                       String query, String search) {
		mListener = listener;
		mTableName = tableName;
		mQuery = query;
		mSearch = search;
	}

	// .ctor
	public QueryController(QueryControllerListener listener, String tableName,
	                       String query, String search,
	                       String orderBy
	) {
		mListener = listener;
		mTableName = tableName;
		mQuery = query;
		mSearch = search;
		// The descriptor is stored but not parsed here, so mOrderBy stays null until loadState,
		// loadPersistentData or a menu choice calls setOrderBy.
		mOrderByDescriptor = orderBy;
	}

	// .ctor
	public QueryController(QueryControllerListener listener, String tableName,
	                       String query, String search,
						   String filterKey, String filterDescriptor, String orderBy,
						   Class<?> filterEditor)
	{
		mListener = listener;
		mTableName = tableName;
		mQuery = query;
		mSearch = search;
		mFilterKey = filterKey;
		mFilterDescriptor = filterDescriptor;
		mOrderByDescriptor = orderBy;
		mCtxFilterEditor = filterEditor;
	}

	/**
	 * Each key overwrites its field only when present, so values set by a constructor survive an
	 * empty bundle. The ordering is restored after the flags it depends on have been read.
	 */
	@SuppressWarnings("unchecked")
	public void loadState(Bundle fromBundle) {
		if (fromBundle.containsKey(TABLE_NAME)) {
			mTableName = fromBundle.getString(TABLE_NAME);
		}
		if (fromBundle.containsKey(QUERY)) {
			mQuery = fromBundle.getString(QUERY);
		}
		if (fromBundle.containsKey(SEARCH)) {
			mSearch = fromBundle.getString(SEARCH);
		}
		if (fromBundle.containsKey(FILTER)) {
			mFilterDescriptor = fromBundle.getString(FILTER);
		}
		if (fromBundle.containsKey(FILTER_KEY)) {
			mFilterKey = fromBundle.getString(FILTER_KEY);
		}
		if (fromBundle.containsKey(ORDER)) {
			mOrderByDescriptor = fromBundle.getString(ORDER);
		}
		if (fromBundle.containsKey(FILTER_CLASS)) {
			mCtxFilterEditor = (Class<?>) fromBundle.getSerializable(FILTER_CLASS);
		}
		if (fromBundle.containsKey(SEARCH_TEXT)) {
			mSearchText = fromBundle.getString(SEARCH_TEXT);
		}

		// The filter flag is restored only when a filter descriptor is known, so a stray
		// FILTER_ACTIVE cannot switch on a filter for a screen that has none.
		if (mFilterDescriptor != null && fromBundle.containsKey(FILTER_ACTIVE))
			mfFilterActive = fromBundle.getBoolean(FILTER_ACTIVE);

		if (fromBundle.containsKey(STATIC_FILTER))
			mStaticFilter = fromBundle.getString(STATIC_FILTER);

		if (mOrderByDescriptor != null) {
			if (fromBundle.containsKey(ORDERBY_ASCENDING))
				mfOrderByAscending = fromBundle.getBoolean(ORDERBY_ASCENDING);
			// A saved index is restored with the saved direction. When no index was saved, -2 lets
			// setOrderBy choose the first descriptor entry that has more than four fields, or
			// entry 0.
			if (fromBundle.containsKey(ORDERBY_ID))
				setOrderBy(mOrderById = fromBundle.getInt(ORDERBY_ID), mfOrderByAscending);
			else setOrderBy(-2,null);
		}
		// Read after setOrderBy, because setOrderBy resets mfGroupingActive from the descriptor;
		// reading it here keeps the user's saved choice.
		if (fromBundle.containsKey(GROUPING_ACTIVE))
			mfGroupingActive = fromBundle.getBoolean(GROUPING_ACTIVE);
	}

	/**
	 * Writes only the state the user can change; the query, table and descriptors are expected
	 * back from the constructor or the caller's arguments.
	 */
	public void saveState(Bundle toBundle) {
		toBundle.putString(SEARCH_TEXT, mSearchText);
		toBundle.putBoolean(FILTER_ACTIVE, mfFilterActive);
        toBundle.putInt(ORDERBY_ID, mOrderById);
        toBundle.putBoolean(ORDERBY_ASCENDING, mfOrderByAscending);
		toBundle.putBoolean(GROUPING_ACTIVE, mfGroupingActive);
	}

	/**
	 * Unlike loadState, the order is not guarded by a descriptor check, so mOrderById is assigned
	 * even when setOrderBy returns early for lack of a descriptor.
	 */
	@SuppressWarnings("unchecked")
	public void loadPersistentData(SharedPreferences prefs) {
		if (prefs.contains(SEARCH_TEXT))
			mSearchText = prefs.getString(SEARCH_TEXT, "");
		if (prefs.contains(FILTER_ACTIVE))
			mfFilterActive = prefs.getBoolean(FILTER_ACTIVE, false);
        if (prefs.contains(ORDERBY_ASCENDING))
            mfOrderByAscending = prefs.getBoolean(ORDERBY_ASCENDING, true);
        if (prefs.contains(ORDERBY_ID))
            setOrderBy(mOrderById = prefs.getInt(ORDERBY_ID, 0), mfOrderByAscending);
		// Grouping is read last for the same reason as in loadState: the setOrderBy call above
		// overwrites it.
		if (prefs.contains(GROUPING_ACTIVE))
			mfGroupingActive = prefs.getBoolean(GROUPING_ACTIVE, true);
	}

	public void savePersistentData(SharedPreferences.Editor prefsEditor) {
		prefsEditor.putString(SEARCH_TEXT, mSearchText);
		prefsEditor.putBoolean(FILTER_ACTIVE, mfFilterActive);
        prefsEditor.putInt(ORDERBY_ID, mOrderById);
        prefsEditor.putBoolean(ORDERBY_ASCENDING, mfOrderByAscending);
		prefsEditor.putBoolean(GROUPING_ACTIVE, mfGroupingActive);
	}

	/**
	 * A string id such as "15:3" is cut to the part before the first colon, giving "15", before
	 * the lookup. Without a table name the method returns null.
	 */
	public String getRowstat(Object rowid) {
		if (rowid instanceof String) {
			String[] splits = ((String)rowid).split(":");
			if (splits.length > 0) {
				rowid = splits[0];
			}
		}
		if (mTableName == null)
			return null;
		String sql = "select ROWSTAT from " + mTableName
				+ " where sqlite_rowid=?";
		return Db.fetchStringNotNull(sql, String.valueOf(rowid));
	}

	public void deleteRow(Object rowid) {
		Db.delete(mTableName, "sqlite_rowid=?", String.valueOf(rowid));
	}

	/********************* ACTION BAR ********************************/
	public void enableOptionsMenu(boolean fEnable) {
		mActionItemSearch = null;
	}

	/**
	 * The grouping spinner shows the _groupname column of the grouping cursor in
	 * android.R.id.text1.
	 */
	static private final String[] sGroupingColumns = new String[] { "_groupname" };
	static private final int[]    sGroupingBinds   = new int[]    { android.R.id.text1 };

	public void onCreateOptionsMenuItems(Menu menu, int actions) {
		// The mask 0xefffffff clears the 0x10000000 bit, so a command that carries that bit still
		// matches its case.
		switch (actions & 0xefffffff) {
			case MAgentApp.CMD_SEARCH:
				if (isActionEnabled(MAgentApp.CMD_SEARCH)) {
					mActionItemSearch = menu.add(0, MAgentApp.CMD_SEARCH, 0, "Hledat");
					mActionItemSearch.setIcon(MAgentApp.isThemeLight
							? R.drawable.ic_search_black_32dp : R.drawable.ic_search_white_32dp);
					mActionItemSearch.setActionView(R.layout.collapsible_edittext);
					mActionItemSearch.setShowAsAction(
							          MenuItem.SHOW_AS_ACTION_ALWAYS);
					SearchView searchView = (SearchView) mActionItemSearch.getActionView();
					// Text left from a previous session is put back into the view, and the view is
					// expanded so the user sees the active search.
					if (!Db.isDBFNull(mSearchText)) {
						searchView.setQuery(mSearchText, false);
						searchView.setIconified(false);
					}
					searchView.setOnQueryTextListener(this);
					mActionItemSearch.setOnActionExpandListener(this);
				}
				break;
			case MAgentApp.CMD_LABELS: {
				if (isActionEnabled(MAgentApp.CMD_LABELS)) {
					mActionItemLabels = menu.add(0, MAgentApp.CMD_LABELS, 0, "Vybrat Skupinu");
					mActionItemLabels.setIcon(MAgentApp.isThemeLight
							? R.drawable.ic_labels_light
							: R.drawable.ic_labels_dark);
					mActionItemLabels.setActionView(R.layout.collapsible_spinner);
					// The group spinner is visible and usable only while grouping is active;
					// updateGroupingUI keeps this in step later.
					mActionItemLabels.setEnabled(mfGroupingActive);
					mActionItemLabels.setVisible(mfGroupingActive);
					mActionItemLabels.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
							| MenuItem.SHOW_AS_ACTION_ALWAYS);
					Spinner spinner = (Spinner) mActionItemLabels.getActionView();

					// The task may not exist yet when the menu is built, so the adapter can start
					// with a null cursor that notifyDatasetChanged replaces later.
					SQLiteTask task = mListener.getTask();
					Cursor cursorGroup = task != null
							? task.getCursor(CURSOR_GROUPING)
							: null;
					mGroupingAdapter = new SimpleCursorAdapter(mListener.getAppCompatActivity()
							, android.R.layout.simple_spinner_item
							, cursorGroup
							, sGroupingColumns, sGroupingBinds, 0);
					mGroupingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(mGroupingAdapter);
					spinner.setOnItemSelectedListener(this);
					mActionItemLabels.setOnActionExpandListener(this);
				}
				break;
			}
		}
	}

	/**
	 * Filter items appear only when both a filter descriptor and an editor class are known. The
	 * order submenu gets one checkable item per descriptor entry, with ids starting at 1.
	 */
	public void onCreateFilterAndGroupingMenu(Menu menu) {
		// submenu pro filter a řazení
		if (!Db.isDBFNull(mFilterDescriptor) && mCtxFilterEditor != null) {
			MenuItem item = menu.add(0, MAgentApp.CMD_FILTER_ACTIVE, 0, "Filtrovat");
			item.setCheckable(true);
			item.setChecked(mfFilterActive);
			menu.add(0, MAgentApp.CMD_FILTER_SETTINGS, 0, "Filtr");
		}
		if (mOrderByDescriptor != null) {
			int i = 0;
			ArrayList<String[]> orderByDefs = Db.prepareDescriptor(mOrderByDescriptor);
			SubMenu sub = menu.addSubMenu(0, MAgentApp.CMD_ORDER_BY, 1, "");
			for (String[] orderBy : orderByDefs) {
				MenuItem orderByItem = sub.add(MAgentApp.MENU_GROUP_ORDER, 1+i, 0, orderBy[0]);
				orderByItem.setCheckable(true);
				// výchozí řazení je prvek s explicítním atributem asc/desc
				if (mOrderById < 0 && orderBy.length > 4 && (orderBy[4].equals("asc") || orderBy[4].equals("desc")))
					mOrderById = i;
				if (mOrderById == i)
					orderByItem.setChecked(true);
				++i;
			}
			sub.setGroupCheckable(MAgentApp.MENU_GROUP_ORDER, true, true);
			// The grouping toggle is added only when an order descriptor exists, since group
			// columns come from the chosen order entry.
			if (mfGroupingEnabled) {
				MenuItem item = menu.add(0, MAgentApp.CMD_GROUPING, 0, "Skupiny");
				item.setCheckable(true);
				item.setChecked(mfGroupingActive);
			}
		}
	}

	/**
	 * Only top-level items are walked. Grouping can be toggled only once an order is chosen, and
	 * the order title shows the chosen entry and its direction, for example "Řadit - Name a<z".
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			switch (item.getItemId()) {
				case MAgentApp.CMD_GROUPING:
					item.setEnabled(mOrderById >= 0);
					item.setChecked(mfGroupingActive);
					break;
				case MAgentApp.CMD_ORDER_BY:
					if (mOrderById < 0)
						item.setTitle("Řadit");
					else item.setTitle(
						"Řadit - " + Db.prepareDescriptor(mOrderByDescriptor).get(mOrderById)[0]
							+ (mfOrderByAscending ? " a<z" : " z>a"));
					break;
			}
		}
	}

	/**
	 * Search needs a list of searched columns, and the group spinner needs an order descriptor.
	 */
	public boolean isActionEnabled(int action) {
		switch (action) {
			case MAgentApp.CMD_SEARCH:
				return mSearch != null;
			case MAgentApp.CMD_LABELS:
				return mOrderByDescriptor != null;
		}
		return false;
	}

	/**
	 * With true, the current grouping cursor is taken from the task. With false, the adapter is
	 * detached by passing null. The replaced cursor is closed unless it is the same one or is
	 * already closed, and nothing happens unless grouping is active and an adapter exists.
	 */
	public void notifyDatasetChanged(boolean fNewCursor) {
		Cursor cursor = fNewCursor
						? mListener.getTask().getCursor(CURSOR_GROUPING)
						: null;
		SimpleCursorAdapter ad = null;
		if (   (   mfGroupingActive
				&& null != (ad = mGroupingAdapter)
				)) {
			Cursor before = ad.swapCursor(cursor);
			if (before != null && before != cursor && !before.isClosed())
				before.close();
		}
	}

	/**
	 * Grouping mode needs both the flag and a chosen order. When the mode ends, the expanded
	 * spinner is collapsed before the item is hidden.
	 */
	protected void updateGroupingUI() {
		if (mActionItemLabels == null)
			return;
		boolean fGroupingMode = this.mfGroupingActive && mOrderById >= 0;
		if (   !fGroupingMode
			&& mActionItemLabels.isActionViewExpanded()
			)
			mActionItemLabels.collapseActionView();
		mActionItemLabels.setEnabled(fGroupingMode);
		mActionItemLabels.setVisible(fGroupingMode);
	}

	/**
	 * Shows the row's group name in its separator when the row starts a new group, judged by
	 * comparing it with the previous row. For groups A, A, B this shows separators at positions 0
	 * and 2. For rows after the first, the cursor is left one row back.
	 */
	public void manageGroupingSeparator(View itemLayout, Cursor csrItem) {
		TextView separator = (TextView) itemLayout.findViewById(R.id.separator);
		if (separator != null) {
			boolean fSetVisible = false;
			String label = "";
			if (mfGroupingActive) {
				int column = csrItem.getColumnIndex("_groupname");
				if (column >= 0) {
					String groupCur = csrItem.getString(column);
					int pos = csrItem.getPosition();
					String groupBefor = groupCur;
					if (pos > 0) {
						csrItem.moveToPrevious();
						groupBefor = csrItem.getString(column);
					}
					if (pos == 0 || !Db.equals(groupBefor, groupCur)) {
						fSetVisible = true;
						label = groupCur;
						if (MAgentApp.isThemeLight) {
							separator.setTextColor(Color.BLACK);
						}
						else {
							separator.setTextColor(Color.BLACK);
						}
					}
				}
			}
			if (fSetVisible) {
				separator.setText(label);
				separator.setVisibility(View.VISIBLE);
			} else {
				separator.setVisibility(View.GONE);
			}
		}
	}

	// Menu items, row context menu a akční tlačítko
	public boolean onOptionsItemSelected(MenuItem item) {
		// Group 0 holds plain commands, and MENU_GROUP_ORDER holds the order submenu items built
		// in onCreateFilterAndGroupingMenu.
		int group = item.getGroupId();
		switch (group) {
			// handle items command group 0
			case 0:
				switch (item.getItemId()) {
	                case MAgentApp.CMD_GROUPING:
		                // Flipping the flag changes which columns getQuery adds, so the task is
		                // run again straight away.
		                mfGroupingActive = !mfGroupingActive;
						item.setChecked(mfGroupingActive);
						updateGroupingUI();
		                mListener.getTask().execute();
	                    return true;
		            case MAgentApp.CMD_FILTER_ACTIVE:
						mfFilterActive  = !mfFilterActive;
						item.setChecked(mfFilterActive);
                        mListener.getTask().execute();
                        return true;
                    case MAgentApp.CMD_FILTER_SETTINGS:
                        if (mCtxFilterEditor != null) {
	                        // After the editor starts, the cursors are dropped and the task is
	                        // marked not executed, so the query runs again from the start when the
	                        // user returns. The filter is switched on because the user has just
	                        // edited it.
	                        ActivityFragmentHost.Companion.startActivity(mListener.getAppCompatActivity(), mCtxFilterEditor);
	                        // postaráme se o to, aby po návratu se query znovu řídila od začátku
	                        mListener.notifyDatasetChanged(false);
	                        setCursors(null, null);
	                        mListener.getTask().mfExecuted = false;
                            mfFilterActive = true;
                        }
                        return true;
	                default:
						return false;
				}
			// handle items order-by group 1
			case MAgentApp.MENU_GROUP_ORDER:
				// Ids 1 to n map to descriptor index id-1. An item with id 0 resets to the default
				// order and switches grouping off.
				if (item.getItemId() != 0) {
					boolean ascending = !item.isChecked();
					if (mOrderByDescriptor != null) {
						item.setChecked(ascending);
						// A null direction lets setOrderBy decide. Choosing the entry that is
						// already current flips its direction, and choosing another entry takes
						// that entry's default; for example, picking entry 2 twice gives its
						// default direction and then the reverse.
						setOrderBy(item.getItemId()-1, null);
						mListener.getTask().execute();
					}
				}
				else {
					setOrderBy(-1, true);
					mfGroupingActive = false;
					item.setChecked(true);
					updateGroupingUI();
					mListener.getTask().execute();
				}
                return true;
			default:
				break;
		}
		return false;
	}

    /**
     * Nastaví metaparametry pro řazení výpisu.
     *
     * @param id        pořadí v kolekci použitého descriptoru
     * @param ascending pro nastavení explicitního přepínače řazení; null = dopočítat
     */
    protected void setOrderBy(int id, Boolean ascending) {
		if (mOrderByDescriptor == null)
			return;
		// Each descriptor entry is a field array. Field 0 is the title, 1 the order columns, 2 and
		// 3 the group key and group name expressions, 4 asc or desc, 5 "inner", and 6
		// "noDefaultGroup".
		ArrayList<String[]> orderByDefs = Db.prepareDescriptor(mOrderByDescriptor);
		// A negative id picks the first entry with more than four fields and takes its direction
		// when none was given. For entries [Name, n, g, gn] and [Date, d, g, gn, desc], the result
		// is id 1 with ascending false. If no entry qualifies, entry 0 is used.
		if (id < 0 && orderByDefs.size() > 0) {
			int i = 0;
			for (String[] orderByDef : orderByDefs) {
				if (orderByDef.length > 4) {
					if (ascending == null) {
						if (orderByDef[4].equals("desc"))
							ascending = false;
						else if (orderByDef[4].equals("asc"))
							ascending = true;
					}
					id = i;
					break;
				}
				++i;
			}
			if (id < 0)
				id = 0;
		}
		if (id >= 0 && id < orderByDefs.size()) {
			String[] order = orderByDefs.get(id);
			// "#," stands for a comma that belongs inside one term, so "a,b#,c" splits into "a"
			// and "b,c".
			String[] orderBys = order[1].replace("#,", "COMMA_PLACEHOLDER").split(",");
			for (int i = 0; i < orderBys.length; ++i) {
				orderBys[i] = orderBys[i].replace("COMMA_PLACEHOLDER", ",");
			}
			// With no direction given, a newly chosen entry uses its descriptor default and the
			// same entry toggles the current direction.
			if (ascending == null) {	// vypočítaj přepínač asc,desc;
				if (id != mOrderById) // jiné řazení: výchozí směr z descriptoru
					ascending = (order.length > 4 && order[4].equals("desc")) ? false : true;
				else if (id == mOrderById)    // je-li id stejné
					ascending = !mfOrderByAscending; //		vezmi obrácenou hodnotu
				else
					ascending = mfOrderByAscending; //		vezmi výchozí hodnotu
			}
			mOrderBy = null;
			for (String s : orderBys) {
				// Terms are joined with commas after date-format replacement. A term without its
				// own asc or desc gets localized collation and the computed direction, so "name"
				// ascending becomes "name collate localized asc".
				mOrderBy = ((Db.isDBFNull(mOrderBy)) ? "" : mOrderBy + ",") + Db.replaceDateTimeFmt(s);
				if (!s.endsWith(" asc") && !s.endsWith(" desc")) // není-li směr uveden, přidáme lokalizované řazení
					mOrderBy += " collate localized " + (ascending ? "asc" : "desc");
			}
			// With fields 2 and 3 set to x and y, this gives "x as _group,y as _groupname, ". The
			// trailing comma and space let the original select list follow.
			mGroupingCol = (order.length < 4) ? "" : Db.replaceDateTimeFmt(order[2]) + " as _group," + Db.replaceDateTimeFmt(order[3]) + " as _groupname, ";
            mfGroupByInnerQuery = (order.length > 5) && order[5].equals("inner");
			mfGroupingActive = true;
			// && binds tighter than ||, so grouping turns off when the entry has fewer than four
			// fields, or when it has a seventh field equal to "noDefaultGroup". Otherwise each
			// successful call turns grouping on.
			if (   order.length < 4 || order.length > 6
				&& order[6].equals("noDefaultGroup")
				)
			{
				mfGroupingActive = false;
			}
			updateGroupingUI();
		}
		else {
			// An index outside the descriptor clears both the ordering and the grouping column, so
			// getQuery adds neither.
			mOrderBy = null;
			mGroupingCol = null;
		}
        // The index is stored even when it is out of range, while the direction stays unchanged
        // when it could not be decided.
        mOrderById = id;
		if (ascending != null)
	        this.mfOrderByAscending = ascending;
    }

	/* inteface OnQueryTextListener; vstup hledaného výrazu */
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting is handled exactly like a text change, which includes the delay.
		return onQueryTextChange(query);
	}
	@Override
	public boolean onQueryTextChange(String newText) {
		// An empty string is turned into null, so clearing the field compares equal to "no search"
		// and schedules nothing.
		if (Db.isDBFNull(newText))
			newText = null;
		if (!Db.equals(mSearchText, newText)) {
			mSearchText = newText;
			// skladba vyhledávacího řetězce proběhne v query builderu
			if (mDelayedSearchHandler == null)
				mDelayedSearchHandler = new Handler();
			if (mDelayedSearch == null) {
				// The runnable reads the text from the view when it runs, so the latest keystroke
				// wins. It then runs the task's query and its post-processing directly, on the
				// thread that created the handler.
				mDelayedSearch = new Runnable() {
					@Override
					public void run() {
						SearchView searchView = (SearchView) mActionItemSearch.getActionView();
						mSearchText = searchView.getQuery().toString();
						SQLiteTask task = mListener.getTask();
						task.onPostExecute(task.doInBackground());
					}
				};
			}
			// zpoždění podle velikosti výsledku, 200 až 1000 ms
			int delay = mListener.getTask().getCursor(CURSOR_MAIN).getCount() / 5;
			if (delay < 200)
				delay = 200;
			if (delay > 1000)
				delay = 1000;
			// Cancelling the pending run before posting means only the last change in a burst of
			// typing starts a query.
			mDelayedSearchHandler.removeCallbacks(mDelayedSearch);
			mDelayedSearchHandler.postDelayed(mDelayedSearch, delay);
		}
		return true;
	}

	/* interface OnActionExpandListener */
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// Only one action view is open at a time. Reopening search with text already present
		// submits that text again.
		switch (item.getItemId()) {
			case MAgentApp.CMD_SEARCH:
				if (mActionItemLabels  != null && mActionItemLabels.isActionViewExpanded())
					mActionItemLabels.collapseActionView();
				if (!Db.isDBFNull(mSearchText)) {
					SearchView searchView = (SearchView) mActionItemSearch.getActionView();
					searchView.setQuery(mSearchText, true);
				}
				break;
			case MAgentApp.CMD_LABELS:
				if (mActionItemSearch  != null && mActionItemSearch.isActionViewExpanded())
					mActionItemSearch.collapseActionView();
				break;
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Closing the search view drops the text and runs the query again without it.
		switch (item.getItemId()) {
			case MAgentApp.CMD_SEARCH:
				mSearchText = null;
				mListener.getTask().execute();
				break;
		}
		return true;
	}

	/***** VÝKONNÉ FUNKCE *****/
	public Cursor executeQuery(String... dataParameters)
	{
		return executeQuery(null, dataParameters);
	}

	/**
	 * When grouping is active, a second query lists the distinct _group and _groupname pairs of
	 * the main query's rows. It is sorted in the same direction, and because it wraps the main
	 * query it takes the same parameters. Both cursors are then stored together.
	 */
	public Cursor executeQuery(ArrayList<String> rowids, String... dataParameters) {
		String query = getQuery(rowids, dataParameters);
		String groupingQuery;
		Cursor csrGroup = null;
		if (    mfGroupingActive
				&& !Db.isDBFNull(mGroupingCol)
				&& !(groupingQuery
				= "select distinct q._group as _id, q._groupname as _groupname from (" + query + ") q"
				+ " order by _group collate localized " + (mfOrderByAscending ? "asc" : "desc")
		)
				.isEmpty()
				)
		{
			boolean dbgAnalyzeQuery = Config.mfAnalyzeQuery;
			csrGroup = Db.getDb().rawQuery(groupingQuery, dataParameters);
		}
		boolean dbgAnalyzeQuery = Config.mfAnalyzeQuery; // breakpoint toto
		Cursor csrMain = Db.INSTANCE.getCursorNotNull(query, dataParameters);
		setCursors(csrMain, csrGroup);

		return csrMain;
	}

	/**
	 * Every space-separated word must appear in a field, and any field may match. Fields a and b
	 * with text "x y" give "(a like '%x%' AND a like '%y%' OR b like '%x%' AND b like '%y%')".
	 * Single quotes are doubled, and the filter is joined with AND.
	 */
	public String getSearchString(String searchFilter,
								  String searchText, String... searchFields)
	{
		String searchString = "";
		if (   !Db.isDBFNull(searchFilter)
			|| !Db.isDBFNull(searchText)
			)
		{
			// When the accent-free search setting is on, the words lose their accents and each
			// field is wrapped by Collation.patchField, so both sides compare without accents.
			String searchStr = ActivitySettings.PreferenceFragmentApp.Companion.getFSearchNoAccent()
								? Collation.INSTANCE.removeAccents(searchText)
								: searchText;

			StringBuilder builder = new StringBuilder(256);
			// With no searched fields, only the filter, if any, reaches the result.
			if (   !Db.isDBFNull(searchStr)
				&& searchFields.length > 0
				) // je-li seznam prohledávaných polí prázdný, nevyhledáváme
			{
				String[] txtParams = searchStr.split(" ");
				builder.append("(");
				boolean fFirstField = true;
				for (String field : searchFields) {
					if (fFirstField)
						fFirstField = false;
					else
						builder.append(" OR ");
					boolean fFirstParam = true;
					for (String param : txtParams) {
						String txtParam = param.trim();
						if (!Db.isDBFNull(txtParam)) {
							if (fFirstParam)
								fFirstParam = false;
							else
								builder.append(" AND ");
							builder.append(
									ActivitySettings.PreferenceFragmentApp.Companion.getFSearchNoAccent()
										? Collation.INSTANCE.patchField(field, mTableName)
										: field);
							builder.append(" like '%");
							builder.append(txtParam.replace("'", "''"));
							builder.append("%'");
						}
					}
				}
				builder.append(")");
			}
			if (!Db.isDBFNull(searchFilter)) {
				if (builder.length() > 0)
					builder.append(" AND ");
				builder.append(searchFilter);
			}
			searchString = builder.toString();
		}
		return searchString;
	}

	public void setQuery(String query) {
		mQuery = query;
	}

	public String getQuery(String... dataParameters)
	{
		return getQuery(null, dataParameters);
	}

	/**
	 * The stored filter clause is read only while the filter is active. Without search columns,
	 * the search text is ignored and only the filter remains.
	 */
	public String getQuery(ArrayList<String> rowids, String... dataParameters)
	{
		String filter = "";
		if (mfFilterActive && mFilterKey != null) {
			filter = FragmentFilter.prepareFilter(mFilterKey);
		}
		String searchString = Db.isDBFNull(mSearch)
				? getSearchString(filter, mSearchText)
				: getSearchString(filter, mSearchText, mSearch.split(";"));
		return getQuery(searchString, mQuery, rowids, dataParameters);
	}

	private String getQuery(String searchString, String sqlQuery,
							ArrayList<String> rowids, String[] dataParameters) {
		// Date formats and functions are expanded first, and then $SET$ receives the set built
		// from rowids.
		sqlQuery = Db.replaceDateTimeFmt(sqlQuery);
		sqlQuery = Db.processFunctions(sqlQuery);
		sqlQuery = sqlQuery.replace("$SET$", MAQueryController.Companion.prepareSetString(rowids));
		// odvozené výrazy a konstanty v dotazu
		if (sqlQuery.contains("$OR_EXP$")) {
			sqlQuery = sqlQuery.replace("$OR_EXP$",
					searchString.length() > 1 ? " or " + searchString : searchString);
		} else {
			if (sqlQuery.contains("$AND_EXP$")) {
				sqlQuery = sqlQuery.replace("$AND_EXP$",
						searchString.length() > 1 ? " and " + searchString : searchString);
			} else {
				if (sqlQuery.contains("$WHERE_EXP$"))
					sqlQuery = sqlQuery.replace("$WHERE_EXP$",
							searchString.length() > 1 ? " where " + searchString : searchString);
				else if (sqlQuery.contains("$EXP$")) {
					sqlQuery = sqlQuery.replace("$EXP$", searchString);
				}
				else if (!Db.isDBFNull(searchString)) {
					// jestliže fragment není specifikován, můžeme jej uvést jako samostatný where a nebo přidat do and
					if (!sqlQuery.contains("where") && !sqlQuery.contains("WHERE"))
						sqlQuery += " where " + searchString;
					else
						sqlQuery += " and " + searchString;
				}
			}
		}
		if (sqlQuery.contains("$FILTER$")) {
			sqlQuery = sqlQuery.replace("$FILTER$", Db.ifnull(mStaticFilter));
		}
		// výrazy řazení a grouping
		if (mfGroupByInnerQuery) {
			if (    mfGroupingActive
					&& !Db.isDBFNull(mGroupingCol)
					)
			{
				// In inner mode the query is wrapped twice: once to add the group columns in front
				// of inner_query.*, and once more so the ordering applies to the outer result.
				sqlQuery = "select " + mGroupingCol + " inner_query.* from (" + sqlQuery + ") inner_query";
			}
			if (!Db.isDBFNull(mOrderBy))
				sqlQuery = "select * from (" + sqlQuery + ") inner_query order by " + mOrderBy;
		} else {
			String order = Db.isDBFNull(mOrderBy) ?     ""
												  : " order by " + mOrderBy;
			// Without a placeholder, the order clause is appended at the end, so the base query
			// must not already end in a clause that cannot be followed by "order by".
			if (sqlQuery.contains("$ORDER_BY$")) {
				sqlQuery = sqlQuery.replace("$ORDER_BY$", order);
			} else {
				if (!Db.isDBFNull(order))
					sqlQuery += order;
			}
			if (sqlQuery.contains("$GROUP_COL$")) {
				sqlQuery = sqlQuery.replace("$GROUP_COL$",
						mfGroupingActive && !Db.isDBFNull(mGroupingCol)
								? mGroupingCol
								: "");
			} else {
				if (    mfGroupingActive
						&& !Db.isDBFNull(mGroupingCol) // existuje grouping col
						)
				{
					// vnořené "(select" dočasně maskujeme, aby se grouping col nevložil do nich
					String groupingQuery = sqlQuery
							.replace("(select", "s_e_l_e_c_t")
							.replace("(SELECT", "S_E_L_E_C_T");
					if (groupingQuery.contains("select"))
						groupingQuery = groupingQuery.replace("select", "select " + mGroupingCol);
					else if (groupingQuery.contains("SELECT"))
						groupingQuery = groupingQuery.replace("SELECT", "select " + mGroupingCol);
					sqlQuery = groupingQuery
							.replace("s_e_l_e_c_t", "(select")
							.replace("S_E_L_E_C_T", "(SELECT");
				}
			}
		}

        return sqlQuery;
	}

	public void setCursors(Cursor csrMain, Cursor csrGrouping) {
		SQLiteTask task = mListener.getTask();
		// Locking on the task makes both cursors change in one step for any code that also locks
		// the task.
		synchronized(task) {
			task.putCursor(CURSOR_MAIN, csrMain);
			task.putCursor(CURSOR_GROUPING, csrGrouping);
		}
	}

	/***** GROUPING *****/
	// binární hledání první řádky skupiny v cursoru seřazeném podle _group; vrací pozici nebo -1
	protected int navigateToGroupRecursive(Cursor csrOrd, Object groupFieldVal, int fStart, int fEnd) {
		// Binary search over a cursor sorted by _group in the current direction. A mismatch moves
		// right when the comparison result and the ascending flag differ, and left otherwise. A
		// match then walks back to the first row of the group. For groups A, A, B, B, B and target
		// B, mid 2 matches, and row 1 differs, so the result is 2.
		int mid = (fStart+fEnd)/2;
		try {
			// A position the cursor cannot reach ends the search with -1.
			if (  !csrOrd.moveToPosition(mid)
					)
			{       // vypadni
				return -1;
			} else {        // navigace porovnávací rekurzí
				Object field = Db.getCursorObject(csrOrd, FIELD_GROUP);
				int diff = Db.compareObjects(field, groupFieldVal);
				if (   fStart < fEnd
						&& diff != 0
						)
				{
					return (diff > 0) ^ mfOrderByAscending
							? // rekurse vpravo
							navigateToGroupRecursive(csrOrd, groupFieldVal, mid + 1, fEnd)
							:               // rekurse vlevo
							navigateToGroupRecursive(csrOrd, groupFieldVal, 0, mid - 1);
				} else
				if (     mid == 0
					  && diff == 0
					)
					return mid;
				else {
					// nalezeno; cti předchozí řádek do indexu mid
					while (csrOrd.moveToPrevious()) {
						field = Db.getCursorObject(csrOrd, FIELD_GROUP);
						diff = Db.compareObjects(groupFieldVal, field);
						if (mfOrderByAscending ? diff > 0 : diff < 0) return mid;
						mid = csrOrd.getPosition();
						if (mid <= 0)
							return mid;
					}
					return -1;
				}
			}
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	/* interface OnItemSelectedListener */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
	{
		// The chosen spinner row's _id is the group key. The main cursor is searched for the first
		// row of that group, and the listener scrolls to it when one is found.
		if (mGroupingAdapter != null) {
			Cursor csrGroup = mGroupingAdapter.getCursor();
			if (csrGroup != null && csrGroup.moveToPosition(position)) {
				Object groupFieldVal = Db.getCursorObject(csrGroup, "_id");
				if (groupFieldVal != null) {
					Cursor csrMain = mListener.getTask().getCursor(CURSOR_MAIN);
					if (csrMain != null) {
						int groupPos = navigateToGroupRecursive(csrMain, groupFieldVal, 0, csrMain.getCount() - 1);
						if (groupPos >= 0)
							mListener.setPosition(groupPos);
					}
				}
			}
		}
	}

	@Override public void onNothingSelected(AdapterView<?> adapterView) { }

	/***** Filtry; kaskáda formulářů (TabsAdapter) a filterových položek (ListFragment) *****/
	public static abstract class FragmentFilter extends FragmentViewPagerIndicatorBase.FragmentDetailTabs
	{
		/**
		 * Commands the base fragment shows for the filter editor: save and select all.
		 */
		static final int[] commands = { MAgentApp.CMD_SAVE, MAgentApp.CMD_SELECT_ALL };

		static final String FILTER_DESCRIPTOR = "descriptor";
		static final String FILTER_KEY = "filter", TAB_KEY = "tab", TAB_QUERY = "query", TAB_ROWID = "sqlid";

		/**
		 * mFilter is a descriptor string whose entries give a tab title, a TabKey column and a
		 * query that lists the values for that tab.
		 */
		String	mFilterKey                             // základní klíč (název filtru)
			  ,     mSearch
			  ,     mFilter
			  ;
		ArrayList<String[]> mFilterDescriptor;

		public FragmentFilter(String filterKey, String search, String filter)
		{
			super(commands);
			mFilterKey = filterKey;
			mSearch    = search;
			mFilter    = filter;
			mTableName = "tblFilter";
			mTitle = "Filtr";
		}

		// Aplikuj filter do mainQuery
		public static String prepareFilter(String filterKey) {
			// For each tab row of the key, the values whose Checked differs from AllValues are
			// collected. With AllValues true they are excluded with "not in", and otherwise
			// included with "in". Tabs with no such values add nothing. The first row is read
			// before moveToNext, so Db.getCursor must return a cursor already on its first row.
			String result = "";
			Cursor csrFilterTab = Db.getCursor("select sqlite_rowid,TabKey,AllValues from tblFilter where FilterKey=?", filterKey);
			if (csrFilterTab != null) {
				StringBuilder filter = new StringBuilder(512);
				ArrayList<String> orExpression = new ArrayList<>();
				String TabKey;
				do {
					Long rowid = csrFilterTab.getLong(0);
					TabKey = csrFilterTab.getString(1);
					Boolean AllValues = Db.getCursorBoolean(csrFilterTab, 2);
					Cursor csrFilterDetail = Db.getCursor("select Value,Checked from tblFilterDetail where IDFilter=?", Db.sqlidArgs(rowid));
					if (csrFilterDetail != null) {
						do {
							String Value = csrFilterDetail.getString(0);
							Boolean Checked = Db.getCursorBoolean(csrFilterDetail, 1);
							if (AllValues != Checked) {
								orExpression.add(Value);
							}
						} while (csrFilterDetail.moveToNext());
                        csrFilterDetail.close();
					}
					if (orExpression.size() > 0)
						filter.append((filter.length() > 0) ? " and " : " ")
							  .append(TabKey)
							  .append((AllValues) ? " not in" : " in")
							  .append(MAQueryController.Companion.prepareSetString(orExpression));
					// The list is emptied for each tab so values never carry over to the next
					// column.
					orExpression.removeAll(orExpression);
				} while (csrFilterTab.moveToNext());
                csrFilterTab.close();
				result = filter.toString();
			}
			return result;
		}

		public static void createTables() {
			// One tblFilter row per filter key and tab, where AllValues defaults to true.
			// tblFilterDetail holds the values that differ from that default, linked through
			// IDFilter.
			Db.getDb().execSQL(    "create table if not exists tblFilter"
							+  "(sqlite_rowid integer primary key autoincrement not null"
							+ ",FilterKey char(40) not null"
							+ ",TabKey char(40) not null"
							+ ",AllValues boolean not null default 1 "
							+ ")" );
			Db.getDb().execSQL(    "create table if not exists tblFilterDetail"
							+  "(sqlite_rowid integer primary key autoincrement not null"
							+ ",IDFilter integer not null"
							+ ",Value char(60)"
							+ ",Checked boolean not null)" );
		}

		@Override
		public String getLoaderTag() {
			// The tag "filter_<key>" is stored in the arguments on first use, so later calls
			// return the same tag.
			if (!mArgs.containsKey("loader_detail")) {
				String loaderTag = String.format("filter_%s", mFilterKey);
				mArgs.putString("loader_detail", loaderTag);
				return loaderTag;
			}
			return getArgumentString("loader_detail");
		}

		@Override // SQLiteTask  main loader
		public Cursor doInBackground(Object... params) {
			Cursor csrFilter = null;
			// Without a descriptor there are no tabs, so nothing is loaded.
			if (Db.isDBFNull(mFilter))
				return null;
			// Each tab gets a tblFilter row if it has none. A new row starts with AllValues true,
			// meaning all values are selected.
			for (String[] filterTab : (mFilterDescriptor = Db.prepareDescriptor(mFilter))) {
				if (Db.fetchInt("select count(sqlite_rowid) from tblFilter where FilterKey=? and TabKey=?",
						mFilterKey, filterTab[1]) == 0
						)
				{
					ContentValues values = new ContentValues();
					values.put("FilterKey", mFilterKey);
					values.put("TabKey", filterTab[1]);
					values.put("AllValues", true);
					Db.getDb().insert(mTableName, null, values);
					MAgentApp.nop();
				}
			}
			// odstraněné pohledy gc
			Db.getDb().delete(mTableName, "FilterKey=? and TabKey not in "
					+ MAQueryController.Companion.prepareSetString(EtcKt.projectionArrayListNN(mFilterDescriptor, 1))
					, new String[]{mFilterKey});
			// data
			csrFilter = Db.getCursor("select sqlite_rowid,FilterKey,TabKey,AllValues from tblFilter where FilterKey=?", mFilterKey);
			// The rows are handed to the task keyed by column 2, TabKey, and the parsed descriptor
			// is stored in the task so onAddTabs can find it after the fragment is recreated.
			mTask.prepareDataSet(csrFilter, 2, mTableName);
			mTask.setCurrentRow(-1L);
			mTask.putObject(FILTER_DESCRIPTOR, mFilterDescriptor);
			return null;
		}

		@Override
		protected void onAddTabs() {
			// A new fragment instance has not parsed the descriptor itself, so it takes the copy
			// the loader stored in the task.
			if (mFilterDescriptor == null)
				mFilterDescriptor = (ArrayList<String[]>) mTask.getObject(FILTER_DESCRIPTOR);
			if (mFilterDescriptor == null)
				return;
			for (String[] filterTab : mFilterDescriptor) {
				// Entries need at least three fields. Each tab gets a copy of the arguments plus
				// its tblFilter row id, its key and its value query.
				if (filterTab.length > 2) {
					String tabTitle = filterTab[1];
					long sqlid = mTask.getLong(tabTitle, "sqlite_rowid");
					Bundle tabArgs = new Bundle(mArgs);
					tabArgs.putLong(TAB_ROWID, sqlid);
					tabArgs.putString(TAB_KEY, tabTitle);
					tabArgs.putString(TAB_QUERY, filterTab[2]);
					mAdapter.addTab(filterTab[0], FilterTab.class, tabArgs);
				}
			}
		}

		// Event handler
		@Override public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				// Saving pushes the tabs' state into the task, commits it, and closes the editor
				// with RESULT_OK. The case has no break, so the item still reaches the base
				// handler.
				case MAgentApp.CMD_SAVE:
					mTask.updateDataListenersImmediate(true);
					mTask.commit(true);
					AppCompatActivity activity = getAppCompatActivity();
				    activity.setResult(Activity.RESULT_OK, null);
					activity.finish();
			}
			return super.onOptionsItemSelected(item);
		}

		// Private sheet
		public static class FilterTab extends FragmentListBase
		{
			/**
			 * Tab queries are searched on _id and _row1, and sorted by _row1. The checked ids are
			 * stored as the filter values.
			 */
			static final String search = "_id;_row1";

			public FilterTab() {
				// The list allows multiple selection. The order is written into mOrderBy directly
				// because no order descriptor is given.
				mfMultiSelect = true;
				mfLongClickable = false;
				mfAddUpdateListener = true;
				mQueryController = new QueryController(this, "tblFilterDetail", null, search);
				mQueryController.mOrderBy = "_row1 collate localized asc";
			}

			@Override
			protected boolean isItemCheckable(int position, Object objId) {
				return true;
			}

			@Override // SQLiteTask  main loader
			public Cursor doInBackground(Object... params) {
				// The tab starts as all-checked or all-unchecked according to its AllValues in the
				// parent task, and its query comes from the arguments.
				mfCheckAll = mTaskDetail.getBoolean(getArgumentString(TAB_KEY), "AllValues");
				mQueryController.mQuery = getArgumentString(TAB_QUERY);
				return mQueryController.executeQuery();
			}

			// zpětný zápis na event commit v rodičovské formě
			@Override
			public void updateData(boolean saveData) {
				// Key is the tab's tblFilter row id, which links its detail rows.
				String Key = String.valueOf(getArgumentLong(TAB_ROWID));
				ContentValues values;
				Object objId;
				Cursor csrFilterDetail;
				if (saveData) // update
				{
					// When saving, AllValues is set first and every detail row of the tab is reset
					// to match it. Such rows add nothing in prepareFilter, so only the exceptions
					// written below take effect.
					mTaskDetail.putBoolean(getArgumentString(TAB_KEY), "AllValues", mfCheckAll);
					values = new ContentValues();
					values.put("Checked", mfCheckAll);
					Db.getDb().update(mQueryController.mTableName, values, "IDFilter=?", new String[]{Key});
					Iterator checked = mCheckedItems.keySet().iterator();
					while (checked.hasNext()) {
						objId = checked.next();
						Boolean checkedItem = isItemCheckedByUI(objId);
						// Only items whose checked state differs from the select-all state are
						// stored. For example, with AllValues true, unchecking one value stores it
						// with Checked false, and prepareFilter then excludes it.
						if (mfCheckAll != checkedItem)
						{
							values = new ContentValues();
							values.put("IDFilter", Key);
							values.put("Value", (String) objId);
							values.put("Checked", checkedItem);
							// An update that touches no row means the value had no detail row yet,
							// so one is inserted.
							if (
								Db.getDb().update(mQueryController.mTableName, values,
									"IDFilter=? and Value=?", new String[]{Key, (String) objId}) == 0)
							{
								values.put("IDFilter", Key);
								values.put("Value", (String) objId);
								Db.getDb().insert(mQueryController.mTableName, null, values);
							}
						}
					}
				} else // check (load)
				{
					// When loading, only rows that differ from the select-all state are marked,
					// which gives the list back its stored exceptions.
					csrFilterDetail = Db.getCursor("select Value, Checked from tblFilterDetail where IDFilter=?", Key);
					if (csrFilterDetail != null) {
						do {
							Boolean checked = Db.getCursorBoolean(csrFilterDetail, 1);
							if (mfCheckAll ^ checked) {
								objId = csrFilterDetail.getString(0);
								mCheckedItems.put(objId, checked);
							}
						} while (csrFilterDetail.moveToNext());
                        csrFilterDetail.close();
					}
				}
			}

		}
	}
}
