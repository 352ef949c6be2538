/*
 * Lists the marketing products of one research within one visit, lets the user tick which were
 * found, and writes those ticks to tblResearch. doInBackground binds the visit's week bit, visit,
 * client and research into a two-part UNION query. The first part covers planned products with
 * their current and last earlier results; the second covers extra tblResearch rows for the visit
 * outside that plan. An action mode switches the list to editing, and closing it saves through
 * updateData, either directly or after a dialog; each save or multi-pick reloads the list via
 * mTask. Picking products starts in onItemEdit and returns in onResult, which either opens the
 * detail editor for one product or inserts found rows for several.
 */
package cz.zalnevia.magent.marketing;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import cz.zalnevia.magent.R;
import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.activity.ActivityResultReceiver;
import cz.zalnevia.magent.core.DB;
import cz.zalnevia.magent.core.MA;
import cz.zalnevia.magent.fragment.FragmentListBase;
import cz.zalnevia.magent.sql.QueryController;
import cz.zalnevia.magent.sql.SQLiteDateTime;
import cz.zalnevia.magent.visit.FragmentDetailPhoto;

import java.util.ArrayList;
import java.util.Calendar;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Receives picker results through ActivityResultReceiver.onResult. The arguments _ARGS_IDVisit,
 * _ARGS_IDResearch and _ARGS_IDClient are read by every query, insert and navigation below, so
 * they must be present.
 */
public class FragmentResearchList extends FragmentListBase implements ActivityResultReceiver {
    /**
     * Used both as the QueryController key and as mPersistentKey, so changing it changes both.
     */
    protected static String key = "visit_detail_resarch_list";

    /**
     * Sort and grouping options handed to QueryController: entries are separated by semicolons and
     * the fields within an entry by colons. The aliases it names (ProductMarketingName,
     * _ARGS_IDProductMarketing, IDManufacturer, _check, Group1) appear in both halves of the
     * query.
     */
    protected static final String order =
            "N\u00e1zev:ProductMarketingName:upper(substr(pm.Name,1,1)):upper(substr(pm.Name,1,1)):asc::noDefaultGroup;ID Produktu:_ARGS_IDProductMarketing:pm.IDProductMarketing:pm.IDProductMarketing:::noDefaultGroup;V\u00fdrobce:IDManufacturer:pm.IDManufacturer:pm.IDManufacturer;Nalezeno:_check,ProductMarketingName:r.Found:r.Found:desc::noDefaultGroup;Skupina1:Group1,ProductMarketingName:g1.Name:g1.Name;";

    /**
     * The first half of the UNION gives one row per planned product (IDType 'P') of the research.
     * In it, r is this visit's result and hr is the client's latest result dated before the visit
     * start, with the NOT EXISTS dropping any older ones. _row3 and _row4 show r, or hr when this
     * visit has no result, with '?' for missing values and default labels where the research names
     * no piece column. The second half adds this visit's results for unplanned products, with zero
     * masks, no colour and raw values. The $...$ tokens are passed unchanged to QueryController.
     */
    private static final String query =  "SELECT DISTINCT $GROUP_COL$pm.sqlite_rowid as _id, r.sqlite_rowid as _research_id, r.ROWID AS ROWIDResearch"

            +", pm.IDProductMarketing as _ARGS_IDProductMarketing"
            +", coalesce(r.DisplayPrice,hr.DisplayPrice) AS DisplayPriceOld, coalesce(r.FacesPcs,hr.FacesPcs) AS FacesPcsOld"
            +", pm.Name as ProductMarketingName"

            +",v.DateStart AS _ARGS_DateStart, ? AS _ARGS_WeekMask"
            +", coalesce(md.StockMask,0) | coalesce(mr.StockMask,0) | coalesce(pm.StockMask,0) AS _ARGS_StockMask"
            +", coalesce(md.PriceMask,0) | coalesce(mr.PriceMask,0) | coalesce(pm.PriceMask,0) AS _ARGS_PriceMask"

            +", r.Found as _check, CASE " +
            "\tWHEN (coalesce(md.StockMask,0) | coalesce(mr.StockMask,0) | coalesce(pm.StockMask,0))&? <> 0 AND r.Pcs1 IS NULL AND r.Pcs2 IS NULL AND r.Pcs3 IS NULL AND r.Pcs4 IS NULL THEN 'red' " +
            "\tWHEN (coalesce(md.PriceMask,0) | coalesce(mr.PriceMask,0) | coalesce(pm.PriceMask,0))&? <> 0 AND r.DisplayPrice IS NULL THEN 'red' " +
            "\tWHEN (coalesce(md.StockMask,0) | coalesce(mr.StockMask,0) | coalesce(pm.StockMask,0))&? <> 0 AND (r.Pcs1 IS NULL OR r.Pcs2 IS NULL OR r.Pcs3 IS NULL OR r.Pcs4 IS NULL) THEN '#FFFFA500' " +
            "\tWHEN r.IDResearch IS NULL THEN 'blue' " +
            "\tELSE null END as _color"

            +",pm.Name as _row1, r.Comment as _row2"
            +", 'Cena ' || CASE WHEN r.IDResearch IS NULL THEN coalesce(hr.DisplayPrice,'?') ELSE coalesce(r.DisplayPrice,'?') END as _row3"

            +", 'Faces ' || CASE WHEN r.IDResearch IS NULL THEN coalesce(hr.FacesPcs,'?') ELSE coalesce(r.FacesPcs,'?') END "
            +" || \tCASE WHEN r.IDResearch IS NULL THEN "
            +" \t\t\tCASE WHEN hr.Pcs1 IS NOT NULL OR hr.Pcs2 IS NOT NULL OR hr.Pcs3 IS NOT NULL $FIELD_EXISTS(tblResearch.Pcs4,OR hr.Pcs4 IS NOT NULL) THEN '\n' ELSE '' END "
            +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs1Name,'Kus\u016f') || ' ' || hr.Pcs1,'') "
            +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs2Name,'Sklad') || ' ' || hr.Pcs2,'') "
            +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs3Name,'Jinde') || ' ' || hr.Pcs3,'')"
            +"\t$FIELD_EXISTS(tblMarketingResearch.Pcs4Name,|| coalesce(' ' || coalesce(mr.Pcs4Name,'Ostatn\u00ed') || ' ' || hr.Pcs4,'')) "
            +"\t\tELSE "
            +" \t\t\tCASE WHEN r.Pcs1 IS NOT NULL OR r.Pcs2 IS NOT NULL OR r.Pcs3 IS NOT NULL $FIELD_EXISTS(tblResearch.Pcs4,OR r.Pcs4 IS NOT NULL) THEN '\n' "
            +" ELSE '' END "
            +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs1Name,'Kus\u016f') || ' ' || r.Pcs1,'') "
            +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs2Name,'Sklad') || ' ' || r.Pcs2,'') "
            +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs3Name,'Jinde') || ' ' || r.Pcs3,'')"
            +"\t$FIELD_EXISTS(tblMarketingResearch.Pcs4Name,|| coalesce(' ' || coalesce(mr.Pcs4Name,'Ostatn\u00ed') || ' ' || r.Pcs4,'')) END"
            +" as _row4"
            +",pm.IDManufacturer as IDManufacturer, IFNULL(g1.Name,pm.Group1) AS Group1"
            +",pm.Name as Name"
            +" FROM tblMarketingDetail md"
            +" INNER JOIN tblProductMarketing pm ON pm.IDProductMarketing=md.IDProductOrQuestion"
            +" INNER JOIN tblMarketingResearch mr ON mr.IDResearch=md.IDResearch"
            +" INNER JOIN tblVisit v ON v.ROWID=?"
            +" LEFT JOIN tblProductGroup1 g1 ON g1.IDgroup=pm.Group1"

            + " LEFT JOIN tblResearch r ON r.IDVisit=v.ROWID AND r.IDResearch=md.IDResearch AND r.IDProductMarketing=md.IDProductOrQuestion"
            + " LEFT JOIN tblResearch hr ON hr.IDClient=? AND hr.IDResearch=md.IDResearch AND hr.IDProductMarketing=md.IDProductOrQuestion AND datetime(hr.DC)<datetime(v.DateStart) "
            +"\tAND NOT EXISTS (SELECT * FROM tblResearch hrn WHERE hr.IDClient=hrn.IDClient AND hr.IDResearch=hrn.IDResearch AND hr.IDProductMarketing=hrn.IDProductMarketing AND datetime(hrn.DC)<datetime(v.DateStart) AND datetime(hrn.DC)>datetime(hr.DC))"
            + "WHERE md.IDResearch=? and md.IDType='P' $AND_EXP$"
            +"UNION  SELECT DISTINCT $GROUP_COL$pm.sqlite_rowid as _id, r.sqlite_rowid as _research_id, r.ROWID AS ROWIDResearch"
            + ", pm.IDProductMarketing as _ARGS_IDProductMarketing"
            + ",null AS DisplayPriceOld, null AS FacesPcsOld"
            + ", pm.Name as ProductMarketingName"
            +",v.DateStart AS _ARGS_DateStart, 0 AS _ARGS_WeekMask"
            +", 0 AS _ARGS_StockMask"
            +", 0 AS _ARGS_PriceMask"
            + ", r.Found as _check, null as _color"
            +",pm.Name as _row1, r.Comment as _row2, r.DisplayPrice as _row3, r.FacesPcs as _row4"
            +",pm.IDManufacturer as IDManufacturer,IFNULL(g1.Name,pm.Group1) AS Group1,pm.Name as Name"
            +" FROM tblResearch r"
            +" INNER JOIN tblVisit v ON v.ROWID=r.IDVisit"
            +" LEFT JOIN tblProductMarketing pm ON pm.IDProductMarketing=r.IDProductMarketing"
            +" LEFT JOIN tblProductGroup1 g1 ON g1.IDgroup=pm.Group1"
            +" WHERE r.IDVisit=? AND r.IDResearch=? $AND_EXP$"
            + "AND NOT EXISTS (SELECT * FROM tblMarketingDetail md WHERE md.IDResearch=r.IDResearch AND md.IDType='P' AND md.IDProductOrQuestion=r.IDProductMarketing) ";

    /**
     * Semicolon-separated columns passed to QueryController as the search fields.
     */
    protected static final String search = "pm.IDProductMarketing;pm.Name;r.Comment";


    /**
     * Set from _ARGI_FoundOnly on each load. When true, the query's _row2 to _row4 aliases are
     * renamed and onItemEdit opens nothing for existing rows.
     */
    boolean mFoundOnly = false;

    /**
     * Builds the QueryController from the static query, search and order strings. mCtxDetailEditor
     * names FragmentResearch as the editor that onItemEdit and onResult open.
     */
    public FragmentResearchList() {
        mQueryController = new QueryController(this,null,query, search,key, null, order, null);

        mCtxDetailEditor = FragmentResearch.class;
        mfLongClickable = true;
        mPersistentKey = key;
    }

    /**
     * Looks up this visit's existing result for one product. Callers treat a null Bundle as no row
     * yet, and otherwise read its ROWID and sqlite_rowid.
     */
    static Bundle getResearchInfo(String idVisit, String idResearch, String idClient, String idProduct) {
        return DB.fetchBundle("select sqlite_rowid,ROWID from tblResearch where IDVisit=? and IDResearch=? and IDClient=? and IDProductMarketing=?", idVisit, idResearch, idClient, idProduct);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The photo action (item id 26, handled in onOptionsItemSelected) is offered only when the
        // list is writable.
        if(!mfReadOnly)
            menu.add(Menu.NONE, 26, 0, "Photo")

                    .setIcon(MA.isThemeLight ? R.drawable.ic_photo_camera_black_32dp : R.drawable.ic_photo_camera_white_32dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 26:
                // Starts from the visit argument bundle and merges in the client and research
                // arguments, giving the photo screen the same three keys this list uses.
                Bundle extras = getArgumentBundleString("_ARGS_IDVisit");
                extras.putAll(getArgumentBundleString("_ARGS_IDClient"));
                extras.putAll(getArgumentBundleString("_ARGS_IDResearch"));

                ActivityFragmentHost.Companion.navigateToActivityOld(getAppCompatActivity(),this, FragmentDetailPhoto.class, extras);
                break;
        }
        // Every item, 26 included, still reaches super, so the base class sees each selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Cursor doInBackground(Object... params) {
        String idVisit = getArgumentString("_ARGS_IDVisit");
        String idResearch = getArgumentString("_ARGS_IDResearch");
        String idClient = getArgumentString("_ARGS_IDClient");
        // Only an integer argument of exactly 1 turns found-only mode on.
        mFoundOnly=getArgumentInt("_ARGI_FoundOnly") == 1;

        // uprava sql dotazu podle dat
        if(mFoundOnly) {
            // Same SQL as the class query. In both, _color takes the first matching case. It is
            // red when the combined stock mask shares a bit with the week mask and all four piece
            // counts are empty, or when the price mask matches and no price is set. It is orange
            // (#FFFFA500) when the stock mask matches and only some counts are empty, blue when
            // the product has no result for this visit, and none otherwise. For example, stock
            // mask 6 with week mask 4 gives 6&4=4, so a row with no counts is red.
            String query =    "SELECT DISTINCT $GROUP_COL$pm.sqlite_rowid as _id, r.sqlite_rowid as _research_id, r.ROWID AS ROWIDResearch"

                    +", pm.IDProductMarketing as _ARGS_IDProductMarketing"
                    +", coalesce(r.DisplayPrice,hr.DisplayPrice) AS DisplayPriceOld, coalesce(r.FacesPcs,hr.FacesPcs) AS FacesPcsOld"
                    +", pm.Name as ProductMarketingName"

                    +",v.DateStart AS _ARGS_DateStart, ? AS _ARGS_WeekMask"
                    +", coalesce(md.StockMask,0) | coalesce(mr.StockMask,0) | coalesce(pm.StockMask,0) AS _ARGS_StockMask"
                    +", coalesce(md.PriceMask,0) | coalesce(mr.PriceMask,0) | coalesce(pm.PriceMask,0) AS _ARGS_PriceMask"

                    +", r.Found as _check, CASE " +
                    "\tWHEN (coalesce(md.StockMask,0) | coalesce(mr.StockMask,0) | coalesce(pm.StockMask,0))&? <> 0 AND r.Pcs1 IS NULL AND r.Pcs2 IS NULL AND r.Pcs3 IS NULL AND r.Pcs4 IS NULL THEN 'red' " +
                    "\tWHEN (coalesce(md.PriceMask,0) | coalesce(mr.PriceMask,0) | coalesce(pm.PriceMask,0))&? <> 0 AND r.DisplayPrice IS NULL THEN 'red' " +
                    "\tWHEN (coalesce(md.StockMask,0) | coalesce(mr.StockMask,0) | coalesce(pm.StockMask,0))&? <> 0 AND (r.Pcs1 IS NULL OR r.Pcs2 IS NULL OR r.Pcs3 IS NULL OR r.Pcs4 IS NULL) THEN '#FFFFA500' " +
                    "\tWHEN r.IDResearch IS NULL THEN 'blue' " +
                    "\tELSE null END as _color"

                    +",pm.Name as _row1, r.Comment as _row2"
                    +", 'Cena ' || CASE WHEN r.IDResearch IS NULL THEN coalesce(hr.DisplayPrice,'?') ELSE coalesce(r.DisplayPrice,'?') END as _row3"

                    +", 'Faces ' || CASE WHEN r.IDResearch IS NULL THEN coalesce(hr.FacesPcs,'?') ELSE coalesce(r.FacesPcs,'?') END "
                    +" || \tCASE WHEN r.IDResearch IS NULL THEN "
                    +" \t\t\tCASE WHEN hr.Pcs1 IS NOT NULL OR hr.Pcs2 IS NOT NULL OR hr.Pcs3 IS NOT NULL $FIELD_EXISTS(tblResearch.Pcs4,OR hr.Pcs4 IS NOT NULL) THEN '\n' ELSE '' END "
                    +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs1Name,'Kus\u016f') || ' ' || hr.Pcs1,'') "
                    +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs2Name,'Sklad') || ' ' || hr.Pcs2,'') "
                    +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs3Name,'Jinde') || ' ' || hr.Pcs3,'')"
                    +"\t$FIELD_EXISTS(tblMarketingResearch.Pcs4Name,|| coalesce(' ' || coalesce(mr.Pcs4Name,'Ostatn\u00ed') || ' ' || hr.Pcs4,'')) "
                    +"\t\tELSE "
                    +" \t\t\tCASE WHEN r.Pcs1 IS NOT NULL OR r.Pcs2 IS NOT NULL OR r.Pcs3 IS NOT NULL $FIELD_EXISTS(tblResearch.Pcs4,OR r.Pcs4 IS NOT NULL) THEN '\n' "
                    +" ELSE '' END "
                    +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs1Name,'Kus\u016f') || ' ' || r.Pcs1,'') "
                    +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs2Name,'Sklad') || ' ' || r.Pcs2,'') "
                    +"\t\t\t|| coalesce(' ' || coalesce(mr.Pcs3Name,'Jinde') || ' ' || r.Pcs3,'')"
                    +"\t$FIELD_EXISTS(tblMarketingResearch.Pcs4Name,|| coalesce(' ' || coalesce(mr.Pcs4Name,'Ostatn\u00ed') || ' ' || r.Pcs4,'')) END"
                    +" as _row4"
                    +",pm.IDManufacturer as IDManufacturer, IFNULL(g1.Name,pm.Group1) AS Group1"
                    +",pm.Name as Name"
                    +" FROM tblMarketingDetail md"
                    +" INNER JOIN tblProductMarketing pm ON pm.IDProductMarketing=md.IDProductOrQuestion"
                    +" INNER JOIN tblMarketingResearch mr ON mr.IDResearch=md.IDResearch"
                    +" INNER JOIN tblVisit v ON v.ROWID=?"
                    +" LEFT JOIN tblProductGroup1 g1 ON g1.IDgroup=pm.Group1"

                    + " LEFT JOIN tblResearch r ON r.IDVisit=v.ROWID AND r.IDResearch=md.IDResearch AND r.IDProductMarketing=md.IDProductOrQuestion"
                    + " LEFT JOIN tblResearch hr ON hr.IDClient=? AND hr.IDResearch=md.IDResearch AND hr.IDProductMarketing=md.IDProductOrQuestion AND datetime(hr.DC)<datetime(v.DateStart) "

                    +"\tAND NOT EXISTS (SELECT * FROM tblResearch hrn WHERE hr.IDClient=hrn.IDClient AND hr.IDResearch=hrn.IDResearch AND hr.IDProductMarketing=hrn.IDProductMarketing AND datetime(hrn.DC)<datetime(v.DateStart) AND datetime(hrn.DC)>datetime(hr.DC))"
                    + "WHERE md.IDResearch=? and md.IDType='P' $AND_EXP$"
                    +"UNION  SELECT DISTINCT $GROUP_COL$pm.sqlite_rowid as _id, r.sqlite_rowid as _research_id, r.ROWID AS ROWIDResearch"
                    + ", pm.IDProductMarketing as _ARGS_IDProductMarketing"
                    + ",null AS DisplayPriceOld, null AS FacesPcsOld"
                    + ", pm.Name as ProductMarketingName"
                    +",v.DateStart AS _ARGS_DateStart, 0 AS _ARGS_WeekMask"
                    +", 0 AS _ARGS_StockMask"
                    +", 0 AS _ARGS_PriceMask"
                    + ", r.Found as _check, null as _color"
                    +",pm.Name as _row1, r.Comment as _row2, r.DisplayPrice as _row3, r.FacesPcs as _row4"
                    +",pm.IDManufacturer as IDManufacturer,IFNULL(g1.Name,pm.Group1) AS Group1,pm.Name as Name"
                    +" FROM tblResearch r"
                    +" INNER JOIN tblVisit v ON v.ROWID=r.IDVisit"
                    +" LEFT JOIN tblProductMarketing pm ON pm.IDProductMarketing=r.IDProductMarketing"
                    +" LEFT JOIN tblProductGroup1 g1 ON g1.IDgroup=pm.Group1"
                    +" WHERE r.IDVisit=? AND r.IDResearch=? $AND_EXP$"
                    + "AND NOT EXISTS (SELECT * FROM tblMarketingDetail md WHERE md.IDResearch=r.IDResearch AND md.IDType='P' AND md.IDProductOrQuestion=r.IDProductMarketing) ";

            // The replace runs over the whole string, so both halves of the UNION lose the _row2
            // to _row4 aliases and only _row1 keeps its usual name.
            query = query.replace("_row2", "_row2_").replace("_row3", "_row3_").replace("_row4", "_row4_");

            mQueryController.setQuery(query);
        }

        // The week comes from the visit's DateStart when it exists, otherwise from the current
        // date and time.
        String dateStart = DB.fetchString("SELECT DateStart FROM tblVisit WHERE ROWID=?", idVisit);
        SQLiteDateTime dt = SQLiteDateTime.getNowDateTime();
        if(dateStart!=null)
            dt.valueOf(dateStart);
        // week of the visit within its year, as a single bit mask
        SQLiteDateTime di = new SQLiteDateTime();
        // Day 1 of month 1 of the visit's year is stepped back by DAY_OF_WEEK minus 1 days, so
        // weeks are counted from the start of the week containing that day.
        di.setDate(dt.mYear, 1,1);
        di.addDays(-di.get(Calendar.DAY_OF_WEEK)+1);
        // Whole weeks from that start: a day count of 17 gives weekNo 2 and mask 4 (binary 100),
        // which the SQL tests against the stock and price masks with &.
        int weekNo = (SQLiteDateTime.dateDiff(dt, di) / 7);
        Long lMask =  1L << weekNo;

        // Arguments follow the placeholder order: the mask four times (one select column plus
        // three colour tests), then visit, client and research for the planned half, then visit
        // and research for the unplanned half.
        Cursor cmdResult = mQueryController.executeQuery(lMask.toString(), lMask.toString(), lMask.toString(), lMask.toString(), idVisit, idClient, idResearch, idVisit, idResearch);

        return cmdResult;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Only one action mode at a time; a different mode while one is active is refused.
        if(mActionMode!=null && mActionMode!=mode)
            return false;

        // Item 12 saves and item 11 cancels. onDestroyActionMode branches on mActionItemId, which
        // is reset to 0 below, so closing the mode without choosing either leads to the dialog
        // branch.
        menu.add(0, 12, 0, "Ulo\u017eit")
                .setIcon(MA.isThemeLight ? R.drawable.ic_save_black_32dp : R.drawable.ic_save_white_32dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 11, 0, "Zru\u0161it")
                .setIcon(MA.isThemeLight ? R.drawable.ic_clear_black_32dp : R.drawable.ic_clear_white_32dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Asks for the soft keyboard to be shown while editing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mActionItemId=0;
        // Puts the list into edit mode while the action mode lasts.
        setEditable(true);
        return true;
    }

    @Override
    public void updateData(boolean fUpdate) {
        // A cancel (fUpdate false), or no tracked checks, writes nothing and skips the reload.
        if(!fUpdate || mCheckedItems==null)
            return;

        String idVisit = getArgumentString("_ARGS_IDVisit");
        String idResearch = getArgumentString("_ARGS_IDResearch");
        String idClient = getArgumentString("_ARGS_IDClient");

        // Walks every row of the current cursor, not only the changed ones, and reads columns by
        // position. Column 2 is ROWIDResearch, 3 the product id, and 4 and 5 the carried-over
        // price and faces, so the select order in both query halves must stay as it is.
        Cursor cursor = mAdapter.getCursor();
        if(cursor.moveToFirst()) {
            do {
                Boolean checkValue = getCheck(cursor);
                String idSelectedRecord = cursor.getString(2);
                String idd = cursor.getString(3);
                Double priced = cursor.isNull(4) ? null : cursor.getDouble(4);
                Double facesd = cursor.isNull(5) ? null : cursor.getDouble(5);

                ContentValues cv = new ContentValues();

                cv.put("Found", checkValue);

                // A product that already has a result row only gets its Found flag updated; its
                // other values are left alone.
                if(idSelectedRecord!=null) {
                    DB.update("tblResearch", cv, "ROWID=?",idSelectedRecord);
                }
                else if(checkValue) {
                    cv.put("IDVisit", idVisit);
                    cv.put("IDResearch", idResearch);
                    cv.put("IDClient", idClient);
                    cv.put("IDProductMarketing", idd);
                    // DisplayPriceOld and FacesPcsOld fall back to the client's last earlier
                    // values when this visit has no row, so a new record starts from those
                    // figures.
                    if(!DB.isDBFNull(priced)) {
                        cv.put("DisplayPrice", priced);
                    }

                    if(!DB.isDBFNull(facesd)) {
                        cv.put("FacesPcs", facesd);
                    }

                    DB.insert("tblResearch", null, cv);
                }
            }while(cursor.moveToNext());
        }
        // Reloads the list so colours and texts reflect the saved rows.
        mTask.execute();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Ignores any mode other than the one this fragment started.
        if(mActionMode!=mode)
            return;

        // Only a resumed fragment saves or asks. Otherwise the mode just closes and the ticks are
        // not written.
        if(isResumed()) {
            switch(mActionItemId) {
                // Cancel: updateData(false) returns at once, so nothing is written.
                case 11:
                    updateData(false);
                    break;

                case 12:
                    updateData(true);
                    break;
                // Closed without choosing save or cancel: if any item was ticked, ask whether to
                // save. The title uses the research name, or a fallback when the name is empty.
                default:
                    if(mCheckedItems.size()>0) {
                        String title = DB.fetchString("SELECT Name FROM tblMarketingResearch WHERE IDResearch=?", getArgumentString("_ARGS_IDResearch"));
                        if(DB.isDBFNull(title))
                            title = "Pr\u016fzkum";
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                                .setTitle(title + " byl zm\u011bn\u011bn.")
                                .setMessage("Chcete zm\u011bny ulo\u017eit?")
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        updateData(false);
                                        // super is called from the button handlers rather than
                                        // right away, because the method returns early below while
                                        // the dialog is open. It passes mActionMode, which still
                                        // holds this mode.
                                        FragmentResearchList.super.onDestroyActionMode(mActionMode);
                                    }
                                })
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        updateData(true);
                                        FragmentResearchList.super.onDestroyActionMode(mActionMode);
                                    }
                                })
                                .show();
                        // Skips the super call at the end; the dialog buttons make it instead.
                        return;
                    }
                    break;
            }
        }

        super.onDestroyActionMode(mode);
    }

    @Override
    public void onResult(int resultCode, int requestCode, Intent data, Function0<Unit> doOnChange) {
        if(data==null)
            return;

        // The picker returns an ArrayList of Bundles under "id", each holding a chosen product id
        // under "id".
        ArrayList<Bundle> data2 = (ArrayList<Bundle>) data.getSerializableExtra("id");
        if(data2==null)
            return;

        String idVisit = getArgumentString("_ARGS_IDVisit");
        String idResearch = getArgumentString("_ARGS_IDResearch");
        String idClient = getArgumentString("_ARGS_IDClient");

        // One product: open the detail editor for it, reusing its existing result if there is one.
        if(1 == data2.size()) {
            String idProduct = data2.get(0).getString("id");
            Bundle extra = getArgumentBundleString("_ARGS_IDVisit");

            extra.putString("_ARGS_IDResearch", idResearch);
            extra.putString("_ARGS_IDClient", idClient);
            extra.putString("_ARGS_IDProductMarketing", idProduct);
            extra.putString("_ARGS_ufTabName", getArgumentString("_ARGS_ufTabName"));
            extra.putStringArray("_ARGS_pcsNames", mArgs.getStringArray("_ARGS_pcsNames"));
            Bundle b = getResearchInfo(idVisit, idResearch, idClient, idProduct);
            // An existing row keeps its ROWID and opens with editable false. Otherwise a new GUID
            // is made, and the editor gets new_record true and sqlite_rowid 0.
            extra.putString("_ARGS_ROWIDResearch", b != null ? b.getString("ROWID") : DB.createGuid());
            extra.putBoolean("editable", b == null);

            extra.putLong("sqlite_rowid", b != null ? b.getLong("sqlite_rowid") : 0L);
            if(b == null)
                extra.putBoolean("new_record", true);

            if(mLoaderPrefix!=null)
                extra.putString("loader_prefix",mLoaderPrefix);

            ActivityFragmentHost.Companion.navigateToActivityOld(getAppCompatActivity(), this, mCtxDetailEditor, extra);
        }
        else {
            // Several or zero products: insert a found row for each one not yet recorded for this
            // visit, research and client. Products already recorded are left unchanged, so
            // repeated picks add no duplicates, and an empty list inserts nothing but still
            // reloads.
            for(Bundle b : data2) {
                String idProduct = b.getString("id");
                Bundle researchInfo = getResearchInfo(idVisit, idResearch, idClient, idProduct);
                if(researchInfo == null) {
                    ContentValues cv = new ContentValues();
                    cv.put("IDVisit", getArgumentString("_ARGS_IDVisit"));
                    cv.put("IDResearch", getArgumentString("_ARGS_IDResearch"));
                    cv.put("IDClient", getArgumentString("_ARGS_IDClient"));
                    cv.put("IDProductMarketing", idProduct);
                    cv.put("Found", true);
                    DB.insert("tblResearch", null, cv);
                }
            }
            // Reloads once, after all the inserts.
            mTask.execute();
        }
    }

    @Override
    public void onItemEdit(int position, long id, Bundle extras) {

        // An id of 0 starts the multiple product picker for this visit and research; its result
        // comes back through onResult.
        if(0 == id) {
            FragmentProductMarketingList.startPickerMultiple(getAppCompatActivity(), this, 0, "fragment_research_marketing_product_add", this.getArgumentString("_ARGS_IDVisit"), this.getArgumentString("_ARGS_IDResearch"));
        }
        else {
            // In found-only mode, tapping an existing row does nothing.
            if(!mFoundOnly) {
                Cursor cursor = mAdapter.getCursor();

                if (cursor.moveToPosition(position)) {
                    Bundle extra = getArgumentBundleString("_ARGS_IDVisit");

                    extra.putString("_ARGS_IDResearch", getArgumentString("_ARGS_IDResearch"));
                    extra.putString("_ARGS_IDClient", getArgumentString("_ARGS_IDClient"));
                    // Column 3 is the product id, the same position updateData reads.
                    extra.putString("_ARGS_IDProductMarketing", cursor.getString(3));
                    extra.putString("_ARGS_ufTabName", getArgumentString("_ARGS_ufTabName"));
                    extra.putStringArray("_ARGS_pcsNames", mArgs.getStringArray("_ARGS_pcsNames"));

                    // The list id is replaced by the research row's sqlite_rowid (column 1) before
                    // the call to super. A fresh GUID is supplied as the ROWID when the product
                    // has no result yet.
                    id = cursor.getLong(1);
                    String rowidres = cursor.getString(2);
                    extra.putString("_ARGS_ROWIDResearch", rowidres != null ? rowidres : DB.createGuid());
                    super.onItemEdit(position, id, extra);
                }
            }
        }
    }

}
