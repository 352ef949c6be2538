/*
 * Builds a report of posted sales documents and cash entries over a date range, shows it as a
 * list, prints it and can confirm a closure. The outer fragment turns the task's Arg1/Arg2
 * checkboxes into one SQLite query string in mQuery and then leaves the rest to the base class.
 * Each row carries an IDBlock that orders and classifies it: 1 single orders, 2 totals per order
 * type and currency, 3 totals per currency, 4 single cash entries, 5 cash totals. The nested list
 * fragment prints through an HTML template or a text printer. After printing, it can return its
 * arguments to the calling activity with RESULT_OK.
 */
package cz.zalnevia.magent.reports;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.print.WebViewRenderer;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.APP;
import cz.zalnevia.magent.CFG;
import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.cash.FragmentCashDetail;
import cz.zalnevia.magent.core.DB;
import cz.zalnevia.magent.core.MA;
import cz.zalnevia.magent.core.META;
import cz.zalnevia.magent.core.STR;
import cz.zalnevia.magent.core.TS;
import cz.zalnevia.magent.order.FragmentOrderDetail;
import cz.zalnevia.magent.print.OnPrintComplete;
import cz.zalnevia.magent.print.Print2Html;
import cz.zalnevia.magent.print.PrintChannel;
import cz.zalnevia.magent.sql.SQLiteDateTime;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

public class FragmentUzaverka extends FragmentReportBase {
	/**
	 * These key names are read from the task and also appear in the queries as the $DateStart$ and
	 * $DateEnd$ placeholders.
	 */
	public static final String DateStart = "DateStart";
	public static final String DateEnd = "DateEnd";
	/**
	 * Built in the constructor with the same column list and order as queryOrders, so the two can
	 * be joined with UNION ALL.
	 */
	final  String queryCash;
	final  String queryEmpty;


	/**
	 * The first part lists single posted orders (ROWSTAT 'B') for the current AID whose type
	 * Options do not contain Y. The second part sums them per type and currency, and the third per
	 * currency only. An empty date bound disables that bound's filter. TotalVAT1 is added only
	 * when META reports the column, and this is checked once when the class is loaded. For
	 * example, bases of 100, VAT of 21 and rounding of -0.5 give _WithVAT 120.5. The client join
	 * prefers a row with the order's AID; otherwise it takes the '*' row or the client row with
	 * the lowest ROWID.
	 */
	static final String queryOrders = "SELECT o.sqlite_rowid AS _id,o.IDOrder as id,'blue' as _color,\n" +
			"RTRIM(o.IDOrderType)||' '||RTRIM(ifnull(IDOrder,'???')) as _row1,\n" +
			"RTRIM(ifnull(c.Name,o.IDClient))||ifnull('\n'||RTRIM(c.Street),'')||ifnull('\n'||RTRIM(c.City),'') as _row2,\n" +
			"o.BaseVAT1+o.BaseVAT2+o.BaseVAT3 as _VoVAT,\n" +
			"o.BaseVAT1+o.BaseVAT2+o.BaseVAT3+\n"+
			(META.INSTANCE.existsColumn("TotalVAT1", "tblOrder") ? "COALESCE(o.TotalVAT1,0.0)" : "")+
			"+o.TotalVAT2+o.TotalVAT3+o.TotalRounding as _WithVAT,\n" +
			"strftime($DATEFMT$,o.IssueDate) as _row3,\n" +
			"'Základ:\u00A0$FormatMoneyN(_VoVAT)' || IFNULL(' '||o.IDCurrency,'') as _row4,\n" +
			"'Celkem:\u00A0$FormatMoneyN(_WithVAT)' || IFNULL(' '||o.IDCurrency,'') as _row5,\n" +
			"1 as IDBlock,\n" +
			"0 as IDFormat,\n" +
			"o.IDOrderType as Type,\n" +
			"o.IDOrderType as IDType,o.IssueDate as IssueDate\n" +
			"FROM tblOrder o \n" +
			"LEFT JOIN tblClient c ON c.IDClient=o.IDClient \n" +
			"INNER JOIN tblOrderType t on t.IDOrderType=o.IDOrderType\n"+
			"AND ((c.AID=o.AID) OR (NOT EXISTS (SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND d.AID=o.AID) \n"+
			"AND (c.AID='*' OR NOT EXISTS(SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND c.ROWID>d.ROWID)))) \n"+
			"WHERE o.ROWSTAT='B' and ($DateStart$='' OR datetime(o.IssueDate)>=datetime($DateStart$)) AND ($DateEnd$='' OR datetime(o.IssueDate)<datetime($DateEnd$)) AND o.AID=$AID$\n"+
			"AND NOT t.Options like '%Y%'\n"+
			"UNION ALL\n" +
			"SELECT\n"+
			"0 AS _id,null as id,'green' as _color,\n" +
			"RTRIM(o.IDOrderType) as _row1,\n" +
			"'Celkem' as _row2,\n" +
			"sum(o.BaseVAT1+o.BaseVAT2+o.BaseVAT3) as _VoVAT,\n" +
			"sum(o.BaseVAT1+o.BaseVAT2+o.BaseVAT3+"+(META.INSTANCE.existsColumn("TotalVAT1", "tblOrder") ? "COALESCE(o.TotalVAT1,0.0)+" : "")+
			"o.TotalVAT2+o.TotalVAT3+o.TotalRounding) as _WithVAT,\n" +
			"NULL as _row3,\n" +
			"'Základ:\u00A0$FormatMoneyN(_VoVAT)' || IFNULL(' '||o.IDCurrency,'') as _row4,\n" +
			"'Celkem:\u00A0$FormatMoneyN(_WithVAT)' || IFNULL(' '||o.IDCurrency,'') as _row5,\n" +
			"2 as IDBlock,\n" +
			"2 as IDFormat,\n" +
			"o.IDOrderType as Type,\n" +
			"'' as IDType,datetime('now') AS IssueDate\n" +
			"FROM tblOrder o\n" +
			"INNER JOIN tblOrderType t on t.IDOrderType=o.IDOrderType\n"+
			"WHERE o.ROWSTAT='B' and ($DateStart$='' OR datetime(o.IssueDate)>=datetime($DateStart$)) AND ($DateEnd$='' OR datetime(o.IssueDate)<datetime($DateEnd$)) AND o.AID=$AID$\n"+
			"AND NOT t.Options like '%Y%'\n"+
			"GROUP BY o.IDOrderType,o.IDCurrency \n"+
			"UNION ALL\n"+
			"SELECT \n"+
			"0 AS _id,null as id,'red' as _color,\n"+
			"'Doklady Celkem' as _row1,\n"+
			"NULL as _row2,\n" +
			"sum(o.BaseVAT1+o.BaseVAT2+o.BaseVAT3) as _VoVAT,\n"+
			"sum(o.BaseVAT1+o.BaseVAT2+o.BaseVAT3+\n" +
			(META.INSTANCE.existsColumn("TotalVAT1", "tblOrder") ? "COALESCE(o.TotalVAT1,0.0)+" : "") +
			"o.TotalVAT2+o.TotalVAT3+o.TotalRounding)as  _WithVAT,\n" +
			"NULL as _row3,\n" +
			"'Základ:\u00A0$FormatMoneyN(_VoVAT)' || IFNULL(' '||o.IDCurrency,'') as _row4,\n" +
			"'Celkem:\u00A0$FormatMoneyN(_WithVAT)' || IFNULL(' '||o.IDCurrency,'') as _row5,\n" +
			"3 as IDBlock,\n" +
			"3 as IDFormat,\n" +
			"'' as Type,\n" +
			"'' as IDType,datetime('now') AS IssueDate FROM tblOrder o \n" +
			"INNER JOIN tblOrderType t on t.IDOrderType=o.IDOrderType\n"+
			"WHERE o.ROWSTAT='B' AND ($DateStart$='' OR datetime(o.IssueDate)>=datetime($DateStart$)) AND ($DateEnd$='' OR datetime(o.IssueDate)<datetime($DateEnd$)) AND o.AID=$AID$ \n"+
			"AND NOT t.Options like '%Y%'\n"+
			"GROUP BY o.IDCurrency\n";

	/**
	 * Applied to the whole union. IDBlock puts detail rows before their totals, IDType groups rows
	 * by type, and IssueDate sorts them by time. Total rows use IDType '' and the current time.
	 */
	final  String orderBy = "ORDER BY IDBlock,IDType,IssueDate";

	/**
	 * Only inserted when both the orders part and the cash part are selected.
	 */
	final  String unionAll = " UNION ALL \n";

	public FragmentUzaverka() {
		// The last field of each ';'-separated entry names the task key that
		// prepareQueryAndArguments reads: DateStart, DateEnd, Arg1 or Arg2.
		super("uzaverka",null,"datechk_from:Od:DateStart;datechk_to:Do:DateEnd;check_documents:Zahrnout doklady:Arg1;check_cash:Zahrnout pokladní doklady:Arg2;");
		// Outgoing entries (IO 'O') are negated, so the block 5 total is a net amount; for
		// example, 500 in and 200 out gives 300. The _row1 text is chosen by Type first and then
		// by IO. Single rows take the currency from the referenced order with a LEFT JOIN. The
		// total block uses an INNER JOIN, so entries whose Reference matches no order are not
		// summed.
		queryCash = "SELECT \n"+
				"o.sqlite_rowid as _id,o.IDDoc as id,case when o.io='O' then 'red' else 'blue' end as _color,\n"+
				"CASE \t"+
				"WHEN o.Type='BI' THEN 'Úhrada ' || IFNULL(o.Reference,o.IDDoc) \t"+
				"WHEN o.Type='RF' THEN 'Storno ' || IFNULL(o.Reference,o.IDDoc) \t"+
				"WHEN o.IO='I' THEN 'Příjem ' || o.IDDoc \t"+
				"WHEN o.IO='O' THEN 'Výdej ' || o.IDDoc \t"+
				"ELSE o.IDDoc END as _row1,\n"+
				"RTRIM(ifnull(c.Name,o.IDClient))||ifnull('\n'||RTRIM(c.Street),'')||ifnull('\n'||RTRIM(c.City),'') as _row2,\n"+
				"'' as _VoVAT,\n"+
				"CASE WHEN o.IO='O' THEN -o.Amount ELSE o.Amount END as _WithVAT,\n"+
				"strftime($DATEFMT$,o.Date) as _row3,\n"+
				"'$FormatMoneyN(_WithVAT)' || ifnull(' '||d.IDCurrency,'') AS _row4,\n"+
				"null as _row5,\n"+
				"4 as IDBlock,\n"+
				"4 as IDFormat,\n"+
				"'' as Type,\n"+
				"o.Type as IDType,\n"+
				"o.Date as IssueDate\n"+
				"FROM tblCashDetail o \n"+
				"LEFT JOIN tblClient c ON c.IDClient=o.IDClient \n"+
				"AND ((c.AID=o.AID) OR (NOT EXISTS (SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND d.AID=o.AID) \n"+
				"AND (c.AID='*' OR NOT EXISTS(SELECT * FROM tblClient d WHERE d.IDClient=o.IDClient AND c.ROWID>d.ROWID)))) \n"+
				"LEFT join tblOrder d on d.IDOrder=o.Reference\n"+
				"WHERE o.ROWSTAT='B' AND ($DateStart$='' OR datetime(o.Date)>=datetime($DateStart$)) AND ($DateEnd$='' OR datetime(o.Date)<datetime($DateEnd$)) AND o.AID=$AID$ \n"+
				"UNION ALL\n"+
				"SELECT \n"+
				"0 as _id,o.IDDoc as id,'red' as _color,\n"+
				"'Pokladna Celkem' as _row1,\n"+
				"'' as _row2,\n" +
				"'' as _VoVAT,\n"+
				"sum(coalesce(case when o.IO='O' then -o.Amount else o.Amount end,0.0)) as _WithVAT,\n"+
				"null as _row3,\n"+
				"'$FormatMoneyN(_WithVAT)' || ifnull(' '||d.IDCurrency,'') as _row4,\n"+
				"null as _row5,\n"+
				"5 as IDBlock,\n"+
				"5 as IDFormat,\n"+
				"'' as Type,\n"+
				"'' as IDType,datetime('now') as IssueDate\n"+
				"FROM tblCashDetail o \n"+
				"inner join tblOrder d on d.IDOrder=o.Reference\n"+
				"WHERE o.ROWSTAT='B' AND ($DateStart$='' OR datetime(o.Date)>=datetime($DateStart$)) AND ($DateEnd$='' OR datetime(o.Date)<datetime($DateEnd$)) AND o.AID=$AID$ \n"+
				"group by d.IDCurrency\n";
		// Used when neither checkbox is set. It filters on sqlite_rowid = 0 so the list gets an
		// empty result set instead of a query with no SELECT.
		queryEmpty = "SELECT\n"+
				"o.sqlite_rowid as _id,\n"+
				"'' as _VoVAT,\n"+
				"'' as _WithVAT,\n"+
				"'' as _row1,\n"+
				"'' as _row2,\n"+
				"'' as _row3,\n"+
				"'' as _row4\n"+
				"FROM tblCashDetail o\n"+
				"WHERE o.sqlite_rowid = 0";
		mTitle = "Soupiska dokladů";
		mClsDetail = FragmentUzaverkaList.class;
	}

	@Override
	protected String prepareQueryAndArguments() {
		boolean fPrintOrders = DB.ifnull(mTask.getBoolean(null,"Arg1"));
		boolean fPrintCash = DB.ifnull(mTask.getBoolean(null,"Arg2"));
		String dateFrom = mTask.getString(null, DateStart);
		String dateTill = mTask.getString(null, DateEnd);
		if (dateFrom != null && dateFrom.length() > 10)
			dateFrom=dateFrom.substring(0,11);

		mArgs.putBoolean( "PrintDocuments", fPrintOrders );
		mArgs.putBoolean( "PrintCash", fPrintCash );

		// Assembles the parts in order: orders, then the separator if needed, then cash, then
		// ORDER BY. If neither part is chosen, it uses queryEmpty without ORDER BY.
		StringBuilder sbQuery = new StringBuilder(2048);
		if (fPrintOrders) {
			sbQuery.append(queryOrders);
		}
		if (fPrintCash) {
			if (fPrintOrders)
				sbQuery.append(unionAll);
			sbQuery.append(queryCash);
		}
		if (fPrintOrders || fPrintCash ) {
			sbQuery.append(orderBy);
		} else {
			sbQuery.append(queryEmpty);
		}

		mQuery = sbQuery.toString();

		return super.prepareQueryAndArguments();
	}

	/**
	 * Displays the report rows and opens an editor for detail rows. It adds a print command and
	 * remembers whether an HTML print was started.
	 */
	public static class FragmentUzaverkaList extends FragmentReportList {
		/**
		 * Set by printTemplate. While it is true, onResume asks whether printing succeeded, which
		 * happens when the user comes back from the print UI.
		 */
		boolean mfPrinted=false;
		/**
		 * The only menu command for this list; its id is matched in onOptionsItemSelected.
		 */
		static final int [] commands = new int [] {
				32
		};

		public FragmentUzaverkaList() {
			super();
			mCommands = commands;
			mfOptionsMenu = true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Printing starts here, and the item is still passed to the base class afterwards.
			if (item.getItemId() == 32) {
				print(getAppCompatActivity());
			}
			return super.onOptionsItemSelected(item);
		}




		@Override
		public void onItemEdit(int position, long id, Bundle args) {
			// Total rows are selected with _id 0, so this check blocks them from opening an
			// editor.
			if (0L != id) {
				Cursor cursor	= mAdapter.getCursor();
				if (null != cursor && cursor.moveToPosition(position)) { //Doklady nebo pokladna
					int iBlock = DB.getCursorInt(cursor, "IDBlock");
					// A positive _id selects the editor by block: 1 opens an order and 4 opens a
					// cash entry, and any other block returns without editing. A non-positive _id
					// keeps whatever mCtxDetailEditor was set before.
					if (DB.getCursorLong(cursor,"_id")>0){
						switch (iBlock) {
							case 1:
								mCtxDetailEditor = FragmentOrderDetail.class;
								break;
							case 4:
								mCtxDetailEditor = FragmentCashDetail.class;
								break;
							default:
								return;
						}
					}
					super.onItemEdit(position, id, args);
				}
			}
		}




		public void print(final AppCompatActivity activity) {
			Bundle args = new Bundle();
			// Opened from the reports screen: the flags and dates come from the report task, and
			// the dates are widened to whole days.
			if (mTaskDetail != null) { //Пришли из отчетов
				boolean fPrintOrders = DB.ifnull(mTaskDetail.getBoolean(null, "Arg1"));
				boolean fPrintCash = DB.ifnull(mTaskDetail.getBoolean(null, "Arg2"));
				args.putBoolean("PrintDocuments", fPrintOrders);
				args.putBoolean("PrintCash", fPrintCash);
				String starttime=mTaskDetail.getString(null,"DateStart");
				SQLiteDateTime dtstart = new SQLiteDateTime(starttime);
				String endtime=mTaskDetail.getString(null,"DateEnd");
				SQLiteDateTime dtend =  new SQLiteDateTime(endtime);
				args.putString("_ARG_Header", DB.getUid()+" "+MA.getUserName() + " Soupiska dokladů od:"+dtstart.getDateFormat()+" do:"+dtend.getDateFormat());
				// A value longer than 10 characters keeps its first 11 characters, the date and
				// its separator, and appends a time. Start gets 00:00:00 and end gets 23:59:00, so
				// "yyyy-mm-dd hh:mm" becomes "yyyy-mm-dd 00:00:00".
				args.putString("_ARG_DateStart",starttime.length()>10 ?starttime.substring(0,11)+"00:00:00":starttime);
				args.putString("_ARG_DateEnd",endtime.length()>10 ?endtime.substring(0,11)+"23:59:00":endtime);
				args.putString("_ARG_AID", DB.getAid());
			} else { // Прошли напрямую
				// Opened directly: both sections are printed and the dates from mArgs are used
				// unchanged.
				args.putBoolean("PrintDocuments", true);
				args.putBoolean("PrintCash", true);
				String starttime=mArgs.getString("DateStart");
				String endtime=mArgs.getString("DateEnd");
				SQLiteDateTime dtstart = new SQLiteDateTime(starttime);
				SQLiteDateTime dtend =  new SQLiteDateTime(endtime);
				args.putString("_ARG_Header", DB.getUid()+" "+MA.getUserName() + " Soupiska dokladů od:"+dtstart.getDateFormat()+" do:"+dtend.getDateFormat());
				args.putString("_ARG_DateStart",starttime);
				args.putString("_ARG_DateEnd",endtime);
				args.putString("_ARG_AID", DB.getAid());
			};
			// When both are configured, Android printing takes precedence over text printing.
			if (CFG.getBoolean("print_android")){
				printTemplate(activity, args, new Print2Html.CompletionHandler() {
					@Override
					public void onComplete(final String html, Charset mimeType) {
					  // The template's HTML is rendered off screen, and only then is a system
					  // print job named "uzaverka" created from it.
					  final WebViewRenderer renderer = new WebViewRenderer(activity);

					  renderer.renderHtml(html, new WebViewRenderer.CompletionHandler() {
					      @Override
					      public void onComplete(WebViewRenderer renderer) {
                                                 renderer.createWebPrintJob("uzaverka");
					      }
					  });
					}
			      });
			} else if (APP.isTextPrintingSet())
				printText(activity, args,mTaskDetail!=null);
			else {
				Toast.makeText(activity, "Nemáte vybrán žádný způsob tisku...", Toast.LENGTH_LONG)  .show();
			}
		}

		/**
		 * Chooses the page size from the default locale's ISO3 country. A match for "USA" from
		 * STR.equalsToAny selects closure_na_letter; anything else, including an empty country
		 * after an exception, selects closure_iso_a4.
		 */
		public void printTemplate(AppCompatActivity activity, Bundle args, Print2Html.CompletionHandler callback) {
			String country = "";

			// Get ISO3 country
			try {
				country = Locale.getDefault().getISO3Country();
			} catch (Exception ignored) {
			}

			int iCountry= STR.equalsToAny(country, "USA");
			String format = "";


			if (0<=iCountry)
				format="_na_letter";
			else
				format="_iso_a4";

			String fileName = "closure"+format;
			TS.INSTANCE.getEXTERNAL_TEMP_PATH();

			// The template is filled asynchronously, and the callback receives the finished HTML.
			// mfPrinted is set as soon as the work starts, not when it completes.
			new Print2Html(activity, "asset:print/"+fileName+".htm", args, callback).execute((Void) null);
			mfPrinted = true;
		}

		@Override
		public void onResume() {
			super.onResume();
			if (mfPrinted) {
				checkPrinted();
			}
		}

		/**
		 * Does nothing when the fragment has no activity. "Ano" returns mArgs as intent extras
		 * with RESULT_OK and finishes the activity; "Ne" only closes the dialog.
		 */
		void checkPrinted() {
			final AppCompatActivity activity = getAppCompatActivity();
			if (activity!=null) {
				new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
						.setTitle("Vytiskl se doklad v pořádku?")
						.setMessage("Pokud ano, bude automaticky provedena uzávěrka dokladů a odvedena tržba z pokladny")
						.setNegativeButton("Ne", null)
						.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.putExtras(mArgs);
								activity.setResult(Activity.RESULT_OK, intent);
								activity.finish();
							}
						})
						.show();
			}
		}

		public void printText(AppCompatActivity activity, Bundle args, final boolean fFromReports) {

			// Prints from the task's main cursor, which holds the report rows currently shown.
			Cursor cursor = mTask.getCursor("cursor_main");

			final ArrayList<PrintChannel> channels = PrintChannel.getChannels(activity, false);

			// A missing channel list only shows a toast; the code below still runs.
			if (channels == null)
				PrintChannel.showErrorToast(activity);

			// Nothing is printed for an empty or missing cursor, so the completion callback and
			// the confirmation do not run either.
			if (cursor != null && cursor.getCount() > 0)
			{
				PrintUzaverka2Text text = new PrintUzaverka2Text(activity, cursor, args);
				APP.preparePrint(text);

				text.print(false, channels, new OnPrintComplete() {
					@Override
					public void onPrintComplete(String docNo, String status, String message) {
						// The confirmation is asked here only when the list was opened directly,
						// matching the mTaskDetail == null case in print.
						if (!fFromReports) {
							checkPrinted();
						}
					}
				});
			}
		}
	}
}
