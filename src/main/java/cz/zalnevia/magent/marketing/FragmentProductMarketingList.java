/*
 * Lists marketing products with search, group filters and sort orders passed to QueryController as
 * strings. It also offers two static pickers that report the chosen product to an
 * ActivityResultReceiver. The single picker runs the plain list query. The multiple picker narrows
 * that query so products already linked to the given visit or research, or already in the
 * research's marketing detail, are left out.
 */
package cz.zalnevia.magent.marketing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.activity.ActivityResultReceiver;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.fragment.FragmentListBase;
import cz.zalnevia.magent.fragment.FragmentListPicker;
import cz.zalnevia.magent.sql.QueryController;

import java.util.ArrayList;

import kotlin.Unit;

public class FragmentProductMarketingList extends FragmentListBase {
	static final String key = "product_marketing";
	static final String table_name = "tblProductMarketing";
	private static final String query = "select sqlite_rowid as _id,IDProductMarketing as id,IDProductMarketing as _row1, Name as _row2,Group1 as _row3, Group2 as _row4 "
										+"FROM tblProductMarketing";
	/**
	 * Search columns are separated by ';'.
	 */
	private static final String search = "IDProductMarketing;Name";
	/**
	 * Each ';'-separated filter entry pairs a label and a column with a query that lists that
	 * column's groups.
	 */
	private static final String filter = "Skupina1:Group1:select IDGroup as _id,Name as _row1 from tblProductGroup1;"
									   + "Skupina2:Group2:select IDGroup as _id,Name as _row1 from tblProductGroup2;";
	private static final String order = "ID Produktu:IDProductMarketing:IDProductMarketing:IDProductMarketing:::noDefaultGroup;"
									   + "Název:Name:Name:Name:asc;"
									   + "Skupina1:Group1:Group1:Group1;"
									   + "Skupina2:Group2:Group2:Group2;";
	
	public FragmentProductMarketingList() {
		// The nested filter class is passed in so the filter screen uses the same key, search and
		// filter strings.
		mQueryController = new QueryController(this,"tblProductMarketing",query,search,key,filter,order,FragmentFilterProductMarketingList.class);
		mTitle = "Marketingové Produkty";
		mFormOptionsKey = "Forms\\form_product_marketing_list\\Options";
		mPersistentKey = "product_marketing";
		mfActionRoot = true;
	}
	
	//picker
	public static void startPicker(AppCompatActivity activity,ActivityResultReceiver receiver,int requestId,String flagsSet)
	{
		// The program's picker returns the picked id; the receiver reads it from the "id" extra.
		FragmentListPicker.Companion.startPicker(activity,"Vyberte zboží",query,search,id -> {
			receiver.onResult(requestId,Activity.RESULT_OK,new Intent().putExtra("id",id),() -> Unit.INSTANCE);
			return Unit.INSTANCE;
		});
	}
	//multiple picker
	public static void startPickerMultiple(AppCompatActivity activity,ActivityResultReceiver receiver,int requestId,String flagsSet,String idVisit,String idResearch)
	{
		// Predicate fragments are added only for ids that are not DB-null, and each ends up inside
		// the WHERE clause built below.
		String predicate="";
		boolean isVisitNull = Db.isDBFNull(idVisit); 
		boolean isResearchNull = Db.isDBFNull(idResearch); 
		// With idVisit "V1" and no research, the result is " NOT EXISTS (SELECT * FROM tblResearch
		// r WHERE r.IDProductMarketing=tblProductMarketing.IDProductMarketing AND IDVisit='V1')".
		if (!isVisitNull || !isResearchNull) {
			predicate+=(predicate.length()>0 ? " AND" : "")+" NOT EXISTS (SELECT * FROM tblResearch r WHERE r.IDProductMarketing=tblProductMarketing.IDProductMarketing";
			// Single quotes are doubled, so an id such as O'K stays one SQL string literal.
			if (!Db.isDBFNull(idVisit)) predicate+=" AND IDVisit='"+idVisit.replace("'","''")+"'"; 
			if (!Db.isDBFNull(idResearch)) predicate+=" AND IDResearch='"+idResearch.replace("'","''")+"'"; 
			predicate+=")";
		}
		// Whenever idResearch is set, the block above has already filled the predicate, so the
		// leading " AND" joins two valid conditions.
		if (!Db.isDBFNull(idResearch)) {
			predicate+=" AND NOT EXISTS (SELECT * FROM tblMarketingDetail d WHERE d.IDProductOrQuestion=tblProductMarketing.IDProductMarketing AND d.IDType='P' AND IDResearch='"+idResearch.replace("'","''")+"')"; 
		}
		String SQLQuery = "select sqlite_rowid as _id,IDProductMarketing as id,IDProductMarketing as _row1, Name as _row2,Group1 as _row3, Group2 as _row4 FROM tblProductMarketing"+" WHERE ";
		// With no usable ids, "(1=1)" keeps the WHERE clause well formed.
		if (predicate.length()>0) SQLQuery+=predicate; else SQLQuery+="(1=1)";
		// The program's picker picks one product; the receiver reads the picks as a list of bundles
		// under "id", each holding the product id under "id".
		FragmentListPicker.Companion.startPicker(activity,"Vyberte zboží",SQLQuery+" $AND_EXP$",search,id -> {
			// The single picked id is wrapped in a one-element list of bundles, the shape the
			// receiver reads for multiple picks.
			Bundle pick=new Bundle();
			pick.putString("id",id);
			ArrayList<Bundle> picks=new ArrayList<Bundle>();
			picks.add(pick);
			receiver.onResult(requestId,Activity.RESULT_OK,new Intent().putExtra("id",picks),() -> Unit.INSTANCE);
			return Unit.INSTANCE;
		});
	}
	//Filter 
	public static class FragmentFilterProductMarketingList extends QueryController.FragmentFilter {
		public FragmentFilterProductMarketingList() {
			super(key, search, filter);
		}
	}
}
