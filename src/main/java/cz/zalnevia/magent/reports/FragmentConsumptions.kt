package cz.zalnevia.magent.reports

import android.os.Bundle

import cz.zalnevia.magent.getIntNotNull
import cz.zalnevia.magent.getLongNotNull
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.client.FragmentClientDetail
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.product.FragmentProductDetail

/**
 * Fields are separated by ';' and bind to the DateStart, DateEnd and IDClient columns that getArgs
 * turns into ARGS_ values for the query.
 */
class FragmentConsumptions : FragmentReportBase("consumptions",
    "chkdate_from:Od:DateStart;chkdate_to:Do:DateEnd;chklookup_client:Klient:IDClient:Vyberte zákazníka:select Name as Name from tblClient where IDClient=?:ClientListAll;")
{
    companion object {
        val consumptionsConfig = ModuleConfig(FragmentConsumptions::class.java)
    }

    class FragmentConsumptionsList : FragmentReportList() {
        override fun onItemSelect(position: Int, args: Bundle?, editor: Class<*>?): Boolean {
            mData.mCursor?.run {
                if (moveToPosition(position)) {
                    val id = getLongNotNull("_id_detail")
                    // Zero means the row has no record to open, so the tap is refused.
                    if (id == 0L)
                        return false
                    // IDBlock: 0 client, 1 order header, 2 product line, 3 order total
                    mCtxDetailEditor = when (getIntNotNull("IDBlock")) {
                        0 -> FragmentClientDetail::class.java
                        1 -> FragmentOrderDetail::class.java
                        2 -> FragmentProductDetail::class.java
                        // The total row opens the order detail on its FragmentSum page. With null
                        // args that page choice is silently dropped.
                        3 -> {
                            args?.putString("select_class", FragmentOrderDetail.FragmentSum::class.java.name)
                            FragmentOrderDetail::class.java
                        }
                        else -> return false
                    }
                    // The chosen class travels through mCtxDetailEditor, not the editor parameter,
                    // so it must be set before this call.
                    super.onItemSelect(position, args, editor)
                }
            }
            return true
        }
    }

    override var mTitle: String? = "Report Odběrů"
    /**
     * Columns here use alias p, which only the product block has. That is why $AND_EXP$ appears in
     * that block alone.
     */
    override val search = "ID Produktu:p.IDProduct;Název produktu:p.Name"
    /**
     * Each order yields up to four kinds of rows: client header (Line -2), order header (-1),
     * product lines (their own Line) and total (10000). Sorting by IssueDate, then by the order
     * (IDClient, IDOrderType, IDOrder), then Line keeps that sequence for each order as long as
     * detail lines fall between -1 and 10000. UNION ALL matches columns by
     * position and takes names from the first block, so all blocks must keep the same column
     * order. _id comes from random() and is not stable; the record key is _id_detail. The client
     * join prefers a client row with the order's AID, and otherwise takes rows with AID '*' or the
     * lowest ROWID for that IDClient. An empty $ARGS_...$ value switches its filter off, and both
     * date bounds are inclusive.
     */
    override val query: String get() =
        "SELECT random() as _id, c.sqlite_rowid AS _id_detail, 'blue' as _color,0 as IDBlock,\n" +
                Db.emitAid("c") +
                "ifnull(c.Name,c.IDClient) as _text0,\n" +
                "ifnull(RTRIM(c.City),'')||ifnull(', '||RTRIM(c.Street),'') as _text1,\n" +
                "'ID: '||c.IDClient as _text2,\n" +
                "NULL as _text3,\n" +
                "o.IDClient,o.IDOrderType,o.IssueDate,o.IDOrder,-2 AS Line \n" +
                "FROM tblOrder o \n" +
                "LEFT JOIN tblClient c ON c.IDClient=o.IDClient AND ((c.AID=o.AID) \n" +
                "OR (NOT EXISTS (SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND d.AID=o.AID) \n" +
                "AND (c.AID='*' OR NOT EXISTS(SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND c.ROWID>d.ROWID))))\n" +
                "WHERE (\$ARGS_DateStart\$='' or o.IssueDate>=\$ARGS_DateStart\$) \n" +
                "AND (\$ARGS_DateEnd\$='' or o.IssueDate<=\$ARGS_DateEnd\$)\n" +
                "AND " + Db.emitAidList("o") +
                " AND (\$ARGS_IDClient\$='' OR o.IDClient=\$ARGS_IDClient\$)\n" +
                "UNION ALL  \n" +
                "SELECT \n" +
                "random() AS _id, o.sqlite_rowid AS _id_detail, 'green' as _color,\n" +
                "1 as IDBlock,\n" +
                Db.emitAid("o") +
                "RTRIM(IDOrderType) || ' ' || RTRIM(ifnull(IDOrder,'???')) as _text0,\n" +
                "strftime(\$DATEFMT\$,o.IssueDate) as _text1,\n" +
                "NULL AS _text2,\n" +
                "NULL as _text3,\n" +
                "o.IDClient,o.IDOrderType,o.IssueDate,o.IDOrder,-1 AS Line \n" +
                "FROM tblOrder o\n" +
                "WHERE (\$ARGS_DateStart\$='' or o.IssueDate>=\$ARGS_DateStart\$) \n" +
                "AND (\$ARGS_DateEnd\$='' or o.IssueDate<=\$ARGS_DateEnd\$)\n" +
                "AND " + Db.emitAidList("o") +
                " AND (\$ARGS_IDClient\$='' OR o.IDClient=\$ARGS_IDClient\$)\n" +
                "UNION ALL  \n" +
                "SELECT \n" +
                "random() AS _id,p.sqlite_rowid AS _id_detail,null as _color,\n" +
                "2 as IDBlock,\n" +
                Db.emitAid("o") +
                "ifnull(p.Name,d.IDProduct) as _text0,\n" +
                "d.OrderPcs || ifnull(' '||p.Packaging,'') _text1,\n" +
                "d.IDProduct  as _text2,\n" +
                "d.BaseVoVAT+d.TotalVAT as _text3,\n" +
                "o.IDClient,o.IDOrderType,o.IssueDate,o.IDOrder,d.Line \n" +
                "FROM tblOrder o \n" +
                "INNER JOIN tblOrderDetail d ON d.IDOrder=o.IDOrder AND d.IDClient=o.IDClient \n" +
                "LEFT JOIN tblProduct p ON p.IDProduct=d.IDProduct \n" +
                "WHERE (\$ARGS_DateStart\$='' or o.IssueDate>=\$ARGS_DateStart\$) \n" +
                "AND (\$ARGS_DateEnd\$='' or o.IssueDate<=\$ARGS_DateEnd\$)\n" +
                "AND " + Db.emitAidList("o") +
                " AND (\$ARGS_IDClient\$='' OR o.IDClient=\$ARGS_IDClient\$) \$AND_EXP\$" +
                "\nUNION ALL \n" +
                "SELECT \n" +
                "random() AS _id, o.sqlite_rowid AS _id_detail, 'red' as _color,\n" +
                "3 as IDBlock,\n" +
                "'Celkem' as _text0,\n" +
                "NULL as _text1,\n" +
                "NULL AS _text3,\n" +
                "o.BaseVAT1+o.BaseVAT2+o.BaseVAT3+o.TotalVAT1+o.TotalVAT2+o.TotalVAT3+o.TotalRounding as _text2,\n" +
                "o.IDClient,o.IDOrderType,o.IssueDate,o.IDOrder,10000 AS Line \n" +
                "FROM tblOrder o \n" +
                "WHERE (\$ARGS_DateStart\$='' or o.IssueDate>=\$ARGS_DateStart\$) \n" +
                "AND (\$ARGS_DateEnd\$='' or o.IssueDate<=\$ARGS_DateEnd\$)\n" +
                "AND " + Db.emitAidList("o") +
                " AND (\$ARGS_IDClient\$='' OR o.IDClient=\$ARGS_IDClient\$)\n" +
                "ORDER BY IssueDate,IDClient,IDOrderType,IDOrder,Line"
    /**
     * The Spustit command opens this list, which routes taps by IDBlock.
     */
    override var mCtxDetailEditor: Class<*>? = FragmentConsumptionsList::class.java
}
