/*
 * Shows one promotion as three tabs that share the same arguments: read-only promo fields, the
 * promoted products and a comment. The product tab reads IDPromo from the task detail and lists
 * that promo's rows from tblPromoDetail, joined with product and group names.
 */
package cz.zalnevia.magent.marketing;

import android.database.Cursor;

import cz.zalnevia.magent.core.Metadata;
import cz.zalnevia.magent.fragment.FragmentDetailComment;
import cz.zalnevia.magent.fragment.FragmentDetailTableLayout;
import cz.zalnevia.magent.fragment.FragmentListBase;
import cz.zalnevia.magent.fragment.FragmentViewPagerIndicatorBase;
import cz.zalnevia.magent.sql.QueryController;

public class FragmentPromo extends FragmentViewPagerIndicatorBase.FragmentDetailTabs {
	
	public FragmentPromo() {
		mTableName = FragmentPromoList.table_name;
		mTitle = "Promo";
		mfOptionsMenu = true;
		mfActionRoot = true;
	}
	
	@Override
	protected void onAddTabs() {
		// All three tabs get the same mArgs, so they open on the same promo record.
		mAdapter.addTab("Detail",FragmentPromoDetail.class,mArgs);
		mAdapter.addTab("Zboží",FragmentProductList.class,mArgs);
		mAdapter.addTab("Poznámka",FragmentDetailComment.class,mArgs);
	}
	
	public static class FragmentPromoDetail extends FragmentDetailTableLayout {
		
		public FragmentPromoDetail() {
			// Each ';'-separated entry gives a field type, label, column and options, and every
			// field is read-only. The DisplayDate row is added only when tblPromo has that column,
			// so schemas without it still work.
			super(
				"edit:ID:IDPromo:ro;"
				+"edit:Název:Name:ro,lines 2;"
				+"date:Platnost od:DateStart:ro;"
				+"date:Platnost do:DateEnd:ro;"
				+"date:Nákup od:PurchaseDate:ro;"
				+(Metadata.INSTANCE.existsColumn("DisplayDate","tblPromo") ? "date:Zobrazovat od:DisplayDate:ro;" : "")
				+"edit:Lokace:Location:ro;check:Vyžadováno:LocationRequired:ro;"
				+"edit:Typ:Type:ro;check:Vyžadováno:TypeRequired:ro;"
				+"edit:Rozsah:Range:ro;check:Vyžadováno:RangeRequired:ro;"
				+"edit:1/4 palety:NQuartPallet:ro;");
			mTableName = FragmentPromoList.table_name;
		}
	}
	
	public static class FragmentProductList extends FragmentListBase {
		static final String key = "product_marketing";
		static final String table_name = "tblProductMarketing";
		/**
		 * The _color expression, which turns required products red, sits inside a $FIELD_EXISTS
		 * marker naming tblPromoDetail.Required. _row2 builds a group path up to four levels deep,
		 * and a missing level drops out through COALESCE. For example, group "Drinks" under parent
		 * "Food" gives "Food/Drinks". Without a matching group row, the raw p.Group1 value is
		 * shown.
		 */
		private static final String query = "select pd.sqlite_rowid as _id, pd.IDProduct as id, $FIELD_EXISTS(tblPromoDetail.Required,CASE WHEN pd.Required=1 OR pd.Required='True' THEN 'red' ELSE NULL END AS _color,)p.Name as _row1, pd.IDProduct as _row3, "+
											"COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') || COALESCE(pg1.name||'/','') || COALESCE(g1.Name,p.Group1) as _row2, "+
											"COALESCE(g2.Name,p.Group2) as _row4 "+
											"FROM tblPromoDetail pd "+
											" INNER JOIN tblProductMarketing p ON p.IDProductMarketing=pd.IDProduct "+
											"LEFT JOIN tblProductGroup1 g1 ON g1.IDGroup=p.Group1 "+
											"LEFT JOIN tblProductGroup1 pg1 ON pg1.IDGroup=g1.IDParent "+ //parent group
											"LEFT JOIN tblProductGroup1 ppg1 ON ppg1.IDGroup=pg1.IDParent "+ //grandparent group
											"LEFT JOIN tblProductGroup1 pppg1 ON pppg1.IDGroup=ppg1.IDParent "+ 
											"LEFT JOIN tblProductGroup2 g2 ON g2.IDGroup=p.Group2 "+
											"WHERE pd.IDPromo=?";
		private static final String search = "pd.IDProduct;p.Name";
		private static final String filter = "Skupina1:Group1:select IDGroup as _id,Name as _row1 from tblProductGroup1;"
		   + "Skupina2:Group2:select IDGroup as _id,Name as _row1 from tblProductGroup2;";
		private static final String order = "ID Produktu:IDProductMarketing:IDProductMarketing:IDProductMarketing:::noDefaultGroup;"
		   + "Název:p.Name:p.Name:p.Name:asc::noDefaultGroup;"
           + "Skupina1:g1.Name,p.Name:g1.Name:g1.Name;"
		   + "Skupina2:g2.Name,p.Name:g2.Name:g2.Name;";
		
		public FragmentProductList() {
			super();
			// Reuses the filter class of the product marketing list, so the filter screen works
			// with that list's key, search and filter strings.
			mQueryController = new QueryController(this,"tblProductMarketing",query,search,key,filter,order,FragmentProductMarketingList.FragmentFilterProductMarketingList.class);
			mFormOptionsKey = "Forms\\form_product_marketing_list\\Options";
			mPersistentKey = key;
			mfActionRoot = true;
		}
		//Task
		@Override
		public Cursor doInBackground(Object... params) { //Background - asynchronní provádění tasku  databázi
			// IDPromo from the task detail binds the single ? in "WHERE pd.IDPromo=?".
			String IDPromo = mTaskDetail.getString(null,"IDPromo");
			return mQueryController.executeQuery(IDPromo);
		}
	}
}
