/*
 * A list of all stocks from tblStock, with a context menu on each item, that opens
 * FragmentStockDetailNew as the detail editor. The client is joined through the stock's IDDoc to
 * build an address line, and the query keeps "WHERE 1=1" so that $AND_EXP$ can append search
 * conditions starting with AND.
 */
package cz.zalnevia.magent.stocknew

import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.stock.DaoStock

class FragmentStockListNew : FragmentListNew<FragmentStockListNew.QC>() {
    override var mDataClass: Class<QC>? = QC::class.java
    override var mfItemContextMenu = true
    override var mCtxDetailEditor: Class<*>? = FragmentStockDetailNew::class.java
    override var mPersistentKey: String? = "stock_list"
    override var mTitle: String? = "Sklady"

    class QC : MAQueryController<DaoStock>() {
        override var mTable = "tblStock"
        override val mDaoClass: Class<out DaoStock> = DaoStock::class.java
        /**
         * _text1 concatenates the client name, city and street, e.g. "Name, City" when Street is
         * NULL, because ', '||NULL is NULL and becomes '', but with no joined client the whole
         * chain is NULL and s.Comment shows instead. The same CASE fills both _text3 and
         * _ARGS_Type, so the type argument carries the Czech name rather than the code, and
         * unknown codes pass through raw.
         */
        override val mQuery = """SELECT s.sqlite_rowid AS _id, s.IDStock AS id, s.IDStock as _ARGS_IDStock, s.Label AS _text0, s.Label AS _ARGS_Label,COALESCE(c.Name || COALESCE(', '||c.City,'') || COALESCE(', '||c.Street,''), s.Comment) as _text1, s.IDStock AS _text2,CASE s.Type 	WHEN 'S' THEN 'Hlavní sklad'	WHEN 'L' THEN 'Mobilní sklad'	WHEN 'G' THEN 'Komisní sklad'	WHEN 'R' THEN 'Reklamační sklad'	WHEN 'P' THEN 'POS materiály'	WHEN 'E' THEN 'Externí sklad'	ELSE s.Type END AS _text3, CASE s.Type 	WHEN 'S' THEN 'Hlavní sklad'	WHEN 'L' THEN 'Mobilní sklad'	WHEN 'G' THEN 'Komisní sklad'	WHEN 'R' THEN 'Reklamační sklad'	WHEN 'P' THEN 'POS materiály'	WHEN 'E' THEN 'Externí sklad'	ELSE s.Type END AS _ARGS_Type FROM tblStock s LEFT JOIN tblClient c ON c.IDClient=s.IDDoc WHERE 1=1 ${"$"}AND_EXP${"$"}"""
        override val mSearchByDescriptor = "Označení:s.Label;Poznámka:s.Comment"
    }
}
