/*
 * Renders an XML template into HTML off the main thread and passes the result to a callback on the
 * UI thread. doInBackground runs XMLTemplateProcessor and stores the HTML and charset in fields
 * that onPostExecute reads afterwards. An exception becomes an error string, which is shown in an
 * alert dialog and logged instead of calling the handler.
 */
package cz.zalnevia.magent.print;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.core.LOG;
import cz.zalnevia.magent.xml.XMLTemplateProcessor;

import java.nio.charset.Charset;

public class Print2Html extends AsyncTask<Void, Void, String> {
    public interface CompletionHandler {
        void onComplete(String html, Charset charset);
    }

    Bundle mArgs;
    CompletionHandler mCompletionHandler;
    AppCompatActivity mActivity;
    String mTemplate;
    String mHtml;
    Charset mCharset;

    public Print2Html(AppCompatActivity activity, String template, Bundle args, CompletionHandler completionHandler) {
        mActivity = activity;
        mTemplate = template;
        mArgs = args;
        mCompletionHandler = completionHandler;
    }

    @Override
    protected String doInBackground(Void... params) {
        XMLTemplateProcessor x = new XMLTemplateProcessor(mActivity, mArgs, null);
        try {
            x.processFile(mTemplate);
            mHtml = x.getHtml();
            mCharset = x.getCharset();
        } catch (Exception e) {
            // Falls back to toString when there is no message, so a failure always returns
            // non-null and onPostExecute takes the dialog branch.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String error) {
        if (error != null) {
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(mActivity)
                .setTitle("Tisk dokladu - chyba")
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, null)
                .show();
            LOG.INSTANCE.e(this, "Print2Html.onPostExec", error);
        } else {
            // A null handler is allowed; the rendered HTML is then discarded.
            if (mCompletionHandler != null)
                mCompletionHandler.onComplete(mHtml, mCharset);
            mActivity = null;
        }
    }
}
