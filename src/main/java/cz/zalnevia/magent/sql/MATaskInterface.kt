/*
 * Declares callbacks named like AsyncTask's, where onCancelled and onPostExecute receive an
 * optional next AsyncBlock, plus setters for position and dataset changes.
 */
package cz.zalnevia.magent.sql

import cz.zalnevia.magent.core.AsyncBlock

interface MATaskInterface {
    fun setPosition(position: Int)
    fun notifyDatasetChanged(valid: Boolean)
    val isActive: Boolean
    fun onPreExecute()
    fun doInBackground()
    fun onProgressUpdate(vararg values: Int)
    fun onCancelled(block: AsyncBlock?)
    fun onPostExecute(block: AsyncBlock?)
}
