/*
 * Shows the visit history as a list, where each row is one visit with its date, time span, days
 * elapsed, visit type and rating. The nested QC controller supplies the SQL, the search columns
 * and the sort options for the list base class. Picking a list item opens one of two visit detail
 * editors, and the add-blank menu command starts a new visit for the client in the fragment
 * arguments.
 */
package cz.zalnevia.magent.visit

import android.view.MenuItem

import cz.zalnevia.magent.R
import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MAQueryController

class FragmentVisitHistory : FragmentListView<FragmentVisitHistory.QC>()
{
    override var mDataClass: Class<QC>? = QC::class.java
    override protected var mfItemContextMenu = true
    /**
     * The editor class is read from the setting once, when the fragment is constructed, so
     * changing the setting only affects lists created afterwards.
     */
    override var mCtxDetailEditor: Class<*>? = if (ActivitySettings.PreferenceFragmentApp.fVisitWizzard) FragmentVisitDetailWizzard::class.java else FragmentVisitDetail::class.java
    override var mPersistentKey: String? = "visit_history_list"
    override var mTitle: String? = "Historie návštěv"

    /**
     * The add-blank command starts the new-visit wizard for the client id in the arguments and
     * consumes the event; any other item goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.cmd_visit_add_blank) {
            FragmentVisitDetailWizzard.startNewVisit(getAppCompatActivity(this), mArgs.argsIdClient, null, null)
        }
        else
            return super.onOptionsItemSelected(item)
        return true
    }

    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblVisit"
        override var mSearchByDescriptor = "t.Name;r.Name;v.Comment"

        /**
         * There are two sort entries separated by ';'. Each starts with a label followed by
         * ':'-separated SQL expressions: the first works on v.DateStart and is marked desc, the
         * second on the whole days since DateStart.
         */
        override val mOrderByDescriptor: String
            get() = "" +
                    "Datum Návštěvy:v.DateStart:strftime('%Y.%m',v.DateStart):strftime(\$MONTHYEARFMT\$,v.DateStart):desc;" +
                    "Dní od posl. návštěvy:cast(julianday('now')-julianday(DateStart) as int):cast(julianday('now')-julianday(DateStart) as int):cast(julianday('now')-julianday(DateStart) as int);" +
                    ""

        /**
         * A row is green only when DateEnd is non-empty. _text0 holds the day and month, a
         * two-digit year and the start time, plus " - HH:MM" when DateEnd is not null. _text1
         * counts days from DateEnd, or from DateStart if DateEnd is null. $FILTER$ and $AND_EXP$
         * stay as placeholders in the string.
         */
        override val mQuery: String
            get() = "select v.sqlite_rowid as _id,\n" +
                    "case when ifnull(v.DateEnd,'')<>'' then 'green' end as _color,\n" +
                    Db.emitAid("v") + " strftime('%d.%m.',v.DateStart) || substr(strftime('%Y',v.DateStart),3) || ' ' ||  strftime('%H:%M',v.DateStart) || ifnull(' - ' || strftime('%H:%M',v.DateEnd),'') as _text0,\n" +
                    "'Před '||cast(julianday('now')-julianday(coalesce(DateEnd,DateStart)) as int) || ' dny' as _text1," +
                    "t.Name as _text2," +
                    "r.Name as _text3\n" +
                    " from tblVisit v left join tblVisitRating r on v.IDRating=r.IDGroup left join tblVisitType t on v.IDVisitType=t.IDVisitType where " +
                    Db.emitAidList("v") + " \$FILTER\$ \$AND_EXP\$ "
    }
}
