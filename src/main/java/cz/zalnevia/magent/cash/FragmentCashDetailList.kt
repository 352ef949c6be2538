/*
 * Lists the detail documents of one cash box and shows that box's name and current credit in the
 * toolbar. The nested QC controller supplies the SQL, search and sort descriptors for
 * tblCashDetail, filtered by the cash ID passed in its arguments. QC also resolves the DaoCash and
 * the localized currency code from those same arguments. Long-click is switched off, and
 * FragmentCashDetail is set as the editor for items.
 */
package cz.zalnevia.magent.cash

import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState

class FragmentCashDetailList : FragmentListView<FragmentCashDetailList.QC>() {

    override var mfItemLongClick = false
    override var mDataClass: Class<QC>? =
        QC::class.java
    override var mPersistentKey: String? = "cash_detail_list"
    override var mCtxDetailEditor: Class<*>? = FragmentCashDetail::class.java

    /**
     * Returns null and leaves the title unchanged when no cash row matches the ID argument.
     */
    override fun onToolbarUpdate(): DaoCash? {
        return mData.daoCash?.also { cash ->
            mTitle = ("Pokladna " + cash.mName)
            mSubTitle = Utils.formatMoneyUI2d(cash.mCredit) + " " + DaoCurrency.getLocalizedCurrencyCode(cash.mIDCurrency)
        }
    }

    class QC : MAQueryController<DaoCashDetail>() {
        override var mTable: String = "tblCashDetail"
        override val mDaoClass: Class<DaoCashDetail>
            get() = DaoCashDetail::class.java
        /**
         * Entries are separated by semicolons, and each pairs a label with the column it searches.
         */
        override val mSearchByDescriptor: String
            get() = "ID Dokladu:d.IDDoc;Reference:d.Reference;Název Zákazníka:c.Name"
        /**
         * Each semicolon-separated entry starts with its label. Date sorting groups by year and
         * month and lists the newest first.
         */
        override val mOrderByDescriptor: String
            get() = ("Datum Dokladu:d.Date:strftime('%Y.%m',d.Date):strftime(\$MONTHYEARFMT\$,d.Date):desc;" +
                    "ID Klienta:d.IDClient,d.Date desc:d.IDClient:d.IDClient;" +
                    "Název Klienta:c.Name,d.Date desc:upper(substr(c.Name,1,1)):upper(substr(c.Name,1,1));" +
                    "Město:c.City:c.City:c.City;")
        /**
         * Rows with ROWSTAT B are coloured green and S red, and only those two states get the
         * balance line. The first text line is chosen by Type, then by IO together with the
         * cancellation state.
         */
        override val mQuery: String
                    get() = ("SELECT d.sqlite_rowid as _id,Amount,Balance,\n" +
                    "case when d.ROWSTAT='B' then 'green' when d.ROWSTAT='S' then 'red' end as _color,\n" +
                    "CASE WHEN d.Type='BI' THEN IFNULL(d.IDDoc,'')||' - Úhrada ' || IFNULL(d.Reference,d.IDDoc)\n" +
                    "WHEN d.Type='RF' THEN IFNULL(d.IDDoc,'')||' - Storno ' || IFNULL(d.Reference,d.IDDoc)\n" +
                    "WHEN d.IO='I' and d.ROWSTAT='S' THEN 'STORNO-Příjem ' || d.IDDoc\n" +
                    "WHEN d.IO='O' and d.ROWSTAT='S' THEN 'STORNO-Výdej ' || d.IDDoc\n" +
                    "WHEN d.IO='I' THEN 'Příjem ' || d.IDDoc\n" +
                    "WHEN d.IO='O' THEN 'Výdej ' || d.IDDoc\n" +
                    "ELSE d.IDDoc END AS _text0,\n" +
                    "coalesce(c.Name,d.IDClientT) AS _text1,\n" +
                    "strftime(\$DATEFMT\$,Date) AS _text2,\n" +
                    "'\$FormatMoneyN(Amount) " + currencyLocalized + "' ||\n" +
                    "CASE WHEN d.ROWSTAT = 'B' OR d.ROWSTAT='S' THEN '\nZůstatek: \$FormatMoneyN(Balance) " + currencyLocalized + "'  ELSE '' END AS _text3\n" +
                    "FROM tblCashDetail d LEFT join tblClient c ON d.IDClient=c.IDClient\n" +
                    "WHERE IDCash=\$ARGS_IDCash\$ \$FILTER\$ \$AND_EXP\$")

        override suspend fun doInBackground(): MATaskState {
            MAgentApp.nop()
            val state = super.doInBackground()
            daoCash
            return state
        }

        /**
         * Queried anew on every read, with no caching.
         */
        val daoCash: DaoCash?
            get() = DaoCash.forIdCash(mArgs.argsIdCash)

        val currencyLocalized: String?
            get() = DaoCurrency.getLocalizedCurrencyCode(mArgs.argsIdCurrency)
    }
}
