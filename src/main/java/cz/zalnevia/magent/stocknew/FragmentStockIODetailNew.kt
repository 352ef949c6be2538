/*
 * Lists the lines of one stock input/output document in a list that is never editable. It adds
 * menu commands to print the document, email it or save it as PDF or HTML, and a close action
 * while the document is not completed. The nested QC loads the document's DAO from the sql id
 * argument and supplies the query, ordering and search descriptors to the base list. The fragment
 * reads that same DAO for its commands, toolbar text and close action.
 */
package cz.zalnevia.magent.stocknew

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.messageYesNo
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.getArglSqlid
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.stock.DaoStock
import cz.zalnevia.magent.stock.DaoStockBase
import cz.zalnevia.magent.stock.DaoStockIo
import cz.zalnevia.magent.stock.FragmentStockIoEan
import cz.zalnevia.magent.stock.getArgsState
import cz.zalnevia.magent.stock.getArgsType

class FragmentStockIODetailNew : FragmentListNew<FragmentStockIODetailNew.QC>() {
    override var mPersistentKey: String? = "stockio_detail"

    override var meEditMode = FragmentDataNew.eEditMode.NEVER

    init {
        // Command ids 32 and 44–47 stay clear of 43, which onOptionsItemSelected takes for the
        // close item. Each handler returns true even when getDao() is null and nothing runs.
        commands(
            FragmentBaseNew.CommandActionItem(32,"Vytisknout doklad",R.drawable.printer_48,R.drawable.printer_48) { _, _ ->
                mData.daoExecOnBackground(appCompatActivity) {
                    mData.getDao()?.printDoc(appCompatActivity)
                }
                true
            },
            FragmentBaseNew.Command(46,"Odeslat e-mailem jako PDF") { _, _ ->
                mData.daoExecOnBackground(appCompatActivity) {
                    // The boolean selects PDF (true) or HTML (false), matching the command titles;
                    // the same flag is passed to saveDoc below.
                    mData.getDao()?.emailDoc(appCompatActivity, true, null, null)
                }
                true
            },
            FragmentBaseNew.Command(47,"Odeslat e-mailem jako HTML") { _, _ ->
                mData.daoExecOnBackground(appCompatActivity) {
                    mData.getDao()?.emailDoc(appCompatActivity, false, null, null)
                }
                true
            },
            FragmentBaseNew.Command(44,"Uložit jako PDF") { _, _ ->
                mData.daoExecOnBackground(appCompatActivity) {
                    mData.getDao()?.saveDoc(appCompatActivity, true)
                }
                true
            },
            FragmentBaseNew.Command(45,"Uložit jako HTML") { _, _ ->
                mData.daoExecOnBackground(appCompatActivity) {
                    mData.getDao()?.saveDoc(appCompatActivity, false)
                }
                true
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Closing is offered only for documents that are not completed yet
        if (DaoStockBase.STOCK_STATE_COMPLETED != getArgsState(mArgs)) {
            menu.add(0, 43, 0, "Uzavřít")
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * For id 43 with a DAO present, it returns true right away, before the user answers. The close
     * runs only on confirmation. The activity finishes only if closeDoc returns true. The !! on
     * mIDDoc and the args type throws when either is null. Without a DAO, the item falls through
     * to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            43 -> {
                with (mData.getDao()) {
                    if (this != null) {
                        appCompatActivity.messageYesNo("Uzavřít", "Opravdu chcete uzavřít: $mTitle?") {
                            if (DaoStock.forIdStockTypeClient(this.mIDStock, null, null)?.closeDoc(this.mIDDoc!!, getArgsType(mArgs)!!) == true) {
                                activity?.finish()
                            }
                        }
                        return true
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * With no DAO, the previous title and subtitle are kept. A null comment or date appears as
     * "null" in the subtitle, following Kotlin string templates.
     */
    override fun updateToolbar() {
        with(mData.getDao()) {
            if (this != null) {
                mTitle = this.getTitle()
                mSubTitle = "${this.mComment} ${this.mDate}"
            }
        }
        super.updateToolbar()
    }

    class QC : MAQueryController<DaoStockIo>() {
        override var mTable = "tblStockIODetail"

        /**
         * Lazy, so the DAO is looked up once on the first getDao() and reused afterwards. mArgs
         * must already be set by then.
         */
        private val daoLazy by lazy { DaoStockIo.forSqlid(getArglSqlid(mArgs)) }

        override fun getDao() = daoLazy

        /**
         * ${'$'} writes a literal dollar sign inside the raw string, producing placeholders such
         * as $_ARGS_IDDoc$. In _text3, a null ReqPcs makes the concatenation NULL, so coalesce
         * drops the second line instead of blanking the stock text.
         */
        override val mQuery = """
             SELECT sio.sqlite_rowid, sio.IDStock as _ARGS_IDStock, sio.IDDoc as _ARGS_IDDoc,
             sio.IDProduct AS _text0,
             COALESCE(p.Name,sio.IDProduct) as _text1,
             'Množství: '||sio.StockPcs AS _text2,
             'Skladem: '||sd.StockPcs || coalesce('
             Požadované: '||sio.ReqPcs,'') as _text3
             from tblStockIODetail sio
             left join tblProduct p on sio.IDProduct=p.IDProduct
             left join tblStockDetail sd on sd.IDStock=sio.IDStock and sd.IDProduct=sio.IDProduct
             where sio.IDDoc=${'$'}_ARGS_IDDoc${'$'} and sio.IDStock=${'$'}_ARGS_IDStock${'$'} ${'$'}AND_EXP${'$'}""".trimIndent()

        /**
         * Entries are separated by semicolons and fields by colons. The first entry groups rows by
         * year and month through strftime and sorts them descending.
         */
        override val mOrderByDescriptor = "Datum modifikace:sio.DM:strftime('%Y.%m',sio.DM):strftime(\$MONTHYEARFMT\$,sio.DM):desc;"+
                "Název:p.Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup"

        override val mSearchByDescriptor = "IDProduktu:p.IDProduct;EAN kód:p.Code;Název:p.Name;Zkratka:p.NickName;Poznámka:p.Comment"
    }

    override var mDataClass: Class<QC>? = QC::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentStockIoEan::class.java

    lateinit var testik: String
}
