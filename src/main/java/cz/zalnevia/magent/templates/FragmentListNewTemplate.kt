/*
 * Configures a list over tblOrder rows for one client. The nested QC supplies the table and SQL,
 * and the outer class sets the title, detail class, context menu and saved-position key.
 */
package cz.zalnevia.magent.templates

import cz.zalnevia.magent.client.FragmentClientDetailNew
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.sql.MAQueryController

class FragmentListNewTemplate : FragmentListNew<FragmentListNewTemplate.QC>() {
    class QC : MAQueryController<DaoLiveData>() {
        override var mTable: String = "tblOrder"

        /**
         * _orderState is 0 when Replicated, 2 when unsynced with ROWSTAT B, otherwise 1. In _row3,
         * null amounts count as 0, so BaseVAT1 100 plus TotalVAT2 21 gives 121. TotalVAT1 is added
         * only if that column exists, checked once when QC is built.
         */
        override val mQuery: String = "select o.sqlite_rowid as _id,"+
                "case when o.ROWSTAT='B' then 'green' when o.ROWSTAT='S' then 'red' end as _color,"+
                "case when o.Replicated='True' or o.Replicated = '1' then 0 " +
                "when o.SYNCSTAT='N' and o.ROWSTAT='B' then 2 else 1 end as _orderState,"+
                "COALESCE(o.IDOrderType||' ','')||o.IDOrder as _row1,"+
                "COALESCE(BaseVAT1,0.0)+COALESCE(BaseVAT2,0.0)+COALESCE(BaseVAT3,0.0)+${if (Metadata.existsColumn("TotalVAT1", "tblOrder")) "COALESCE(TotalVAT1,0.0)+" else ""}" +
                "COALESCE(TotalVAT2,0.0)+COALESCE(TotalVAT3,0.0) +COALESCE(TotalRounding,0.0)"+
                " as _row3,"+
                "o.Comment as _row2, "+
                "strftime(\$DATEFMT\$,o.IssueDate) as _row4 "+
                "from tblOrder o "+
                "LEFT JOIN tblClient c on o.IDClient=c.IDClient "+
                "where o.IDClient=? \$AND_EXP\$"

        /**
         * An empty descriptor gives no search or ordering columns.
         */
        override val mSearchByDescriptor: String
            get() = ""
        override val mOrderByDescriptor: String
            get() = ""
    }

    override var mTitle = "Zákazníci"
    override var mDataClass = QC::class.java

    override var mCtxDetailEditor: Class<*> = FragmentClientDetailNew::class.java
    protected override var mfItemContextMenu: Boolean = true

    override var mPersistentKey = "client_list_position"
}
