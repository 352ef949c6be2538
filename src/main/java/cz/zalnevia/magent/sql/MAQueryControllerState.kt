/*
 * Holds a query controller's main and grouping cursors, the main row count and time, and the
 * checked and unchecked counts, which start at -1.
 */
package cz.zalnevia.magent.sql

import android.database.Cursor

class MAQueryControllerState : MATaskState() {

    var cursorMain: Cursor? = null
    var cursorMainCnt: Int = 0
    var cursorMainTime: Int = 0
    var cursorGrouping: Cursor? = null

    // state for selection in CheckMode
    var cntChecked: Int = -1
    var cntUnchecked: Int = -1
}
