/*
 * Shows the receivables list and lets the user start a payment for a chosen row. The nested QC
 * supplies the table, SQL, search and sort descriptors that FragmentListNew uses to fill
 * mData.mCursor. Both context-menu handlers move that shared cursor to the long-pressed row and
 * read its aliased columns by name. The selected menu item carries the same
 * RecyclerViewContextMenuInfo position that was used when the menu was built.
 */
package cz.zalnevia.magent.order

import android.database.Cursor
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View

import cz.zalnevia.magent.cash.FragmentCashDetail
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.ContextMenuRecyclerView
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.sql.MAQueryController

class FragmentReceivableNew : FragmentListNew<FragmentReceivableNew.QC>() {

    override var mDataClass = QC::class.java

    init {
        mfItemContextMenu = true
        mfItemContextMenu = true
        mPersistentKey = "receivable_list"
        mTitle = "Pohledávky"
    }


    /**
     * Titles the menu with the client title looked up by IDClient. It offers one payment item
     * whose label shows NotPayed followed by IDCurrency. If there is no cursor or the position
     * can't be reached, no item is added.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        val info = menuInfo as ContextMenuRecyclerView.RecyclerViewContextMenuInfo
        mData.mCursor?.run {
            if (moveToPosition(info.position)) {
                val clientId = getCursorString("IDClient")
                val payed = getCursorString("NotPayed")
                val idCurrency = getCursorStringNotNull("IDCurrency")
                val client = DaoClient.forIdClient(clientId)
                menu.setHeaderTitle((client?.title).ifnull())
                menu.add(0, MENU_CREATE_PAYMENT, 0, "Vytvořit úhradu ${payed.ifnull()}${idCurrency.ifnull()},-")
            }
        }
    }


    /**
     * Re-reads the row at the menu's position and opens a new cash entry prefilled with client,
     * unpaid amount, order and currency. Returns false when there is no cursor or the row can't be
     * reached; other item ids fall through to true.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val info = item.menuInfo as ContextMenuRecyclerView.RecyclerViewContextMenuInfo
        when (item.itemId) {
            MENU_CREATE_PAYMENT -> {
                mData.mCursor?.run {
                    return if (moveToPosition(info.position)) {
                        val clientId = getCursorString("IDClient")
                        val payed = getCursorString("NotPayed")
                        // Unlike the menu label, a null currency here falls back to
                        // MAgentApp.currency.
                        val idCurrency = getCursorString("IDCurrency").ifnull(MAgentApp.currency)
                        val idOrder = getCursorString("IDOrder")
                        FragmentCashDetail.startNewCash(appCompatActivity,true,null,clientId,payed,idOrder,idCurrency)
                        true
                    } else false
                } ?: return false
            }
        }
        return true
    }

    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblReceivable"
        /**
         * NotPayed falls back to Total when null, and Payed is Total minus NotPayed. For _color, a
         * remainder strictly between -2 and 2 gives green (e.g. 1.5). Otherwise a due date of
         * today gives orange, a past one gives red, and a later one leaves it null.
         */
        override val mQuery = "SELECT r.sqlite_rowid as _id,r.IDOrder as IDOrder,r.IDCurrency as IDCurrency,r.IDClient as IDClient,CASE \tWHEN COALESCE(r.NotPayed,r.Total)<2 AND COALESCE(r.NotPayed,r.Total)>-2 THEN 'green'\tWHEN DATE(r.DateDue)=DATE('now','localtime') THEN '#FFFFA500' \tWHEN DATE(r.DateDue)<DATE('now','localtime') THEN 'red' END AS _color, 'Fa: '||r.IDOrder as _text0 ,'Celkem:\u00a0${'$'}FormatMoneyN(Total)' as _text2 ,COALESCE('Vystaveno:\u00a0' || strftime('%d.%m.%Y',r.DateIssue) || '${'$'}BREAK(500)','')  || COALESCE('Splatno:\u00a0' || strftime('%d.%m.%Y',r.DateDue) || '${'$'}BREAK(500)','') || COALESCE('Po\u00a0splatnosti:\u00a0' || \nCAST((JULIANDAY(DATE('now','localtime'))-JULIANDAY(DATE(r.DateDue))) AS INT) || ' dn\u00ed','') as _text1, 'Zaplaceno:\u00a0${'$'}FormatMoneyN(Payed)'as _text3,\n'Zb\u00fdv\u00e1:\u00a0${'$'}FormatMoneyN(NotPayed)' as _text4,\nnull as _text5,\nr.Total,COALESCE(r.Total-r.NotPayed,0) AS Payed,COALESCE(r.NotPayed,r.Total) AS NotPayed FROM tblReceivable r WHERE (1=1) ${'$'}FILTER${'$'} ${'$'}AND_EXP${'$'}"
        override val mSearchByDescriptor = "ID Dokladu:IDOrder;Poznámka:Comment;Datum vystavení:DateIssue;Datum splatnosti:DateDue"
        override val mOrderByDescriptor = "Splatno:r.DateDue:strftime('%Y.%m',r.DateDue):strftime(${'$'}MONTHYEARFMT${'$'},r.DateDue):desc;Vystaveno:r.DateIssue:strftime('%Y.%m',r.DateIssue):strftime(${'$'}MONTHYEARFMT${'$'},r.DateIssue);Nezaplaceno:r.NotPayed:r.NotPayed:r.NotPayed:desc;"
    }

    companion object {
        const val MENU_CREATE_PAYMENT = 1001
    }
}
