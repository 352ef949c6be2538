/*
 * Shows the result of a background SQL query as a checkable list and lets the user open, select,
 * scan for and bulk-delete rows. onCreate merges arguments and saved state into mArgs and reads
 * flags from it. onCreateView sets up the main and detail tasks. onResume either runs the main
 * task or reuses its finished cursor. doInBackground asks mQueryController for a cursor, and
 * onPostExecute hands it to notifyDatasetChanged, which builds the adapter once and later only
 * swaps cursors. Checked rows are held in mCheckedItems, whose entries override the mfCheckAll
 * flag and any check column in the cursor. onDestroy writes query settings to SharedPreferences
 * only when no instance state was saved.
 */
package cz.zalnevia.magent.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import cz.zalnevia.magent.Config;
import cz.zalnevia.magent.R;
import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.activity.ActivityResultReceiver;
import cz.zalnevia.magent.barcode.BarcodeScanner;
import cz.zalnevia.magent.barcode.BarcodeScannerListener;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.core.Metadata;
import cz.zalnevia.magent.core.Str;
import cz.zalnevia.magent.core.Utils;
import cz.zalnevia.magent.data.Options;
import cz.zalnevia.magent.sql.QueryController;
import cz.zalnevia.magent.sql.QueryControllerListener;
import cz.zalnevia.magent.sql.SQLiteBackgroundTask;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Subclasses must assign mQueryController before onCreate runs, because loadState,
 * enableOptionsMenu and the menu code call it without a null check. They may also set the editor
 * classes, flags and commands before the lifecycle begins.
 */
@SuppressWarnings("ALL")
public abstract class FragmentListBase extends ListFragment implements ActivityResultReceiver,FragmentDataListener,QueryControllerListener,SimpleCursorAdapter.ViewBinder,ActionMode.Callback,AdapterView.OnItemLongClickListener,AbsListView.OnScrollListener,BarcodeScannerListener {
    /**
     * Put before the table name in getLoaderTag and passed to editors as "loader_prefix". A value
     * set by a subclass is kept; otherwise loadState takes it from the arguments.
     */
    protected String mLoaderPrefix;
    /**
     * Builds and runs the list query and owns the search, label, filter and grouping menus. It
     * also provides row status, saved state and persistent settings.
     */
    protected QueryController mQueryController;

    /**
     * When this is a FragmentViewPagerIndicatorBase, its task becomes mTaskDetail, so every tab of
     * the pager reads the same detail record.
     */
    protected FragmentBase mFragmentParent;
    /**
     * Name of the SharedPreferences file for persistent query settings. It is read in onCreateView
     * only on a fresh start and written in onDestroy when no instance state was saved.
     */
    protected String mPersistentKey;
    /**
     * Looked up with mFormOptionsKey in onCreate and updateData, then passed to Options.isEnabled
     * to decide which commands are shown or enabled.
     */
    protected String mFormOptions;
    public String mFormOptionsKey;

    /**
     * When true, setSelectionByID also opens the editor for the row it finds.
     */
    public boolean mfHasVisibleDetail=false;
    /**
     * A nonzero layout id replaces the layout that createAdapter picks from the cursor columns.
     */
    protected int mRowLayout=0;

    /**
     * onItemEdit starts mCtxAppendEditor for id 0 when it is set, and mCtxDetailEditor in every
     * other case. isActionEnabled offers CMD_NEW only if one of the two is non-null.
     */
    protected Class<?> mCtxDetailEditor  = null;
    protected Class<?> mCtxAppendEditor = null;
    protected Class<?> mCtxLongClickEditor = null;

    /**
     * Shown as the action bar subtitle while enableOptionsMenu(true) is in effect, and cleared
     * when it is disabled.
     */
    protected String mSubTitle;

    /**
     * Holds the fragment arguments merged with saved state and later updateData bundles.
     * onSaveInstanceState copies all of it into the outgoing state, so anything put here survives
     * recreation.
     */
    protected Bundle mArgs=null;

    /**
     * Id of the last clicked action-mode item. onCreateActionMode resets it to 0.
     */
    protected int mActionItemId;
    /**
     * Non-null while the contextual delete mode is active. Row clicks then toggle checks instead
     * of opening editors.
     */
    protected ActionMode mActionMode=null;
    /**
     * When true, every row counts as checked unless mCheckedItems holds an explicit false for its
     * key.
     */
    protected boolean mfCheckAll=false;
    /**
     * Cursor column whose value is the key in mCheckedItems and the id that gets deleted. The KEY
     * argument can replace it.
     */
    protected String  mKey="_id";

    /**
     * Maps each row key to the check state the user chose. It is null outside action mode and
     * multi-select, and every check method treats null as "no explicit choices".
     */
    protected HashMap<Object,Boolean> mCheckedItems=null;

    /**
     * setEditable leaves mfEditable unchanged while mfReadOnly is true.
     */
    protected boolean mfEditable=false;
    protected boolean mfReadOnly=false;
    /**
     * Both flags are derived from the cursor columns (_color, _check or _ARGI_check) when the
     * adapter is first created in notifyDatasetChanged.
     */
    protected boolean mfHasColor=false;
    protected boolean mfHasCheckbox=false;
    /**
     * When false, enableOptionsMenu still toggles the controller and subtitle but leaves
     * setHasOptionsMenu alone.
     */
    protected boolean mfOptionsMenu=true;

    /**
     * Main task; its "cursor_main" cursor feeds the list. mTaskDetail supplies _ARGS_ values to
     * getArgumentString and, when mfAddUpdateListener is set, calls back here while the fragment
     * is resumed.
     */
    public SQLiteTaskUpdatable mTask;
    protected SQLiteTaskUpdatable mTaskDetail;

    /**
     * When true, the options menu is enabled in onResume and disabled in onPause.
     */
    protected boolean mfActionRoot=true;
    /**
     * Permanent check mode without an action mode. It switches the default commands to
     * stdCommandsMultiple and makes row clicks toggle checks.
     */
    protected boolean mfMultiSelect=false;

    /**
     * Passed to ListView.setItemsCanFocus on every resume.
     */
    protected boolean mfFocusableItems=false;
    /**
     * When true, a long press on a checkable row starts the delete action mode.
     */
    protected boolean mfLongClickable=false;

    /**
     * Registers this fragment with mTaskDetail between onResume and onPause.
     */
    protected boolean mfAddUpdateListener=false;

    /**
     * Set at the end of onSaveInstanceState and cleared in onPause. onDestroy skips persisting
     * settings and removing the task while it is true.
     */
    protected boolean mfSavedInstance=false;

    public static final String TITLE="title";
    protected String mTitle;

    /**
     * Keys shared by mArgs and the saved-state bundle, since both end up in the same bundle.
     */
    protected static final String MULTI_SELECT="multi_select";
    protected static final String ACTION_MODE="action_mode";
    protected static final String LIST_STATE="list_pos";
    protected static final String CHECKED_ITEMS="checks";
    protected static final String CHECK_ALL="check_all";
    protected static final String KEY="key";

    /**
     * Created in onCreate only when mCommands contains CMD_SCAN. The lifecycle callbacks and
     * activity results are forwarded to it.
     */
    public BarcodeScanner mScanner;

    /**
     * Without commands, onCreate picks stdCommands or stdCommandsMultiple depending on
     * mfMultiSelect.
     */
    public FragmentListBase(){
    }

    /**
     * Command ids for the options menu. Bits in MAgentApp.ACTION_ALWAYS_MASK may be set and are
     * stripped in onCreateOptionsMenu.
     */
    protected int[]mCommands;
    public FragmentListBase(int[] commands){
        mCommands=commands;
    }

    /**
     * Optional view whose text notifyDatasetChanged updates after each load that returns a cursor.
     */
    protected TextView mEmptyView=null;

    /**
     * Null until the first successful load. deleteSelectedItems also sets it to null while it
     * hands the adapter's cursor to its background task.
     */
    protected SimpleCursorAdapter mAdapter=null;
    /**
     * mSelectedID is -1 when nothing has been resolved and 0 after setSelection(-1). onPostExecute
     * reselects only when it is 0 or more.
     */
    protected View mSelectedView=null;
    protected long mSelectedID=-1;

    /**
     * Defaults for single-select and multi-select lists when the constructor gets no commands.
     */
    static final int[] stdCommands =new int[] { MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_NEW };
    static final int[] stdCommandsMultiple =new int[] { MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_SELECT_ALL, MAgentApp.CMD_SAVE };

    /**
     * Pairs of cursor columns _row1.._rowN and the text views they fill. createAdapter picks a
     * pair by the highest column present. There is no three-column pair, so a cursor with _row3
     * but no _row4 uses from2 and _row3 is not shown.
     */
    private static final String [] from1 = { "_row1"                                                         };
    private static final int     [] to1   = {    R.id.text1                                                       };
    private static final String [] from2 = { "_row1", "_row2"                                           };
    private static final int     [] to2   = {    R.id.text1,    R.id.text2                                        };
    private static final String [] from4 = { "_row1", "_row2", "_row3", "_row4"              };
    private static final int     [] to4   = {    R.id.text1,    R.id.text2,    R.id.text3,    R.id.text4           };
    private static final String [] from5 = { "_row1", "_row2", "_row3", "_row4", "_row5" };
    private static final int     [] to5   = {    R.id.text1,    R.id.text2,    R.id.text3,    R.id.text4,    R.id.text5              };
    private static final String [] from6 = { "_row1", "_row2", "_row3", "_row4", "_row5", "_row6"};
    private static final int     [] to6   = {    R.id.text1,    R.id.text2,    R.id.text3,    R.id.text4,    R.id.text5,       R.id.text6};

    @Override
    public AppCompatActivity getAppCompatActivity(){
        // The cast assumes the host activity is an AppCompatActivity and returns null once the
        // fragment is detached.
        return (AppCompatActivity) super.getActivity();
    }

    @Override
    public void setFragmentParent(FragmentBase f) {
        mFragmentParent=f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The scanner gets its onCreate here, once the activity exists, and not in onCreate where
        // the scanner is built.
        if(mScanner!=null)mScanner.onCreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mArgs must be set before loadState, which reads both its parameter and mArgs; here they
        // are the same bundle.
        mArgs= MAgentApp.getArgs(this,savedInstanceState);
        loadState(mArgs);
        mFormOptions= Options.getString(mFormOptionsKey);
        // In multi-select, a checked map saved under CHECKED_ITEMS before recreation is restored.
        if(mfMultiSelect)createCheckArray();
        if(mCommands==null)mCommands=mfMultiSelect?stdCommandsMultiple:stdCommands;
        // mCommands must already be final at this point, because the scanner is created only if it
        // lists CMD_SCAN.
        if(MAgentApp.menuCommandsContain(mCommands, MAgentApp.CMD_SCAN))mScanner=new BarcodeScanner(this,this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The same sequence of title, tasks and detail task runs again in updateData when new
        // arguments arrive.
        MAgentApp.setTitle(this, mTitle);

        mTask=SQLiteTaskUpdatable.init(this);
        // Cleared so that the detail task found by an earlier view is not reused.
        mTaskDetail=null;

        // A parent tab host shares its own task as the detail task. Otherwise one is looked
        // up.
        if(mFragmentParent!=null){
            if(mFragmentParent instanceof FragmentViewPagerIndicatorBase){
                mTaskDetail=((FragmentViewPagerIndicatorBase)mFragmentParent).mTask;
            }
        }

        if(mTaskDetail==null){
            mTaskDetail=SQLiteTaskUpdatable.getDetailTask(this);
        }

        // Persistent settings load only on a fresh start. After recreation, loadState has already
        // restored the controller from the saved bundle, and reading the preferences would
        // overwrite it.
        if(savedInstanceState==null && mPersistentKey!=null){
            SharedPreferences data=getActivity().getSharedPreferences(mPersistentKey, Context.MODE_PRIVATE);
            loadPersistentData(data);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are applied again on every resume because the list view may be new after the
        // view is recreated.
        if(mfActionRoot) enableOptionsMenu(true);

        ListView list=getListView();
        list.setItemsCanFocus(mfFocusableItems);
        if(mfLongClickable){
            list.setOnItemLongClickListener(this);
            list.setLongClickable(true);
        }

        // Paired with the removal in onPause, so detail updates arrive only while the list is in
        // front.
        if(mTaskDetail!=null && mfAddUpdateListener){
            mTaskDetail.addUpdateDataListener(this);
        }

        // A task that already finished, for example before a rotation, is not run again; its
        // cursor is replayed through onPostExecute.
        if(mTask.mfExecuted){
            onPostExecute(mTask.getCursor("cursor_main"));
        }else{
            mTask.execute();
        }

        if(mScanner!=null)mScanner.onResume();

        // The scroll listener keeps the highlight of mSelectedPos attached to the right child view
        // (see onScroll).
        list.setOnScrollListener(this);

    }

    @Override
    public void updateData(Bundle data) {
        if(mArgs==null)mArgs=data;else mArgs.putAll(data);
        if(mArgs.containsKey(TITLE))mTitle=getArgumentString(TITLE);
        mFormOptions= Options.getString(mFormOptionsKey);
        // Read without a containsKey check, so a bundle without CHECK_ALL turns check-all off.
        mfCheckAll=getArgumentBoolean(CHECK_ALL);
        if(mArgs.containsKey(MULTI_SELECT))mfMultiSelect=getArgumentBoolean(MULTI_SELECT);
        if(mArgs.containsKey(KEY))mKey=getArgumentString(KEY);
        if(mfMultiSelect)createCheckArray();

        if(mCommands==null)mCommands=mfMultiSelect?stdCommandsMultiple:stdCommands;

        MAgentApp.setTitle(this, mTitle);

        mTask=SQLiteTaskUpdatable.init(this);
        // Clearing mfExecuted forces onResume to run the query instead of replaying an older
        // cursor.
        mTask.mfExecuted=false;

        mTaskDetail=null;

        if(mFragmentParent!=null){
            if(mFragmentParent instanceof FragmentViewPagerIndicatorBase){
                mTaskDetail=((FragmentViewPagerIndicatorBase)mFragmentParent).mTask;
            }
        }

        if(mTaskDetail==null){
            mTaskDetail=SQLiteTaskUpdatable.getDetailTask(this);
        }

        // When not resumed there may be no list view yet, so this setup waits for onResume, which
        // repeats it.
        if(isResumed()){
            if(mfActionRoot) enableOptionsMenu(true);

            ListView list=getListView();
            list.setItemsCanFocus(mfFocusableItems);
            if(mfLongClickable){
                list.setOnItemLongClickListener(this);
                list.setLongClickable(true);
            }

            if(mTaskDetail!=null && mfAddUpdateListener){
                mTaskDetail.addUpdateDataListener(this);
            }

            mTask.execute();
        }

    }

    @Override
    public void onPause() {

        // Teardown runs before super.onPause, the reverse of the order in onResume.
        if(mTaskDetail!=null && mfAddUpdateListener)mTaskDetail.removeUpdateDataListener(this);
        if(mfActionRoot)enableOptionsMenu(false);

        super.onPause();

        // Cleared after the pause, so a destroy that follows without another save persists the
        // settings and removes the task.
        mfSavedInstance=false;
        if(mScanner!=null)mScanner.onPause();
    }

    /**
     * Called from onCreate with mArgs as its parameter, so persistent_key and KEY are effectively
     * read from the same bundle. A missing CHECK_ALL key reads as false. mQueryController must
     * already exist.
     */
    protected void loadState(Bundle savedInstanceState){
        if(savedInstanceState.containsKey("persistent_key"))mPersistentKey=mArgs.getString("persistent_key");
        if(savedInstanceState.containsKey(TITLE))mTitle=savedInstanceState.getString(TITLE);
        mfCheckAll=savedInstanceState.getBoolean(CHECK_ALL);
        if(mLoaderPrefix==null)mLoaderPrefix=savedInstanceState.getString("loader_prefix");
        if(savedInstanceState.containsKey(MULTI_SELECT))mfMultiSelect=savedInstanceState.getBoolean(MULTI_SELECT);
        if(mArgs.containsKey(KEY))mKey=getArgumentString(KEY);
        mQueryController.loadState(savedInstanceState);
    }
    protected void saveState(Bundle outState){
        // onPostExecute reads ACTION_MODE and restarts the action mode after recreation.
        outState.putBoolean(ACTION_MODE,mActionMode!=null);
        ListView list=getListView();
        // The list's scroll state is restored once in onPostExecute, after the new cursor has been
        // bound.
        if(list!=null)outState.putParcelable(LIST_STATE,list.onSaveInstanceState());
        // The key is removed when there is no map, because onSaveInstanceState first copies mArgs
        // into outState. Without the removal, a stale CHECKED_ITEMS from mArgs would be restored
        // later.
        if(mCheckedItems!=null)outState.putSerializable(CHECKED_ITEMS,mCheckedItems); else outState.remove(CHECKED_ITEMS);
        outState.putBoolean(CHECK_ALL,mfCheckAll);
        mQueryController.saveState(outState);
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        // Order matters here. Every key already in mArgs is copied first, then saveState writes
        // over it, so a key present in both ends up with the saved value. mfSavedInstance is set
        // last to tell onDestroy that state was saved.
        outState.putAll(mArgs);
        saveState(outState);
        super.onSaveInstanceState(outState);
        mfSavedInstance=true;
    }

    /**
     * Both delegate to mQueryController, so subclasses that override them should call super to
     * keep the query settings.
     */
    protected void loadPersistentData(SharedPreferences data){
        mQueryController.loadPersistentData(data);
    }
    protected void savePersistentData(SharedPreferences.Editor data){
        mQueryController.savePersistentData(data);
    }

    @Override
    public void onDestroy() {

        // The scanner is released before super.onDestroy. The reference is cleared whether or not
        // a scanner existed.
        if(mScanner!=null)mScanner.onDestroy();mScanner=null;

        super.onDestroy();

        // A set flag means the fragment is being recreated from saved state, so preferences are
        // left alone and the task is kept.
        if(!mfSavedInstance){

            if(mPersistentKey!=null){
                SharedPreferences data=getActivity().getSharedPreferences(mPersistentKey, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = data.edit();
                savePersistentData(editor);
                // commit writes the preferences synchronously before the fragment goes away.
                editor.commit();
            }

            SQLiteTaskUpdatable.remove(this, mTask);
        }
    }

    /**
     * Nothing happens while an action mode already runs. Plain lists without a checkbox column are
     * rebound with the checkable layout, and the scroll position is saved and restored around the
     * rebuild. The check map is then restored or created, the count shown and any selection
     * cleared.
     */
    protected void startActionMode(){
        if (mActionMode!=null)return;
        if (!mfHasCheckbox && !mfMultiSelect){
            Parcelable state=getListView().onSaveInstanceState();
            createAdapter(true, mAdapter.getCursor() );
            getListView().onRestoreInstanceState(state);
        }
        setEditable(true);
        mActionMode=getActivity().startActionMode(this);
        createCheckArray();
        updateCheckedCnt();
        setSelection(-1);
    }

    protected void createCheckArray(){
        // Reuses a map saved under CHECKED_ITEMS in mArgs, for example after rotation, or starts
        // with an empty map.
        mCheckedItems=(HashMap<Object, Boolean>) mArgs.getSerializable(CHECKED_ITEMS);
        if(mCheckedItems==null)mCheckedItems=new HashMap<>();
    }

    /**
     * Long press works only when no action mode runs and the row can be checked. It turns
     * check-all off, starts the action mode and checks the pressed row. It returns true to consume
     * the press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if(mActionMode==null && isItemCheckable(position, id)){
            mfCheckAll=false;
            startActionMode();
            Cursor c=mAdapter.getCursor();
            if(c.moveToPosition(position)){
                Object key=Db.getCursorObject(c,mKey);
                if(key!=null)checkItem(position,key);
            }
            return true;
        }
        return false;
    }

    /**
     * Flips check-all and drops every explicit choice, so afterwards every row shows the new
     * mfCheckAll value. Example: with check-all off and two rows checked, one call leaves all rows
     * checked and the map empty. Requires mCheckedItems to be non-null.
     */
    protected void revertSelectAll(){
            mfCheckAll=!mfCheckAll;
            mCheckedItems.clear();
            getListView().invalidateViews();
    }

    /**
     * When the controller has a table name, a row is checkable only if checks or deletion are
     * possible and getRowstat for its key returns "N".
     */
    protected boolean isItemCheckable(int position, Object id){
        if(mQueryController.mTableName==null)return true;//spojene tabulky
        return (mfHasCheckbox||mfMultiSelect||isActionEnabled(MAgentApp.CMD_DELETE)) && mQueryController.getRowstat(id).equals("N");
    }

    // skrtavatka
    protected void updateCheckedCnt(){
        // A count of 0 sets the title to null, so the action bar shows no number.
        int cnt=getCheckedCount();
        if(mActionMode!=null)mActionMode.setTitle(cnt>0?""+cnt:null);
    }
    
    protected void checkItem(int position, Object id){
        // Outside check mode there is no map and the call does nothing.
        if(mCheckedItems==null)return;

        if(isItemCheckable(position,id)){
            Cursor c=mAdapter.getCursor();c.moveToPosition(position);
            // The new value is the opposite of the effective state from getCheck. Example: with
            // check-all on and no map entry, the row reads true, so false is stored.
            boolean wasChecked=getCheck(c);
            mCheckedItems.put(id, !wasChecked);
            updateCheckedCnt();
            // Redraws the visible rows so that bindView refreshes their check marks.
            getListView().invalidateViews();
        }
    }

    /**
     * An explicit map entry wins, then check-all, then the cursor's check column. With no map,
     * check-all is ignored and only the cursor column counts.
     */
    public boolean getCheck(Cursor c){
        if(mCheckedItems!=null){
            Boolean value=mCheckedItems.get(Db.getCursorObject(c,mKey));
            if(value!=null)return value;
            if(mfCheckAll)return true;
        }
        return getCursorCheckedValue(c);
    }
    public static boolean getCursorCheckedValue(Cursor c){
        // _check is preferred over _ARGI_check. A cursor with neither column makes every row
        // unchecked.
        int i=c.getColumnIndex("_check"); if(i<0)i=c.getColumnIndex("_ARGI_check");
        if(i<0)return false;
        int n=c.getInt(i);
        String s=c.getString(i);
        // True when the column holds a positive integer or a string that Str.getBoolean accepts.
        return n>0 || Str.getBoolean(s);
    }
    /**
     * Unlike getCheck, this ignores the cursor's check column and uses only the map and check-all.
     */
    public boolean isItemCheckedByUI(Object id){
        Boolean value;
        if(mCheckedItems!=null && (value=mCheckedItems.get(id))!=null)return value;
        if(mfCheckAll)return true;
        return false;
    }

    /**
     * Returns null outside check mode. With check-all, it walks the whole cursor and keeps rows
     * whose key is not null and not explicitly false. Otherwise it returns only the map keys whose
     * value is true.
     */
    ArrayList<Object>getCheckedIDs(){
        ArrayList<Object> IDs;
        if(mCheckedItems!=null){
            IDs=new ArrayList<>();
            if(mfCheckAll){
                Cursor c=mAdapter.getCursor();
                if( c!=null && c.moveToFirst()){
                    do{
                        Object id=Db.getCursorObject(c,mKey);
                        // continue in a do-while jumps to the moveToNext condition, so the loop
                        // still advances past rows without a key.
                        if(id==null)continue;
                        if(isItemCheckedByUI(id)){IDs.add(id);}
                    } while(c.moveToNext());
                }                
            }else{
                for(Object id : mCheckedItems.keySet()){
                    if(isItemCheckedByUI(id))IDs.add(id);
                }
            }
        }else{
            IDs=null;
        }
        return IDs;
    }
    protected int getCheckedCount(){
        // With check-all, counting starts at the row count and each explicit false subtracts one.
        // Otherwise each explicit true adds one. Example: 10 rows, check-all, map {a:false,
        // b:true} gives 10 - 1 = 9.
        int n=mfCheckAll?mAdapter.getCursor().getCount():0;

        if(mCheckedItems!=null){
            for(Object id : mCheckedItems.keySet()){
                if(isItemCheckedByUI(id)){
                    if(!mfCheckAll)n++;
                }else{
                    if(mfCheckAll)n--;
                }
            }
        }
        return n;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In check mode a click toggles the row by its key. Rows whose key is null are ignored.
        if(mActionMode!=null || mfMultiSelect){
            Cursor c=mAdapter.getCursor();
            if(c.moveToPosition(position)){
                Object key=Db.getCursorObject(c,mKey);
                if(key!=null)checkItem(position, key);
            }
        }else{
            onItemEdit(position, id, new Bundle());
        }
    }

    /**
     * Id 0 means a new record. Only positive ids move the list selection. The editor receives the
     * row's _ARG columns through getBundleForPosition. Without an editor class, the context menu
     * of the selected view opens instead.
     */
    public void onItemEdit(int position, long id, Bundle init){
        if(id>0)setSelection(position);

        Bundle p=getBundleForPosition(position,id,init);

        AppCompatActivity act=getAppCompatActivity();
        if(act==null)return;

        // A new record goes to the append editor when there is one; otherwise it falls through to
        // the detail editor with new_record set.
        if(0==id && mCtxAppendEditor!=null){
            ActivityFragmentHost.Companion.startActivity(
                    act,
                    mCtxAppendEditor,
                    p);
        }else if(mCtxDetailEditor!=null){
            ActivityFragmentHost.Companion.startActivity(
                    act,
                    mCtxDetailEditor,
                    p);
        }else if(mSelectedView!=null){
            act.openContextMenu(mSelectedView);
        }
    }
    @Override
    public void onItemDelete(Object id, boolean more){
        // Only rows of a named table are deleted. Lists built from joined queries have no table
        // name.
        if(mQueryController.mTableName!=null){
            mQueryController.deleteRow(id);
        }
    }
    public void deleteSelectedItems(){

        if(mCheckedItems==null)return;

        @SuppressWarnings("unchecked")
        SQLiteBackgroundTask<FragmentListBase> t=new SQLiteBackgroundTask<FragmentListBase>(this,mTask) {
            HashMap<Object,Boolean> mChk;
            Boolean mChkAll;
			
            // Same rule as isItemCheckedByUI, but on the copies handed to the task.
            boolean isChecked(Object id){
                Boolean value;
                if(mChk!=null && (value=mChk.get(id))!=null)return value;
                return mChkAll;
            }

            @Override
            protected Void doInBackground(Object... args) {
                Cursor cur=(Cursor)args[0];

                mChk=(HashMap<Object,Boolean>)args[1];
                mChkAll=(Boolean)args[2];

                // With check-all, every cursor row is visited and its key tested. Progress is
                // reported for every row, checked or not.
                if(mChkAll){
                    if(cur!=null && cur.moveToFirst() ){
                        int cnt=cur.getCount();
                        int i=0;
                        do{
                            i++;
                            Object id=Db.getCursorObject(cur,mKey);
                            if( id!=null && isChecked(id) ){
                                onItemDelete(id,i<cnt);
                            }
                            publishProgress(i,cnt);
                        }while(cur.moveToNext());
                    }
                }else{
                    // Without check-all, only map keys are visited; progress counts deleted rows
                    // against the number of keys.
                    Set<Object> ids=mChk.keySet();
                    int cnt=ids.size();
                    int i=0;
                    for(Object id: ids){
                        if(isChecked(id)){
                            i++;
                            onItemDelete(id,i<cnt);
                            publishProgress(i,cnt);
                        }
                    }
                }
                // The task owns the cursor once the adapter has let go of it, so it closes it
                // here.
                if(cur!=null)cur.close();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // After the deletions, Db.requery(null) is called on the task's onPostExecute
                // callback.
                Db.requery(null);
            }
        };

        // detach the cursor from the list and hand it over to the background task
        SimpleCursorAdapter ad=mAdapter;mAdapter=null;setListAdapter(null);
        // swapCursor(null) returns the old cursor without closing it, so the list cannot touch the
        // cursor while the task reads and closes it.
        t.execute(ad.swapCursor(null),mCheckedItems,mfCheckAll);

        // Check-all is cleared right away. The map stays in place until onDestroyActionMode, which
        // the confirmation dialog triggers by finishing the mode.
        mfCheckAll=false;
    }
    /**
     * Puts the row id and edit flags into the bundle and copies each cursor column named _ARGS_,
     * _ARGL_ or _ARGI_ with its prefix kept. Example: a column _ARGL_x holding 42 becomes
     * putLong("_ARGL_x", 42). A caller's "editable" value is kept. A null bundle is replaced.
     */
    public Bundle getBundleForPosition(int position, long id, Bundle bundle){
        if(bundle==null)bundle=new Bundle();
        bundle.putLong("sqlite_rowid",id);
        if(0==id)bundle.putBoolean("new_record",true);
        if(!bundle.containsKey("editable"))bundle.putBoolean("editable",0==id);
        if(mLoaderPrefix!=null)bundle.putString("loader_prefix",mLoaderPrefix);
        if(mAdapter!=null){
            Cursor c=mAdapter.getCursor();
            if(c!=null && c.moveToPosition(position)){
                for(int i=0;i<c.getColumnCount();i++){
                    String ts=c.getColumnName(i);
                    if(ts.startsWith("_ARGS_")){
                        bundle.putString(ts, c.getString(i));
                    }else if(ts.startsWith("_ARGL_")){
                        bundle.putLong(ts,   c.getLong(i));
                    }else if(ts.startsWith("_ARGI_")){
                        bundle.putInt(ts,    c.getInt(i));
                    }
                }
            }
        }
        return bundle;
    }
    // ActionMode.Callback
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // A second action mode is refused while another one is running.
        if(mActionMode!=null && mActionMode!=mode)return false;

        menu.add(0, MAgentApp.CMD_SELECT_ALL, 0, "Vše")
                .setIcon(MAgentApp.isThemeLight ? R.drawable.ic_content_select_all_light : R.drawable.ic_content_select_all_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, MAgentApp.CMD_ACTION,0, "Smazat")
            .setIcon(MAgentApp.isThemeLight ? R.drawable.ic_delete_black_32dp : R.drawable.ic_delete_white_32dp)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // The two items added here are handled in onActionItemClicked.
        mActionItemId=0;
        return true;
    }
    
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if(mActionMode!=mode)return false;
        // Ignored unless the fragment is resumed, for example when it is not the current page of a
        // pager; a dialog is shown instead.
        if(!isResumed()) {
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
            .setTitle("Operace se nezdařila")
            .setMessage("Vraťte se na editovanou záložku!")
            .setPositiveButton(android.R.string.ok,null)
            .create()
            .show();
            return false;
        }
        switch (mActionItemId=item.getItemId()){
            case (MAgentApp.CMD_ACTION): {
                // The message uses Czech plural forms: n = 1 takes the singular, 2 to 4 take one
                // plural form and any other count the other. Example: n = 5 uses the first
                // message.
                int n=getCheckedCount();
                if(n>0){
                    String msg="záznamů bude odstraněno.";
                    if(n==1){
                        msg="záznam bude odstraněn.";
                    }else if(n==2 || n==3 || n==4){
                        msg="záznamy budou odstraněny.";
                    }

                    new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                            .setTitle(mTitle!=null?mTitle+"-odstranit?":"Odstranit?")
                            .setMessage(n+" "+msg)
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    deleteSelectedItems();
                                    // The mode is finished after the deletion has started, so
                                    // onDestroyActionMode restores the plain layout.
                                    mActionMode.finish();
                                }
                            })
                            .create()
                            .show();
                }else{
                    mActionMode.finish();
                }
                break;
            }case (MAgentApp.CMD_SELECT_ALL): {
                revertSelectAll();
                updateCheckedCnt();
                break;
            }default:
                mActionMode.finish();
        }
        // Returns false even for handled items.
        return false;
    }
    
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Only our own mode is handled, and only while resumed, because the list view must exist
        // for the adapter rebuild.
        if(mActionMode!=mode)return;
        if(!isResumed())return;
        // Lists without a check column get their non-checkable layout back, keeping scroll
        // position. mAdapter is null while a deletion has the cursor, and then nothing is rebuilt.
        if(!mfHasCheckbox && mAdapter!=null){
            Cursor cur=mAdapter.getCursor();
            if(cur!=null){
                Parcelable state=getListView().onSaveInstanceState();
                createAdapter(false,cur);
                getListView().onRestoreInstanceState(state);
            }
        }
        setEditable(false);
        mActionMode=null;
        mCheckedItems=null;
        // Cleared so that a later onPostExecute does not restart the action mode.
        mArgs.putBoolean(ACTION_MODE,false);
        // invalidateViews can fail once the view is gone, and the exception is ignored.
        try{getListView().invalidateViews();}catch(Exception e){}
    }

    @Override
    public void enableOptionsMenu(boolean enabled){

        // Called from onResume and onPause when mfActionRoot is set, so only the front fragment
        // contributes menu items and the subtitle.
        mQueryController.enableOptionsMenu(enabled);

        if(mfOptionsMenu)setHasOptionsMenu(enabled);

        if(mSubTitle!=null){
            AppCompatActivity act=(AppCompatActivity)this.getActivity();
            if(act!=null){
                ActionBar bar=act.getSupportActionBar();
                if(bar!=null)bar.setSubtitle(enabled?mSubTitle:null);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(mCommands!=null)for(int cmdItem: mCommands){
        // Mask bits are stripped for matching, but the controller receives the original cmdItem.
        int cmd=cmdItem & ~MAgentApp.ACTION_ALWAYS_MASK;
        switch(cmd){
            case MAgentApp.CMD_SELECT_ALL:{ // Vse
                if(mfMultiSelect){
                    menu.add(0, MAgentApp.CMD_SELECT_ALL, 0, "Vybrat Vše")
                        .setIcon(MAgentApp.isThemeLight?R.drawable.ic_content_select_all_light:R.drawable.ic_content_select_all_dark)
                        .setCheckable(true)
                        .setChecked(mfCheckAll)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                break;
            }case MAgentApp.CMD_SAVE:{ // Ulozit
                if(mfMultiSelect){
                    menu.add(0, MAgentApp.CMD_SAVE, 0, "Uložit")
                        .setIcon(MAgentApp.isThemeLight?R.drawable.ic_save_black_32dp:R.drawable.ic_save_white_32dp)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                break;
            }case MAgentApp.CMD_NEW: {
                if(isActionEnabled(MAgentApp.CMD_NEW)){
                    menu.add(0, MAgentApp.CMD_NEW, 0, "Nový").setIcon(MAgentApp.isThemeLight?R.drawable.ic_add_black_32dp:R.drawable.ic_add_white_32dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                break;
            }case MAgentApp.CMD_SEARCH:
            case MAgentApp.CMD_LABELS: {// Search, labels
                if(isActionEnabled(cmd)){
                    mQueryController.onCreateOptionsMenuItems(menu, cmdItem);
                }
                break;
            }case MAgentApp.CMD_RUN: {
                menu.add(0, cmdItem, 0, "Spustit").setIcon(MAgentApp.isThemeLight?R.drawable.ic_run_light:R.drawable.ic_run_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                break;
            }case MAgentApp.CMD_PRINT: {
                menu.add(0, MAgentApp.CMD_PRINT, 0, "Tisk").setIcon(R.drawable.printer_48).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
            }case MAgentApp.CMD_SCAN: { // Skenovat
                if(isActionEnabled(MAgentApp.CMD_SCAN)){
                    menu.add(0, MAgentApp.CMD_SCAN, 0, "Skenovat").setIcon(MAgentApp.isThemeLight?R.drawable.barcode_light:R.drawable.barcode_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                break;
            }case MAgentApp.CMD_NEW_MULTIPLE: {
                if(isActionEnabled(MAgentApp.CMD_NEW_MULTIPLE)){
                    menu.add(0, MAgentApp.CMD_NEW_MULTIPLE, 0, "Přidat více produktů").setIcon(MAgentApp.isThemeLight?R.drawable.add_more_light:R.drawable.add_more_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                break;
            }case MAgentApp.CMD_CATALOGUE: {
                if(isActionEnabled(MAgentApp.CMD_CATALOGUE)){
                    menu.add(0, MAgentApp.CMD_CATALOGUE, 0, "Katalog").setIcon(MAgentApp.isThemeLight?R.drawable.catalogue_light:R.drawable.catalogue_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                break;
            }case MAgentApp.CMD_ONSTOCK: {
                // On-stock has no break, so after adding it execution continues into CMD_COPYSTOCK
                // and also adds copy stock when that action is enabled.
                menu.add(0, MAgentApp.CMD_ONSTOCK, 0, "Položky skladem")
                    .setIcon(MAgentApp.isThemeLight?R.drawable.copy_stock_light:R.drawable.copy_stock_dark)
                        .setCheckable(true)
                        .setChecked(false)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                // falls through to the copy stock item
            }case MAgentApp.CMD_COPYSTOCK: { // Kopírovat sklad
                if(isActionEnabled(MAgentApp.CMD_COPYSTOCK)){
                    menu.add(0, MAgentApp.CMD_COPYSTOCK, 0, "Kopírovat sklad")
                        .setIcon(MAgentApp.isThemeLight?R.drawable.copy_stock_light:R.drawable.copy_stock_dark)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                break;
            }default:{
                break;
            }
        }
        }
        // Filter and grouping items are added after all command items, whatever mCommands holds.
        mQueryController.onCreateFilterAndGroupingMenu(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        // Enablement of new, new-multiple and copy stock is checked again each time the menu is
        // prepared. Other items are left to the controller.
        for (int i=0;i< menu.size(); i++){
            MenuItem item=menu.getItem(i);
            int itemId=item.getItemId();
            switch (itemId) {
                case MAgentApp.CMD_NEW:
                case MAgentApp.CMD_NEW_MULTIPLE:
                case MAgentApp.CMD_COPYSTOCK:
                    item.setEnabled(isActionEnabled(itemId));
            }
        }
        mQueryController.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean isActionEnabled(int action){
        switch(action){
        case (MAgentApp.CMD_SEARCH):
        case (MAgentApp.CMD_LABELS):{
            return mQueryController.isActionEnabled(action);
        }case (MAgentApp.CMD_NEW):{
                // CMD_NEW needs an editor class as well as the form option, because onItemEdit has
                // nowhere else to go.
                return (mCtxDetailEditor!=null || mCtxAppendEditor!=null) && Options.INSTANCE.isEnabled(mFormOptions, action);
        }default: return Options.INSTANCE.isEnabled(mFormOptions, action);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items in group 0 are handled here. Everything else, and the scan item after
        // triggering the scanner, goes on to the controller.
        switch(item.getGroupId()){
            case (0):{
                switch(item.getItemId()){
                    case android.R.id.home: {
                        AppCompatActivity act=getAppCompatActivity();
                        if(act!=null) {
                            // The activity finishes only when onBackPressed returns true, which it
                            // always does here unless a subclass overrides it.
                            if (onBackPressed(act)) {
                                act.finish();
                            }
                        }
                        return true;
                    }
                    case MAgentApp.CMD_NEW:{
                        onItemEdit(0,0,new Bundle());
                        return true;
                    }case (MAgentApp.CMD_SELECT_ALL): {
                        revertSelectAll();
                        // Keeps the checkable menu item in step with mfCheckAll. The map is
                        // cleared, so mCheckedItems must exist, as it does in multi-select.
                        item.setChecked(mfCheckAll);
                        return true;
                    }case MAgentApp.CMD_SCAN: {
                        if(mScanner!=null)mScanner.onScan();
                        break;
                    }
                }
            }
        }
        return mQueryController.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only when they carry an Intent and a scanner exists.
        if( data!=null && mScanner!=null)mScanner.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data, final Function0<Unit> retry) {
    }

    /**
     * Called for each row after the standard binding, the color and check handling.
     */
    protected void onBindView(View v, Context context, Cursor c){;}

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Each column bound through from/to passes through here, so every target view must be a
        // TextView.
        String Value = Db.ifnull(cursor.getString(columnIndex));

        // Cells with the $BREAK or $FormatMoney markers are rewritten by Utils before the subclass
        // hook parseViewValue sees them.
        if(Value.contains("$BREAK"))    Value=Utils.INSTANCE.processBreak(Value);
        if(Value.contains("$FormatMoney"))  Value=Utils.INSTANCE.processFormatMoney(Value,cursor);

        // processor
        {
            Value=parseViewValue(view, cursor, columnIndex, Value);
        }

        ((TextView)view).setText(Value);
        // Returning true tells SimpleCursorAdapter that the value has been bound, so it skips its
        // default binding.
        return true;
    }

    protected String parseViewValue(View view, Cursor cursor, int columnIndex, String Value){
        return Value;
    }

    @Override
    public boolean isEditable() {
        // This tracks the check modes and does not depend on mfEditable.
        return mActionMode!=null || mfMultiSelect;
    }

    @Override
    public void setEditable(boolean value) {
        if(!mfReadOnly)mfEditable=value;
    }

    @Override
    public void setReadOnly(boolean value) {
    }

    /**
     * Default no-op callbacks for the data-listener interface. validate always passes, and
     * getColumnInfo returns null.
     */
    @Override
    public void onInsertContentValues(ContentValues values, SQLiteTaskUpdatable.UpdateSet updateSet) {}

    @Override
    public void onUpdateQuery(SQLiteTaskUpdatable.UpdateSet updateSet, ContentValues values) {
    }

    @Override
    public void onCommit(boolean fSuccess) {

    }

    @Override
    public void updateDataInBackground(){
    }

    @Override
    public void updateData(boolean fInit){
    }

    @Override
    public boolean validate(boolean fShowMsg){
        return true;
    }

    @Override
    public void createMenuItem(Menu menuItems, int itemID){
        ;
    }

    @Override
    public Metadata.Column getColumnInfo(String name) {
        return null;
    }

    /**
     * Picks the layout for the highest _rowN column present, and the checkable variant when
     * fSelectable is set. Example: a cursor with _row1, _row2 and _row4 gets the four-item layout.
     * Five and six columns share the six-item layout. Returns without an adapter when detached.
     */
    protected void createAdapter(boolean fSelectable, Cursor c){
        String[] from;
        int[]    to;
        int layout;
        if(    c.getColumnIndex("_row6")>=0 ){//6 items
            layout=fSelectable?R.layout.icon_list_two_line_6item_rel_checkable:R.layout.icon_list_two_line_6item_rel;;
            from=from6;
            to  =to6;
        }else if( c.getColumnIndex("_row5")>=0 ){//5 items
            layout=fSelectable?R.layout.icon_list_two_line_6item_rel_checkable:R.layout.icon_list_two_line_6item_rel;
            from=from5;
            to  =to5;
        }else if( c.getColumnIndex("_row4")>=0 ){//4 items
            layout=fSelectable?R.layout.icon_list_two_line_4item_rel_checkable:R.layout.icon_list_two_line_4item_rel;;
            from=from4;
            to  =to4;
        }else if( c.getColumnIndex("_row2")>=0 ){//2 items
            layout=fSelectable?R.layout.icon_list_two_line_2item_rel_checkable:R.layout.icon_list_two_line_2item_rel;
            from=from2;
            to  =to2;
        }else{                                        //1 item
            layout=fSelectable?R.layout.icon_list_single_line_1item_checkable:R.layout.icon_list_single_line_1item_rel;
            from=from1;
            to  =to1;
        }

        AppCompatActivity act=(AppCompatActivity)getActivity();
        if(act==null)return;

        // A nonzero mRowLayout replaces the computed layout, so it must contain the same text view
        // ids.
        mAdapter=new SimpleCursorAdapterHook(act, (mRowLayout!=0?mRowLayout:layout), c, from, to);
        setListAdapter(mAdapter);
    }

    /**
     * Sends every cell through FragmentListBase.setViewValue and adds the color, check and
     * grouping handling per row.
     */
    private class SimpleCursorAdapterHook extends SimpleCursorAdapter{

        public SimpleCursorAdapterHook (Context c, int l, Cursor cursor, String[] cols, int[] to){
            // Flag 0 means the adapter neither requeries nor observes the cursor itself. New data
            // comes only through swapCursor in notifyDatasetChanged.
            super(c, l, cursor ,cols, to, 0);
            setViewBinder(FragmentListBase.this);
        }

        @Override
        public View newView(Context context, Cursor cursor, final ViewGroup parent){
            final View view = super.newView(context, cursor, parent);
            // The texts are scaled by the user's font scale already: ActivityFragmentHost.attachBaseContext
            // applies MAgentApp.sFontScale to the whole activity (the tree has no per-view scaleView).
            return view;
        }

        @Override
        public void bindView(View view, final Context context, final Cursor cursor){
            super.bindView(view, context, cursor);

            onBindView(view,context,cursor);

            // COLOR
            if(mfHasColor){
                // The color starts as the theme's text color. "red" and "green" map to
                // theme-dependent shades, and any other value goes to Color.parseColor, whose
                // failure keeps the default. A null or empty value as judged by Db.isDBFNull keeps
                // the default too.
                int i;
                i=cursor.getColumnIndex("_color");
                if(i>=0){
                    String color=cursor.getString(i);
                    int themedColor=0;
                    if(MAgentApp.isThemeLight){
                        themedColor=Color.BLACK;
                    }else{
                        themedColor=Color.WHITE;
                    }
                    if(!Db.isDBFNull(color)){
                        if(color.equals("red"))themedColor=(MAgentApp.isThemeLight)?0xffa00000:0xffc00000;
                        else
                        if(color.equals("green"))themedColor=(MAgentApp.isThemeLight)?0xff00a000:0xff00c000;
                        else{
                            try{
                                themedColor=Color.parseColor(color);
                            }catch (Exception e){
                            }
                        }
                        // Only under Config.fSamsungS8 is the row background tinted: the alpha
                        // becomes 0x4F and the RGB is kept, e.g. 0xffa00000 becomes 0x4Fa00000.
                        if(Config.fSamsungS8)view.setBackgroundColor(0x4F000000 | (0x00ffffff &themedColor) );

                    }else{
                        if(Config.fSamsungS8){
                            int colorItem=(MAgentApp.isThemeLight)?0xffffffff:0xff000000;
                            view.setBackgroundColor(colorItem);
                        }
                    }
                    // Only the first text view is recolored.
                    TextView txt=(TextView)view.findViewById(R.id.text1);
                    if(txt!=null)txt.setTextColor(themedColor);
                }
            }

            // CHECK
            if(mfHasCheckbox || mActionMode!=null || mfMultiSelect){
                CheckedTextView check=(CheckedTextView)view.findViewById(R.id.check);
                if(check!=null){
                    check.setChecked(getCheck(cursor));
                }
            }

            mQueryController.manageGroupingSeparator(view, cursor);
        }
    }

    @Override
    public boolean isListenerActive() {
        return isResumed();
    }

    @Override
    public synchronized void notifyDatasetChanged(boolean success) {
        Cursor cur=null;if(success)cur=mTask.getCursor("cursor_main");
        if(mAdapter==null && cur!=null){
            // Checkbox and color support are worked out only when the adapter is created. Later
            // cursors must carry the same columns.
            mfHasCheckbox=cur.getColumnIndex("_check")>=0 || cur.getColumnIndex("_ARGI_check")>=0;
            mfHasColor=cur.getColumnIndex("_color")>=0;
            createAdapter(mfHasCheckbox || mfMultiSelect,cur);
        }else{
            if(mAdapter!=null){
                Cursor old=mAdapter.swapCursor(cur);
                // The replaced cursor is closed unless it is the same one or already closed, so
                // the adapter does not leak cursors across reloads.
                if( old!=null && old!=cur && !old.isClosed() )old.close();
            }
        }
        try{
            // setEmptyText throws while the list content view is not ready, and that failure is
            // ignored.
            setEmptyText("(žádný)");
        }catch (Exception e){}
        if(cur!=null && mEmptyView!=null)mEmptyView.setText(cur.moveToFirst()?"(žádný)":"");
    }

    @Override
    public Cursor doInBackground(Object... data){
        //get and process SQL query
        return mQueryController.executeQuery();
    }

    @Override
    public void onPostExecute(Cursor cur) {
        // The cursor parameter is not read; notifyDatasetChanged fetches "cursor_main" from mTask
        // itself.
        notifyDatasetChanged(true);
        mQueryController.notifyDatasetChanged(true);

        if(mArgs.getBoolean(ACTION_MODE))startActionMode();//Pri otoceni je v onSaveInstanceState ulozen act.mode

        //restore List position
        Parcelable state=mArgs.getParcelable(LIST_STATE);
        // The saved scroll position is applied once and then cleared, so later reloads keep the
        // current position.
        if(state!=null){getListView().onRestoreInstanceState(state);mArgs.putParcelable(LIST_STATE,null);}

        // After setSelection(-1) the id is 0, which reaches setSelectionByID but clears the
        // selection because only positive ids are searched.
        if(mSelectedID>=0)setSelectionByID(mSelectedID);
    }

	
    @Override
    public void setPosition(int position) {
      ListView lv=getListView();
      // Only the upper bound is checked, so callers must not pass a negative position.
      if(position<lv.getCount() ) lv.setSelection(position);
    }
	
	/**
	 * Position of the highlighted row, or -1 for none. onScroll uses it to move the highlight as
	 * child views are recycled.
	 */
	int mSelectedPos=-1;
    // SELECTION
    @Override
    public void setSelection(int position){
        // Rows strictly inside the visible range are not scrolled. The first visible row also
        // counts as outside, so it scrolls. Example: first = 10 with 8 children keeps 11 to 17 in
        // place, and 10 or 18 scroll to half the list height from the top.
        mSelectedPos=position;
        if(mSelectedPos>=0){
            ListView lv=getListView();
              int first=lv.getFirstVisiblePosition();
              int items=lv.getChildCount();
              if( mSelectedPos<first+1 || mSelectedPos>items+first-1 ){
                lv.setSelectionFromTop(mSelectedPos,(lv.getBottom()-lv.getTop())/2 );
            }

            // The child can be null when the row is not laid out yet; onScroll highlights it once
            // it appears.
            View newSelection=lv.getChildAt(mSelectedPos-first);

            if(mSelectedView!=null && (newSelection) !=mSelectedView){
                mSelectedView.setSelected(false);
                mSelectedView.setBackgroundResource(0);
            }
            mSelectedView=newSelection;
            if(mSelectedView!=null){
                mSelectedView.setSelected(true);
                mSelectedView.setBackgroundResource(R.drawable.list_item_selected);
            }

            mSelectedID=-1;
            Object o=lv.getItemAtPosition(position);
            // The id is read only when the item is exactly an SQLiteCursor, and then from its _id
            // column, not mKey.
            if(o!=null && o.getClass()==SQLiteCursor.class){
                Cursor c=(Cursor)o;
                mSelectedID=c.getLong(c.getColumnIndex("_id"));
            }
        }else{
            if(mSelectedView!=null){
                mSelectedView.setSelected(false);
                mSelectedView.setBackgroundResource(0);
                mSelectedView=null;
            }
            // Clearing stores 0 instead of -1, so onPostExecute still calls setSelectionByID,
            // which then does nothing but clear again.
            mSelectedID=0;
        }
    }

    /**
     * The cursor's current row is tried first and a linear scan of _id follows. The cursor must
     * have an _id column. Ids of 0 or less, a missing adapter or a miss clear the selection and
     * return false.
     */
    public boolean setSelectionByID(long id){
        if(mAdapter!=null && id>0){
            Cursor c=mAdapter.getCursor();
            int col=c.getColumnIndex("_id");
            int i=-1;
            if(!c.isAfterLast() && !c.isBeforeFirst() && c.getLong(col)==id ){
                i=c.getPosition();
            }else if(c.moveToFirst()){
                int pos=0;
                do{
                    if(c.getLong(col)==id){i=pos;break;}
                    pos++;
                }while(c.moveToNext());
            }
           if(i>=0 && i<c.getCount()){
             // With a visible detail pane, finding the row also opens it, with a null init bundle.
             if(mfHasVisibleDetail)onItemEdit(i, id, null);
             setSelection(i);
             return true;
           }
        }
        setSelection(-1);
        return false;
    }

    @Override
    public SQLiteTaskUpdatable getTask(){
        return mTask;
    }

    @Override
    public String getLoaderTag() {
        // The tag is generated once from the prefix, table name and a new GUID, then stored in
        // mArgs. onSaveInstanceState copies mArgs, so a recreated fragment gets the same tag.
        String tag=getArgumentString("loader_list");
        if(tag==null){
            tag=(mLoaderPrefix!=null?mLoaderPrefix+Db.ifnull(mQueryController.mTableName):Db.ifnull(mQueryController.mTableName))+Db.createGuid();
            mArgs.putString("loader_list", tag);
        }
        return tag;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Child views are recycled while scrolling, so the highlight is released when the selected
        // row leaves the screen and set again on the view that shows it.
        if(mSelectedPos>=0){
            if(mSelectedPos>=firstVisibleItem && mSelectedPos<(firstVisibleItem+visibleItemCount)) {
                if( mSelectedView==null ){
                    mSelectedView=getListView().getChildAt(mSelectedPos-firstVisibleItem);
                    if(mSelectedView!=null){
                        mSelectedView.setSelected(true);
                        mSelectedView.setBackgroundResource(R.drawable.list_item_selected);
                    }
                }
            }else{
                if(mSelectedView!=null){
                    mSelectedView.setSelected(false);
                    mSelectedView.setBackgroundResource(0);
                    mSelectedView=null;
                }
            }
        }
    }

    // POMOCNE FUNKCE

    @Override
    public boolean containsArgument(String key) {
        return( mArgs!=null && mArgs.containsKey(key) );
    }
    @Override
    public boolean getArgumentBoolean(String key) {
        return (mArgs!=null?mArgs.getBoolean(key):false);
    }
    /**
     * Once the detail task has executed, its value for an _ARGS_ key wins over mArgs. A null value
     * there falls back to mArgs.
     */
    @Override
    public String getArgumentString(String key) {
        String value=null;
        if(mTaskDetail!=null && mTaskDetail.mfExecuted && key.startsWith("_ARGS_")){
            value=mTaskDetail.getString(null, key);
            if(value!=null)return value;
        }
        return mArgs!=null? mArgs.getString(key): null;
    }
    /**
     * Returns a space when there are no arguments.
     */
    public char getArgumentChar(String key) {
        return mArgs!=null? mArgs.getChar(key):' ';
    }
    @Override
    public int getArgumentInt(String key) {
        return mArgs!=null?mArgs.getInt(key):0;
    }
    @Override
    public long getArgumentLong(String key) {
        return mArgs!=null?mArgs.getLong(key):0;
    }
    /**
     * Turns a missing or null string into an empty string.
     */
    @Override
    public String getArgumentStringNotNull(String key){
        String value=mArgs.getString(key);
        return(value==null?"":value);
    }

    /**
     * Builds a one-entry bundle from an argument. The two-key variant stores the value of key
     * under keyArg.
     */
    protected Bundle getArgumentBundleString(String key){
        Bundle args=new Bundle();args.putString(key,getArgumentString(key));
        return args;
    }
    protected Bundle getArgumentBundleString(String keyArg, String key){
        Bundle args=new Bundle();args.putString(keyArg,getArgumentString(key));
        return args;
    }
    protected Bundle getArgumentBundleInt(String key){
        Bundle args=new Bundle();args.putInt(key,getArgumentInt(key));
        return args;
    }
    protected Bundle getArgumentBundleLong(String key){
        Bundle args=new Bundle();args.putLong(key,getArgumentLong(key));
        return args;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the action menu did not change.
        return false;
    }

    @Override
    public boolean isTaskRoot() {
        return true;
    }

    @Override
    public boolean onBackPressed(AppCompatActivity activity) {
        // Returning true lets the home button in onOptionsItemSelected finish the activity.
        // Subclasses override it to veto.
        return true;
    }
	
	/**
	 * Empty hook; subclasses receive scanned barcodes by overriding it.
	 */
	@Override
    public void onScannerData(String barcodeValue, String barcodType) {}    // Implementace interface BarcodeScannerListener

}
