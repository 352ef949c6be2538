/*
 * Holds one stored row of table tblEet as eight string fields. initialize fills the fields from a
 * ContentValues through the CVHelper that the superclass returns, and collect writes them back
 * under the same keys. A field added to one of these methods has to be added to the other as well.
 */
package cz.zalnevia.magent.eet;

import android.content.ContentValues;

import cz.zalnevia.magent.core.BO;

public class EetResponseNew extends BO{


	/**
	 * Each constant is both the ContentValues key and the name that initialize and collect use for
	 * the matching m field.
	 */
	public static final String Uuid = "Uuid";
	public static final String Bkp = "Bkp";
	public static final String Time = "Time";
	public static final String Fik = "Fik";
	public static final String Test = "Test";
	public static final String Warnings = "Warnings";
	public static final String ErrCode = "ErrCode";
	public static final String ErrText = "ErrText";

	public String mUuid;
	public String mBkp;
	public String mTime;
	public String mFik;
	public String mTest;

	public String mWarnings;
	public String mErrCode;
	public String mErrText;


	@Override
	public CVHelper initialize(ContentValues cv) {
		CVHelper cvh = super.initialize(cv);
		mUuid = cvh.getString(Uuid);
		mBkp = cvh.getString(Bkp);
		mTime = cvh.getString(Time);
		mFik = cvh.getString(Fik);
		mTest = cvh.getString(Test);
		mWarnings = cvh.getString(Warnings);
		mErrCode = cvh.getString(ErrCode);
		mErrText = cvh.getString(ErrText);
		return cvh;
	}

	@Override
	public CVHelper collect() {
		CVHelper cvh = super.collect();
		cvh.put(Uuid, mUuid);
		cvh.put(Bkp, mBkp);
		cvh.put(Time, mTime);
		cvh.put(Fik, mFik);
		cvh.put(Test, mTest);
		cvh.put(Warnings, mWarnings);
		cvh.put(ErrCode, mErrCode);
		cvh.put(ErrText, mErrText);
		return cvh;
	}


	@Override
	public String getTable() {
		return "tblEet";
	}
}
