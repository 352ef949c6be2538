/*
 * Wraps one row of tblCash, one cash account per currency, whose field names double as its column
 * names. findCash looks a row up by currency. createCash inserts a row with a generated ID, the
 * user name and zero credit, then reloads it by that ID. clearBalance zeroes the credit of rows
 * tied to the current uid. Both constructors fill the fields through load.
 */
package cz.zalnevia.magent.cash;

import android.content.ContentValues;
import android.os.Bundle;

import cz.zalnevia.magent.App;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.EntityQuery;
import cz.zalnevia.magent.data.IDGenerator;

public class Cash {
	
	public static final String Name = "Name";
	public static final String IDCurrency = "IDCurrency";
	public static final String IDCash = "IDCash";
	public static final String Credit = "Credit";
	public static final String Comment = "Comment";
	
	public static final String DEFAULT_CASH_TEMPLATE = "CA#R2#J3"; 
	/**
	 * Static and mutable, and createCash reads it at call time, so changing it affects every cash
	 * created later.
	 */
	public static String mIDTemplate = DEFAULT_CASH_TEMPLATE;

	public long mSqlid;
	public String mName;
	public String mIDCurrency;
	public String mIDCash;
	public Double mCredit;
	
	
	/**
	 * Set true only by load, so it stays false when the lookup found no row.
	 */
	boolean isValid = false;
	
	Cash(Bundle row) {
		load(row);
	}
	
	public Cash(String id) {
		// If no row has this ID, load returns early and every field keeps its default.
		load(Db.fetchBundle("select * from tblCash where IDCash=?", id));
	}
		
	public static Cash findCash(String IDCurrency) {
		// ifnull lets rows with a NULL currency take part in the comparison; returns null when
		// nothing matches.
		Bundle row = Db.fetchBundle("select * from tblCash where ifnull(IDCurrency,'')=?", IDCurrency);
		return row != null ? new Cash(row) : null;
	}

	public static Cash createCash(String IDCurrency) {
		ContentValues cv = new ContentValues();
		String newID = IDGenerator.INSTANCE.getNewID("tblCash", Cash.IDCash, Cash.mIDTemplate, null);
		cv.put(Cash.IDCash, newID);
		cv.put(Cash.Name, App.INSTANCE.getUserName());
		cv.put(Cash.IDCurrency, IDCurrency);
		cv.put(Cash.Credit,0.0);
		Db.insert("tblCash", null, cv);
		// Reloading by ID gives the returned object the rowid assigned by the insert.
		return new Cash(newID);
	}
	
	public static void clearBalance() {
		ContentValues cv = new ContentValues();
		cv.put(Cash.Credit, 0.0);
		// Updates every row whose AID equals the current uid, not one cash.
		Db.update("tblCash", cv, "AID=?", EntityQuery.Companion.getStringArray(Db.getUid()));
	}

	private boolean load(Bundle row) {
		if (row == null) { return false; }
		mSqlid = row.getLong("sqlite_rowid");
		mIDCash = row.getString(IDCash);
		mName  = row.getString(Name);
		mIDCurrency  = row.getString(IDCurrency);
		// Bundle.getDouble yields 0.0 for a missing key, so mCredit is never null after a load.
		mCredit  = row.getDouble(Credit);
		isValid = true;
		return true;		
	}
	
}
