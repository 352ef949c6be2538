/*
 * Shows and saves questionnaire answers for one visit, research and client, whose ids come from
 * the fragment arguments read in onCreate. createCells builds one cell per question tied to the
 * research through tblMarketingDetail rows of type 'Q'. doInBackground loads the stored answers
 * from tblQuestionaire into the shared task. onInsertContentValues stamps each new answer row with
 * the three ids and the question key. getLoaderTag combines the same ids, so each combination gets
 * a separate loader.
 */
package cz.zalnevia.magent.marketing;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import cz.zalnevia.magent.core.DB;
import cz.zalnevia.magent.fragment.FragmentDetailBase;
import cz.zalnevia.magent.fragment.FragmentDetailCustom;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;

public class FragmentDetailQuestionaire extends FragmentDetailCustom {
	protected String mIDVisit;
	protected String mIDResearch;
	protected String mIDClient;
	
	public static final String ROWID_VISIT = "rowid_visit"; 
	public static final String ID_RESEARCH = "id_research"; 
	public static final String ID_CLIENT = "id_client"; 
	
	//Static
	public static boolean hasFields(String TblNickname) {
    	// Counts the user field definitions stored for the given table nickname, so the result is
    	// true only when at least one exists.
    	long count = DB.fetchInt("select count(sqlite_rowid) from tblUserFieldDef where TblNickname=?",TblNickname);
    	return (count > 0) ? true : false; 
	}
    
    //Life
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTableName = "tblQuestionaire";
	    mIDVisit = getArgumentStringNotNull(ROWID_VISIT);
	    mIDResearch = getArgumentStringNotNull(ID_RESEARCH);
	    mIDClient = getArgumentStringNotNull(ID_CLIENT);
	    // The query stops right after "IDQuestion=", so it lists a question's selectable items
	    // only once a question id is appended to it.
	    mListQuery = "select IDItem as _id, Name from tblQuestionSel where IDQuestion=";
	}
	
	@Override 
	public void onResume() {
	    super.onResume();
	    String tag = getArgumentString("loader_detail");
	    if (tag != null) {
			SQLiteTaskUpdatable task = SQLiteTaskUpdatable.getTask(tag);
			// Registers this fragment for data updates from the task named by the "loader_detail"
			// argument; with no tag or no live task, nothing is registered.
			if(task!=null) task.addUpdateDataListener(this); 
	    }
	}
	
	@Override
	public String getLoaderTag() {
		// With no prefix and ids "12", "R1" and "C7", the tag becomes
		// "_tblQuestionaire_visit(12)_research(R1)_client(C7)".
		return String.format("%s_%s_visit(%s)_research(%s)_client(%s)",mLoaderPrefix != null ? mLoaderPrefix : "",mTableName,mIDVisit,mIDResearch,mIDClient);
	}	
	
	//Database
	@Override
	public void onInsertContentValues(ContentValues cv, SQLiteTaskUpdatable.UpdateSet before) {
		super.onInsertContentValues(cv, before);
		cv.put("IDVisit", mIDVisit);
		cv.put("IDResearch", mIDResearch);
		cv.put("IDClient", mIDClient);
		// The answered question's id is taken from the row key of the update set.
		cv.put("IDQuestion", before.mRowKey);
	}
	
	@Override
	public Cursor doInBackground(Object... params) {
		// Stored rows are loaded into the task only while it is not dirty, so they don't replace
		// the data it already holds; the method always returns null.
		if (!mTask.isDirty()) { 
		  Cursor cursor = DB.getCursor("select sqlite_rowid,IDQuestion,Data from tblQuestionaire where IDVisit=? and IDResearch=? and IDClient=?",mIDVisit,mIDResearch,mIDClient);
		  mTask.prepareDataSet(cursor,1,mTableName);
		  mTask.setCurrentRow(-1L);
		}
		return null;
	}
	
	@Override
	protected void createCells() {
		Cursor cursor = DB.getCursor("SELECT q.IDQuestion,q.Name,q.Flags,q.DefValue,q.Comment"
				+" FROM tblQuestion q INNER JOIN tblMarketingDetail r ON q.IDQuestion=r.IDProductOrQuestion AND r.IDType = 'Q' AND r.IDResearch=?"
				+" ORDER BY COALESCE(r.Number,-1),q.Name,q.IDQuestion",mIDResearch);
		if(cursor!=null) {
			// Clears the old cells first so that rebuilding the form doesn't duplicate them.
			mCells.removeAll(mCells);
			// The do-while reads the current row before moving, so it relies on the cursor already
			// standing on its first row.
			do {
				final String IDQuestion = cursor.getString(0);
				String text = cursor.getString(1);
				String type = cursor.getString(2);
				String value = cursor.getString(3);
				final String comment = cursor.getString(4);
				// A non-empty question comment is shown on a second line under the name; Flags
				// becomes the cell type and DefValue its initial value, bound to the Data column.
				if ((comment!=null) && (comment.length() > 0)) text += "\n" + comment;
				addCell(text, IDQuestion, "Data", type, value);
			} while(cursor.moveToNext());
			cursor.close();
		}
		// Runs even when the cursor is null, in which case the cells left from earlier get their
		// views and editable state again.
		for(FragmentDetailBase.CellBase cell : mCells) {
			cell.createViews();
			cell.setEditable(mfEditable);
		}
	}
	
	@Override
	public void updateData(boolean viaPostHandler) {
		super.updateData(viaPostHandler);
	}
}
