/*
 * Shows stock records as a searchable list: the nested query controller reads tblStock joined to
 * its client and maps columns onto the list's _text and _ARGS_ columns. The fragment fields set
 * the data class, the title, the persistent key, and a context menu whose detail editor is
 * FragmentStockDetail.
 */
package cz.zalnevia.magent.stocknew

import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.stock.DaoStock
import cz.zalnevia.magent.stock.FragmentStockDetail

class FragmentStockListNew2 : FragmentListNew<FragmentStockListNew2.QC>() {

    override var mDataClass: Class<QC>? = QC::class.java
    override var mfItemContextMenu = true
    override var mCtxDetailEditor: Class<*>? = FragmentStockDetail::class.java
    override var mPersistentKey: String? = "stock_list"
    override var mTitle: String? = "Sklady"

    class QC : MAQueryController<DaoStock>() {
        override var mTable: String = "tblStock"
        override val mDaoClass = DaoStock::class.java
        /**
         * _text1 uses the joined client's name, adding city and street each with a ", " prefix
         * only when that field is non-null. For example, Name "A", City null and Street "B" give
         * "A, B". With no matching client, the name is null and s.Comment is used instead. Type
         * codes other than the six listed pass through unchanged.
         */
        override val mQuery: String? =
            "SELECT s.sqlite_rowid AS _id, s.IDStock AS id, s.IDStock as _ARGS_IDStock, s.Label AS _text0, s.Label AS _ARGS_Label," +
    "COALESCE(c.Name || COALESCE(', '||c.City,'') || COALESCE(', '||c.Street,''), s.Comment) as _text1, " +
    "s.IDStock AS _text2," +
    "CASE s.Type \tWHEN 'S' THEN 'Hlavní sklad'\tWHEN 'L' THEN 'Mobilní sklad'\tWHEN 'G' THEN 'Komisní sklad'\tWHEN 'R' THEN 'Reklamační sklad'\tWHEN 'P' THEN 'POS materiály'\tWHEN 'E' THEN 'Externí sklad'\tELSE s.Type END" + " AS _text3, " +
    "CASE s.Type \tWHEN 'S' THEN 'Hlavní sklad'\tWHEN 'L' THEN 'Mobilní sklad'\tWHEN 'G' THEN 'Komisní sklad'\tWHEN 'R' THEN 'Reklamační sklad'\tWHEN 'P' THEN 'POS materiály'\tWHEN 'E' THEN 'Externí sklad'\tELSE s.Type END" + " AS _ARGS_Type" +
    " FROM tblStock s LEFT JOIN tblClient c ON c.IDClient=s.IDDoc WHERE 1=1 \$AND_EXP\$"
        override val mSearchByDescriptor: String
            get() = "Označení:s.Label;Poznámka:s.Comment"
    }
}
