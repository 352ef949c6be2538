/*
 * Lists receivables from tblReceivable, each joined to the cash register for its currency and to
 * cash-detail totals grouped by order reference. The QC query fills mData.mCursor, and both row
 * selection and the context menu read that cursor or the bundle built for a position. Tapping a
 * row opens the cash detail list for that order, but only when the row has at least one cash
 * detail. Long-pressing a row offers a new payment for the amount still owed. Query columns
 * prefixed ARGS_/ARGI_ carry row values, while _color and _textN columns drive how each row is
 * shown.
 */
package cz.zalnevia.magent.order

import android.database.Cursor
import android.os.Bundle
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.ContextMenuRecyclerView
import cz.zalnevia.magent.getDouble
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.getStringNotNull
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.cash.FragmentCashDetail
import cz.zalnevia.magent.cash.FragmentCashDetailList
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.sql.MAQueryController

class FragmentReceivable : FragmentListView<FragmentReceivable.QC> () {
    protected override var mfItemContextMenu = true
    override var mDataClass = QC::class.java
    override var mPersistentKey: String? = "receivable_list"
    override var mTitle: String? = "Pohledávky"

    companion object {
        /**
         * Must match the query alias d.CntCash as ARGI_CntCash, so the row's cash-detail count can
         * be read from the position bundle under this key.
         */
        const val ARGI_CntCash     = "ARGI_CntCash"
        const val MENU_CREATE_PAYMENT = 101
    }

    /**
     * Returns false without navigating when the count is 0 or absent, since Bundle.getInt yields 0
     * for a missing key.
     */
    override fun onItemSelect(position: Int, args:Bundle?, editor:Class<*>?) : Boolean {
        val argsInner = getBundleForPosition(position,args)
        val cntCash   = argsInner.getInt(ARGI_CntCash)
        val idOrder   = argsInner.argsIdOrder
        if (cntCash >= 1) {
            // single quotes are doubled so the order id stays a SQL string literal
            val argsCloseOrder = MAQueryController.argsWithStaticFilter(argsInner," AND d.Reference='${idOrder?.replace("'", "''")}'")
            // The static filter limits FragmentCashDetailList to cash details whose Reference
            // equals this order, the same key the query's d subquery groups by.
            return super.onItemSelect(position,argsCloseOrder,FragmentCashDetailList::class.java)
        }
        return false
    }

    /**
     * Adds the payment entry only when the long-pressed position exists in the current cursor;
     * otherwise the menu stays empty. NotPayed is read as text here because it is only formatted
     * for the label.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        val info = menuInfo as? ContextMenuRecyclerView.RecyclerViewContextMenuInfo
        val cursor = mData.mCursor
        if (info!=null && cursor!=null && cursor.moveToPosition(info.position)) {
            val idClient = cursor.getString("ARGS_IDClient")
            val notPayed = cursor.getStringNotNull("NotPayed")
            val idCurrency = cursor.getStringNotNull("ARGS_IDCurrency")
            val client = DaoClient.forIdClient(idClient)
            menu.setHeaderTitle(client?.title.ifnull())
            menu.add(0,MENU_CREATE_PAYMENT,0,"Vytvořit úhradu "+Utils.formatMoneyUI(notPayed)+" "+idCurrency)
        }
    }

    /**
     * The menu info carries only a position, so the row is read again from the cursor. The
     * currency fallback applies only when the column is null, although the query already
     * substitutes the default currency. The outstanding amount, client, order and currency are
     * passed to startNewCashDocument.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val info = item.menuInfo as ContextMenuRecyclerView.RecyclerViewContextMenuInfo
        when (item.getItemId()) {
            MENU_CREATE_PAYMENT -> {
                val cursor : Cursor? = mData.mCursor
                if (cursor==null || !cursor.moveToPosition(info.position)) return false
                val idClient = cursor.getString("ARGS_IDClient")
                val notPayed = cursor.getDouble("NotPayed")
                val idCurrency = cursor.getString("ARGS_IDCurrency")?:DaoCurrency.getDefaultCurrency()
                val idOrder = cursor.getString("ARGS_IDOrder")
                FragmentCashDetail.startNewCashDocument(getAppCompatActivity(this),true,null,idClient,notPayed,idOrder,idCurrency)
            }
            else -> {

            }
        }
        return true
    }

    class QC : MAQueryController<DaoLiveData>() {

        override var mTable = "tblReceivable"

        /**
         * Declared as a getter, so the default currency is read each time the query is built. Row
         * colour follows the first matching case. Open cash details (ROWSTAT 'N') come first, then
         * a remainder under 1, then a remainder within 1 of the cash-accepted sum, then due today,
         * then overdue. For example, with NotPayed null, Total 500 and AcceptedByCash 499.5, the
         * difference is 0.5, so the row is green. AcceptedByCash adds 'B' amounts and subtracts
         * 'S' amounts. ${'$'} emits a literal $ for the FILTER, AND_EXP and FormatMoneyN
         * placeholders.
         */
        override val mQuery get() = """
select r.sqlite_rowid as _id,c.IDCash as ARGS_IDCash, r.IDOrder as ARGS_IDOrder,
      ifnull(r.IDCurrency,'${DaoCurrency.getDefaultCurrency()}') as ARGS_IDCurrency,r.IDClient as ARGS_IDClient,
case 
   when d.CntNotClosed>0 then 'magenta'
	when abs(ifnull(r.NotPayed,r.Total))<1 THEN 'blue'
   when abs(ifnull(r.NotPayed,r.Total))<1 or abs(ifnull(r.NotPayed,r.Total)-d.AcceptedByCash)<1 then 'green'
	when date(r.DateDue)=DATE('now','localtime') THEN '#FFFFA500'
	when date(r.DateDue)<DATE('now','localtime') THEN 'red'
end as _color,
'Doklad: '||r.IDOrder as _text0,
'Celkem:${'\u00a0'}${'$'}FormatMoneyN(Total)' as _text2,
coalesce('Vystaveno:${'\u00a0'}' || strftime('%d.%m.%Y',r.DateIssue) || '${'\n'}','')
 || coalesce('Splatno:${'\u00a0'}' || strftime('%d.%m.%Y',r.DateDue) || '${'\n'}','')
 || coalesce('Po${'\u00a0'}splatnosti:${'\u00a0'}' || 
CAST((JULIANDAY(DATE('now','localtime'))-JULIANDAY(DATE(r.DateDue))) AS INT) || ' dní','') as _text1,
'Zaplaceno:${'\u00a0'}${'$'}FormatMoneyN(Payed)'||
 case when abs(NotAcceptedByCash) > 0 then '${'\n'}${'\n'}Neuzavreno v hot.:${'\u00a0'}${'$'}FormatMoneyN(NotAcceptedByCash)'
 else '' end as _text3,
'Zbývá:${'\u00a0'}${'$'}FormatMoneyN(NotPayed)' as _text4,
case when AcceptedByCash is not null then 'Uhrazeno v hot.: ${'$'}FormatMoneyN(AcceptedByCash)' else null end as _text5,
r.Total,
ifnull(r.Total-r.NotPayed,0) AS Payed,
ifnull(r.NotPayed,r.Total) AS NotPayed,
d.AcceptedByCash as AcceptedByCash,
d.NotAcceptedByCash as NotAcceptedByCash,d.CntCash as ARGI_CntCash,c.IDCash as ARGS_IDCash
from tblReceivable r
left join tblCash c on c.IDCurrency=ifnull(r.IDCurrency,'${DaoCurrency.getDefaultCurrency()}')
left join (select  count(*) as CntCash,IDCash,
                   sum(  case when ROWSTAT='B' then Amount when ROWSTAT='S' then -Amount else null end) as AcceptedByCash,
                   sum(  case when ROWSTAT='N' then Amount else null end) as NotAcceptedByCash,
                   count(case when ROWSTAT='N' then 1 else null end) as CntNotClosed,
                   Reference
           from tblCashDetail group by Reference) d on d.IDCash=c.IDCash and d.Reference = r.IDOrder
where (1=1) ${'$'}FILTER${'$'} ${'$'}AND_EXP${'$'}
        """.trimIndent()

        /**
         * Entries are separated by ';', and each one gives a label followed by colon-separated
         * expressions on the same column. The first and third entries end with desc.
         */
        override val mOrderByDescriptor =
            "Splatno:r.DateDue:strftime('%Y.%m',r.DateDue):strftime(${'$'}MONTHYEARFMT${'$'},r.DateDue):desc;" +
            "Vystaveno:r.DateIssue:strftime('%Y.%m',r.DateIssue):strftime(${'$'}MONTHYEARFMT${'$'},r.DateIssue);" +
            "Nezaplaceno:r.NotPayed:r.NotPayed:r.NotPayed:desc;"

        /**
         * Entries are label:column pairs separated by ';'. The last entry is concatenated into the
         * same "Datum splatnosti:DateDue" form.
         */
        override var mSearchByDescriptor = "ID Dokladu:IDOrder;" +
                                  "Poznámka:Comment;" +
                                  "Datum vystavení:DateIssue;" +
                                  "Datum splatnosti"+":"+"DateDue"


    }
}
