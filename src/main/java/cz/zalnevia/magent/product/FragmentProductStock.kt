/*
 * Shows one product's stock in each stock. QC's query takes the tblStockDetail rows for
 * $ARGS_IDProduct$, plus any extra $AND_EXP$ condition. It joins each row to its stock and to the
 * product's packaging, and turns the stock type into both a sort key and a label.
 */
package cz.zalnevia.magent.product

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.sql.MAQueryController

class FragmentProductStock : FragmentListView<FragmentProductStock.QC>() {
    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblProduct"
        /**
         * The first CASE maps the known type letters to '1'..'6', so those types sort in a fixed
         * order. Any other type keeps its own letter, which sorts after the digits. In _text3, 5
         * pieces with packaging ks and 2 blocked give 5 ks (rez. 2), and a Blocked of null or 0
         * adds no suffix.
         */
        override val mQuery =
            "SELECT d.sqlite_rowid AS _id, s.Label AS Label, d.StockPcs AS StockPcs, \n" +
                    "CASE s.Type \n" +
                    "\n\tWHEN 'S' THEN '1'\n" +
                    "\n\tWHEN 'L' THEN '2'\n" +
                    "\tWHEN 'G' THEN '3'\n" +
                    "\tWHEN 'R' THEN '4'\n" +
                    "\tWHEN 'P' THEN '5'\n" +
                    "\tWHEN 'E' THEN '6'\n" +
                    "\tELSE s.Type \n" +
                    "END AS _orderStockType, \n" +
                    "s.Label AS _text0,\n" +
                    "'ID:'|| d.IDStock AS _text2, \n" +
                    "CASE s.Type \n" +
                    "\tWHEN 'S' THEN 'Hlavní sklad'\n" +
                    "\tWHEN 'L' THEN 'Mobilní sklad'\n" +
                    "\tWHEN 'G' THEN 'Komisní sklad'\n" +
                    "\tWHEN 'R' THEN 'Reklamační sklad'\n" +
                    "\tWHEN 'P' THEN 'POS materiály'\n" +
                    "\tWHEN 'E' THEN 'Externí sklad'\n" +
                    "\tELSE s.Type \n" +
                    "END AS _text1, \n" +
                    "d.StockPcs || coalesce(' ' || p.Packaging,'') \n" +
                    " || CASE WHEN ifnull(d.Blocked,0)<>0 THEN ' (rez. ' || ifnull(d.Blocked,0)||')' ELSE '' END \n" +
                    " AS _text3 \n" +
                    "FROM tblStockDetail d \n" +
                    "INNER JOIN tblStock s ON s.IDStock=d.IDStock \n" +
                    "LEFT JOIN tblProduct p ON p.IDProduct = d.IDProduct \n" +
                    "WHERE d.IDProduct=\$ARGS_IDProduct$ \$AND_EXP$ \n"

        override var mSearchByDescriptor = "ID Skladu:s.IDStock;" +
                "Označení:s.Label;" +
                "Poznámka:s.Comment"
        /**
         * The first entry repeats the query's CASE expressions verbatim, so any change to the type
         * mapping in mQuery must be made here too.
         */
        override val mOrderByDescriptor = "Typ skladu:_orderStockType,Label:CASE s.Type WHEN 'S' THEN '1' WHEN 'L' THEN '2' WHEN 'G' THEN '3' WHEN 'R' THEN '4' WHEN 'P' THEN '5' WHEN 'E' THEN '6' ELSE s.Type END:CASE s.Type WHEN 'S' THEN 'Hlavní sklad' WHEN 'L' THEN 'Mobilní sklad' WHEN 'G' THEN 'Komisní sklad' WHEN 'R' THEN 'Reklamační sklad' WHEN 'P' THEN 'POS materiály' WHEN 'E' THEN 'Externí sklad' ELSE s.Type END:asc;" +
                "Stav:StockPcs,Label:NULL:NULL:asc;" +
                "Sklad:Label:UPPER(substr(s.Label,1,1)):UPPER(substr(s.Label,1,1)):asc;"
    }

    override var mDataClass: Class<QC>? = QC::class.java
}
