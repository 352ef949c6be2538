/*
 * Lists the item rows of one stock in/out document, limited to one stock and one document, and
 * offers closing, printing, emailing and saving of that document. QC supplies the table, SQL,
 * search and sort descriptors, and lazily loads the document's DaoStockIo from the sqlid argument.
 * The fragment reads that same dao for the toolbar, the close action and every command. The state
 * argument decides twice: rows react to taps only while pending, and the close entry is offered
 * unless completed.
 */
package cz.zalnevia.magent.stock

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.arglSqlid
import cz.zalnevia.magent.printnew.PrintTraits
import cz.zalnevia.magent.sql.MAQueryController

class FragmentStockIODetail : FragmentListView<FragmentStockIODetail.QC>() {

    /**
     * Query controller for the list. It narrows rows by document and stock through the
     * $ARGS_IDDoc$ and $ARGS_IDStock$ tokens, and leaves $AND_EXP$ as the slot for extra
     * conditions.
     */
    class QC : MAQueryController<DaoStockIo>() {
        override var mTable = "tblStockIODetail"
        /**
         * The _text0.._text3 columns are the row's text lines. The name falls back to IDProduct
         * when no tblProduct row matches the left join. In SQLite, || with NULL gives NULL, so a
         * row without ReqPcs drops the "Požadované" line through coalesce to an empty string.
         */
        override val mQuery = "SELECT sio.sqlite_rowid, sio.IDStock as ARGS_IDStock, sio.IDDoc as ARGS_IDDoc,\n" +
                              "sio.IDProduct AS _text0,\n" +
                              "coalesce(p.Name,sio.IDProduct) as _text1,\n" +
                              "'Množství: '||sio.StockPcs AS _text2,\n" +
                              "'Skladem: '||sd.StockPcs || coalesce('\nPožadované: '||sio.ReqPcs,'') as _text3\n" +
                              "from tblStockIODetail sio\n" +
                              "left join tblProduct p on sio.IDProduct=p.IDProduct\n" +
                              "left join tblStockDetail sd on sd.IDStock=sio.IDStock and sd.IDProduct=sio.IDProduct\n" +
                              "where sio.IDDoc=\$ARGS_IDDoc\$ and sio.IDStock=\$ARGS_IDStock\$ \$AND_EXP\$"
        /**
         * Each semicolon-separated entry pairs a shown label with the column it searches.
         */
        override var mSearchByDescriptor:String  = "IDProduktu:p.IDProduct;EAN kód:p.Code;Název:p.Name;Zkratka:p.NickName;Poznámka:p.Comment"
        /**
         * Entries are separated by semicolons and fields by colons, with the label first and the
         * sort columns second. The date entry groups sio.DM by year.month.
         */
        override val mOrderByDescriptor:String   = "Název:p.Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc" +
                                                   ";ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup" +
                                                   ";Datum modifikace:sio.DM:strftime('%Y.%m',sio.DM):strftime(\$MONTHYEARFMT\$,sio.DM):desc;"

        /**
         * The JvmName keeps this property's getter from clashing with the getDao() override below.
         * The lazy value is looked up once, on first access, and stays null if no record matches
         * the sqlid.
         */
        @get:JvmName("getDaoStockIo")
        val dao: DaoStockIo? by lazy { DaoStockIo.forSqlid(mArgs.arglSqlid) }
        override fun getDao() = dao

    }

    override var mDataClass: Class<QC>? = QC::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentStockIoEan::class.java
    override var mPersistentKey: String? = "stockio_detail"
    override var meEditMode = eEditMode.NEVER

    override fun initArgs(args: Bundle) {
        super.initArgs(args)

        // Rows can be edited only while the document is pending. The state comes from the
        // arguments, so it is fixed for the life of the screen.
        mfEnabled = mArgs.argsState == DaoStockBase.STOCK_STATE_PENDING
    }

    /**
     * When editing is disabled, it returns false without calling super, so a tap does nothing.
     */
    override fun onItemSelect(position: Int, args: Bundle?, editor: Class<*>?): Boolean {
        return if (!mfEnabled) false else super.onItemSelect(position, args, editor)
    }

    /**
     * The close entry is added before super builds the rest of the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (DaoStockBase.STOCK_STATE_COMPLETED != mArgs.argsState)
            menu.add(0,MAgentApp.CMD_CLOSE_DOCUMENT,0,"Uzavřít")

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * If the dao is missing, the close command falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val iditem = item.itemId

        return when(iditem) {
             MAgentApp.CMD_CLOSE_DOCUMENT -> {
                 val dao = mData.dao
                 if (dao!=null) {
                    // closes the document after confirmation and leaves the screen
                    getAppCompatActivity(this).messageYesNo("Uzavřít", "Opravdu chcete uzavřít: $mTitle?") {
                        // This runs only after the user confirms. The screen closes only when
                        // closeDoc reports success, and it needs mIDDoc and argsType to be
                        // non-null.
                        DaoStock.forIdStockTypeClient(dao.mIDStock,null,null)?.let { stock ->
                            if (stock.closeDoc(dao.mIDDoc!!, mArgs.argsType!!, true)) activity?.finish()
                        }
                    }
                     // Returns at once; the close itself happens later, in the dialog callback.
                     true
                 }
                 else super.onOptionsItemSelected(item)
             }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Takes the title from the dao, and the subtitle from its comment and date joined by a space.
     * Returns null, leaving both unchanged, while no dao is loaded.
     */
    override fun onToolbarUpdate(): DaoStockIo? {
        val dao = mData.dao
        return if (dao!=null) {
            mTitle = dao.title
            mSubTitle = dao.mComment + " " + dao.mDate
            dao
        }
        else null
    }


    /**
     * Each command runs its dao call inside execSuspend and reports handled with true. With no
     * dao, the safe call skips the work.
     */
    init {
        commands(
                CommandActionItem(MAgentApp.CMD_PRINT, "Vytisknout doklad", R.drawable.printer_48, R.drawable.printer_48, action = {_,_->
                    execSuspend<Unit>(block = { mData.dao?.printDocument(getAppCompatActivity(this@FragmentStockIODetail), this, false) })
                    true
                }),
                Command(MAgentApp.CMD_EMAIL_AS_PDF, "Odeslat e-mailem jako PDF", action = {_,_->
                    execSuspend<Unit>(block = { mData.dao?.emailDocument(getAppCompatActivity(this@FragmentStockIODetail), this, PrintTraits.eEmailKind.PDF, false, null, null) })
                    true
                }),
                Command(MAgentApp.CMD_EMAIL_AS_HTML, "Odeslat e-mailem jako HTML", action = {_,_->
                    execSuspend<Unit>(block = { mData.dao?.emailDocument(getAppCompatActivity(this@FragmentStockIODetail), this, PrintTraits.eEmailKind.Html, false, null, null) })
                    true
                }),
                Command(MAgentApp.CMD_SAVE_TO_PDF, "Uložit jako PDF", action = {_,_->
                    execSuspend<Unit>(block = { mData.dao?.saveDocument(getAppCompatActivity(this@FragmentStockIODetail), this, PrintTraits.eEmailKind.PDF, false) })
                    true
                }),
                Command(MAgentApp.CMD_SAVE_TO_HTML, "Uložit jako HTML", action = {_,_->
                    execSuspend<Unit>(block = { mData.dao?.saveDocument(getAppCompatActivity(this@FragmentStockIODetail), this, PrintTraits.eEmailKind.Html, false) })
                    true
                })
        )
    }

}
