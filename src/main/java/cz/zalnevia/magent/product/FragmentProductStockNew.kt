/*
 * Defines a product stock screen whose nested controller lists one row per tblStockDetail record
 * of the product in $_ARGS_IDProduct$, joined to its stock and the product's packaging. Rows carry
 * the stock label, a caption and sort rank derived from the stock type letter, and a quantity
 * text.
 */
package cz.zalnevia.magent.product

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.sql.MAQueryController

class FragmentProductStockNew : FragmentListNew<FragmentProductStockNew.QC>() {
    override var mDataClass = QC::class.java

    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblProduct"
        /**
         * Known types S, L, G, R, P, E map to ranks '1' to '6'; any other type keeps its own code,
         * which sorts after the digits when it starts with a letter. StockPcs 12, Packaging ks and
         * Blocked 3 yield _text3 '12 ks (rez. 3)'; a NULL Packaging drops the space too, and
         * Blocked NULL or 0 adds nothing.
         */
        override val mQuery = "SELECT d.sqlite_rowid AS _id, s.Label AS Label, d.StockPcs AS StockPcs, \n"+
                "CASE s.Type \n"+
                "\n"+
                "\tWHEN 'S' THEN '1'\n"+
                "\n"+
                "\tWHEN 'L' THEN '2'\n"+
                "	WHEN 'G' THEN '3'\n"+
                "	WHEN 'R' THEN '4'\n"+
                "	WHEN 'P' THEN '5'\n"+
                "	WHEN 'E' THEN '6'\n"+
                "	ELSE s.Type \n"+
                "END AS _orderStockType, \n"+
                "s.Label AS _text0,\n"+
                "d.IDStock AS _text2, \n"+
                "CASE s.Type \n"+
                "	WHEN 'S' THEN 'Hlavní sklad'\n"+
                "	WHEN 'L' THEN 'Mobilní sklad'\n"+
                "	WHEN 'G' THEN 'Komisní sklad'\n"+
                "	WHEN 'R' THEN 'Reklamační sklad'\n"+
                "	WHEN 'P' THEN 'POS materiály'\n"+
                "	WHEN 'E' THEN 'Externí sklad'\n"+
                "	ELSE s.Type \n"+
                "END AS _text1, \n"+
                "d.StockPcs || COALESCE(' ' || p.Packaging,'') \n"+
                " || CASE WHEN ifnull(d.Blocked,0)<>0 THEN ' (rez. ' || ifnull(d.Blocked,0)||')' ELSE '' END \n"+
                " AS _text3 \n"+
                "FROM tblStockDetail d \n"+
                "INNER JOIN tblStock s ON s.IDStock=d.IDStock \n"+
                "LEFT JOIN tblProduct p ON p.IDProduct = d.IDProduct \n"+
                "WHERE d.IDProduct=\$_ARGS_IDProduct\$ \$AND_EXP\$ \n"//nezobrazuj 0 na skladu?

        /**
         * Each ';'-separated entry pairs a caption with the column it searches.
         */
        override val mSearchByDescriptor = "ID Skladu:s.IDStock;" +
                "Označení:s.Label;" +
                "Poznámka:s.Comment"

        /**
         * Entries follow caption:columns:expression:expression:direction; 'Typ skladu' repeats the
         * rank and caption CASEs on s.Type, matching _orderStockType and _text1.
         */
        override val mOrderByDescriptor = "Typ skladu:_orderStockType,Label:" +
                "CASE s.Type WHEN 'S' THEN '1' WHEN 'L' THEN '2' WHEN 'G' THEN '3' " +
                "WHEN 'R' THEN '4' WHEN 'P' THEN '5' WHEN 'E' THEN '6' ELSE s.Type END:" +
                "CASE s.Type WHEN 'S' THEN 'Hlavní sklad' WHEN 'L' THEN 'Mobilní sklad' WHEN 'G' THEN 'Komisní sklad' " +
                "WHEN 'R' THEN 'Reklamační sklad' WHEN 'P' THEN 'POS materiály' WHEN 'E' THEN 'Externí sklad' ELSE s.Type END:asc;" +
                "Stav:StockPcs,Label:NULL:NULL:asc;" +
                "Sklad:Label:UPPER(substr(s.Label,1,1)):UPPER(substr(s.Label,1,1)):asc;"

    }


}
