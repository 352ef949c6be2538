/*
 * Shows one tblActivity record as a two-tab form, a fields tab and a comment tab, both given
 * mArgs. Before loading, doInBackground builds default values for a new record from the visit and
 * client arguments and the current time.
 */
package cz.zalnevia.magent.visit;

import android.database.Cursor;

import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.fragment.FragmentDetailComment;
import cz.zalnevia.magent.fragment.FragmentDetailTableLayout;
import cz.zalnevia.magent.fragment.FragmentViewPagerIndicatorBase;
import cz.zalnevia.magent.sql.SQLiteDateTime;

public class FragmentActivityDetail extends FragmentViewPagerIndicatorBase.FragmentDetailTabs { 
	
	public FragmentActivityDetail() {
		super();
		mTableName="tblActivity";
		mTitle="Aktivita";
		mFormOptionsKey="Forms\\form_activity_detail\\Options";
	}
	
	@Override
	public Cursor doInBackground(Object... params) {
		SQLiteDateTime t=SQLiteDateTime.getNowDateTime();
		String s=t.toISOString(false);
		// The template is semicolon-separated Key:value pairs; CreatedDate and DueDate both get
		// the same current timestamp.
		mFormIDTemplate="IDVisit:"+getArgumentString("_ARGS_IDVisit")+";IDClient:"+getArgumentString("_ARGS_IDClient")+";CreatedDate:"+s+";DueDate:"+s+";"; 
		String IDType=null;
		// IDType is preset only when tblActivityType has exactly one row, so there is no choice to
		// make.
		if (Db.fetchInt("SELECT COUNT(*) FROM tblActivityType")==1) IDType=Db.fetchString("SELECT IDGroup FROM tblActivityType");
		if (!Db.isDBFNull(IDType)) mFormIDTemplate+="IDType:"+IDType; 
		return super.doInBackground(params);
	}

	@Override
	protected void onAddTabs() {
		mAdapter.addTab("Aktivita", FragmentVisitActivity.class, mArgs);
		mAdapter.addTab("Poznámka", FragmentDetailComment.class, mArgs);
	}

	public static class FragmentVisitActivity extends FragmentDetailTableLayout {
		public FragmentVisitActivity() {			
			// Each semicolon-separated entry lists colon-separated parts whose third part names
			// the tblActivity column: IDType, IDProduct, then four dates.
			super("list_IDType:Typ:IDType:Typ:select IDGroup as _id,Name from tblActivityType;" +
				  "lookupchk:Zboží:IDProduct:select Name as Name from tblProduct where IDProduct=?:ProductList;" +
				  "datechk_CreatedDate:Vytvořeno:CreatedDate;" + 
				  "datechk_DueDate:Vykonáno:DueDate;" +
                  "datechk_ValidUntil:Platno:ValidUntil;" +
  				  "datechk_ReminderDate:Připomenout:ReminderDate;",null);
			setHasOptionsMenu(true);
			setMFormOptionsKey("Forms\\form_activity_detail\\Options");
		}
	}
}
