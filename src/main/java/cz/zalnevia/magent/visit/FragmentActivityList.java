/*
 * Lists the activities of one client, joined to their type and product names, through a
 * QueryController that also gets the filter, sort and search definitions. The client ID from the
 * fragment arguments is the only bound query argument, and editing passes the visit and client IDs
 * on to FragmentActivityDetail, which reads the same keys.
 */
package cz.zalnevia.magent.visit;

import android.database.Cursor;
import android.os.Bundle;

import cz.zalnevia.magent.fragment.FragmentListBase;
import cz.zalnevia.magent.sql.QueryController;

public class FragmentActivityList extends FragmentListBase {

	static final String key="form_activity_list";
	static final String filter="Zboží:p.Name:select distinct Name as _id,Name as _row1 from tblProduct;";
	/**
	 * Three sort entries: by DueDate with year.month buckets and desc, by type name, and by the
	 * uppercased first letter of the product name.
	 */
	static final String order="Datum:a.DueDate:"+
										   "strftime('%Y.%m',"+
										   "a.DueDate):"+
										   "strftime($MONTHYEARFMT$,a.DueDate):"+ 
										   "desc;"+
							 "Typ:at.Name:at.Name:at.Name;"+
							 "Zboží:p.Name:"+ 
							           "upper(substr(p.Name,1,1)):"+ 
							           "upper(substr(p.Name,1,1));";
	
	/**
	 * _row3 shows DueDate as day.month.two-digit-year and hours:minutes; a missing type shows as
	 * Aktivita and a missing product name falls back to IDProduct.
	 */
	static final String query="SELECT a.sqlite_rowid as _id, " +
			  " IFNULL(at.Name,'Aktivita') as _row1" +
         	  ",strftime('%d.%m.',a.DueDate) || "+ 
                "substr(strftime('%Y',a.DueDate),3) || ' ' || " +
                " strftime('%H:%M',a.DueDate) as _row3" +
              ", IFNULL(p.Name,a.IDProduct) as _row2" +
              ",null as _row4 "  +
		"FROM tblActivity a " +
			   "LEFT JOIN tblActivityType at ON at.IDGroup=a.IDType "+
			   "LEFT JOIN tblProduct p ON p.IDProduct=a.IDProduct "+
			   "WHERE IDClient=? $AND_EXP$";
	
	static final String table_name="tblActivity";
	
	protected static final String search= "p.Name";
	
	
	public FragmentActivityList() {
		mQueryController=new QueryController(this,
				 table_name,
				 query, 
				 search,
				 key,
				 filter,
				 order,
				 FragmentFilterActivityList.class);	
		mPersistentKey=key;
		mCtxAppendEditor = FragmentActivityDetail.class;
		mCtxDetailEditor = FragmentActivityDetail.class;
	}

	@Override
	public Cursor doInBackground(Object... params) {
		return mQueryController.executeQuery(getArgumentString("_ARGS_IDClient"));
	}
	
	@Override
	public void onItemEdit(int selPos, long selID, Bundle bundle) {
		bundle.putString("_ARGS_IDVisit",getArgumentString("_ARGS_IDVisit"));
		bundle.putString("_ARGS_IDClient",getArgumentString("_ARGS_IDClient")); 
		super.onItemEdit(selPos, selID, bundle);
	}


	public static class FragmentFilterActivityList extends QueryController.FragmentFilter {
		public FragmentFilterActivityList() {
			super(key,search,filter);
		}
	}
}
