/*
 * Lists the orders of one client: the nested controller supplies SQL over tblOrder left-joined to
 * tblClient, filtered by a bound client id, and the view is pointed at that controller with a
 * context-menu detail editor.
 */
package cz.zalnevia.magent.templates

import cz.zalnevia.magent.client.FragmentClientDetail
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.sql.MAQueryController

class FragmentListTemplate : FragmentListView<FragmentListTemplate.QC>() {
    class QC : MAQueryController<DaoLiveData>() {
        override var mTable: String = "tblOrder"
        override val mAliasMap: Map<String?, String>? = mapOf("o" to "tblOrder", "c" to "tblClient")

        /**
         * _color is green for ROWSTAT 'B', red for 'S', null otherwise; _orderState is 0 when
         * replicated ('True' or '1'), 2 when unsynced 'N' with ROWSTAT 'B', else 1; _row3 adds
         * three bases, three VAT totals and rounding with nulls as 0.0. ${'$'} puts a literal
         * dollar sign into the raw string.
         */
        override val mQuery: String = """select o.sqlite_rowid as _id,case when o.ROWSTAT='B' then 'green' when o.ROWSTAT='S' then 'red' end as _color,case when o.Replicated='True' or o.Replicated = '1' then 0 when o.SYNCSTAT='N' and o.ROWSTAT='B' then 2 else 1 end as _orderState,coalesce(o.IDOrderType||' ','')||o.IDOrder as _row1,coalesce(BaseVAT1,0.0)+coalesce(BaseVAT2,0.0)+coalesce(BaseVAT3,0.0)+coalesce(TotalVAT1,0.0)+coalesce(TotalVAT2,0.0)+coalesce(TotalVAT3,0.0) +coalesce(TotalRounding,0.0) as _row3,o.Comment as _row2, strftime(${'$'}DATEFMT${'$'},o.IssueDate) as _row4 from tblOrder o LEFT JOIN tblClient c on o.IDClient=c.IDClient where o.IDClient=? ${'$'}AND_EXP${'$'}"""
        override var mSearchByDescriptor: String = ""
        override val mOrderByDescriptor: String = ""
    }
    override var mDataClass = QC::class.java
    override var mfItemContextMenu: Boolean = true
    override var mCtxDetailEditor: Class<*>? = FragmentClientDetail::class.java
    override var mPersistentKey: String? = "client_list_position"
    override var mTitle: String? = "Zákazníci"
}
