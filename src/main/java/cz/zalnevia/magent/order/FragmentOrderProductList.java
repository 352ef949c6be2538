/*
 * Shows the product list from which an order line is picked, and hands the chosen product back to
 * the screen that opened the picker. startPicker builds a product query from the order held in
 * FragmentOrderDetail.mOrder and starts a host activity with it. When that order has a stock, the
 * query filters by stock through one bound argument, which doInBackground fills from the toggle.
 * parseViewValue then replaces the $GET_PRICE$ and $GET_STOCK$ markers in each row with live
 * values from the order. A tap, or the "Vybrat" context entry, copies the RETURN_COLS columns into
 * the result and finishes the activity.
 */
package cz.zalnevia.magent.order;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.Cfg;
import cz.zalnevia.magent.R;
import cz.zalnevia.magent.EtcKt;
import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.activity.ActivityResultReceiver;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.core.Utils;
import cz.zalnevia.magent.data.Options;
import cz.zalnevia.magent.fragment.FragmentListBase;
import cz.zalnevia.magent.price.Price;
import cz.zalnevia.magent.product.DaoProduct;
import cz.zalnevia.magent.product.FragmentProductDetail;
import cz.zalnevia.magent.sql.QueryController;
import cz.zalnevia.magent.stock.DaoStock;
import cz.zalnevia.magent.stock.DaoStockBase;

import java.util.StringTokenizer;

public class FragmentOrderProductList extends FragmentListBase {

	/**
	 * Shared name for the query controller, the persistent state and the filter fragment, so all
	 * three store settings under the same entry.
	 */
	static final String key= "order_product_list";

    static final String table_name= "tblProduct";

    /**
     * Semicolon-separated columns that the text search runs over.
     */
    public static final String search= "p.IDProduct;p.Name;p.Comment;p.NickName";

	/**
	 * Default list query. Each GroupNName joins up to four ancestor levels into a path such as
	 * "Food/Dairy/Milk". A missing ancestor drops out because NULL||'/' is NULL and COALESCE turns
	 * it into ''. When the group row itself is missing, the raw group code is used instead.
	 */
	static final String query = "SELECT p.sqlite_rowid AS _id,p.IDProduct AS id, "
                + "p.IDProduct AS _ARGS_IDProduct, "
			+ "p.Name, "
			+ "g1.Value AS Color1, g2.Value AS Color2, p.Flags, "
			+ "COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') || "
			+ "COALESCE(pg1.name||'/','') || COALESCE(g1.Name,p.Group1) AS Group1Name, "
			+ "COALESCE(pppg2.name||'/','') || COALESCE(ppg2.name||'/','') || "
			+ "COALESCE(pg2.name||'/','') || COALESCE(g2.Name,p.Group2) AS Group2Name, "
			+ "COALESCE(pppg3.name||'/','') || COALESCE(ppg3.name||'/','') || "
			+ "COALESCE(pg3.name||'/','') || COALESCE(g3.Name,p.Group3) AS Group3Name, "
			+ "COALESCE(pppg4.name||'/','') || COALESCE(ppg4.name||'/','') || "
			+ "COALESCE(pg4.name||'/','') || COALESCE(g4.Name,p.Group4) AS Group4Name, "
			+ "p.Name AS _row1,"
			+ "p.IDProduct AS _row3,"
			+ "COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') || "
			+ "COALESCE(pg1.name||'/','') || COALESCE(g1.Name,p.Group1) AS _row2," 
			+ "g2.Name AS _row4 "
		+ "FROM tblProduct p "
			+ "LEFT JOIN tblProductGroup1 g1 ON g1.IDGroup=p.Group1 " 
			+ "LEFT JOIN tblProductGroup1 pg1 ON pg1.IDGroup=g1.IDParent " 
			+ "LEFT JOIN tblProductGroup1 ppg1 ON ppg1.IDGroup=pg1.IDParent " 
			+ "LEFT JOIN tblProductGroup1 pppg1 ON pppg1.IDGroup=ppg1.IDParent " 
			+ "LEFT JOIN tblProductGroup2 g2 ON g2.IDGroup=p.Group2 "
			+ "LEFT JOIN tblProductGroup2 pg2 ON pg2.IDGroup=g2.IDParent " 
			+ "LEFT JOIN tblProductGroup2 ppg2 ON ppg2.IDGroup=pg2.IDParent " 
			+ "LEFT JOIN tblProductGroup2 pppg2 ON pppg2.IDGroup=ppg2.IDParent " 
			+ "LEFT JOIN tblProductGroup3 g3 ON g3.IDGroup=p.Group3 " 
			+ "LEFT JOIN tblProductGroup3 pg3 ON pg3.IDGroup=g3.IDParent " 
			+ "LEFT JOIN tblProductGroup3 ppg3 ON ppg3.IDGroup=pg3.IDParent " 
			+ "LEFT JOIN tblProductGroup3 pppg3 ON pppg3.IDGroup=ppg3.IDParent " 
			+ "LEFT JOIN tblProductGroup4 g4 ON g4.IDGroup=p.Group4 " 
			+ "LEFT JOIN tblProductGroup4 pg4 ON pg4.IDGroup=g4.IDParent " 
			+ "LEFT JOIN tblProductGroup4 ppg4 ON ppg4.IDGroup=pg4.IDParent " 
			+ "LEFT JOIN tblProductGroup4 pppg4 ON pppg4.IDGroup=ppg4.IDParent "; 

	/**
	 * Pairs of column and type, read in onListItemClick by splitting on ':' and ';'. The tokens
	 * alternate name, type, so the result carries "_id" as a long and "id" as a string.
	 */
	public static final String RETURN_COLS = "_id:long;id:string";

    /**
     * One entry per product group, split by ';'. Each entry holds a label, the product column it
     * filters, and a SELECT that lists the groups with their full path. A group with no name falls
     * back to its IDGroup.
     */
    public static final String filter =
                "Skupina1:p.Group1:SELECT g1.IDGroup AS _id," 
                + " COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') "
                + "|| COALESCE(pg1.name||'/','') || COALESCE(g1.Name,g1.IDGroup) "
                + "AS _row1 FROM tblProductGroup1 g1 "
                + "LEFT JOIN tblProductGroup1 pg1 ON pg1.IDGroup=g1.IDParent "
                + "LEFT JOIN tblProductGroup1 ppg1 ON ppg1.IDGroup=pg1.IDParent "
                + "LEFT JOIN tblProductGroup1 pppg1 ON pppg1.IDGroup=ppg1.IDParent ;"
                + "Skupina2:p.Group2:SELECT g2.IDGroup AS _id,"
                + " COALESCE(pppg2.name||'/','') || COALESCE(ppg2.name||'/','') "
                + "|| COALESCE(pg2.name||'/','') || COALESCE(g2.Name,g2.IDGroup) "
                + "AS _row1 FROM tblProductGroup2 g2 "
                + "LEFT JOIN tblProductGroup2 pg2 ON pg2.IDGroup=g2.IDParent "
                + "LEFT JOIN tblProductGroup2 ppg2 ON ppg2.IDGroup=pg2.IDParent "
                + "LEFT JOIN tblProductGroup2 pppg2 ON pppg2.IDGroup=ppg2.IDParent ;"
                + "Skupina3:p.Group3:SELECT g3.IDGroup AS _id,"
                + " COALESCE(pppg3.name||'/','') || COALESCE(ppg3.name||'/','') "
                + "|| COALESCE(pg3.name||'/','') || COALESCE(g3.Name,g3.IDGroup) "
                + "AS _row1 FROM tblProductGroup3 g3 "
                + "LEFT JOIN tblProductGroup3 pg3 ON pg3.IDGroup=g3.IDParent "
                + "LEFT JOIN tblProductGroup3 ppg3 ON ppg3.IDGroup=pg3.IDParent "
                + "LEFT JOIN tblProductGroup3 pppg3 ON pppg3.IDGroup=ppg3.IDParent ;"
                + "Skupina4:p.Group4:SELECT g4.IDGroup AS _id,"
                + " COALESCE(pppg4.name||'/','') || COALESCE(ppg4.name||'/','') "
                + "|| COALESCE(pg4.name||'/','') || COALESCE(g4.Name,g4.IDGroup) "
                + "AS _row1 FROM tblProductGroup4 g4 "
                + "LEFT JOIN tblProductGroup4 pg4 ON pg4.IDGroup=g4.IDParent "
                + "LEFT JOIN tblProductGroup4 ppg4 ON ppg4.IDGroup=pg4.IDParent "
                + "LEFT JOIN tblProductGroup4 pppg4 ON pppg4.IDGroup=ppg4.IDParent ;";

    /**
     * Item ids for the row context menu, handled in onContextItemSelected.
     */
    private final int MENU_PRODUCT_SELECT = 1000;
    private final int MENU_PRODUCT_OPEN = 1001;
    private final int MENU_PRODUCT_CATALOGUE = 1002;

    /**
     * Sort choices separated by ';', each with ':'-separated fields that begin with a label and
     * the ORDER BY columns. With app_idproduct_numeric set, IDs are compared as integers, so "9"
     * sorts before "10" rather than after it as text. The group sorts use the GroupNName aliases
     * from the query.
     */
    static String getOrderBy() {
        return "Název:p.Name,p.IDProduct:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
                (Cfg.INSTANCE.getBoolean("app_idproduct_numeric") ? "ID Produktu:cast(p.IDProduct as Integer),p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;" : "ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;") +
                        "Skupina 1:"+"Group1Name"+","+"Name"+":"+"Group1Name"+":"+
                        "Group1Name"+"::inner;Skupina 2:"+"Group2Name"+","+"Name"+":"+"Group2Name"+":"+
                        "Group2Name"+"::inner;Skupina 3:"+"Group3Name"+","+"Name"+":"+"Group3Name"+":"+
                        "Group3Name"+"::inner;Skupina 4:"+"Group4Name"+","+"Name"+":"+"Group4Name"+":"+
                        "Group4Name"+"::inner;";
    }

	/**
	 * The query parameter shadows the static query field and holds an extra condition, with or
	 * without a leading WHERE. It is rewritten into the full SQL before it goes into the intent.
	 */
	public static void startPicker(String query, AppCompatActivity activity, ActivityResultReceiver receiver, int receiverId, String persistent_key, Long selection)
	{
		// Stock of the order currently being edited, or null when no order or no stock is set.
		// Everything stock-related below depends on this value.
		String IDStock = (FragmentOrderDetail.mOrder == null || FragmentOrderDetail.mOrder.mStock == null) ? null : FragmentOrderDetail.mOrder.mStock.getMIDStock();
		
        // _row2 shows the group path, pack size and sale window. The COALESCE chooses the first
        // text that isn't NULL: "od X do Y" when both dates exist, otherwise only the start or
        // only the end, otherwise ''. Any part built from a NULL date becomes NULL itself.
        String default_query = "SELECT p.sqlite_rowid AS _id,p.IDProduct AS id, "
                + "p.IDProduct AS _ARGS_IDProduct, "
                + " p.Name, "
                + " g1.Value AS Color1, g2.Value AS Color2, p.Flags, "
                + "COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') || "
                + "COALESCE(pg1.name||'/','') || COALESCE(g1.Name,p.Group1) AS Group1Name, "
                + "COALESCE(pppg2.name||'/','') || COALESCE(ppg2.name||'/','') || "
                + "COALESCE(pg2.name||'/','') || COALESCE(g2.Name,p.Group2) AS Group2Name, "
                + "COALESCE(pppg3.name||'/','') || COALESCE(ppg3.name||'/','') || "
                + "COALESCE(pg3.name||'/','') || COALESCE(g3.Name,p.Group3) AS Group3Name, "
                + "COALESCE(pppg4.name||'/','') || COALESCE(ppg4.name||'/','') || "
                + "COALESCE(pg4.name||'/','') || COALESCE(g4.Name,p.Group4) AS Group4Name, "
                + "p.Name AS _row1,"
                + "'ID:'||p.IDProduct||'\n'||coalesce('EAN:'||p.Code,'') AS _row3,"
                + "COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') || "
                + "COALESCE(pg1.name||'/','') || COALESCE(g1.Name,p.Group1) "
                + " || COALESCE('\nVelikost balení ' || p.PcsPerUnit,'') "
                + " || COALESCE('\nProdej od ' || strftime($DATEFMT$"
                + ",p.DateStart) || ' do ' || strftime($DATEFMT$"
                + ",p.DateEnd),"
                + "\t\t\t  '\nProdej od ' || strftime($DATEFMT$"
                + ",p.DateStart),"
                + "\t\t\t  '\nProdej do ' || strftime($DATEFMT$"
                + ",p.DateEnd), "
                + "\t\t\t  '') AS _row2,";

        // With a stock, _row4 becomes 'Skladem $GET_STOCK$' plus " "+Packaging, or 'ks' when there
        // is no packaging, then a line break and 'Cena $GET_PRICE$'. Without a stock it is just
        // the price text.
        if (IDStock != null) {
            default_query += (" 'Skladem $GET_STOCK$' || COALESCE(' ' || p.Packaging,'ks')");
        }
        if (IDStock != null) {
            default_query += " || ";
        }
        default_query += "COALESCE(";
        if (IDStock != null) {
            default_query += "'\n' || ";
        }
        default_query += " 'Cena $GET_PRICE$'";

        default_query += ",'') ";

        default_query += " AS _row4 ";

        // Same group joins as the static query, so the GroupNName aliases used by getOrderBy and
        // the filter resolve here too.
        default_query += "FROM tblProduct p "
                + "LEFT JOIN tblProductGroup1 g1 ON g1.IDGroup=p.Group1 "
                + "LEFT JOIN tblProductGroup1 pg1 ON pg1.IDGroup=g1.IDParent "
                + "LEFT JOIN tblProductGroup1 ppg1 ON ppg1.IDGroup=pg1.IDParent "
                + "LEFT JOIN tblProductGroup1 pppg1 ON pppg1.IDGroup=ppg1.IDParent "
                + "LEFT JOIN tblProductGroup2 g2 ON g2.IDGroup=p.Group2 "
                + "LEFT JOIN tblProductGroup2 pg2 ON pg2.IDGroup=g2.IDParent "
                + "LEFT JOIN tblProductGroup2 ppg2 ON ppg2.IDGroup=pg2.IDParent "
                + "LEFT JOIN tblProductGroup2 pppg2 ON pppg2.IDGroup=ppg2.IDParent "
                + "LEFT JOIN tblProductGroup3 g3 ON g3.IDGroup=p.Group3 "
                + "LEFT JOIN tblProductGroup3 pg3 ON pg3.IDGroup=g3.IDParent "
                + "LEFT JOIN tblProductGroup3 ppg3 ON ppg3.IDGroup=pg3.IDParent "
                + "LEFT JOIN tblProductGroup3 pppg3 ON pppg3.IDGroup=ppg3.IDParent "
                + "LEFT JOIN tblProductGroup4 g4 ON g4.IDGroup=p.Group4 "
                + "LEFT JOIN tblProductGroup4 pg4 ON pg4.IDGroup=g4.IDParent "
                + "LEFT JOIN tblProductGroup4 ppg4 ON ppg4.IDGroup=pg4.IDParent "
                + "LEFT JOIN tblProductGroup4 pppg4 ON pppg4.IDGroup=ppg4.IDParent ";

        // st is the product's own stock row and stu is the stock row of its unit product, both
        // limited to the order's stock. IDStock is pasted into the SQL as text.
        if (IDStock != null) {
            default_query += "LEFT JOIN  tblStockDetail st ON st.IDStock='"
                    + IDStock
                    + "' AND st.IDProduct=p.IDProduct "
                    + "LEFT JOIN  tblStockDetail stu ON stu.IDStock='"
                    + IDStock + "' AND stu.IDProduct=p.IDUnit ";
			// A row passes if it has stock, or the bound argument is '0', or Flags contains V.
			// Stock is taken from st, else from stu divided by PcsPerUnit (24 units / 12 per unit
			// = 2 > 0). Any earlier condition is joined with AND.
			query=(EtcKt.isnull(query)?"":query+" AND")+" (COALESCE(COALESCE(st.StockPcs,stu.StockPcs/COALESCE(p.PcsPerUnit,1)),0)>0 OR ?='0' OR p.Flags LIKE '%V%') ";
        }
		// Adds WHERE only when the caller didn't supply it, so "X" and "WHERE X" both give "WHERE
		// X".
		if(!EtcKt.isnull(query)&&!query.toUpperCase().startsWith("WHERE")) query="WHERE "+query;
		// The $AND_EXP$ marker is appended only when a WHERE clause exists. With no stock and no
		// condition, the query ends after the joins.
		if(!EtcKt.isnull(query)) default_query= default_query + query + " $AND_EXP$";
        query = default_query;

        Intent intent = new Intent(activity, ActivityFragmentHost.class);
        intent.putExtra("query", query);
        intent.putExtra("receiver_id", receiverId);
        intent.putExtra("selectedID", selection);
        // The stock id travels in the intent only when it is set, and the selection is always
        // included.
        if (!EtcKt.isnull(IDStock)) intent.putExtra(DaoStockBase.CompStockBase.getIDStock(), IDStock);
        if (persistent_key != null) intent.putExtra("persistent_key", persistent_key);
        intent.putExtra("class", FragmentOrderProductList.class.getName());

        // The host activity shows this class, named by the "class" extra, and passes its result to
        // receiver.
        ActivityFragmentHost.Companion.startActivityForReceiver(activity, intent, 0, receiver, null);
    }

	/**
	 * Stock of the order, restored in loadState. Null hides the stock toggle and stops the
	 * argument from being bound.
	 */
	String mIDStock = null;

	public static final String ON_STOCK = "on_stock";
	/**
	 * True while the list shows only products in stock.
	 */
	boolean mfOnStock = false;

	public static final String SELECTED_ID = "selectedID";

	/**
	 * Main stock, looked up on first need in parseViewValue and then kept.
	 */
	DaoStock mMainStock = null;

	/**
	 * Builds the controller with the default query, the search, the filter and sort strings, and
	 * the filter fragment class.
	 */
	public FragmentOrderProductList()
	{
		mQueryController= new QueryController(this, table_name, query, 
				search, key, filter, getOrderBy(), FragmentFilterProductList.class);
		mTitle= "Vyberte zboží";
		mPersistentKey= key;
		mfActionRoot= true;
	}

	/**
	 * Filter screen that reads the same key, search and filter definitions as the list.
	 */
	public static class FragmentFilterProductList extends QueryController.FragmentFilter{

		public FragmentFilterProductList() {
			super(FragmentOrderProductList.key, search, filter);
		}
	}

	/**
	 * Restores the stock id, the selected row and the toggle under the same keys that saveState
	 * writes.
	 */
	@Override
	protected void loadState(Bundle state)
	{
		super.loadState(state);
		mIDStock= state.getString(DaoStockBase.CompStockBase.getIDStock());
		mSelectedID= state.getLong(SELECTED_ID);
		mfOnStock= state.getBoolean(ON_STOCK);
	}

	@Override
	protected void saveState(Bundle state)
	{
		state.putString(DaoStockBase.CompStockBase.getIDStock(), mIDStock);
		state.putLong(SELECTED_ID, mSelectedID);
		state.putBoolean(ON_STOCK, mfOnStock);
		super.saveState(state);
	}

	/**
	 * The order of checks sets the toggle. With no stock it is always off. Otherwise a saved
	 * preference wins, and only when none exists does a stock-limit check turn it on.
	 */
	@Override
	protected void loadPersistentData(SharedPreferences prefs)
	{
		super.loadPersistentData(prefs);
		if (mIDStock == null)
			mfOnStock= false;
		else
		if (prefs.contains(ON_STOCK))
			mfOnStock= prefs.getBoolean(ON_STOCK, false);
		else if (isStockLimitCheckOn())
			mfOnStock= true;
	}

	@Override
	protected void savePersistentData(SharedPreferences.Editor editor)
	{
		super.savePersistentData(editor);
		editor.putBoolean(ON_STOCK, mfOnStock);
	}

	/**
	 * True only when the current order's type enforces stock limits and the list has a stock. The
	 * toggle then cannot be switched off.
	 */
	boolean isStockLimitCheckOn()
	{
		return FragmentOrderDetail.mOrder != null && 
			FragmentOrderDetail.mOrder.mOrderType != null && 
			FragmentOrderDetail.mOrder.mOrderType.checkStockLimit() && mIDStock != null;
	}

	/**
	 * The toggle is offered only when a stock is known. Its icon follows both the theme and the
	 * checked state.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		if (mIDStock != null) {
			MenuItem item = menu.add(0, MAgentApp.CMD_ONSTOCK, 0, "Skladem")
					.setIcon(MAgentApp.isThemeLight
							? (mfOnStock ? R.drawable.ic_onstock_light_checked : R.drawable.ic_onstock_light_unchecked)
							: (mfOnStock ? R.drawable.ic_onstock_dark_checked : R.drawable.ic_onstock_dark_unchecked))
					.setChecked(mfOnStock);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId()==MAgentApp.CMD_ONSTOCK) {
			// While the order type limits items to those in stock, switching the filter off is
			// refused with a toast and the state stays unchanged.
			if (isStockLimitCheckOn() && mfOnStock) {
				Toast.makeText(getActivity(), "Typ dokladu nepovoluje p" + "ř"+"idávat položky které nejsou skladem", Toast.LENGTH_SHORT).show();
				return super.onOptionsItemSelected(item);
			}
			mfOnStock = !mfOnStock;
			item.setChecked(mfOnStock);
			item.setIcon(MAgentApp.isThemeLight
					? (mfOnStock ? R.drawable.ic_onstock_light_checked : R.drawable.ic_onstock_light_unchecked)
					: (mfOnStock ? R.drawable.ic_onstock_dark_checked : R.drawable.ic_onstock_dark_unchecked));
			// Reloads the list so the new argument is applied.
			mTask.execute();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * "0" makes the ?='0' test that startPicker writes true, so every row passes. "1" keeps only
	 * rows with stock or a V flag. Without a stock, no argument is bound.
	 */
	@Override
	public Cursor doInBackground(Object... args)
	{
		if (mIDStock != null)
			return mQueryController.executeQuery(mfOnStock ? "1" : "0");
		else
			return mQueryController.executeQuery();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Rows with an id of zero or less are not highlighted, but the result is still sent.
		if (id > 0)
			setSelection(position);
		Intent intent= new Intent();
		intent.putExtra("sqlite_rowid", id);
		intent.putExtra("receiver_id", mArgs.getInt("receiver_id"));
		Cursor cursor= mAdapter.getCursor();
		AppCompatActivity activity= getAppCompatActivity();
		// Activity.RESULT_CANCELED is returned when the clicked row can no longer be read, but
		// the activity is still finished.
		if (cursor == null || !cursor.moveToPosition(position))
			activity.setResult(Activity.RESULT_CANCELED, intent);
		else
		{
			// Tokens come in name/type pairs. Columns missing from the cursor are skipped, and an
			// unknown type throws.
			StringTokenizer s= new StringTokenizer(RETURN_COLS, ":;", false);
			while (s.hasMoreTokens())
			{
				String col_name= s.nextToken();
				String col_type= s.nextToken();
				int col_ix= cursor.getColumnIndex(col_name);
				if (col_ix < 0) continue;
				if (col_type.equals("string"))
					intent.putExtra(cursor.getColumnName(col_ix), cursor.getString(col_ix));
				else if (col_type.equals("int"))
					intent.putExtra(cursor.getColumnName(col_ix), cursor.getInt(col_ix));
				else if (col_type.equals("long"))
					intent.putExtra(cursor.getColumnName(col_ix), cursor.getLong(col_ix));
				else
					throw new RuntimeException("unknown column type: " + col_type);
			}
			activity.setResult(Activity.RESULT_OK, intent);
		}
		// Finishes in both branches, so a tap always closes the picker.
		activity.finish();
	}

	/**
	 * Fills the markers on each visible cell. The price is for a quantity of 1.0, and the stock
	 * reads as "available/main", for example "5/12".
	 */
	@Override
	public String parseViewValue(View view, Cursor cursor, int column, String value)
	{
		String IDProduct= cursor.getString(cursor.getColumnIndex("id"));
		if (value.contains("$GET_PRICE$"))
		{
			Double count= 1.0;
			// When no price is found, the marker becomes an empty string and the row is not
			// recoloured.
			Price price= FragmentOrderDetail.mOrder.getPrice(IDProduct, null, count);
			String str_price= "";
			if (price != null)
			{
				str_price= Utils.INSTANCE.formatMoneyUI(price.getPrice());
				if (!EtcKt.isnull(FragmentOrderDetail.mOrder.mIDCurrency))
					str_price+= " " + FragmentOrderDetail.mOrder.mIDCurrency;
				// Goes up two levels from the cell to the row view to find its text1 and recolour
				// it. An action id on the price counts as a promotion.
				View parent= (View)view.getParent().getParent();
				if (parent != null)
				{
					TextView tv= parent.findViewById(R.id.text1);
					if (tv != null)
					{
						String flags= cursor.getString(cursor.getColumnIndex("Flags"));
						String color1= cursor.getString(cursor.getColumnIndex("Color1"));
						String color2= cursor.getString(cursor.getColumnIndex("Color2"));
						DaoProduct.Companion.setViewColor(tv, parent, cursor, !EtcKt.isnull(price.mIDAction));
					}
				}
			}
			value= value.replace("$GET_PRICE$", str_price);
		}
		if (value.contains("$GET_STOCK$"))
		{
			// Looked up once with a null client and then kept for every following row.
			if (mMainStock == null)
				mMainStock= DaoStock.Companion.forIdStockTypeClient(null, DaoStockBase.CompStockBase.getSTOCK_TYPE_MAIN(), null);
			// Available pieces for the order's stock. This number is always shown, and the main
			// stock count is added after "/" only when a main stock exists.
			Double stock_pieces= FragmentOrderDetail.mOrder.getAvailableStockPcs(IDProduct, null, -1L);
			String str_stock= Utils.INSTANCE.formatNumberUI(stock_pieces);
			if (mMainStock != null)
			{
				stock_pieces= mMainStock.getStockPcs(DaoProduct.Companion.forIdProduct(IDProduct), null, null, true);
				str_stock+= "/" + Utils.INSTANCE.formatNumberUI(stock_pieces);
			}
			value= value.replace("$GET_STOCK$", str_stock);
		}
		return value;
	}

	/**
	 * Removing the long-click listener lets a long press open the context menu registered here.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		ListView listView= getListView();
		// A listener that handled the long press would stop the context menu from showing.
		listView.setOnItemLongClickListener(null);
		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info= (AdapterView.AdapterContextMenuInfo)menuInfo;
		if (info.id > 0)
			setSelection(info.position);
		Cursor cursor= mAdapter.getCursor();
		// The menu stays empty when the cursor is gone, the row can't be reached, or the row has
		// no product id.
		if (cursor == null)
			return;
		if (!cursor.moveToPosition(info.position))
			return;
		String id_product= cursor.getString(cursor.getColumnIndex("_ARGS_IDProduct"));
		if (EtcKt.isnull(id_product))
			return;
		menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("Name")));
		menu.add(Menu.NONE, MENU_PRODUCT_SELECT, Menu.NONE, "Vybrat");
		menu.add(Menu.NONE, MENU_PRODUCT_OPEN, Menu.NONE, "Detail zboží");
		// The catalogue entry needs both a product template and the enable option set to 1.
		if (!EtcKt.isnull(Options.INSTANCE.getString("Forms\\form_catalogue\\ProductTemplate")) && Options.INSTANCE.getInt("Forms\\form_order_detail\\EnableCatalogue") == 1) {
			menu.add(Menu.NONE, MENU_PRODUCT_CATALOGUE, Menu.NONE, "Katalogový list");
		}
	}

	/**
	 * Ids not handled here return false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo= (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		AppCompatActivity activity= getAppCompatActivity();
		switch (item.getItemId())
		{
			case MENU_PRODUCT_SELECT:
			{
				// Runs the same path as a tap, so the product is returned and the picker closes.
				onListItemClick(getListView(), menuInfo.targetView, menuInfo.position, menuInfo.id);
				return true;
			}
			case MENU_PRODUCT_OPEN:
			{
				// Opens product detail by the row's _id, which is the sqlite_rowid from the query.
				// The picker stays open.
				ActivityFragmentHost.Companion.startActivity(activity, FragmentProductDetail.class, menuInfo.id);
				return true;
			}
		}
        return false;
	}

}
