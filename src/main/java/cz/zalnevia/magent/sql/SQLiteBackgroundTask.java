/*
 * Runs work off the main thread for a fragment, showing the host activity's progress bar while it
 * runs. When it finishes, it hides the bar and then starts the optional follow-up task. Subclasses
 * report steps through updateProgress as value-of-total pairs.
 */
package cz.zalnevia.magent.sql;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class SQLiteBackgroundTask<T extends Fragment> extends AsyncTask<Object, Integer, Object> {
	protected T mSelf;
	protected SQLiteTaskUpdatable mTask;
	
	public SQLiteBackgroundTask(final T self, final SQLiteTaskUpdatable task) {
		mSelf = self;
		mTask = task;
	}

	@Override
	protected void onPreExecute() {
		FragmentActivity a = mSelf.getActivity();
		if (a != null) {
			a.setProgressBarVisibility(true);
			a.setProgressBarIndeterminateVisibility(true);
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		FragmentActivity a = mSelf.getActivity();
		if (a != null) {
			// Maps value of total onto 0..10000; for example, 3 of 4 gives 7500. The long product
			// keeps large counts from overflowing int.
			a.setProgress((int) (10000L * values[0] / values[1]));
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		FragmentActivity a = mSelf.getActivity();
		if (a != null) {
			a.setProgressBarVisibility(false);
			a.setProgressBarIndeterminateVisibility(false);
		}
		
		if (mTask != null) {
			// The follow-up starts only after the progress bar is hidden.
			mTask.execute();
		}
		
		// Drops the fragment reference once finished, so the task no longer holds the fragment.
		mSelf = null;
	}

	public void updateProgress(final int value, final int of) {
		publishProgress(value, of);
	}
}
