/*
 * Callbacks through which a query controller reaches its task, activity, dataset refresh and
 * position.
 */
package cz.zalnevia.magent.sql;

import androidx.appcompat.app.AppCompatActivity;

public interface QueryControllerListener  {
	SQLiteTask<?> getTask();
	void notifyDatasetChanged(final boolean changed);
	void setPosition(final int index);
	AppCompatActivity getAppCompatActivity();
}
