/*
 * Holds a visit type's name and the priorities of the visit forms. Each priority starts from its
 * field default, is then overridden by an Options value in init, and finally by the matching
 * column of the tblVisitType row in load. So the row wins over Options, and Options over the
 * default. The state and market share priorities default to -1.
 */
package cz.zalnevia.magent.visit;

import android.os.Bundle;

import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.data.Options;

public class VisitType
{
	/**
	 * Both fields stay null when load receives no row.
	 */
	public String	mIDVisitType;
	public String	mName;

	// priority of forms
	public int mPriorityVisitPerson   =  5;
	public int mPriorityUserFields    = 10;
	public int mPriorityPromo         = 15;
	public int mPriorityOrders        = 20;
	public int mPriorityReceivables   = 30;
	public int mPriorityDelivery      = 35;
	public int mPriorityReclaims      = 40;
	public int mPriorityActivity      = 50;
	public int mPriorityHistory       = 60;
	public int mPriorityPhoto         = 70;
	public int mPriorityClientComment = 90;
	public int mPriorityUserFieldsVisit = 95;
	public int mPriorityState         = -1;
	public int mPriorityRating        = 100;
	public int mPriorityMarketShare   = -1;
	
	/**
	 * init must run before load so that values from the tblVisitType row replace the Options
	 * values.
	 */
	public VisitType( String idVisitType )
	{
		init();
		load( Db.INSTANCE.fetchBundle( "SELECT * FROM tblVisitType WHERE IDVisitType=?", idVisitType ) );
	}

	private void init()
	{
		// change these values to Options priorities
		Integer opt;
		// Each key overrides its field only when Options returns a non-null integer; the key
		// PriorityComment feeds mPriorityClientComment.
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityVisitPerson") ) != null )
			mPriorityVisitPerson = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityUserFields") ) != null )
			mPriorityUserFields = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityPromo") ) != null )
			mPriorityPromo = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityOrders") ) != null )
			mPriorityOrders = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityReceivables") ) != null )
			mPriorityReceivables = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityDelivery") ) != null )
			mPriorityDelivery = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityReclaims") ) != null )
			mPriorityReclaims = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityActivity") ) != null )
			mPriorityActivity = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityHistory") ) != null )
			mPriorityHistory = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityPhoto") ) != null )
			mPriorityPhoto = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityComment") ) != null )
			mPriorityClientComment = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityUserFieldsVisit" )) != null )
			mPriorityUserFieldsVisit = opt;
		// The state priority can be changed only here, because load reads no column for it.
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityState") ) != null )
			mPriorityState = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityRating") ) != null )
			mPriorityRating = opt;
		if ( ( opt = Options.INSTANCE.getInt("Forms\\form_visit_frame\\PriorityMarketShare") ) != null )
			mPriorityMarketShare = opt;
	}
	
	/**
	 * When there is no row, the method returns false and keeps the Options-based values. A
	 * non-null column in the bundle must hold an Integer because it is cast directly, while null
	 * columns keep the earlier value.
	 */
	private boolean load( Bundle bundle )
	{
		if ( bundle == null )
			return false;
		mIDVisitType = bundle.getString("IDVisitType");
		mName = bundle.getString("Name");
		Object p;
		if ( ( p = bundle.get("VisitPerson") ) != null )
			mPriorityVisitPerson = (Integer) p;
		if ( ( p = bundle.get("UserFields") ) != null )
			mPriorityUserFields = (Integer) p;
		if ( ( p = bundle.get("Promo") ) != null )
			mPriorityPromo = (Integer) p;
		if ( ( p = bundle.get("Orders") ) != null )
			mPriorityOrders = (Integer) p;
		if ( ( p = bundle.get("Receivables") ) != null )
			mPriorityReceivables = (Integer) p;
		if ( ( p = bundle.get("Delivery") ) != null )
			mPriorityDelivery = (Integer) p;
		if ( ( p = bundle.get("Reclaims") ) != null )
			mPriorityReclaims = (Integer) p;
		if ( ( p = bundle.get("Activity") ) != null )
			mPriorityActivity = (Integer) p;
		if ( ( p = bundle.get("History") ) != null )
			mPriorityHistory = (Integer) p;
		if ( ( p = bundle.get("Photo") ) != null )
			mPriorityPhoto = (Integer) p;
		if ( ( p = bundle.get("ClientComment") ) != null )
			mPriorityClientComment = (Integer) p;
		if ( ( p = bundle.get("UserFieldsVisit") ) != null )
			mPriorityUserFieldsVisit = (Integer) p;
		if ( ( p = bundle.get("Rating") ) != null )
			mPriorityRating = (Integer) p;
		if ( ( p = bundle.get("MarketShare") ) != null )
			mPriorityMarketShare = (Integer) p;
		return true;
	}

}
