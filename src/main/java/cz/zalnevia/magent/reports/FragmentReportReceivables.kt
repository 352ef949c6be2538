/*
 * Defines a two-tab receivables report. The outer tab layout passes the same arguments to a list
 * of single receivables and to a list of clients who owe money. Each list names its query
 * controller class, whose SQL and search and sort descriptors define the rows. Both queries read
 * tblReceivable and tblClient, treat a NULL NotPayed as the full Total, and return a _color column
 * and _textN display columns. The companion config is the one the reports menu uses to open this
 * screen.
 */
package cz.zalnevia.magent.reports

import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.client.FragmentClientDetail
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.sql.MADataSetLiveData
import cz.zalnevia.magent.sql.MAQueryController

//*************************************************************************************************
// UI
//*************************************************************************************************

class FragmentReportReceivables : FragmentViewPager.TabLayout<MADataSetLiveData>() {

    /**
     * Tab order sets page order, receivables first and debtors second, and both tabs get the same
     * mArgs bundle.
     */
    override fun onAddTabs() {
        mAdapter.setTabs(arrayListOf(
            FragmentViewPager.TabInfo("Pohledávky", FragmentReceivables::class.java, mArgs),
            FragmentViewPager.TabInfo("Neplatiči", FragmentClientList::class.java, mArgs)
        ))
    }

    //*********************************************************************************************
    class FragmentReceivables : FragmentListView<FragmentReceivables.QC>() {

        override var mPersistentKey: String? = "report_receivable_list"
        override var mDataClass: Class<QC>? = QC::class.java

        //*****************************************************************************************
        class QC : MAQueryController<DaoLiveData>() {

            override var mTable = "tblReceivable"

            /**
             * Each entry is a label and a column, separated by semicolons. The columns carry the
             * r. and c. prefixes so they match the aliases in mQuery.
             */
            override val mSearchByDescriptor =
                "ID Dokladu:r.IDOrder;" +
                "Poznámky:r.Comment;" +
                "ID Zákazníka:r.IDClient;" +
                "Název zákazníka:c.Name;" +
                "Města:c.City;" +
                "Ulice:c.Street;"

            /**
             * The first sort key is an age. An unpaid receivable (remaining above 0) due 10 days
             * ago gives 1000+10 = 1010, while a settled one equally late gives 10, so open items
             * sit in a band 1000 higher than settled ones of similar age. The remaining amount is
             * the second key.
             */
            override val mOrderByDescriptor =
                "Pohledávky:CASE WHEN coalesce(r.NotPayed#,r.Total) > 0 " +
                "THEN 1000+JULIANDAY(DATE('now'#,'localtime'))-JULIANDAY(DATE(r.DateDue)) " +
                "ELSE JULIANDAY(DATE('now'#,'localtime'))-JULIANDAY(DATE(r.DateDue)) END," +
                "coalesce(r.NotPayed#,r.Total):::desc::noDefaultGroup;" +
                "Splatnost:r.DateDue:strftime('%Y.%m',r.DateDue):strftime(\$MONTHYEARFMT\$,r.DateDue):asc;" +
                "Vystaveno:r.DateIssue:strftime('%Y.%m',r.DateIssue):strftime(\$MONTHYEARFMT\$,r.DateIssue);" +
                "Nezaplaceno:r.NotPayed:r.NotPayed:r.NotPayed:desc;" +
                "Zákazník:c.Name,c.City,c.Street:upper(substr(c.Name,1,1)):upper(substr(c.Name,1,1));" +
                "ID zákazníka:r.IDClient,c.Name:r.IDClient:r.IDClient;" +
                "Město:c.City,c.Name,c.Street:c.City:c.City;"

            /**
             * The colour rule checks the remaining amount first: anything between -2 and 2, such
             * as 1.50, is green whatever the date. Otherwise a due date of today gives orange ARGB
             * '#FFFFA500', an earlier date gives red, and a later date leaves NULL. _text1 shows
             * days past due only while something remains, so a due date 3 days ahead prints -3.
             * Payed is Total minus NotPayed, or 0 when NotPayed is NULL: Total 1000 with NotPayed
             * 400 gives Payed 600. The text ends with the $AND_EXP$ token instead of a finished
             * condition.
             */
            @Suppress("RemoveRedundantQualifierName")
            override val mQuery : String
                get() {  return "SELECT r.sqlite_rowid as _id, r.IDOrder, r.IDClient, c.Name, c.Street, c.City,\n" +
                "CASE\n" +
                "\tWHEN coalesce(r.NotPayed,r.Total)<2 AND coalesce(r.NotPayed,r.Total)>-2 THEN 'green'\n" +
                "\tWHEN DATE(r.DateDue)=DATE('now','localtime') THEN '#FFFFA500'\n" +
                "\tWHEN DATE(r.DateDue)<DATE('now','localtime') THEN 'red'\n" +
                "END AS _color,\n" +
                Db.emitAid("c") +
                "coalesce(c.Name,r.IDClient) || coalesce(',\$BREAK(500)' || c.City,'') || coalesce(', ' || c.Street,'') AS _text0,\n" +
                "'Fa: '||r.IDOrder as _text2 ," +
                "coalesce('Vystaveno:\u00a0' || strftime('%d.%m.%Y',r.DateIssue) || '\$BREAK(500)','') || " +
                "'Splatno:\u00a0' || strftime('%d.%m.%Y',r.DateDue) || '\$BREAK(500)' ||" +
                "CASE WHEN coalesce(r.NotPayed,r.Total) > 0 " +
                "THEN 'Po\u00a0splatnosti:\u00a0' || CAST((JULIANDAY(DATE('now','localtime'))-JULIANDAY(DATE(r.DateDue))) AS INT) " +
                "ELSE '' END as _text1,\n" +
                "'Celkem:\u00a0\$FormatMoney0(Total)\$BREAK(500)" +
                "Zaplaceno:\u00a0\$FormatMoney0(Payed)\$BREAK(500)" +
                "Zbývá:\u00a0\$FormatMoney0(NotPayed)' as _text3,\n" +
                "r.Total,\n" +
                "coalesce(r.Total-r.NotPayed,0) AS Payed,\n" +
                "coalesce(r.NotPayed,r.Total) AS NotPayed\n" +
                "FROM tblReceivable r\n" +
                "LEFT JOIN tblClient c on c.IDClient=r.IDClient\n" +
                "WHERE " + Db.emitAidList("c") + " \$AND_EXP\$" }
        }
    }

    //*********************************************************************************************
    class FragmentClientList : FragmentListView<FragmentClientList.QC>() {

        override var mPersistentKey: String? = "client_list"
        /**
         * Only this list names a detail class, and its query also returns the client id as
         * ARGS_IDClient.
         */
        override var mCtxDetailEditor: Class<*>? = FragmentClientDetail::class.java
        override var mDataClass: Class<QC>? = QC::class.java

        //*****************************************************************************************
        class QC : MAQueryController<DaoLiveData>() {

            override var mTable = "tblClient"

            override val mSearchByDescriptor = "c.IDClient;c.Name;c.Street;c.City;c.ICO"

            /**
             * The sort columns are SELECT aliases from mQuery. NotPayed is the overdue sum, so the
             * desc Pohledávky order puts the largest overdue debt first.
             */
            override val mOrderByDescriptor =
                "Pohledávky:NotPayed:NotPayed:NotPayed:desc:inner:noDefaultGroup;" +
                "Název:Name,City,Street:upper(substr(Name,1,1)):upper(substr(Name,1,1)):;" +
                "ID Klienta:IDClient,Name:IDClient:IDClient:::noDefaultGroup;" +
                "Město:City,Name,Street:City:City;" +
                "Typ:Type,Name,City:Type:Type;" +
                "Kategorie:Category,Name,City:Category:Category;" +
                "Skupina1:Group1,Name,City:Group1:Group1;" +
                "Skupina2:Group2,Name,City:Group2:Group2;"

            /**
             * A client is listed when flagged NotPaying or when any receivable has more than 2
             * remaining. Total sums the remaining amount of all the client's receivables. NotPayed
             * sums only those due before today, or 0 if there are none. Red marks the flag;
             * otherwise an overdue sum above 2 gives orange. With nothing overdue the sum is NULL,
             * so _color is NULL. Example: 300 overdue plus 200 not yet due gives Total 500,
             * NotPayed 300, orange.
             */
            @Suppress("RemoveRedundantQualifierName")
            override val mQuery: String get() { return "SELECT sqlite_rowid as _id,IDClient as id,IDParent as id_parent, IDClient AS ARGS_IDClient,\n" +
                "c.Name AS Name,c.IDClient,c.State,c.City,c.Type,c.Category,c.Group1,c.Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,c.ROWSTAT AS ROWSTAT,(SELECT SUM(coalesce(r.NotPayed,r.Total)) FROM tblReceivable r WHERE r.IDClient=c.IDClient AND DATE(r.DateDue)<DATE('now','localtime')) AS NotPayed,\n" +
                "CASE\n" +
                "\tWHEN coalesce(c.NotPaying,0)=1 THEN 'red'\n" +
                "\tWHEN (SELECT SUM(coalesce(r.NotPayed,r.Total)) FROM tblReceivable r WHERE r.IDClient=c.IDClient AND DATE(r.DateDue)<DATE('now','localtime'))>2 THEN '#FFFFA500'\n" +
                "end as _color,\n" +
                Db.emitAid("c") +
                "c.Name as _text0,ifnull(City,'') || ifnull(', ' || Street,'') as _text1,IDClient as _text2,\n" +
                "'Celkem:\u00a0\$FormatMoney0(Total)\n" +
                "Po\u00a0splatnosti:\u00a0\$FormatMoney0(NotPayed)' as _text3,(SELECT SUM(coalesce(r.NotPayed,r.Total)) FROM tblReceivable r WHERE r.IDClient=c.IDClient) AS Total,coalesce((SELECT SUM(coalesce(r.NotPayed,r.Total)) FROM tblReceivable r WHERE r.IDClient=c.IDClient AND DATE(r.DateDue)<DATE('now','localtime')),0) AS NotPayed\n" +
                "FROM tblClient c\n" +
                "WHERE (coalesce(NotPaying,0)=1 OR EXISTS (SELECT * FROM tblReceivable r WHERE r.IDClient=c.IDClient AND coalesce(r.NotPayed,r.Total)>2))\n" +
                "AND " + Db.emitAidList("c") + " \$AND_EXP\$" }
        }
    }

    //*********************************************************************************************
    companion object {
        /**
         * The Pohledávky entry of the reports menu uses this config.
         */
        val receivablesConfig = ModuleConfig(FragmentReportReceivables::class.java)
    }
}
