/*
 * Shows a database cursor's rows in a spinner inside an always-shown, collapsible action bar item,
 * and keeps the item's ID, name and title matched to the chosen row. The constructor opens the
 * cursor. onCreateOptionsMenu builds the item and adapter, moves to the saved ID's row, then
 * copies that row. Each spinner selection moves the cursor and notifies the interface.
 */
package cz.zalnevia.magent.widget;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.R;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.MAgentApp;

// состоит из MenuItem, привязанного к базовому курсору
public class ActionItemCursor extends ActionItemBase implements AdapterView.OnItemSelectedListener {
    /**
     * Only the name column is shown, bound to the text1 view of the standard spinner row layouts.
     */
    private static final String[] sColumns = {"name"};
    private static final int[] sBinds = {android.R.id.text1};
    public String mName;
    public SimpleCursorAdapter mPriceListAdapter = null;
    protected Cursor mCursor;

    public ActionItemCursor(ActionItemInterface ifc, String persistentKey, int cmdId, String baseQuery) {
        super(ifc, persistentKey, cmdId);
        // The cursor is opened once, before any menu exists, and the adapter and setDataFromCursor
        // both use it.
        mCursor = Db.getCursor(baseQuery);
    }

    public void onCreateOptionsMenu(AppCompatActivity act, Menu menu, MenuInflater mi, int resIcon) {
        setMActionItem(menu.add(Menu.NONE, getMCmdId(), Menu.NONE, ""));
        getMActionItem().setIcon(resIcon);
        getMActionItem().setActionView(R.layout.collapsible_spinner);
        getMActionItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        Spinner spinner = (Spinner) getMActionItem().getActionView();
        if (mCursor == null || mCursor.isClosed()) {
            MAgentApp.nop();
        }
        mPriceListAdapter = new SimpleCursorAdapter(
                act,
                android.R.layout.simple_spinner_item,
                mCursor,
                sColumns,
                sBinds,
                0);
        mPriceListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(mPriceListAdapter);

        spinner.setOnItemSelectedListener(this);
        getMActionItem().setOnActionExpandListener(this);

        // When an ID is held, the cursor is moved to its row so the spinner starts there; a
        // negative seek result falls back to the first row.
        if (!Db.isDBFNull(getMID())) {
            int colID = mCursor.getColumnIndex("_id");
            if (Db.seekCursorTo(mCursor, getMID(), colID) < 0) {
                mCursor.moveToFirst();
            }
            spinner.setSelection(mCursor.getPosition());
        }

        // Runs even when no ID is held, taking the fields from wherever the cursor currently sits.
        setDataFromCursor();
    }

    protected void setDataFromCursor() {
        setMID(Db.getCursorString(mCursor, "_id"));
        mName = Db.getCursorString(mCursor, "name");
        getMActionItem().setTitle(mName);

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from an adapter over this same cursor, so it indexes a cursor row;
        // the interface is notified only if the move succeeds.
        if (mCursor.moveToPosition(position)) {
            setDataFromCursor();
            getMInterface().onActionItemChanged(this);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
