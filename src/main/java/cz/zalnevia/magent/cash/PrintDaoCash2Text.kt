/*
 * Prints one cash document as text through the Print2Text hooks. initData sets printer framing and
 * reads the supplier id from mArgs. renderHeader prints the supplier block, the document type and
 * date, the counterparty, the amount, the reference and the purpose. renderBody wraps the optional
 * comment. renderFooter adds the signature lines and, when the document has an EET record, its
 * registration data. The sign flag mfMinus is fixed in the constructor from isIncome and the
 * cancel flag.
 */
package cz.zalnevia.magent.cash

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.eet.EetService
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.print.Print2Text
import cz.zalnevia.magent.sql.SQLiteDateTime

class PrintDaoCash2Text(activity: AppCompatActivity?, val mCashDoc: DaoCashDetail, val mArgs: Bundle, fFiscalize: Boolean, val mfCancel: Boolean)
    : Print2Text() {
    init {
        // An income that is not cancelled gives true, and a cancelled income gives false. A
        // cancelled expense gives true.
        mfMinus = mCashDoc.isIncome xor mfCancel
        mfFiscalize = fFiscalize
    }
    override fun initData() {
        // Framing applies only on a fiscal printer. When fiscalizing, the prefix also depends on
        // mfMinus, and otherwise one fixed pair is used.
        if (mfFiscalPrinter) {
            if (mfFiscalize) {
                mDocumentPrefix = if (mfMinus) "\u001Bv" else "\u001BV"
                mDocumentSuffix = "\u001Be"
            }
            else {
                mDocumentPrefix = "\u001Bn"
                mDocumentSuffix = "\u000C"
            }
        }
        mfPrintBoxes = true
        mfEmitFfAtEndOfPage = false
        // renderHeader looks up the supplier by this id, so initData has to run first.
        mIdSupplier = mArgs.getString("ARG_IDSupplier")
    }
    override fun renderTitle() {
    }
    override fun renderHeader() {
        if (mfPrintBoxes)
            lineHorizontalAt(mLine, mLeft, mRight)
        print(50, 0, "[Dodavatel]");
        if (mCashDoc.isCancelled)
            printC(500, 0, "[S T O R N O]")
        mLine++
        val fieldsSel =
                DaoClient.forIdClient(mIdSupplier)?.let {
                    DaoClient.replaceParentFields(it.getCvRecursive())
                }
        val mLine0 = mLine
        print(0, 0, fieldsSel, arg("Name"))
        mLine++
        print(0, 0, fieldsSel, arg("Street"))
        mLine++
        print(0, 0, fieldsSel, arg("ZIP"), "\$IF_NNULL: ", arg("City"))
        mLine++
        print(0, 0, fieldsSel, "ICO: ", arg("ICO"), " DIC: ", arg("DIC"), " ICDPH: ", arg("ICDPH"))
        mLine++

        lineHorizontalAndNextLine()
        print(0, 0, mCashDoc.longTypeAsText, " ze dne ", mCashDoc.mDate?.dateFormat)
        mLine++
        lineHorizontalAndNextLine()
        // The counterparty lookup is skipped when the document has no client id.
        val fieldsPru = if (isnull(mCashDoc.mIDClient)) null
        else
            DaoClient.forIdClient(mCashDoc.mIDClient)?.let {
                DaoClient.replaceParentFields(it.getCvRecursive())
            }

        print(0, 0,
                if (mCashDoc.isIncome) "Přijato od"
                else "Vydáno komu")
        print(142 ,0, fieldsPru, " : ", arg("Name"),"\$IF_PNULL:,",arg("Street"),"\$IF_PNULL:,", arg("ZIP"),"\$IF_PNULL:,", arg("City"))
        mLine++
        print(0, 0,
                if (mCashDoc.isIncome) "Přijato"
                else "Vydáno")
        // A cancelled document shows the amount negated, so 250.0 prints as -250.0. The words and
        // the fiscal amount below use mAmount unchanged.
        print(142 ,0, " : ",Str.fmtDoubleUI(if (mCashDoc.isCancelled) -mCashDoc.mAmount else mCashDoc.mAmount), " ", mCashDoc.daoCash.mIDCurrency.ifnull())
        print(342 ,0, "Slovy: ", getAmountLiteral(mCashDoc.mAmount))
        mLine++
        print(0, 0, "VS")
        print(142, 0, " : ", mCashDoc.mReference.ifnull())
        mLine++
        print(0, 0, "Popis")
        print(142, 0, " : ", mCashDoc.mPurpose.ifnull())
        mLine++
        lineHorizontalAndNextLine()
        // Only a fiscalizing print emits this escape sequence and the bare amount at column 500.
        if (mfFiscalize)
        {
            printEscAt(mLine, x2col(0), "\u001bP1", 0)
            print(500, 0, Str.fmtDoubleUI(mCashDoc.mAmount))
        }
    }
    override fun renderBody() {
        if(!isnull(mCashDoc.mComment)) {
            // printWithWrap returns the line after the wrapped text, so any later output continues
            // below it.
            mLine = printWithWrap(0, 0, 1000, eTextAlign.Left, true, mLine, .5f, "Poznámka : " + mCashDoc.mComment)
        }
    }
    override fun renderFooter() {
        // The footer starts 10 lines below the current line, leaving blank space before the
        // signature row.
        mLine += 10
        lineHorizontalAt(mLine, mLeft, mRight)
        val date = SQLiteDateTime.nowDateTime.dateFormat
        print(0, 0, "Dne ", date, " vydal ")
        print(500, 0, " Dne ", date, " přijal ")
        // The whole block is printed only when getDaoEet returns a record.
        mCashDoc.getDaoEet()?.let { daoEet ->
            mLine++
            print(0, 0, "DIČ Poplatnika: ", EetService.eetDicPoplatnika)
            mLine++
            print(0, 0, "ID Provozovny: ", EetService.eetIdProvozovny)
            mLine++
            print(0, 0, "ID Pokladny: ", EetService.eetIdPokladny)
            mLine++
            print(0, 0, "Datum Tržby: ", daoEet.mDatTrzby.timeFormat, " ", daoEet.mDatTrzby.dateFormat)
            mLine++
            print(0, 0, "BKP: ", daoEet.mBkp.ifnull())
            mLine++
            if (EetService.eetRezim || isnull(daoEet.mFik)) {
                mLine = printWithWrap(0, 0, 1000, eTextAlign.Left, true, mLine, .8f, "PKP: ${daoEet.mPkp}")
            }
            else {
                print(0, 0, "FIK: ", daoEet.mFik)
                mLine++
            }
            if (EetService.eetRezim)
                print(0, 0, "TRŽBA EVIDOVÁNA VE ZJEDNODUŠENÉM REŽIMU")
            else print(0, 0, "TRŽBA EVIDOVÁNA V BĚŽNÉM REŽIMU")
            mLine++
        }
    }
    /**
     * initData fills this from ARG_IDSupplier, and renderHeader reads it.
     */
    var mIdSupplier: String? = null
}
