/*
 * Renders a cash document as printer text through the Print2Text hooks. initData picks the fiscal
 * printer framing, loads the cash and reads the supplier ID from the arguments; renderHeader
 * depends on both, so initData must run first. renderHeader prints supplier, document type and
 * date, counterparty, signed amount with its words, reference and purpose. renderBody wraps the
 * comment. renderFooter prints signature lines and, when the document has an EET record, its
 * fiscal data.
 */
package cz.zalnevia.magent.cash;

import android.content.ContentValues;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.client.DaoClient;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.Str;
import cz.zalnevia.magent.eet.DaoEet;
import cz.zalnevia.magent.eet.EetService;
import cz.zalnevia.magent.print.Print2Text;
import cz.zalnevia.magent.sql.SQLiteDateTime;

public class PrintCash2Text extends Print2Text {
	
	Bundle mArgs;
	CashDoc mCashDoc;
	String mIdSupplier;
	Cash mCash;
	
	public PrintCash2Text(AppCompatActivity ownerActivity, CashDoc cashDoc, Bundle args, boolean prn, boolean plus) {
		super();
		mArgs = args;
		mCashDoc = cashDoc;
		mfFiscalize = prn;
		// Minus is the XOR of an outgoing document and plus: IO "O" with plus false gives true,
		// "O" with plus true gives false, and any other IO with plus true gives true.
		mfMinus = Db.equals(mCashDoc.mIO, "O") ^ plus;
	}

	@Override
	public void initData() {
		// parametry dokladu, init zavislosti
		//
		if (mfFiscalPrinter) {			
			if (mfFiscalize) {
				mDocumentPrefix = mfMinus ? "\033v" : "\033V"; // PlusOrMinus: ESC v (minus), ESC V (plus) 
				mDocumentSuffix = "\033e";
			}
			else {
				// Non-fiscal documents on a fiscal printer get a different prefix and end with a
				// form feed.
				mDocumentPrefix = "\033n";
				mDocumentSuffix = "\f";
			}
		}
		//
		mfPrintBoxes = true;
		mfEmitFfAtEndOfPage = false;
		// Needed for the currency code printed next to the amount in renderHeader.
		mCash = new Cash(mCashDoc.mIDCash);
		mIdSupplier = mArgs.getString("_ARG_IDSupplier");
	}

	@Override 
	public void renderTitle() {
	}

	@Override
	public void renderHeader() {
		if (mfPrintBoxes) 
			lineHorizontalAt(mLine, mLeft, mRight);
		
		print(50,0, "[Dodavatel]");
		if (mCashDoc.isCanceled())
			printC(500, 0, "[S T O R N O]");
		mLine++;

		
		DaoClient supplier = DaoClient.Companion.forIdClient(mIdSupplier);
		// cvSupplier stays null when no supplier is found; the print calls below read the arg
		// fields from it.
		ContentValues cvSupplier = (supplier == null) ? null : DaoClient.Companion.replaceParentFields(supplier.getCvRecursive());
		int mLineFavAddr = mLine;		
		print(0, 0, cvSupplier, arg("Name"));
		mLine++;
		print(0, 0, cvSupplier, arg("Street"));
		mLine++;
		print(0, 0, cvSupplier, arg("ZIP"),"$IF_NNULL: ", arg("City"));
		mLine++;
		print(0, 0, cvSupplier, "ICO: ", arg("ICO")," DIC: ", arg("DIC"), " ICDPH: ", arg("ICDPH")  );
		mLine++;
		
		lineHorizontalAndNextLine();
		print(0, 0, mCashDoc.getLongTypeAsText(), " ze dne ", mCashDoc.mDate.getDateFormat());
		mLine++;
		
		lineHorizontalAndNextLine();
		DaoClient client = null;
        // The client lookup is skipped when the document's client ID is DB-null, leaving cvClient
        // null.
        if (!Db.isDBFNull(mCashDoc.mIDClient))
            client = DaoClient.Companion.forIdClient(mCashDoc.mIDClient);
		ContentValues cvClient = (client == null) ? null : DaoClient.Companion.replaceParentFields(client.getCvRecursive());
		print(0, 0, mCashDoc.isReceipt() ? "Přijato od" : "Vydáno komu");
    	print(142, 0, cvClient, " : ", arg("Name"),"$IF_PNULL:,",arg("Street"),"$IF_PNULL:,", arg("ZIP"), "$IF_PNULL:,", arg("City"));
		mLine++;
		
		print(0, 0, mCashDoc.isReceipt() ? "Přijato" : "Vydáno");
		// Canceled documents show the amount negated, so 150 prints as -150, while the words on
		// the next line use the unsigned amount.
		print(142, 0, " : ", Str.fmtDoubleUI(mCashDoc.isCanceled() ? -mCashDoc.mAmount : mCashDoc.mAmount), " ", mCash.mIDCurrency);
		print(342, 0, "Slovy: ", getAmountLiteral(mCashDoc.mAmount));
		mLine++;

		print(0, 0, "VS");
		print(142, 0, " : ", Db.ifnull(mCashDoc.mReference));
		mLine++;

		print(0, 0, "Popis");
		print(142, 0, " : ", Db.ifnull(mCashDoc.mPurpose));
		mLine++;
		
		lineHorizontalAndNextLine();

		// Only fiscalized documents send this escape sequence, followed by the amount in the
		// right-hand column.
		if (mfFiscalize) {
			printEscAt(mLine, x2col(0), "\033P" + '1', 0);
			print(500, 0, Str.fmtDoubleUI(mCashDoc.mAmount));
		}
	}

	@Override
	public void renderBody() {
		// printWithWrap returns the next free line, and storing it in mLine makes the footer start
		// below the wrapped text.
		if (!Db.isDBFNull(mCashDoc.mComment))
			mLine = printWithWrap(0, 0, 1000, Print2Text.eTextAlign.Left, true, mLine, 0.5f, "Poznámka : " + mCashDoc.mComment);
	}
		
	@Override
	public void renderFooter() {
		// summary
		//
		mLine+=10;
		lineHorizontalAt(mLine, mLeft, mRight);
		// Uses the current date at print time, not the document date.
		String date = SQLiteDateTime.getNowDateTime().getDateFormat();
		print(0, 0, "Dne ", date, " vydal ");
		print(500, 0, " Dne ", date, " přijal ");
		
		DaoEet dao = mCashDoc.getEet();
		if (dao != null) {
			mLine++;
			print(0, 0, "DIČ Poplatnika: ", EetService.getEetDicPoplatnika());
			mLine++;
			print(0, 0, "ID Provozovny: ", EetService.getEetIdProvozovny());
			mLine++;
			print(0, 0, "ID Pokladny: ", EetService.getEetIdPokladny());
			mLine++;
			print(0, 0, "Datum Tržby: ", dao.getMDatTrzby().getTimeFormat(), " ", dao.getMDatTrzby().getDateFormat());
			mLine++;print(0, 0, "BKP: ", Db.ifnull(dao.getMBkp()));
			mLine++;
			
			// FIK is printed only in normal mode and only when present. In simplified mode the PKP
			// is printed even if a FIK exists.
			if (!EetService.getEetRezim() && !Db.isDBFNull(dao.getMFik())) {
				print(0, 0, "FIK: ", dao.getMFik());				
				mLine++;
			}
			else {
				mLine = printWithWrap(0, 0, 1000, Print2Text.eTextAlign.Left, true, mLine, 0.8f, "PKP: " + dao.getMPkp());  				
			}

			if (EetService.getEetRezim()) {
				print(0, 0, "TRŽBA EVIDOVÁNA VE ZJEDNODUŠENÉM REŽIMU");
				mLine++;
			}
			else {
				print(0, 0, "TRŽBA EVIDOVÁNA V BĚŽNÉM REŽIMU");
				mLine++;
			}
		}
	}	
}
