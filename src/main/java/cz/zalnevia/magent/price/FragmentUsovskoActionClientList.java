/*
 * List fragment showing the clients linked to one price list, joining tblClientPriceList to
 * tblClient. The constructor gives QueryController the table, the SQL, the searchable columns and
 * the sort definitions. doInBackground takes IDPriceList from the task detail and passes it as the
 * query argument, returning no cursor when the id is missing.
 */
package cz.zalnevia.magent.price;

import android.database.Cursor;

import cz.zalnevia.magent.CFG;
import cz.zalnevia.magent.activity.ActivityResultReceiver;
import cz.zalnevia.magent.fragment.FragmentListBase;
import cz.zalnevia.magent.sql.QueryController;

public class FragmentUsovskoActionClientList extends FragmentListBase
		implements ActivityResultReceiver {

	static final String key = "price_usovsko_action_client_list";
	final static private String table_name = "tblClientPriceList";

	/**
	 * _id is the rowid of the link row; the LEFT JOIN keeps links with no matching client, whose
	 * client columns then come back null. _row2 yields "City, Street", and when Street is null the
	 * whole ", " part drops out.
	 */
	final static private String query =
			"SELECT l.sqlite_rowid AS _id,\n" +
					"c.Name AS _row1,\n" +
					"COALESCE(c.City,'') || COALESCE(', ' || c.Street,'') as _row2,\n" +
					"l.IDClient as _row3,\n" +
					"c.ICO as _row4\n" +
					"FROM tblClientPriceList l LEFT JOIN tblClient c ON c.IDClient=l.IDClient\n" +
					"WHERE l.IDPriceList=? $AND_EXP$ ";

	/**
	 * Semicolon-separated columns the list search runs over.
	 */
	final static private String search = "c.IDClient;c.Name;c.Street;c.City;c.ICO";

	/**
	 * Entries end with ';' and their parts are separated by ':'. When app_idclient_numeric is set,
	 * the client id sort casts to Integer, so "10" sorts after "9" instead of before it.
	 */
	static String getOrderBy() {
		return 
				("N\u00e1zev:c.Name,c.City,Street:upper(substr(c.Name,1,1)):upper(substr(c.Name,1,1)):asc;" + 
				(CFG.getBoolean("app_idclient_numeric") ?
						"ID Klienta:cast(c.IDClient as Integer),c.Name:c.IDClient:c.IDClient:::noDefaultGroup;" :
						"ID Klienta:c.IDClient,c.Name:c.IDClient:c.IDClient:::noDefaultGroup;") +
				"Město:c.City,c.Name,c.Street:c.City:c.City;" +
				"Typ:c.Type,c.Name,c.City:c.Type:c.Type;" +
				"Kategorie:c.Category,c.Name,c.City:c.Category:c.Category;" +
				"Skupina1:c.Group1,c.Name,c.City:c.Group1:c.Group1;" +
				"Skupina2:c.Group2,c.Name,c.City:c.Group2:c.Group2;");
	}

	
	public FragmentUsovskoActionClientList()
	{
		mQueryController = new QueryController(
				this, table_name, query, search, getOrderBy());
		this.mFormOptionsKey = "Forms\\form_price_list_detail\\Options";
		mPersistentKey = key;
	}
	
	@Override
	public Cursor doInBackground(Object... params) {
		String IDPriceList = mTaskDetail.getString(null, "IDPriceList");
		// Without a price list id there is nothing to bind to the single placeholder.
		if( IDPriceList == null) return null;
		return mQueryController.executeQuery(IDPriceList);
	}

}
