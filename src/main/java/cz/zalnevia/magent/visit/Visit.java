/*
 * Creates, reads, edits, closes, validates and deletes rows of tblVisit. Static createNew inserts
 * a new row stamped with the current time and position, and deleteVisit removes a row together
 * with its dependent rows. An instance is filled by load from a row bundle, which is found by
 * sqlite_rowid, by the ROWID string or through an SQLiteTaskUpdatable. When a task is present,
 * save first pulls the task's changed fields through updateFromTask and commits the task, then
 * writes every field back. isValid is set only by a successful load, and it gates save, isEditable
 * and canClose, and through them close and validate.
 */
package cz.zalnevia.magent.visit;

import android.content.ContentValues;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.core.DB;
import cz.zalnevia.magent.core.MA;
import cz.zalnevia.magent.core.META;
import cz.zalnevia.magent.fragment.FragmentDetailUserFields;
import cz.zalnevia.magent.sql.SQLiteDateTime;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;

public class Visit
{
	/**
	 * These are column names of tblVisit, used both as ContentValues keys in createNew and save
	 * and as Bundle keys in load and updateFromTask.
	 */
	static final public String IDParent              = "IDParent";
	static final public String IDClient              = "IDClient";
	static final public String IDVisitPlanCalendar   = "IDVisitPlanCalendar";
	static final public String IDRating              = "IDRating";
	static final public String DateStart             = "DateStart";
	static final public String DateEnd               = "DateEnd";
	static final public String TotalVoVAT            = "TotalVoVAT";
	static final public String TotalVAT              = "TotalVAT";
	static final public String TotalDiscount         = "TotalDiscount";
	static final public String Comment               = "Comment";
	static final public String IDVisitType           = "IDVisitType";
	static final public String GPS_LAT               = "GPS_LAT";
	static final public String GPS_LON               = "GPS_LON";
	static final public String IDState               = "IDState";

	/**
	 * IDParent is copied from the client's tblClient row and DateStart is the current time. When
	 * no location is passed, MA.getLocation() is tried, and if that is also null the GPS columns
	 * are left out. The three totals are handed to DB.initValues with "0.0", and whatever
	 * DB.insert returns is passed back to the caller.
	 */
	static public long createNew( String idClient, String idVisitPlanCalendar, String idVisitType, Location location )
	{
		final String sqlSelectParent = "select IDParent from tblClient where IDClient = ?";
		ContentValues cv = new ContentValues();
		cv.put( IDVisitType          , idVisitType          );
		cv.put( IDVisitPlanCalendar  , idVisitPlanCalendar  );
		cv.put( IDClient             , idClient             );
		cv.put( IDParent             , DB.fetchString( sqlSelectParent, idClient ) );
		cv.put( DateStart            , SQLiteDateTime.nowISOString() );
		if ( location == null )
			location = MA.getLocation();
		if ( location != null )
		{
			// Coordinates are stored as integers in units of 1e-5 degree, truncated toward zero by
			// the cast: 50.087654 becomes 5008765 and -14.421256 becomes -1442125.
			int lat = (int)( location.getLatitude() * 100000.0 );
			int lon = (int)( location.getLongitude() * 100000.0 );
			cv.put( GPS_LAT, lat );
			cv.put( GPS_LON, lon );
		}
		DB.initValues( cv, "0.0", TotalVoVAT, TotalVAT, TotalDiscount );
		return DB.insert( "tblVisit", null, cv );
	}

	/**
	 * The string ROWID is looked up first because the dependent tables are matched against that id
	 * wrapped in braces, so a ROWID value X is compared as "{X}".
	 */
	static public void deleteVisit( long id )
	{
		final String[] args = { String.valueOf( id ) };
		String rowid = DB.fetchString( "select ROWID from tblVisit where sqlite_rowid=?", args );
		final String[] visitArgs = { "{"+rowid+"}" };
		// A transaction is begun, committed and ended here only when the caller has none open.
		// Inside a caller's transaction the deletes join it, and the caller decides whether they
		// are committed. An exception skips setTransactionSuccessful, so the finally block ends
		// this method's own transaction without committing it.
		final boolean inTransaction = DB.inTrasaction();
		try
		{
			if ( !inTransaction )
				DB.beginTransaction();
			// Dependent rows are removed only when a ROWID was found, and orders are kept but
			// detached by nulling their IDVisit. The tblVisit row itself is deleted in either
			// case.
			if ( !DB.isDBFNull( rowid ) )
			{
				DB.delete( "extVisit"            , "RecordID=?", visitArgs );
				DB.delete( "tblVisitPerson"      , "IDVisit=?" , visitArgs );
				DB.delete( "tblResearch"         , "IDVisit=?" , visitArgs );
				DB.delete( "tblActivity"         , "IDVisit=?" , visitArgs );
				DB.delete( "tblPhoto"            , "IDVisit=?" , visitArgs );
				DB.delete( "tblQuestionaire"     , "IDVisit=?" , visitArgs );
				ContentValues values = new ContentValues();
				values.putNull( "IDVisit" );
				DB.update( "tblOrder", values, "IDVisit=?", visitArgs );
			}
			DB.delete( "tblVisit", "sqlite_rowid=?", args );
			if ( !inTransaction )
				DB.setTransactionSuccessful();
		}
		finally
		{
			if ( !inTransaction )
				DB.endTransaction();
		}
	}


	/**
	 * This is the editing task the instance was built from, or null. When it is set,
	 * updateFromTask and save read changes from it, and validate takes the client id from it.
	 */
	SQLiteTaskUpdatable mTask = null;
	
	/**
	 * mSqlid is the SQLite rowid that save uses as its key, while mIDVisit is the ROWID column
	 * that the questionnaire query and user fields refer to.
	 */
	public    long           mSqlid;
	public    String         mIDVisit;
	public    String         mIDParent;
	public    String         mIDClient;
	public    String         mIDVisitPlanCalendar;
	public    String         mIDRating;
	/**
	 * Both dates are created here and later filled in place by load through valueOf, so neither
	 * field is null.
	 */
	public    SQLiteDateTime mDateStart = new SQLiteDateTime();
	public    SQLiteDateTime mDateEnd   = new SQLiteDateTime();
	public    Double         mTotalVoVAT;
	public    Double         mTotalVAT;
	public    Double         mTotalDiscount;
	public    String         mComment;
	public    String         mIDVisitType;
	/**
	 * This is the Restriction of the linked plan calendar entry; validate demands a visit state
	 * only when it contains 'S'.
	 */
	public    String         mRestriction;
	public    Long           mGPS_LAT;
	public    Long           mGPS_LON;
	public    String         mIDState;
	public    String         mStateComment;
	/**
	 * The visit type is rebuilt whenever mIDVisitType is set, in load or in updateFromTask.
	 */
	VisitType     mVisitType;
	public    boolean        isValid = false;

	/**
	 * Each constructor loads from a single source, and if that source yields a null bundle,
	 * isValid stays false.
	 */
	public Visit( long sqlid )
	{
		mTask = null;
		load( DB.fetchBundle( "select * from tblVisit where sqlite_rowid=?"
		                    , DB.sqlidArgs( sqlid ) ) );
	}

	public Visit( String idVisit )
	{
		mTask = null;
		load( DB.fetchBundle( "select * from tblVisit where ROWID=?", idVisit ) );
	}

	public Visit( SQLiteTaskUpdatable task )
	{
		mTask = task;
		load( mTask.getBundle( null ) );
	}

	/**
	 * isValid is cleared first, so a null bundle leaves the object invalid while keeping its
	 * previous field values. Absent numeric columns read as 0, because Bundle.getDouble and
	 * getLong return 0 for missing keys.
	 */
	public boolean load( Bundle bundle )
	{
		isValid = false;
		if ( bundle == null )
			return false;
		mSqlid = bundle.getLong( "sqlite_rowid" );
		mIDVisit             = bundle.getString( "ROWID" );
		mIDVisitPlanCalendar = bundle.getString( IDVisitPlanCalendar );
		mIDClient            = bundle.getString( IDClient );
		mIDParent            = bundle.getString( IDParent );
		mIDRating            = bundle.getString( IDRating );
		mDateStart.valueOf( bundle.getString( DateStart ) );
		mDateEnd.valueOf( bundle.getString( DateEnd ) );
		mTotalVoVAT          = bundle.getDouble( TotalVoVAT );
		mTotalVAT            = bundle.getDouble( TotalVAT );
		mTotalDiscount       = bundle.getDouble( TotalDiscount );
		mComment             = bundle.getString( Comment );
		mIDVisitType         = bundle.getString( IDVisitType );
		mGPS_LAT             = bundle.getLong( GPS_LAT );
		mGPS_LON             = bundle.getLong( GPS_LON );
		mVisitType           = new VisitType( mIDVisitType );
		mIDState             = bundle.getString( IDState );
		mStateComment        = bundle.getString( "StateComment" );
		// The restriction is fetched only when a plan calendar id is set and the column exists in
		// this schema; otherwise mRestriction keeps its earlier value.
		if ( !DB.isDBFNull( mIDVisitPlanCalendar ) && META.INSTANCE.existsColumn( "Restriction", "tblVisitPlanCalendar" ) )
			mRestriction = DB.fetchString( "SELECT Restriction FROM tblVisitPlanCalendar WHERE ROWID=?", mIDVisitPlanCalendar );
		isValid = true;
		return true;
	}

	/**
	 * Only rating, comment, visit type, state and state comment are copied, and each only when the
	 * task reports it as changed. The method returns false when there is no task or the task
	 * yields no bundle.
	 */
	public boolean updateFromTask()
	{
		if ( mTask == null )
			return false;
		Bundle bundle = mTask.getBundle( null );
		if ( bundle == null )
			return false;

		if ( mTask.isValueChanged( null, IDRating ) )
			mIDRating            = bundle.getString( IDRating );
		if ( mTask.isValueChanged( null, Comment ) )
			mComment             = bundle.getString( Comment );
		if ( mTask.isValueChanged( null, IDVisitType ) )
		{
			mIDVisitType         = bundle.getString( IDVisitType );
			mVisitType           = new VisitType( mIDVisitType );
		}
		if ( mTask.isValueChanged( null, IDState ) )
			mIDState             = bundle.getString( IDState );
		if ( mTask.isValueChanged( null, "StateComment" ) )
			mStateComment        = bundle.getString( "StateComment" );
		return true;
	}

	/**
	 * With a task, its changes are pulled into the fields and the task is committed before the row
	 * is written, so the update below carries the user's edits. Every column is then written from
	 * the fields, keyed by mSqlid, and DB.requery(null) follows.
	 */
	public boolean save()
	{
		if ( !isValid )
			return false;

		if ( mTask != null )
		{
			updateFromTask();
			mTask.commit( true );			
		}

		ContentValues values = new ContentValues();
		values.put( "ROWID"            , mIDVisit             );
		values.put( IDVisitPlanCalendar, mIDVisitPlanCalendar );
		values.put( IDClient           , mIDClient            );
		values.put( IDParent           , mIDParent            );
		values.put( IDRating           , mIDRating            );
		values.put( DateStart          , mDateStart.toISOString() );
		values.put( DateEnd            , mDateEnd.toISOString() );
		values.put( TotalVoVAT         , mTotalVoVAT          );
		values.put( TotalVAT           , mTotalVAT            );
		values.put( TotalDiscount      , mTotalDiscount       );
		values.put( Comment            , mComment             );
		values.put( IDVisitType        , mIDVisitType         );
		values.put( GPS_LAT            , mGPS_LAT             );
		values.put( GPS_LON            , mGPS_LON             );
		// IDState and StateComment are written only when tblVisit has the IDState column, so
		// schemas without it still update.
		if ( META.INSTANCE.existsColumn( IDState, "tblVisit" ) )
		{
			values.put( IDState        , mIDState );
			values.put( "StateComment" , mStateComment );
		}

		DB.update( "tblVisit", values, "sqlite_rowid=?", String.valueOf( mSqlid ) );
		DB.requery(null);
		return true;
	}

	/**
	 * The title is the visit type name, or "Návštěva" when there is none, followed by the client
	 * name if one is found: type name T and client name C give "T C".
	 */
	public String getTitle()
	{
		String s = mVisitType != null ? mVisitType.mName : null;
		if ( DB.isDBFNull( s ) )
			s = "Návštěva";
		if ( mIDClient != null )
		{
			String clientName = DB.fetchString( "select Name from tblClient where IDClient = ?", mIDClient );
			if( !DB.isDBFNull( clientName ) )
				s += " " + clientName;
		}
		return s;
	}

	/**
	 * A visit is editable while DateStart is no more than seven days before now. Checked on day 10
	 * at 12:00, the cutoff is day 3 at 12:00, so a visit that started on day 3 at 11:00 is no
	 * longer editable.
	 */
	public boolean isEditable()
	{
		if ( !isValid )
			return false;

		final SQLiteDateTime now = SQLiteDateTime.getNowDateTime();
		now.addDays( -7 );
		return mDateStart.compareTo( now ) >= 0;
	}    

	/**
	 * A valid DateEnd marks the visit as closed, so it closes only once, and only on the same
	 * calendar day it started.
	 */
	public boolean canClose()
	{
		if ( !isValid )
			return false;
		
		if ( mDateEnd.isDateValid() )
			return false;
			
		return mDateStart.equalsDate( SQLiteDateTime.getNowDateTime() );
	}
	
	/**
	 * DateEnd is set to the current time and the visit is saved; true is returned without checking
	 * save's result.
	 */
	public boolean close()
	{
		if ( !canClose() )
			return false;

		mDateEnd.setNow();
		save();
		return true;
	}
	
	/**
	 * Every missing item is gathered into one Czech message, shown in a dialog titled by getTitle,
	 * and the method returns false. It returns true when nothing is missing, and without any check
	 * when the visit is invalid or older than the isEditable window. Missing type and rating
	 * produce "Prosím vyplňte typ a hodnocení návštěvy".
	 */
	public boolean validate( AppCompatActivity activity )
	{
		if ( !isEditable() )
			return true;

		final StringBuilder errors = new StringBuilder(64);
		// check visit type
		if ( DB.isDBFNull( mIDVisitType ) && DB.fetchInt( "select count(*) from tblVisitType" )>0 )
		{
			// A visit type is demanded only when tblVisitType has rows.
			if ( errors.length() > 0 )
				errors.append(" a");
			errors.append(" typ");
		}
		// check state
		if ( META.INSTANCE.existsColumn( IDState, "tblVisit" ) )
			if ( ( DB.isDBFNull( mIDState ) && DB.fetchInt( "select count(*) from tblVisitState" ) > 0 ) && !DB.isDBFNull( mRestriction ) && mRestriction.indexOf('S') > -1 )
			{
				// A missing state is reported only when states exist and the restriction contains
				// 'S'. The else branch demands a state comment when the chosen state's Value is
				// above 1000.
				if ( errors.length() > 0 ) 
					errors.append(",");
				errors.append(" stav");
			}
			else if ( !DB.isDBFNull( mIDState ) && DB.fetchInt( "SELECT Value FROM tblVisitState WHERE IDGroup=?", mIDState )>1000 && DB.isDBFNull( mStateComment ) )
			{
				if ( errors.length() > 0 ) 
					errors.append(",");
				errors.append(" popis stavu");
			}
		// check rating
		if ( DB.isDBFNull( mIDRating ) && DB.fetchInt( "select count(*) from tblVisitRating where IDParent is null or IDParent=?"
		                                             , mIDVisitType == null ? "" : mIDVisitType ) > 0 )
		{
			// A rating is demanded when any rating has no IDParent or has the visit type as
			// IDParent; a null type is compared as "".
			if ( errors.length() > 0 )
				errors.append( " a" );
			errors.append( " hodnocení" );
		}
	
		// The word is added once, after the type, state and rating parts, so the questionnaire and
		// user-field parts come after it.
		if ( errors.length() > 0 ) 
			errors.append(" návštěvy");

		
		// The query finds a research that is active on the start date and has Status 'A'. It must
		// apply to the client directly, through its parent, or through Group1 or Group2 according
		// to mc.Type, and match the visit type or none. It must also still have a question, with
		// Flags not like '_N', that lacks a non-empty answer for this visit. Its tab name, or else
		// its name, is appended to the message.
		final String dateStart = mDateStart.toISOString();
		final String research = DB.fetchString( "SELECT DISTINCT COALESCE(mr.QuestionTabName,mr.Name)"+
		                                        " FROM tblClient c"+
		                                        " INNER JOIN tblMarketingClient mc ON (COALESCE(mc.Type,'')='' AND (mc.IDClient=c.IDClient OR mc.IDClient=c.IDParent)) OR (COALESCE(mc.Type,'')='1' AND mc.IDClient=c.Group1) OR (COALESCE(mc.Type,'')='2' AND mc.IDClient=c.Group2)"+
		                                        " INNER JOIN tblMarketingResearch mr ON mr.IDResearch=mc.IDResearch AND mr.Status='A' AND (COALESCE(mr.IDVisitType,'') ='' OR COALESCE(mr.IDVisitType,'') = ?) AND DATE(mr.DateStart)<=DATE(?) AND DATE(mr.DateEnd)>=DATE(?)"+
		                                        " INNER JOIN tblMarketingDetail md ON md.IDResearch=mc.IDResearch and md.IDType='Q'"+
		                                        "INNER JOIN tblQuestion q ON q.IDQuestion=md.IDProductOrQuestion AND q.Flags NOT LIKE '_N'"+
		                                        "WHERE COALESCE(mr.HideQuestionaire,0)=0 AND c.IDClient=?"+
		                                        " AND NOT EXISTS (SELECT * FROM tblQuestionaire w WHERE w.IDVisit=? AND w.IDResearch=mr.IDResearch AND w.IDQuestion=q.IDQuestion AND COALESCE(w.Data,'')<>'')",
		                                        DB.ifnull( mIDVisitType ), dateStart, dateStart, mIDClient, mIDVisit );
		if( research != null )
		{
			if ( errors.length() > 0 ) 
				errors.append( " a" );
			errors.append( " dotazník " );
			errors.append( research );
		}

		// Client type comes from the task's current IDClient when there is a task, else from mIDClient.
		String clientType = DB.fetchString( "select Type from tblClient where IDClient=?", mTask != null ? mTask.getString( null, IDClient ) : mIDClient );
		if ( clientType == null )
			clientType = "";
		// Client type and visit type are joined with ';': "B" and "V1" give "B;V1", and a client
		// without a type gives "V1".
		if ( mIDVisitType != null )
		{
			if ( clientType.length() > 0 )
				clientType += ";";
			clientType += mIDVisitType;
		}
		final String userFields = FragmentDetailUserFields.validate( "VIST", clientType, FragmentDetailUserFields.patchRecordId( mIDVisit ) );
		if ( !DB.isDBFNull( userFields ) )
		{
			if ( errors.length() > 0 ) 
				errors.append( " a" );
			errors.append( " uživatelské položky " );
			errors.append( userFields );
		}
	
		// Show errors
		if ( errors.length() > 0 )
		{
			errors.insert( 0, "Prosím vyplňte" );
			new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder( activity )
				.setTitle( getTitle() )
				.setMessage( errors.toString() )
				.setPositiveButton( android.R.string.ok, null )
				.show();
			return false;
		}
	
		return true;
	}

}
