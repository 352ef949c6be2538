/*
 * Shows the movements of one cash register from tblCashDetail as a list, filtered by the IDCash
 * held in the query arguments. QC supplies the SQL and the search and sort descriptors. The
 * fragment reads the parent register through QC.daoCash to put its name and balance in the toolbar
 * before the base class draws it.
 */
package cz.zalnevia.magent.cash

import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.sql.MAQueryController

class FragmentCashDetailListNew : FragmentListNew<FragmentCashDetailListNew.QC>() {

    override var mDataClass = QC::class.java
    override var mPersistentKey = "cash_detail_list"
    override var mCtxDetailEditor: Class<*> = FragmentCashDetailNew::class.java

    /**
     * Title and subtitle are set before super.updateToolbar() so the base call sees them; if no
     * register matches, both keep their earlier values.
     */
    override fun updateToolbar() {
        mData.daoCash?.also {
            mTitle = "Pokladna ${it.mName}"
            mSubTitle = "Zůstatek ${Str.fmtMoneyUI2Z(it.mCredit)} ${it.mIDCurrency}"
        }
        super.updateToolbar()
    }

    class QC : MAQueryController<DaoCashDetail>() {
        override var mTable = "tblCashDetail"
        override val mDaoClass = DaoCashDetail::class.java
        /**
         * The ${'$'} escapes leave literal $-delimited tokens in the SQL text. For example, Type
         * 'BI' with IDDoc 'F1' and Reference NULL gives _text0 'F1 - Úhrada F1'. _color is green
         * for ROWSTAT 'B', red for 'S' and NULL otherwise, and only those two states add a balance
         * line to _text3.
         */
        override val mQuery get() =
            """SELECT d.sqlite_rowid as _id,Amount,Balance,
case when d.ROWSTAT='B' then 'green' when d.ROWSTAT='S' then 'red' end as _color,
CASE 	WHEN d.Type='BI' THEN IFNULL(d.IDDoc,'')||' - Úhrada ' || IFNULL(d.Reference,d.IDDoc)
WHEN d.Type='RF' THEN IFNULL(d.IDDoc,'')||' - Storno ' || IFNULL(d.Reference,d.IDDoc)
WHEN d.IO='I' THEN 'Příjem ' || d.IDDoc
WHEN d.IO='O' THEN 'Výdej ' || d.IDDoc
ELSE d.IDDoc END AS _text0,
COALESCE(c.Name,d.IDClientT) AS _text1,
strftime(${'$'}DATEFMT${'$'},Date) AS _text2,
'${'$'}FormatMoneyN(Amount) ' ||  ${'$'}_ARGS_IDCurrency${'$'} ||
CASE WHEN d.ROWSTAT = 'B' OR d.ROWSTAT='S' THEN '
Zůstatek: ${'$'}FormatMoneyN(Balance) ' ||  ${'$'}_ARGS_IDCurrency${'$'}  ELSE '' END AS _text3
FROM tblCashDetail d LEFT join tblClient c ON d.IDClient=c.IDClient
WHERE IDCash=${'$'}_ARGS_IDCash${'$'} ${'$'}AND_EXP${'$'}"""
        override val mSearchByDescriptor = "ID Dokladu:d.IDDoc;Reference:d.Reference;Název Zákazníka:c.Name"
        /**
         * Semicolon-separated sort entries, each a label followed by colon-separated SQL
         * expressions.
         */
        override val mOrderByDescriptor = "Datum Dokladu:d.Date:strftime('%Y.%m',d.Date):strftime(${'$'}MONTHYEARFMT${'$'},d.Date):desc;ID Klienta:d.IDClient,d.Date desc:d.IDClient:d.IDClient;Název Klienta:c.Name,d.Date desc:upper(substr(c.Name,1,1)):upper(substr(c.Name,1,1));Město:c.City:c.City:c.City;"

        /**
         * Calls DaoCash.forIdCash on every read and caches nothing, so each access repeats the
         * lookup.
         */
        val daoCash: DaoCash? get() = DaoCash.forIdCash(mArgs.argsIdCash)

        override suspend fun doInBackground() {
            super.doInBackground()
            daoCash
        }
    }

    companion object {
        const val ARGS_IDCash = "_ARGS_IDCash"
        const val ARGS_IDCurrency = "_ARGS_IDCurrency"
    }
}
