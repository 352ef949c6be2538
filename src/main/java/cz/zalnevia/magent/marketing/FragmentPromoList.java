/*
 * Lists the promotions that apply to a client on a given date, each with a short product preview
 * and a compact date range. hasFields answers whether at least one such promotion exists. Both
 * queries match clients through tblPromoClient in the same way and use DisplayDate, when that
 * column exists, as the start of visibility. doInBackground reads the client and date from the
 * arguments and uses the current date when none is given.
 */
package cz.zalnevia.magent.marketing;

import android.database.Cursor;

import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.Metadata;
import cz.zalnevia.magent.fragment.FragmentListBase;
import cz.zalnevia.magent.sql.QueryController;
import cz.zalnevia.magent.sql.SQLiteDateTime;

public class FragmentPromoList extends FragmentListBase {
	static final String table_name = "tblPromo";
	static final String search = "p.Name;p.IDPromo";
	/**
	 * A promo matches a client directly or through the client's parent when pc.Type is empty, and
	 * through Group1 or Group2 when Type is '1' or '2'. In the preview, each product's rank is the
	 * count of the promo's products with a smaller name. Rank 0 is plain, ranks 2 and 4 get
	 * $BREAK(1000), other ranks get $BREAK(500), and rank 5 becomes "...". LIMIT 6 caps the list,
	 * and GROUP_CONCAT joins it with ", ". The date range shows only the start day when both dates
	 * fall in the same month, and day and month when they fall in the same year. Promos without
	 * products are dropped by the inner joins.
	 */
	static final String query = ""+
							"SELECT DISTINCT p.sqlite_rowid as _id, p.IDPromo as id,p.Name as _row1,p.IDPromo as _row3,"+
							"( "+
							"	SELECT GROUP_CONCAT(Name , ', ' ) "+
							"	FROM "+
							"	( "+
							"	    SELECT "+
							"	        CASE (SELECT COUNT(*) FROM tblPromoDetail pdc INNER JOIN tblProductMarketing pmc ON pdc.IDPromo=p.IDPromo AND pmc.IDProductMarketing=pdc.IDProduct AND pm.Name>pmc.Name) "+
							"	            WHEN 0 THEN pm.Name "+
							"	            WHEN 2 THEN '$BREAK(1000)' || pm.Name "+
							"	            WHEN 4 THEN '$BREAK(1000)' || pm.Name "+
							"	            WHEN 5 THEN '...' "+
							"	            ELSE '$BREAK(500)' || pm.Name "+
							"	        END "+
							"	         AS Name  "+
							"	    FROM tblPromoDetail pd  "+
							"	    INNER JOIN tblProductMarketing pm ON pm.IDProductMarketing=pd.IDProduct "+
							"	    WHERE pd.IDPromo=p.IDPromo  "+
							"	    ORDER BY  pm.Name LIMIT 6 "+
							"	) ) as _row2,"+
							" CASE "+
							"	WHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN strftime('%d.',p.DateStart)"+
							"	WHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN strftime('%d.%m.',p.DateStart)"+
							"	ELSE strftime('%d.%m.%Y',p.DateStart)"+
							"END || '-' || strftime('%d.%m.%Y',p.DateEnd)"+
							" as _row4 "+
							"FROM tblPromo p "+
							"INNER JOIN tblPromoClient pc ON p.IDPromo=pc.IDPromo "+
							"INNER JOIN tblClient c ON "+
							"(COALESCE(pc.Type,'')='' AND (pc.IDClient=c.IDClient OR pc.IDClient=c.IDParent)) OR "+
							"(COALESCE(pc.Type,'')='1' AND pc.IDClient=c.Group1) OR (COALESCE(pc.Type,'')='2' AND pc.IDClient=c.Group2) "+
		                    "INNER JOIN tblPromoDetail pd ON pd.IDPromo=p.IDPromo "+
		                    "INNER JOIN tblProductMarketing pm ON pm.IDProductMarketing=pd.IDProduct "+
							(Metadata.INSTANCE.existsColumn("DisplayDate","tblPromo") ? "WHERE DATE(COALESCE(p.DisplayDate,p.DateStart))<=DATE(?) AND DATE(p.DateEnd)>=DATE(?) AND c.IDClient=? " : "WHERE DATE(p.DateStart)<=DATE(?) AND DATE(p.DateEnd)>=DATE(?) AND c.IDClient=? ") +
		                    "GROUP BY p.IDPromo";

	public FragmentPromoList() {
		super();
		// Opening a row shows it in the tabbed FragmentPromo detail.
		mCtxDetailEditor = FragmentPromo.class;
		mQueryController = new QueryController(this,table_name,query,search);
		mPersistentKey = "fragment_promo_list";
	}
	
	public static boolean hasFields(String Date, String IDClient) {
		// A DB-null date is replaced by the current ISO date string before both date bindings use
		// it.
		if (Db.isDBFNull(Date)) Date = SQLiteDateTime.nowISOString(false);
		// Uses the same client match and date window as the list query but counts distinct promo
		// ids, so the result is true only when the list would show at least one row.
		long count = Db.fetchInt((Metadata.INSTANCE.existsColumn("DisplayDate","tblPromo") ? 
								("SELECT COUNT(DISTINCT p.IDPromo)FROM tblClient c "+
								 "INNER JOIN tblPromoClient pc ON (COALESCE(pc.Type,'')='' AND (pc.IDClient=c.IDClient OR pc.IDClient=c.IDParent)) OR (COALESCE(pc.Type,'')='1' AND pc.IDClient=c.Group1) OR (COALESCE(pc.Type,'')='2' AND pc.IDClient=c.Group2)"+
								 " INNER JOIN tblPromo p ON p.IDPromo=pc.IDPromo AND DATE(COALESCE(p.DisplayDate,p.DateStart))<=DATE(?) AND DATE(p.DateEnd)>=DATE(?)"
								)
								:
								("SELECT COUNT(DISTINCT p.IDPromo)FROM tblClient c "+
								 "INNER JOIN tblPromoClient pc ON (COALESCE(pc.Type,'')='' AND (pc.IDClient=c.IDClient OR pc.IDClient=c.IDParent)) OR (COALESCE(pc.Type,'')='1' AND pc.IDClient=c.Group1) OR (COALESCE(pc.Type,'')='2' AND pc.IDClient=c.Group2)"+
								 " INNER JOIN tblPromo p ON p.IDPromo=pc.IDPromo AND DATE(p.DateStart)<=DATE(?) AND DATE(p.DateEnd)>=DATE(?)"
								) 
								) +
                          		 " INNER JOIN tblPromoDetail pd ON pd.IDPromo=p.IDPromo "+
                          		 " INNER JOIN tblProductMarketing pm ON pm.IDProductMarketing=pd.IDProduct "+
                        		 " WHERE c.IDClient=?", Date, Date, IDClient);
        return (count > 0) ? true : false; 
	}
	
	//Task
	@Override
	public Cursor doInBackground(Object... params) { //Background - asynchronní provádění tasku  databázi
		//ID Client
		String IDClient = getArgumentString("_ARGS_IDClient");
		//Date
        String Date = getArgumentString("_ARGS_Date");
        // Missing dates fall back to the current ISO date, as in hasFields.
        if (Db.isDBFNull(Date)) Date = SQLiteDateTime.nowISOString(false);
		
		//Cursor
		return mQueryController.executeQuery(Date,Date,IDClient);
	}
}
