/*
 * Lists visits as colored, dated rows and offers an options item that starts a new visit for the
 * parent client. The QC controller supplies the SQL, ordering and search descriptors. Its $FILTER$
 * and $AND_EXP$ markers are written with ${'$'} so that Kotlin keeps them literal.
 * onOptionsItemSelected takes the client id from the parent DAO.
 */
package cz.zalnevia.magent.visit

import android.view.MenuItem

import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.sql.MAQueryController

class FragmentVisitHistoryNew : FragmentListNew<FragmentVisitHistoryNew.QC>() {

    override var mDataClass = QC::class.java
    override var mPersistentKey = "visit_history_list"
    override var mTitle = "Historie návštěv"
    override var mCtxDetailEditor: Class<*>? = FragmentVisitDetail::class.java
    override var mfItemContextMenu = true

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            21 -> {
                // The safe cast gives null when the parent is missing or is not a DaoClient. The
                // isDBFNull check then skips starting a visit, and item 21 is still reported as
                // handled.
                val midClient = (mData.parent?.dao as? DaoClient)?.mIDClient
                if (!Db.isDBFNull(midClient))
                    FragmentVisitDetail.startNewVisit(appCompatActivity, midClient, null, null, false)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    class QC : MAQueryController<DaoLiveData>() {


        override var mTable = "tblVisit"

        /**
         * _text1 counts whole days since DateEnd, or since DateStart for an unfinished visit. For
         * example, a gap of 3.6 days is cast to 3 and shows as 'Před 3 dny'. A row is green only
         * when DateEnd is non-empty.
         */
        override val mQuery = """select v.sqlite_rowid as _id,
case when ifnull(v.DateEnd,'')<>'' then 'green' end as _color,
strftime('%d.%m.',v.DateStart) || substr(strftime('%Y',v.DateStart),3) || ' ' ||  strftime('%H:%M',v.DateStart) || ifnull(' - ' || strftime('%H:%M',v.DateEnd),'') as _text0,
'Před '||cast(julianday('now')-julianday(coalesce(DateEnd,DateStart)) as int) || ' dny' as _text1,t.Name as _text2,r.Name as _text3
 from tblVisit v left join tblVisitRating r on v.IDRating=r.IDGroup left join tblVisitType t on v.IDVisitType=t.IDVisitType where (1=1) ${'$'}FILTER${'$'} ${'$'}AND_EXP${'$'} """


        /**
         * Holds two ;-terminated entries, each a label followed by colon-separated SQL
         * expressions. The date entry groups by year and month and ends in desc. The second entry
         * counts days from DateStart alone.
         */
        override val mOrderByDescriptor = "Datum Návštěvy:v.DateStart:strftime('%Y.%m',v.DateStart):strftime(${'$'}MONTHYEARFMT${'$'},v.DateStart):desc;Dní od posl. návštěvy:cast(julianday('now')-julianday(DateStart) as int):cast(julianday('now')-julianday(DateStart) as int):cast(julianday('now')-julianday(DateStart) as int);"
        /**
         * Lists the search columns for visit type name, rating name and comment, separated by
         * semicolons.
         */
        override val mSearchByDescriptor = "t.Name;r.Name;v.Comment"
    }


}
