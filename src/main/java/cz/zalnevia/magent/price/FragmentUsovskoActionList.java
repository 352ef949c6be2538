/*
 * Read-only list of price lists with IDType 'U', each row showing a compact date range and its
 * base price list with a discount percentage. Opening a row shows FragmentActionDetail, whose tabs
 * are a detail form, the linked clients and the product prices. The same id arguments go to each
 * tab. Deleting a row goes to PriceList.Companion.deletePriceList.
 */
package cz.zalnevia.magent.price;

import cz.zalnevia.magent.core.DB;
import cz.zalnevia.magent.core.MA;
import cz.zalnevia.magent.fragment.FragmentDetailTableLayout;
import cz.zalnevia.magent.fragment.FragmentListBase;
import cz.zalnevia.magent.fragment.FragmentViewPagerIndicatorBase;
import cz.zalnevia.magent.sql.QueryController;

public class FragmentUsovskoActionList extends FragmentListBase {
	
	/**
	 * _row2 shortens the range: when start and end share month and year, only the start day is
	 * printed; when they share only the year, the start day and month; otherwise both full dates.
	 * In _row4, ' - ' || NULL is NULL, so the "- n%" suffix disappears when Coefficient is null,
	 * and the base id stands in when the base list has no name.
	 */
	private static final String query = 
	    "select" +
	    " p.sqlite_rowid as _id," +			
	    " p.IDPriceList as id," +			
	    "p.Name as _row1," +			
	    " p.IDPriceList as _row3," +			
	    " CASE " +
	"\tWHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN " +
	"strftime('%d.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd) " +
	"\tWHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN " +
	"strftime('%d.%m.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd) " +
	"\tELSE strftime('%d.%m.%Y',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd) " +
	"END AS _row2," +
	    " ifnull(ifnull(b.Name,p.IDPriceListBase),'') || ifnull(' - ' || p.Coefficient||'%','') as _row4" +	
	    " from tblPriceList p left join tblPriceList b on p.IDPriceListBase=b.IDPriceList" +	


	    " where p.IDType='U' $AND_EXP$"; 

	
	/**
	 * Search also covers the base list's name through the alias b.
	 */
	final static private String search = 
			"p.IDPriceList;p.Name;b.Name;p.Comment";

	public FragmentUsovskoActionList() {
		super();
		mQueryController = new QueryController(
				this,
				"tblPriceList",
				query,search, null, null, null, null);
		
		mCtxDetailEditor = FragmentActionDetail.class;
		this.mFormOptionsKey = "Forms\\form_action_list\\Options";
		mfReadOnly = true;
	}

	@Override
	public void onItemDelete(Object ItemID, boolean Confirmed) {
		// The item id must be a Long; any other type throws ClassCastException.
		PriceList.Companion.deletePriceList((Long)ItemID);
	}
	
	static public class FragmentActionDetail extends FragmentViewPagerIndicatorBase.FragmentDetailTabs
	{

	    public FragmentActionDetail()
	    {
	    	mFormIDTemplate = "IDPriceList:UC#R4#W2#J3;IDType:U";
	    	mTableName = "tblPriceList";
	    	mTitle = "US.Akce";
	        mfOptionsMenu = true;
    		mFormOptionsKey = "Forms\\form_price_list_detail\\Options";
    		mfReadOnly = true;
	    }
 
	    static public class FragmentDetail extends FragmentDetailTableLayout
	    {
	    	public FragmentDetail()
	    	{
	    		// Each field entry is type, label and column, separated by ':', with entries
	    		// separated by ';'. The base price list picker offers only lists whose IDType is
	    		// 'P'.
	    		super("edit:ID:IDPriceList;edit:Název:Name;datechk:Začátek:DateStart;" +
	    				"datechk:Konec:DateEnd;" +
	    				"list:Ceník:IDPriceListBase:Vyberte základní ceník:select IDPriceList as _id, Name as Name from tblPriceList where IDType='P';" +
	    				"editf:Sleva %:Coefficient;" +
	    				"edit:Popis:Comment::lines 3;");
	    		
	    	}				
	    }		

	    
	    @Override
	    protected void onAddTabs()
	    {
	    	// Tabs appear in this order, and all three receive the same mArgs.
	    	mAdapter.addTab("Detail Akce",FragmentDetail.class,mArgs);
	    	mAdapter.addTab("Zákazníci",FragmentUsovskoActionClientList.class,mArgs);
	    	mAdapter.addTab("Akční Ceny",FragmentPriceProductList.class,mArgs);
	    }
	    
	    
	    @Override
	    public void initFragmentData()
	    {
	    	
	        super.initFragmentData();
			// The title uses Name, falls back to IDPriceList, and keeps "US.Akce" from the
			// constructor when both are null.
			String Title = "";
			Title = this.mTask.getString(null, "Name");
			if(DB.isDBFNull(Title)){
				Title = this.mTask.getString(null, "IDPriceList");
			}
			if( !DB.isDBFNull(Title) ){
				this.mTitle = "Akce " + Title;
			} 
			MA.setTitle(this, this.mTitle);
	    }  
	}
}
