/*
 * Lists, prints and optionally records a closure of posted orders and cash entries between two
 * dates. startClosure chooses the range and opens this fragment with both parts included and the
 * DoClosure flag set. getQuery joins the order blocks (IDBlock 1–3) and the cash blocks (4–5) into
 * rows that share one column layout, and IDBlock decides which detail screen onItemSelect opens.
 * After a text document has printed, checkClosurePrinted asks the user to confirm, then stores the
 * closure and clears the cash balances.
 */
package cz.zalnevia.magent.reports

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.App
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.getIntNotNull
import cz.zalnevia.magent.getLongNotNull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.cash.DaoCash
import cz.zalnevia.magent.cash.FragmentCashDetail
import cz.zalnevia.magent.closure.DaoClosure
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.extensions.StringBuilder1024
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.print.Print2Text
import cz.zalnevia.magent.printnew.PrintTraits
import cz.zalnevia.magent.sql.SQLiteDateTime

/**
 * Rows come from SQL whose date range is given as $ARGS_DateStart$ and $ARGS_DateEnd$
 * placeholders. IDBlock marks which part of the report each row belongs to.
 */
class FragmentClosureList : FragmentReportList() {
    companion object {
        /**
         * This Bundle key is set only by startClosure. Without it, checkClosurePrinted never
         * offers to record a closure, so the list behaves as a plain report.
         */
        const val DoClosure = "DoClosure"

        /**
         * The precondition is that tblClosure exists; otherwise only an error message is shown.
         * The report always covers both orders and cash, from the chosen start date up to the
         * moment of the call.
         */
        fun startClosure(appCompatActivity: AppCompatActivity) {

            //sprava proti chybajicej tabulce
            if (!Metadata.existsTable("tblClosure")) {
                appCompatActivity.messageOk("Chyba", "tabulka tblClosure neexistuje")
                return
            }


            // MA closures are sorted newest first, so the range starts where the last closure
            // ended. With no closure yet, the earliest order or cash date is used, and with no
            // data at all, the current time.
            var dateStart = Db.fetchString(
                "select ClosureDate from tblClosure\n" +
                        "where IDType='MA' order by ClosureDate desc"
            )

            if (dateStart == null)
                // Ordinal 1 refers to the single union column, so the ascending sort with limit 1
                // gives the oldest date across both tables.
                dateStart = Db.fetchString("select IssueDate from tblOrder union all select Date from tblCashDetail order by 1 asc limit 1")

            if (dateStart == null) dateStart = SQLiteDateTime.nowISOString()

            // The queries treat the end as exclusive (< $ARGS_DateEnd$), and checkClosurePrinted
            // stores it as ClosureDate. The next closure therefore starts exactly here, and a row
            // dated at the boundary falls only into the later closure.
            val dateEnd = SQLiteDateTime.nowDateTime.toISOString()

            val args = Bundle().apply {
                // As the report form's two check boxes: getPrintingArgs reads them as PrintDocuments / PrintCash.
                putString("ARGS_Arg1", "1")
                putString("ARGS_Arg2", "1")
                putBoolean(DoClosure, true)
                putString("ARGS_DateStart", dateStart)
                putString("ARGS_DateEnd", dateEnd)
                putString("ARGS_Aid", Db.aid)
                // Both parts are included, matching ARGS_Arg1 and ARGS_Arg2 above.
                putString("query", getQuery(true, true))
                putString("title", "Uzávěrka pokladny")
            }

            ActivityFragmentHost.startActivity(
                appCompatActivity,
                FragmentClosureList::class.java,
                args
            )
        }


        /**
         * With neither flag set, this returns a query on tblTables filtered to sqlite_rowid 0,
         * which still exposes _id and blank _text0–_text3 for the list. Otherwise the requested
         * parts are concatenated.
         */
        fun getQuery(fOrders: Boolean, fCash: Boolean): String {
            if (!fOrders && !fCash) {
                return "SELECT o.sqlite_rowid as _id,\n" +
                        "'' as _text0,\n" +
                        "'' as _text1,\n" +
                        "'' as _text2,\n" +
                        "'' as _text3\n" +
                        "FROM tblTables o\n" +
                        "WHERE o.sqlite_rowid = 0"
            }

            // For example, true/false gives only the order SQL, false/true only the cash SQL, and
            // true/true gives the order SQL, UNION ALL, then the cash SQL.
            val sql = StringBuilder1024().apply {
                if (fOrders) {
                    append( getQueryOrders() )
                    if (fCash) {
                        append("\nUNION ALL\n")
                    }
                }
                if (fCash) {
                    append( getQueryCash())
                }
            }
            return sql.toString()
        }

        /**
         * Builds three blocks with identical columns over posted orders (ROWSTAT 'B') in the date
         * range whose order type has no Y in Options. Block 1 lists each order, block 2 totals
         * them per order type and currency, and block 3 totals them per currency. _VoVAT is the
         * sum of the three VAT bases, and _WithVAT adds the three VAT totals and the rounding; for
         * example, bases 100+0+0, VAT 21+0+0 and rounding 0.5 give 121.5.
         */
        fun getQueryOrders(): String {
            // _id is random() and carries no link to the record; _id_detail holds the row id and
            // is null on total rows. The client join takes the row with the order's AID. Failing
            // that, it matches rows with AID '*' as well as the lowest-ROWID row for that
            // IDClient.
            return "SELECT random() as _id, o.sqlite_rowid AS _id_detail,\n" +
                    "1 as IDBlock,\n" +
                    "0 as IDFormat,\n" +
                    "'blue' as _color,\n" +
                    Db.emitAid("o") +
                    "RTRIM(o.IDOrderType)||' '||RTRIM(ifnull(o.IDOrder,'???')) as _text0,\n" +
                    "RTRIM(ifnull(c.Name,o.IDClient))||ifnull('\n'||RTRIM(c.Street),'')||ifnull('\n'||RTRIM(c.City),'') as _text1,\n" +
                    "strftime(\$DATEFMT\$,o.IssueDate) as _text2,\n" +
                    "'Základ:\u00A0\$FormatMoneyN(_VoVAT)' || IFNULL(' '||o.IDCurrency,'') as _text3,\n" +
                    "null as _text4,\n" +
                    "'Celkem:\u00A0\$FormatMoneyN(_WithVAT)' || IFNULL(' '||o.IDCurrency,'') as _text5,\n" +
                    "o.BaseVAT1+o.BaseVAT2+o.BaseVAT3 as _VoVAT,\n" +
                    "o.BaseVAT1+o.BaseVAT2+o.BaseVAT3+o.TotalVAT1+o.TotalVAT2+o.TotalVAT3+o.TotalRounding as _WithVAT,\n" +
                    "o.IDOrderType as Type,\n" +
                    "o.IDOrderType as IDType,\n" +
                    "o.IssueDate as IssueDate\n" +
                    "FROM tblOrder o \n" +
                    "LEFT JOIN tblClient c ON c.IDClient=o.IDClient \n" +
                    "AND ((c.AID=o.AID) OR (NOT EXISTS (SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND d.AID=o.AID) \n" +
                    "AND (c.AID='*' OR NOT EXISTS(SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND c.ROWID>d.ROWID)))) \n" +
                    "INNER JOIN (select distinct IDOrderType from tblOrderType ot where " + Db.emitAidList(
                "ot"
            ) + " and not Options like '%Y%') t on t.IDOrderType=o.IDOrderType\n" +
                    "AND o.ROWSTAT='B' and o.IssueDate>=\$ARGS_DateStart\$ AND o.IssueDate<\$ARGS_DateEnd\$ AND " + Db.emitAidList(
                "o"
            ) + "\n" +
                    "UNION ALL\n" +
                    "SELECT random() AS _id,null as _id_detail,\n" +
                    "2 as IDBlock,\n" +
                    "2 as IDFormat,\n" +
                    "'green' as _color,\n" +
                    "RTRIM(o.IDOrderType)|| '(#' || count(*)|| ')'||coalesce(' '||o.IDCurrency,'') as _text0,\n" +
                    "'Celkem'||coalesce(' ('||o.IDCurrency||')','') as _text1,\n" +
                    "NULL as _text2,\n" +
                    "'Základ:\u00A0\$FormatMoneyN(_VoVAT)' || IFNULL(' '||o.IDCurrency,'') as _text3,\n" +
                    "null as _text4,\n" +
                    "'Celkem:\u00A0\$FormatMoneyN(_WithVAT)' || IFNULL(' '||o.IDCurrency,'') as _text5,\n" +
                    "sum(o.BaseVAT1+o.BaseVAT2+o.BaseVAT3) as _VoVAT,\n" +
                    "sum(o.BaseVAT1+o.BaseVAT2+o.BaseVAT3+o.TotalVAT1 + o.TotalVAT2+o.TotalVAT3+o.TotalRounding) as _WithVAT,\n" +
                    "o.IDOrderType as Type,\n" +
                    "'' as IDType,\n" +
                    "datetime('now') AS IssueDate\n" +
                    "FROM tblOrder o\n" +
                    "INNER JOIN tblOrderType t on t.IDOrderType=o.IDOrderType and (t.AID='*' or t.AID=o.AID)\n" +
                    "AND o.ROWSTAT='B' and o.IssueDate>=\$ARGS_DateStart\$ AND o.IssueDate<\$ARGS_DateEnd\$ AND " + Db.emitAidList(
                "o"
            ) + "\nAND NOT t.Options like '%Y%'\n" +
                    "GROUP BY o.IDOrderType,o.IDCurrency \n" +
                    "UNION ALL\n" +
                    "SELECT random() AS _id,null as _id_detail,\n" +
                    "3 as IDBlock,\n" +
                    "3 as IDFormat,\n" +
                    "'red' as _color,\n" +
                    "'Doklady Celkem(#'||count(*)||')'||coalesce(' '||o.IDCurrency,'') as _text0,\n" +
                    "NULL as _text1,\n" +
                    "NULL as _text2,\n" +
                    "'Základ:\u00A0\$FormatMoneyN(_VoVAT)' || IFNULL(' '||o.IDCurrency,'') as _text3,\n" +
                    "null as _text4,\n" +
                    "'Celkem:\u00A0\$FormatMoneyN(_WithVAT)' || IFNULL(' '||o.IDCurrency,'') as _text5,\n" +
                    "sum(o.BaseVAT1+o.BaseVAT2+o.BaseVAT3) as _VoVAT,\n" +
                    "sum(o.BaseVAT1+o.BaseVAT2+o.BaseVAT3+o.TotalVAT1+o.TotalVAT2+o.TotalVAT3+o.TotalRounding) as  _WithVAT,\n" +
                    "'' as Type,\n" +
                    "'' as IDType,\n" +
                    "datetime('now') AS IssueDate FROM tblOrder o \n" +
                    "INNER JOIN tblOrderType t on t.IDOrderType=o.IDOrderType and (t.AID='*' or t.AID=o.AID)\n" +
                    "AND o.ROWSTAT='B' and o.IssueDate>=\$ARGS_DateStart\$ AND o.IssueDate<\$ARGS_DateEnd\$ AND " + Db.emitAidList(
                "o"
            ) + "\nAND NOT t.Options like '%Y%'\n" +
                    "GROUP BY o.IDCurrency\n"
        }

        /**
         * Block 4 lists each posted cash entry in the range and labels it by Type BI or RF, or
         * otherwise by IO direction. Outgoing entries (IO 'O') are shown red and negated, so block
         * 5 sums them per cash currency as a net amount, with null amounts counted as 0. For
         * example, receipts of 500 and 200 and a payout of 150 give 550. _VoVAT is empty in both
         * blocks.
         */
        fun getQueryCash(): String {
            return "SELECT random() as _id, o.sqlite_rowid as _id_detail,\n" +
                    "4 as IDBlock,\n" +
                    "4 as IDFormat,\n" +
                    "case when o.io='O' then 'red' else 'blue' end as _color,\n" +
                    Db.emitAid("o") +
                    "CASE " +
                    "\tWHEN o.Type='BI' THEN 'Úhrada ' || IFNULL(o.Reference,o.IDDoc) " +
                    "\tWHEN o.Type='RF' THEN 'Storno ' || IFNULL(o.Reference,o.IDDoc) " +
                    "\tWHEN o.IO='I' THEN 'Příjem ' || o.IDDoc " +
                    "\tWHEN o.IO='O' THEN 'Výdej ' || o.IDDoc " +
                    "\tELSE o.IDDoc END as _text0,\n" +
                    "RTRIM(ifnull(c.Name,o.IDClient))||ifnull('\n'||RTRIM(c.Street),'')||ifnull('\n'||RTRIM(c.City),'') as _text1,\n" +
                    "strftime(\$DATEFMT\$,o.Date) as _text2,\n" +
                    "'\$FormatMoneyN(_WithVAT)' || ifnull(' '||d.IDCurrency,'') AS _text3,\n" +
                    "null as _text4,\n" +
                    "null as _text5,\n" +
                    "'' as _VoVAT,\n" +
                    "CASE WHEN o.IO='O' THEN -o.Amount ELSE o.Amount END as _WithVAT,\n" +
                    "'' as Type,\n" +
                    "o.Type as IDType,\n" +
                    "o.Date as IssueDate\n" +
                    "FROM tblCashDetail o \n" +
                    "inner join tblCash d on d.IDCash=o.IDCash\n" +
                    "LEFT JOIN tblClient c ON c.IDClient=o.IDClient \n" +
                    "AND ((c.AID=o.AID) OR (NOT EXISTS (SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND d.AID=o.AID) \n" +
                    "AND (c.AID='*' OR NOT EXISTS(SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND c.ROWID>d.ROWID)))) \n" +
                    "WHERE o.ROWSTAT='B' and o.Date>=\$ARGS_DateStart\$ AND o.Date<\$ARGS_DateEnd\$ AND " + Db.emitAidList(
                "o"
            ) + "\n" +
                    "UNION ALL\n" +
                    "SELECT random() as _id,null as _id_detail,\n" +
                    "5 as IDBlock,\n" +
                    "5 as IDFormat,\n" +
                    "'red' as _color,\n" +
                    "'Pokladna Celkem(#'||count(*)||')'||coalesce(' '||d.IDCurrency,'') as _text0,\n" +
                    "'' as _text1,\n" +
                    "null as _text2,\n" +
                    "'\$FormatMoneyN(_WithVAT)' || ifnull(' '||d.IDCurrency,'') as _text3,\n" +
                    "null as _text4,\n" +
                    "null as _text5,\n" +
                    "'' as _VoVAT,\n" +
                    "sum(coalesce(case when o.IO='O' then -o.Amount else o.Amount end,0.0)) as _WithVAT,\n" +
                    "'' as Type,\n" +
                    "'' as IDType,\n" +
                    "datetime('now') as IssueDate\n" +
                    "FROM tblCashDetail o \n" +
                    "inner join tblCash d on d.IDCash=o.IDCash\n" +
                    "WHERE o.ROWSTAT='B' and o.Date>=\$ARGS_DateStart\$ AND o.Date<\$ARGS_DateEnd\$ AND " + Db.emitAidList(
                "o"
            ) + "\n" +
                    "group by d.IDCurrency\n" +
                    "order by o.Date asc "
        }


    }

    /**
     * checkClosurePrinted reads documentPrinted, so the closure prompt can only appear once that
     * flag is true.
     */
    override val mPrintTraits = object : PrintTraits {
        override var documentPrinted = false

        override fun onTextDocumentPrinted() {
            checkClosurePrinted()
        }

        override val title: String
            get() = mTitle.ifnull("Report Uzávěrka dokladů")

        // Works on a copy of mArgs, so the fragment's own arguments stay unchanged while the
        // print-only keys are added.
        override suspend fun getPrintingArgs(fProposal: Boolean)  = Bundle(mArgs).also{
            it.putBoolean("PrintDocuments", Str.getBoolean(it.getString("ARGS_Arg1")))
            it.putBoolean("PrintCash", Str.getBoolean(it.getString("ARGS_Arg2")))

            val dateStart = it.getString("ARGS_DateStart")
            val dateEnd = it.getString("ARGS_DateEnd")

            //to fragment Header
            val startDate = SQLiteDateTime(dateStart)
            val endDate = SQLiteDateTime(dateEnd)
            // The header joins the user id, the user name and both range dates formatted through
            // SQLiteDateTime.
            it.putString("ARG_Header", Db.uid + " " + App.getUserName() + " Soupiska dokladů od: " + startDate.dateFormat + " do: " + endDate.dateFormat)
        }

        // Prints from the cursor currently shown in the list, so the printed rows match the
        // screen. Without a loaded cursor it throws MAgentException.
        override suspend fun getPrint2Text(activity: AppCompatActivity, args: Bundle): Print2Text = PrintClosure2Text(
            appCompatActivity,
            mData.mCursor ?: throw MAgentException("Print2Text","cursor is null"),
            args
        )

        // The suffix selects a template variant; for example, the suffix "_80" would load
        // asset:print/closure_80.htm.
        override suspend fun getPrintingTemplate(activity: AppCompatActivity, suffix: String): String =
            "asset:print/closure${suffix}.htm"
    }

    /**
     * Only detail rows open an editor. mCtxDetailEditor is switched to the order or cash detail
     * class before the base class handles the selection.
     */
    override fun onItemSelect(position: Int, args: Bundle?, editor: Class<*>?): Boolean {
        val cursor = mData.mCursor

        if (cursor != null && cursor.moveToPosition(position)) {
            // if a detail of such detail does not exist, it does mean this is not a selectable record
            if (cursor.getLongNotNull("_id_detail") == 0L)
                return false

            // Block 1 holds single orders and block 4 single cash entries; the else branch rejects
            // any block without a detail screen.
            when (cursor.getIntNotNull("IDBlock")
            ) {
                1 -> {
                    mCtxDetailEditor = FragmentOrderDetail::class.java
                }
                4 -> {
                    mCtxDetailEditor = FragmentCashDetail::class.java
                }
                else -> {
                    return false
                }
            }
            super.onItemSelect(position, args, editor)
        }
        // Also returns true when the cursor is null or the position cannot be reached.
        return true
    }

    override fun onResume() {
        super.onResume()

        // Checking again on resume means that a document printed while this screen was away still
        // gets the closure prompt.
        checkClosurePrinted()
    }


    /**
     * Prompts only for closures opened by startClosure, and only after printing. On yes, an MA
     * closure is stored with StartDate and ClosureDate taken from the report range; that type and
     * end date are what startClosure reads next time. Then all cash balances are cleared and the
     * activity finishes. On no, nothing changes, so the prompt returns on the next resume while
     * documentPrinted stays true.
     */
    fun checkClosurePrinted() {
        if (mArgs.getBoolean(DoClosure) && mPrintTraits.documentPrinted) {
            appCompatActivity.messageYesNo(
                "Vytiskl se doklad v pořádku?",
                "Pokud ano, bude automaticky provedena uzávěrka dokladů a odvedena tržba z pokladny",

                handlerYes = {
                    val dateEnd = mArgs.getString("ARGS_DateEnd")
                    val dateStart = mArgs.getString("ARGS_DateStart")

                    val daoClosure = DaoClosure()
                    daoClosure.mClosureDate = SQLiteDateTime(dateEnd)
                    daoClosure.mStartDate = SQLiteDateTime(dateStart)
                    daoClosure.mIDType = "MA"
                    daoClosure.insert()

                    DaoCash.clearAllCashBalance()

                    appCompatActivity.finish()
                }
            )

        }
    }


}
