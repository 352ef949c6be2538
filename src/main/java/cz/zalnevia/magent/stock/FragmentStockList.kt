/*
 * Defines the stock list screen, whose rows come from one SQL query over tblStock left-joined to
 * tblClient. Its item context menu opens FragmentStockDetail as the editor. The nested QC supplies
 * the table, DAO class, query and searchable columns. The companion's stockListSettings is also
 * read by FragmentStockModules, which makes this list one of its menu entries.
 */
package cz.zalnevia.magent.stock

import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.sql.MAQueryController

/**
 * Key used as mFormOptionsKey below.
 */
const val stockListOptions = "StockListOptions"

class FragmentStockList : FragmentListView<FragmentStockList.QC>() {
    companion object {
        val stockListSettings = ModuleConfig(FragmentStockList::class.java, "StockListPriority")
    }

    init {
        // Every instance takes the single companion ModuleConfig, so the menu entry and the
        // fragment share one config object.
        settings = stockListSettings
    }
    override var mDataClass: Class<QC> = QC::class.java
    override var mfItemContextMenu: Boolean = true
    override var mCtxDetailEditor: Class<*>? = FragmentStockDetail::class.java
    override var mFormOptionsKey: String? = stockListOptions
    override var mPersistentKey: String? = "stock_list"
    override var mTitle: String? = "Sklady"

    class QC : MAQueryController<DaoStock>() {
        override var mTable: String = "tblStock"
        override val mDaoClass: Class<DaoStock> = DaoStock::class.java
        /**
         * Because of the LEFT JOIN, c.Name is null when no client matches, and concatenating null
         * yields null, so _text1 falls back to s.Comment; city and street are appended only when
         * non-null. Type codes are mapped to labels twice, for _text3 and ARGS_Type, and an
         * unknown code such as 'X' passes through unchanged. WHERE 1=1 lets whatever replaces
         * $AND_EXP$ start with AND.
         */
        override val mQuery =
            "SELECT s.sqlite_rowid AS _id, s.IDStock AS id, s.IDStock as ARGS_IDStock, " +
            "s.Label AS _text0, s.Label AS ARGS_Label," +
            "coalesce(c.Name || coalesce(', '||c.City,'') || coalesce(', '||c.Street,''), s.Comment) as _text1, " +
            "s.IDStock AS _text2," +
            "CASE s.Type \tWHEN 'S' THEN 'Hlavní sklad'\tWHEN 'L' THEN 'Mobilní sklad'\tWHEN 'G' THEN 'Komisní sklad'\tWHEN 'R' THEN 'Reklamační sklad'\tWHEN 'P' THEN 'POS materiály'\tWHEN 'E' THEN 'Externí sklad'\tELSE s.Type END AS _text3, " +
            "CASE s.Type \tWHEN 'S' THEN 'Hlavní sklad'\tWHEN 'L' THEN 'Mobilní sklad'\tWHEN 'G' THEN 'Komisní sklad'\tWHEN 'R' THEN 'Reklamační sklad'\tWHEN 'P' THEN 'POS materiály'\tWHEN 'E' THEN 'Externí sklad'\tELSE s.Type END AS ARGS_Type " +
            "FROM tblStock s " +
            "LEFT JOIN tblClient c ON c.IDClient=s.IDDoc " +
            "WHERE 1=1 \$AND_EXP\$"
        /**
         * Semicolon-separated entries, each a label and a column joined by a colon.
         */
        override var mSearchByDescriptor: String = "Označení:s.Label;Poznámka:s.Comment"
    }
}
