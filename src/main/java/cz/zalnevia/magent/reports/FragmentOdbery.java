/*
 * Defines an order report whose query returns, per order, a client header row, an order row, its
 * detail rows and a total row. The rows are ordered by IssueDate and then Line (-2 header, -1
 * order, detail line numbers, 10000 total). The constructor gives the base class the report name
 * and the filter fields that match the query's placeholders.
 */
package cz.zalnevia.magent.reports;

import cz.zalnevia.magent.core.Metadata;

public class FragmentOdbery extends FragmentReportBase {
    /**
     * The string is built once, when the class initializes, so the Metadata check for TotalVAT1
     * runs only at that point. The client join takes the client whose AID equals the order's AID.
     * If no such client exists, it accepts the one with AID '*' or the one with the lowest ROWID
     * for that IDClient. An empty $DateStart$ or $DateEnd$ turns that bound off, and the end date
     * is inclusive because the comparison is against the following day. UNION ALL takes column
     * names from the first branch, so the total row's sum lands in _row4 and its NULL in _row3.
     */
    static final String query =
        "SELECT " +
        "c.ROWID as _id, 'blue' as _color," +
        "ifnull(c.Name,c.IDClient) as _row1," +
        "ifnull(RTRIM(c.City),'')||ifnull(', '||RTRIM(c.Street),'') as _row2," +
        "c.IDClient as _row3," +
        "NULL as _row4," +
        "o.IDClient,o.IDOrderType,o.IssueDate,-2 AS Line " +
        "FROM tblOrder o " +
        "LEFT JOIN tblClient c ON c.IDClient=o.IDClient AND " +
            "((c.AID=o.AID) OR (NOT EXISTS (SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND d.AID=o.AID) " +
            "\tAND (c.AID='*' OR NOT EXISTS(SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND c.ROWID>d.ROWID)))" +
            ")" +
        "WHERE " +
        "($DateStart$='' OR date(o.IssueDate)>=date($DateStart$)) AND " +
        "($DateEnd$='' OR date(o.IssueDate)<date($DateEnd$,'+1 days')) AND " +
        "o.AID=$AID$ AND ($IDClient$='' OR o.IDClient=$IDClient$)" +

        "UNION ALL " +

        " SELECT " +
        "o.ROWID AS _id, '' as _color," +
        "RTRIM(IDOrderType) || ' ' || RTRIM(ifnull(IDOrder,'???')) as _row1," +
        "o.IssueDate as _row2," +
        "NULL AS _row3," +
        "NULL as _row4," +
        "o.IDClient,o.IDOrderType,o.IssueDate,-1 AS Line " +
        "FROM tblOrder o " +
        "WHERE " +
        "($DateStart$='' OR date(o.IssueDate)>=date($DateStart$)) AND " +
        "($DateEnd$='' OR date(o.IssueDate)<date($DateEnd$,'+1 days')) AND " +
        "o.AID=$AID$ AND ($IDClient$='' OR o.IDClient=$IDClient$)" +

        "UNION ALL " +

        " SELECT " +
        "d.ROWID AS _id," +
        "'' as _color," +
        "ifnull(p.Name,d.IDProduct) as _row1," +
        "d.OrderPcs || ifnull(' '||p.Packaging,'') _row2," +
        "d.IDProduct  as _row3," +
        "d.BaseVoVAT+d.TotalVAT as _row4," +
        "o.IDClient,o.IDOrderType,o.IssueDate,d.Line " +
        "FROM tblOrder o " +
        "INNER JOIN tblOrderDetail d ON d.IDOrder=o.IDOrder AND d.IDClient=o.IDClient " +
        "LEFT JOIN tblProduct p ON p.IDProduct=d.IDProduct " +
        "WHERE " +
        "($DateStart$='' OR date(o.IssueDate)>=date($DateStart$)) AND " +
        "($DateEnd$='' OR date(o.IssueDate)<date($DateEnd$,'+1 days')) AND " +
        "o.AID=$AID$ AND ($IDClient$='' OR o.IDClient=$IDClient$)" +

        "UNION ALL " +

        "SELECT 0 AS _id,'red' as _color,'Celkem' as _row1,NULL as _row2," +
        "NULL AS _row4," +
        "o.BaseVAT1+o.BaseVAT2+o.BaseVAT3+" +
        (Metadata.INSTANCE.getColumn("TotalVAT1", "tblOrder") != null ? "COALESCE(o.TotalVAT1,0.0)+" : "") +
        "o.TotalVAT2+o.TotalVAT3+o.TotalRounding as _row3," +
        "o.IDClient,o.IDOrderType,o.IssueDate,10000 AS Line " +
        "FROM tblOrder o " +
        "WHERE " +
        "($DateStart$='' OR date(o.IssueDate)>=date($DateStart$)) AND " +
        "($DateEnd$='' OR date(o.IssueDate)<date($DateEnd$,'+1 days')) AND " +
        "o.AID=$AID$ AND ($IDClient$='' OR o.IDClient=$IDClient$)" +

        "ORDER BY IssueDate,Line";

    /**
     * Entries are separated by ';' and their parts by ':'. DateStart, DateEnd and IDClient match
     * the query placeholders, and the client entry adds a name lookup with a ? parameter.
     */
    public FragmentOdbery() {
        super("odbery", "datechk_from:Od:DateStart;" +
                               "datechk_to:Do:DateEnd;" +
                               "lookupchk_client:Klient:IDClient:" +
                                    "select Name as Name from tblClient where IDClient=?:ClientList;");
        setMTitle("Report Odběrů");
    }

    @Override
    public String getQuery() {
        return query;
    }
}
