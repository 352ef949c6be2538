/*
 * Combines the SQLite task callbacks with the fragment calls. It adds the hooks a data fragment
 * answers for its task: column metadata, whether it owns the task, commit, row insert, update and
 * delete, the loader tag and menu actions.
 */
package cz.zalnevia.magent.fragment;

import android.content.ContentValues;
import android.view.Menu;

import cz.zalnevia.magent.core.Metadata;
import cz.zalnevia.magent.sql.SQLiteTaskListener;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;

public interface FragmentDataListener  extends SQLiteTaskListener, FragmentBaseListener {

	Metadata.Column getColumnInfo(String fieldId);
	boolean isTaskRoot();
	void onCommit(boolean flag);
	void onInsertContentValues(ContentValues cv, SQLiteTaskUpdatable.UpdateSet US);
	void onItemDelete(Object item, boolean confirmed);
	void onUpdateQuery(SQLiteTaskUpdatable.UpdateSet US, ContentValues cv);
	String getLoaderTag();
	void createMenuItem(Menu menu, int id);
	boolean isActionEnabled(int id);
}
