/*
 * Models one row of tblCashDetail: a cash-box document that moves money into ("I") or out of ("O")
 * the till named by IDCash. Rows are created from an order or by hand. load reads them into the
 * public fields, either from the database or through an editable SQLiteTaskUpdatable whose changed
 * values updateFromTask and save write back. Closing runs in a transaction that checks and updates
 * the till's Credit in tblCash, moves ROWSTAT from "N" to "B" (or "B" to "S" on cancel), may sign
 * via the EET service and, on the activity path, waits for the user to confirm a fiscal print
 * before committing. Printing fills a Bundle of "_ARG_" values and renders it by HTML, PDF,
 * external app or text printer, as configured.
 */
package cz.zalnevia.magent.cash;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.print.WebViewRenderer;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.Config;
import cz.zalnevia.magent.Cfg;
import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.core.AsyncBlock;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.LOG;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.core.MAgentException;
import cz.zalnevia.magent.core.Str;
import cz.zalnevia.magent.core.TS;
import cz.zalnevia.magent.currency.DaoCurrency;
import cz.zalnevia.magent.data.IDGenerator;
import cz.zalnevia.magent.data.Options;
import cz.zalnevia.magent.eet.DaoEet;
import cz.zalnevia.magent.eet.EetService;
import cz.zalnevia.magent.order.Order;
import cz.zalnevia.magent.order.PaymentType;
import cz.zalnevia.magent.print.OnPrintComplete;
import cz.zalnevia.magent.print.Print2Html;
import cz.zalnevia.magent.print.Print2Text;
import cz.zalnevia.magent.print.PrintChannel;
import cz.zalnevia.magent.sql.AppCompatActivityInterface;
import cz.zalnevia.magent.sql.MABackgroundTask;
import cz.zalnevia.magent.sql.SQLiteDateTime;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Exchanger;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

public class CashDoc {
    /**
     * Becomes true only when load receives a non-null Bundle; save, isEditable and canClose refuse
     * to act while it is false.
     */
    public
    boolean isValid = false;
    public long mSqlid;
    public SQLiteDateTime mDate = new SQLiteDateTime();
    /**
     * Row state: "N" is an editable draft, "B" a closed document and "S" a cancelled one; closeDoc
     * sets the latter two and most checks below test this value.
     */
    public String mROWSTAT;
    public String mIDCash;
    public Double mAmount;
    public Double mBalance;
    /**
     * Direction: "I" puts money into the till, "O" takes it out; closeDoc and the title and
     * printing texts branch on it.
     */
    public String mIO;
    /**
     * Document kind: "BI" and "RF" are made from an order by the order constructor, "PL" is a
     * hand-made entry from createNew.
     */
    public String mType;
    public String mReference;
    public String mComment;
    public String mIDDoc;
    public String mIDClient;
    public String mIDClientT;
    public String mIDPaymentType;
    public String mPurpose;
    public String mIdCurrency;


    /**
     * Loads the row whose sqlite_rowid equals sqlid; if the query yields no Bundle, isValid stays
     * false.
     */
    public CashDoc(long sqlid) {
        load(Db.fetchBundle("SELECT * FROM tblCashDetail WHERE sqlite_rowid=?", Db.sqlidArgs(sqlid)));
    }

    /**
     * Keeps the task so that later save and closeDoc calls push their edits through it, then loads
     * the task's current values.
     */
    CashDoc(SQLiteTaskUpdatable task) {
        mTask = task;
        load(task.getBundle(null));
    }

    /**
     * Inserts a new row for an order and reloads it, so mSqlid and every field reflect what the
     * database stored. wCancel flips the order type's cash direction through
     * Order.cancelCashOperation before the type is picked.
     */
    public CashDoc(String wIDCash, Order wOrder, boolean wCancel) {
        ContentValues values = new ContentValues();
        values.put("IDCash", wIDCash);
        values.put("Date", SQLiteDateTime.nowISOString(false));
        values.put("Amount", wOrder.mTotal);
        values.put("Balance", 0.);

        char io = wOrder.mOrderType.getCashOperationType();
        if (wCancel) io = Order.cancelCashOperation(io);
        String sio = String.valueOf(io);
        values.put("IO", sio);

        // The test uses the direction after any cancel flip, so "I" gives "BI" and every other
        // value gives "RF".
        if (io == 'I') {
            values.put("Type", "BI");
        } else {
            values.put("Type", "RF");
        }

        // The order ID goes into Reference, which getTitle, getPrintingArgs and getEet later use
        // for the order's EET data.
        values.put("Reference", wOrder.mIDOrder);
        // Order-made documents draw their number from the automatic ("A") templates, unlike
        // createNew.
        values.put("IDDoc", CashDoc.newIDAuto(sio));
        values.put("IDClient", wOrder.mIDClient);
        values.put("IDPaymentType", wOrder.mIDPaymentType);
        // Balance is stored as 0 here; closeDoc computes the real value from the till's Credit.
        mSqlid = Db.insert("tblCashDetail", null, values);
        load(Db.fetchBundle("SELECT * FROM tblCashDetail WHERE sqlite_rowid=?", Db.sqlidArgs(mSqlid)));

    }

    /**
     * Inserts a hand-made "PL" document and returns its new rowid without loading an object. Each
     * optional argument is put into the insert only when Db.isDBFNull says it holds a value; a
     * missing amount is filled by Db.initValues with "0.0".
     */
    public static
    long createNew(boolean receipt,
                   String idCash,
                   String idClient,
                   String amount,
                   String idPaymentType,
                   String comment
    ) {

        ContentValues values = new ContentValues();
        values.put("IDCash", idCash);
        values.put("Date", SQLiteDateTime.nowISOString(false));
        values.put("IO", receipt ? "I" : "O");
        values.put("Type", "PL");

        if (!Db.isDBFNull(idClient)) values.put("IDClient", idClient);
        // The comment argument is stored in Reference, not in the Comment column.
        if (!Db.isDBFNull(comment)) values.put("Reference", comment);
        if (!Db.isDBFNull(idPaymentType)) values.put("IDPaymentType", idPaymentType);
        if (!Db.isDBFNull(amount)) {
            values.put("Amount", amount);
        } else {
            Db.initValues(values, "0.0", "Amount");
        }

        // Hand-made documents use the manual ("M") templates, chosen by direction.
        values.put("IDDoc", IDGenerator.INSTANCE.getNewID("tblCashDetail", "IDDoc", receipt ? sDefaultInMTemplate : sDefaultOutMTemplate, null));
        Db.initValues(values, "0.0", "Balance");
        return Db.insert("tblCashDetail", null, values);
    }

    /**
     * Returns the next manual-template document number; "O" selects the outgoing template and any
     * other value the incoming one.
     */
    public static
    String newID(String wSIO) {
        return IDGenerator.INSTANCE.getNewID("tblCashDetail", "IDDoc", wSIO.equals("O") ? sDefaultOutMTemplate : sDefaultInMTemplate, null);
    }

    /**
     * Same as newID but with the automatic templates, which the order constructor uses.
     */
    public static
    String newIDAuto(String wSIO) {
        return IDGenerator.INSTANCE.getNewID("tblCashDetail", "IDDoc", wSIO.equals("O") ? sDefaultOutATemplate : sDefaultInATemplate, null);
    }

    /**
     * Copies every column of a fetched row into the fields and marks the object valid; a null row
     * returns false and changes nothing.
     */
    public boolean load(Bundle rec) {
        if (rec == null) return false;
        mSqlid = rec.getLong("sqlite_rowid");
        mROWSTAT = rec.getString("ROWSTAT");
        mIDCash = rec.getString("IDCash");
        mDate.valueOf(rec.getString("Date"));
        mAmount = rec.getDouble("Amount");
        mBalance = rec.getDouble("Balance");
        mIO = rec.getString("IO");
        mType = rec.getString("Type");
        mReference = rec.getString("Reference");
        mComment = rec.getString("Comment");
        mIDDoc = rec.getString("IDDoc");
        mIDClient = rec.getString("IDClient");
        mIDClientT = rec.getString("IDClientT");
        mPurpose = rec.getString("Purpose");
        mIDPaymentType = rec.getString("IDPaymentType");

        // Joined queries may carry IDCurrency; otherwise the till's currency is read from tblCash,
        // and Db.ifnull supplies the default currency when that lookup yields null.
        if (rec.containsKey("IDCurrency")) {
            mIdCurrency = rec.getString("IDCurrency");
        } else {
            mIdCurrency = Db.ifnull(Db.fetchString(
                    "select IDCurrency from tblCash where IDCash=?",
                    mIDCash),
                    DaoCurrency.Companion.getDefaultCurrency());
        }

        isValid = true;
        return true;
    }

    /**
     * Editable record this document was built from, or null; when set, save and closeDoc commit
     * changes through it as well as writing tblCashDetail directly.
     */
    SQLiteTaskUpdatable mTask = null;

    /**
     * Copies into the fields only the columns the task reports as changed, leaving mSqlid and
     * ROWSTAT untouched; returns false when there is no task or it has no record.
     */
    public boolean updateFromTask() {
        if (mTask == null) return false;
        Bundle rec = mTask.getBundle(null);
        if (rec == null) return false;

        if (mTask.isValueChanged(null, "IDCash")) mIDCash = rec.getString("IDCash");
        if (mTask.isValueChanged(null, "Date")) mDate.valueOf(rec.getString("Date"));
        if (mTask.isValueChanged(null, "Amount")) mAmount = rec.getDouble("Amount");
        if (mTask.isValueChanged(null, "Balance")) mBalance = rec.getDouble("Balance");
        if (mTask.isValueChanged(null, "IO")) mIO = rec.getString("IO");
        if (mTask.isValueChanged(null, "Type")) mType = rec.getString("Type");
        if (mTask.isValueChanged(null, "Reference")) mReference = rec.getString("Reference");
        if (mTask.isValueChanged(null, "Comment")) mComment = rec.getString("Comment");
        if (mTask.isValueChanged(null, "IDDoc")) mIDDoc = rec.getString("IDDoc");
        if (mTask.isValueChanged(null, "IDClient")) mIDClient = rec.getString("IDClient");
        if (mTask.isValueChanged(null, "IDClientT")) mIDClientT = rec.getString("IDClientT");
        if (mTask.isValueChanged(null, "Purpose")) mPurpose = rec.getString("Purpose");
        if (mTask.isValueChanged(null, "IDPaymentType")) mIDPaymentType = rec.getString("IDPaymentType");

        return true;
    }

    /**
     * Writes the fields back to the row, but only for a valid draft ("N"); closed or cancelled
     * documents return false without writing. Pending task edits are pulled in and committed
     * first, so the update below carries them. Comment, Purpose and IDClientT are not among the
     * written columns.
     */
    public boolean save() {
        if (!isValid) return false;
        if (!mROWSTAT.equals("N")) return false;
        if (mTask != null) {
            updateFromTask();
            mTask.commit(true);
        }

        ContentValues values = new ContentValues();
        values.put("ROWSTAT", mROWSTAT);
        values.put("IDCash", mIDCash);
        values.put("Date", mDate.toISOString(false));
        values.put("Amount", mAmount);
        values.put("Balance", mBalance);
        values.put("IO", mIO);
        values.put("Type", mType);
        values.put("Reference", mReference);
        values.put("IDDoc", mIDDoc);
        values.put("IDClient", mIDClient);
        values.put("IDPaymentType", mIDPaymentType);

        Db.update("tblCashDetail", values, "sqlite_rowid=?", String.valueOf(mSqlid));
        Db.requery(null);
        return true;
    }

    /**
     * Builds a Czech caption: order payments and reversals show the number, a word and the
     * reference (or the number again), other kinds show income or expense with the number. For
     * example a "PL" row with IO "O" and IDDoc "X1" gives "Výdej X1".
     */
    public String getTitle() {
        String title = "Pokladní doklad";
        if (mType != null) {
            if (mType.equals("BI")) {
                title = Db.ifnull(mIDDoc) + " Úhrada " + Db.ifnull(mReference, mIDDoc);
            } else if (mType.equals("RF")) {
                title = Db.ifnull(mIDDoc) + " Storno " + Db.ifnull(mReference, mIDDoc);
            } else {
                if (mIO.equals("I")) {
                    title = "Příjem " + mIDDoc;
                } else if (mIO.equals("O")) {
                    title = "Výdej " + mIDDoc;
                }
            }
        }
        // Cancelled documents other than "RF" get a "STORNO-" prefix, since an "RF" already reads
        // as a reversal.
        if (isCanceled() && !mType.equals("RF")) title = "STORNO-" + title;
        return title;
    }

    public boolean isReceipt() {
        return mIO.equals("I");
    }

    /**
     * Same branching as getTitle with longer wording in English, German or Czech, picked by the
     * default locale's three-letter language code.
     */
    public String getLongTypeAsText() {
        String strInfo;
        String prefix = "STORNO-";
        switch (Locale.getDefault().getISO3Language()) {
            case "eng": {
                prefix = "CANCELLATION-";

                strInfo = "Cash Receipt :" + Db.ifnull(mIDDoc);
                if (mType != null) {
                    if (mType.equals("BI")) {
                        strInfo = "Payment - cash receipt : " + Db.ifnull(mReference, mIDDoc);
                    } else if (mType.equals("RF")) {
                        strInfo = "Cancellation - cash receipt : " + Db.ifnull(mReference, mIDDoc);
                    } else {
                        if (mIO.equals("I")) {
                            strInfo = "Income cash receipt : " + mIDDoc;
                        } else if (mIO.equals("O")) {
                            strInfo = "Expense cash receipt : " + mIDDoc;
                        }
                    }
                }
                break;
            }
            case "deu": {
                prefix = "STORNIERUNG-";

                strInfo = "Kassenbeleg :" + Db.ifnull(mIDDoc);
                if (mType != null) {
                    if (mType.equals("BI")) {
                        strInfo = "Zahlung - Kassenzettel : " + Db.ifnull(mReference, mIDDoc);
                    } else if (mType.equals("RF")) {
                        strInfo = "Stornierung - Quittung : " + Db.ifnull(mReference, mIDDoc);
                    } else {
                        if (mIO.equals("I")) {
                            strInfo = "Quittung : " + mIDDoc;
                        } else if (mIO.equals("O")) {
                            strInfo = "Spesenabrechnung : " + mIDDoc;
                        }
                    }
                }
                break;
            }

            // Default shares the Czech case, so any other language gets the Czech texts and keeps
            // the "STORNO-" prefix.
            default:
            case "ces": {
                strInfo = "Pokladní doklad :" + Db.ifnull(mIDDoc);
                if (mType != null) {
                    if (mType.equals("BI")) {
                        strInfo = "Úhrada - pokladní doklad : " + Db.ifnull(mReference, mIDDoc);
                    } else if (mType.equals("RF")) {
                        strInfo = "Storno - pokladní doklad : " + Db.ifnull(mReference, mIDDoc);
                    } else {
                        if (mIO.equals("I")) {
                            strInfo = "Příjmový pokladní doklad : " + mIDDoc;
                        } else if (mIO.equals("O")) {
                            strInfo = "Výdajový pokladní doklad : " + mIDDoc;
                        }
                    }
                }
            }
        }
        if (isCanceled() && !mType.equals("RF")) strInfo = prefix + strInfo;
        return strInfo;
    }

    //////// close doc
    boolean isEditable() {
        // Drafts only; print refuses documents for which this is true.
        return isValid && mROWSTAT.equals("N");
    }

    boolean canClose() {
        // A draft may close only when it has an amount according to Db.isDBFNull.
        return isValid && mROWSTAT.equals("N") && !Db.isDBFNull(mAmount);
    }

    public boolean isClosed() {
        return mROWSTAT.equals("B");
    }

    public boolean canCancel() {
        // Only closed documents whose type is neither "BI" nor "RF" can be cancelled; equalsToAny
        // returns a negative index when no listed value matches.
        return isClosed() && Str.equalsToAny(mType, "BI", "RF") < 0;
    }

    public boolean isCanceled() {
        // A document counts as cancelled either by state "S" or by being an "RF" reversal.
        return mROWSTAT.equals("S") || mType.equals("RF");
    }

    /**
     * True only when a payment type is set, loads as valid and is flagged for EET.
     */
    public boolean isEet() {
        boolean result = false;
        if (!Db.isDBFNull(mIDPaymentType)) {
            PaymentType payment = new PaymentType(mIDPaymentType);
            if (payment.isValid && payment.isEet()) result = true;
        }
        return result;
    }

    /**
     * Background task running the current close; set by closeDoc and cleared in the task's finally
     * block.
     */
    public MABackgroundTask mEetTask;

    /**
     * Starts the close on a serialized background task and returns true at once; results arrive
     * through dialogs and the finalizer, which is posted to the main handler however the task
     * ends. All work runs in one transaction that is committed only if the close succeeded and,
     * where a fiscal print ran, the user confirmed it.
     */
    public boolean closeDoc(AppCompatActivity wActivity, boolean fCancel, boolean fEnableEet, AsyncBlock wFinalizer) {
        Context context = wActivity.getApplicationContext();
        final AppCompatActivity activity = wActivity;
        final CashDoc doc = this;
        final boolean cancel = fCancel;
        final boolean enableEet = fEnableEet;
        final AsyncBlock finalizer = wFinalizer;
        // Hands the user's answer from the confirmation dialog on the main thread to the waiting
        // background thread.
        final Exchanger<String> exchanger = new Exchanger<>();

        mEetTask = new MABackgroundTask((AppCompatActivityInterface) wActivity) {
            @Override
            protected AsyncBlock doInBackground(Object... params) {
                try {
                    Db.beginTransaction();
                    // The inner closeDoc sees the open transaction and does not begin or end its
                    // own, so its changes commit or roll back with this one.
                    String err = doc.closeDoc(cancel, enableEet, context);
                    // On an error the message is shown on the main thread, and returning skips
                    // setTransactionSuccessful, so the finally block rolls the close back.
                    if (err != null) {
                        MAgentApp.getInst().mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new cz.zalnevia.magent.activity.ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                        .setTitle("Uzavřít doklad")
                                        .setMessage(err)
                                        .setPositiveButton(android.R.string.ok, null).show();
                            }
                        });
                        return null;
                    }
                    Db.requery(null);
                    // The fiscal print happens while the transaction is still open, so a failed
                    // print or a "Ne" answer undoes the close.
                    if (Config.isTextPrintingSet() && (Config.isFiscalPrinter() || Cfg.getBoolean("print_bluetooth_fiscal"))) {
                        Print2Text printer = null;
                        Bundle args = doc.getPrintingArgs();
                        if (Cfg.getBoolean("print_bluetooth_fiscal")) {
                            printer = new PrintCashToeKasa(activity, doc, args, true, cancel);
                        } else {
                            printer = new PrintCash2Text(activity, doc, args, true, cancel);
                        }

                        Config.preparePrint(printer);
                        printer.mPrintChannels = PrintChannel.getChannels(activity, true);
                        final Print2Text fiscal = printer;
                        // runBlocking keeps this background thread waiting until the print
                        // coroutine finishes.
                        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> fiscal.doInBackground(activity, cont));
                        // A print error returns before the commit, so the close is rolled back.
                        if (printer.mError != null) return null;
                        MAgentApp.getInst().mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                        .setTitle("Vytiskl se fiskální doklad v pořádku?")
                                        .setCancelable(false)
                                        .setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // Pairs with the background thread's exchange; null
                                                    // means the print was accepted.
                                                    exchanger.exchange(null);
                                                } catch (Exception e) {
                                                    LOG.INSTANCE.e(this, e);
                                                }
                                            }
                                        })
                                        .setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // A non-null value makes the background thread
                                                    // abandon the commit.
                                                    exchanger.exchange("user cancel");
                                                } catch (Exception e) {
                                                    LOG.INSTANCE.e(this, e);
                                                }
                                            }
                                        })
                                        .show();
                            }
                        });
                        // Blocks until a dialog button calls exchange; this side passes null and
                        // receives the button's value, so only "Ano" reaches the commit.
                        if (exchanger.exchange(null) != null) return null;
                    }
                    Db.setTransactionSuccessful();
                } catch (Exception e) {
                    // Exceptions are only logged; since setTransactionSuccessful was not reached,
                    // the close is rolled back.
                    LOG.INSTANCE.e(this, e);
                } finally {
                    Db.endTransaction();
                    mEetTask = null;
                    if (finalizer != null)
                        MAgentApp.getInst().mHandler.post(finalizer::execute);
                }
                return null;
            }
        };
        mEetTask.execSerialized();

        return true;
    }


    /**
     * Closes (cancel false) or cancels (cancel true) this document against its till and returns an
     * error message for the user, or null. A call in the wrong state does nothing and returns
     * null: closing needs "N", cancelling needs "B".
     */
    public String closeDoc(boolean cancel, boolean enableEet, Context context) {
        if (!cancel && !mROWSTAT.equals("N")) return null;
        if (cancel && !mROWSTAT.equals("B")) return null;

        Bundle clBundle = Db.fetchBundle("select Credit from tblCash WHERE IDCash=?", mIDCash);
        Double clAmount = clBundle.getDouble("Credit");
        Double balance = null;
        boolean isReceipt = mIO.equals("I");
        // Money enters the till when closing a receipt or cancelling an expense, and leaves it
        // otherwise. Example: with Credit 500 and amount 200, closing a receipt gives 700 and
        // closing an expense gives 300, while a 600 expense is refused because 500 < 600.
        if (isReceipt ^ cancel) {
            balance = Db.add(clAmount, mAmount);
        } else {
            // Withdrawals that would drive Credit below zero are rejected before anything is
            // written.
            if (Db.compareObjects(clAmount, mAmount) < 0) {
                return "V pokladně není dostatek prostředků, doklad nelze " + (cancel ? "stornovat!" : "uzavřít!");
            }
            balance = Db.subtract(clAmount, mAmount);
        }
        this.mBalance = balance;
        String result = null;

        // Joins a transaction the caller already holds, as the background close does, and
        // otherwise runs its own.
        boolean inTransaction = Db.inTrasaction();
        try {
            if (!inTransaction) Db.beginTransaction();
            mDate.setNow();
            // save runs while ROWSTAT is still "N", since it writes nothing for other states; it
            // stores the new date and balance.
            save();

            ContentValues values = new ContentValues();
            // The state changes only after save, which would otherwise refuse to write; the task
            // gets the same value so its record matches the row.
            mROWSTAT = cancel ? "S" : "B";
            if (mTask != null) {
                mTask.putString(null, "ROWSTAT", mROWSTAT);
                mTask.commit(true);
            }
            values.put("ROWSTAT", mROWSTAT);
            Db.update("tblCashDetail", values, "sqlite_rowid=?", String.valueOf(mSqlid));
            values.clear();

            // The till's Credit takes the balance computed above, so document and till agree.
            values.put("Credit", balance);
            Db.update("tblCash", values, "IDCash=?", mIDCash);

            if (enableEet) {
                // Receipts are always signed; expenses are skipped when eet_not_register_cash_out
                // is set. The last argument is the same money-in test used for the balance.
                if (isReceipt || !Cfg.getBoolean("eet_not_register_cash_out", false)) {
                    result = EetService.Companion.signEet(context, DaoEet.Companion.getForCash(DaoCashDetail.Companion.forSqlid(mSqlid), cancel, isReceipt ^ cancel));
                    // Returning a signing error skips setTransactionSuccessful, so a transaction
                    // opened here is rolled back; inside a caller's transaction the caller
                    // decides.
                    if (result != null) return result;
                }
            }
            if (!inTransaction) Db.setTransactionSuccessful();
        } catch (MAgentException e) {
            // EetService.signEet throws it in verification mode. It goes on unchecked, so the close
            // task's catch logs it and the close is not kept.
            throw new RuntimeException(e);
        } finally {
            if (!inTransaction) Db.endTransaction();
        }
        return result;
    }
    //////////////////////////// end close doc


    //////////////////////////// print

    protected Bundle getPrintingArgs() {
        // Collects the template values: a state prefix for drafts and cancellations, the long type
        // text, identifiers, the currency and the amount in figures and words, then adds EET
        // fields.
        Bundle rec = new Bundle();
        rec.putString("_ARG_State", (mROWSTAT.equals("N") ? "N Á V R H - " : (mROWSTAT.equals("S") ? "S T O R N O - " : "")) + getLongTypeAsText());
        rec.putString("_ARG_IDSupplier", Options.getString("Forms\\form_order_detail\\IDSupplier"));
        rec.putString("_ARG_IDDoc", mIDDoc);
        rec.putString("_ARG_IDCash", mIDCash);
        rec.putString("_ARG_IDCurrency", mIdCurrency);

        // Cancelled documents print negative; an amount of 150 prints as -150.
        double amount = isCanceled() ? -mAmount : mAmount;
        rec.putString("_ARG_Amount", Str.fmtDoubleUI(amount));
        rec.putString("_ARG_AmountLiteral", Print2Text.getAmountLiteral(amount));

        rec.putString("_ARG_CurrentDate", SQLiteDateTime.getNowDateTime().getDateFormat());

        // EET data is looked up by the order reference for "RF" (as a cancellation) and for "BI"
        // when a reference exists; a "BI" without one falls through to the default, which uses the
        // document's own number.
        switch (mType) {
            case "RF":  // storno
                return EetService.prepareEetPrintingArgs(mReference, true, rec);

            case "BI": // úhrada
                if (!Db.isDBFNull(mReference))
                    return EetService.prepareEetPrintingArgs(mReference, false, rec);

            default:
                return EetService.prepareEetPrintingArgs(mIDDoc, isCanceled(), rec);

        }
    }

    /**
     * Prints a closed or cancelled document by the first configured route: system printing via a
     * rendered web view, an external app given a PDF or an HTML file, a text printer, or else a
     * toast saying no method is chosen.
     */
    public void print(final AppCompatActivity activity) {
        if (isEditable()) {
            new cz.zalnevia.magent.activity.ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Tisk dokladu")
                    .setMessage("Není povolen tisk neuzavřeného pokladního dokladu")
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        Bundle args = getPrintingArgs();

        // print_android defaults to true, so system printing wins unless it is switched off.
        if (Cfg.getBoolean("print_android", true)) {
            printTemplate(activity, args, new Print2Html.CompletionHandler() {
                @Override
                public void onComplete(String html, Charset charset) {
                    new WebViewRenderer(activity).renderHtml(html, new WebViewRenderer.CompletionHandler() {
                        @Override
                        public void onComplete(WebViewRenderer renderer) {
                            renderer.createWebPrintJob(mIDCash);
                        }
                    });
                }
            });
        } else if (Cfg.getBoolean("print_app_external")) {
            if (Cfg.getBoolean("print_app_external_pdf")) {
                // The temp file name is fixed, so each export overwrites the previous one.
                final File filePdf = TS.INSTANCE.getExternalTempFile("order.pdf");
                saveToPdf(activity, filePdf, new AsyncBlock() {
                    @Override
                    public void execute() {
                        WebViewRenderer.sendFileToExternalApp(activity, Uri.fromFile(filePdf), "application/pdf");
                    }
                });
            } else {
                printTemplate(activity, args, new Print2Html.CompletionHandler() {
                    @Override
                    public void onComplete(String html, Charset charset) {
                        File fileHtml = TS.INSTANCE.getExternalTempFile("order.html");
                        // The file is written in the charset that Print2Html reported for the
                        // rendered HTML.
                        try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileHtml), charset)) {
                            writer.write(html);
                        } catch (IOException e) {
                            LOG.INSTANCE.e(this, e);
                            // Returns without launching the external app when the file cannot be
                            // written.
                            return;
                        }
                        WebViewRenderer.sendFileToExternalApp(activity, Uri.fromFile(fileHtml), "text/html");
                    }
                });
            }
        } else if (Config.isTextPrintingSet()) {
            printText(activity, args);
        } else {
            Toast.makeText(activity, "Nemáte vybrán žádný způsob tisku...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders the template to HTML, then to a PDF at destination; completion is handed to the
     * renderer for after the PDF is made.
     */
    public void saveToPdf(final AppCompatActivity activity, final File destination, final AsyncBlock completion) {
        printTemplate(activity, getPrintingArgs(), new Print2Html.CompletionHandler() {
            @Override
            public void onComplete(String html, Charset charset) {
                new WebViewRenderer(activity).renderHtml(html, new WebViewRenderer.CompletionHandler() {
                    @Override
                    public void onComplete(WebViewRenderer renderer) {
                        renderer.createPdfDcument(destination, completion);
                    }

                });
            }
        });
    }

    /**
     * Number templates for IDGenerator: In and Out, each in a manual (M) form used by createNew
     * and newID and an automatic (A) form used by newIDAuto.
     */
    public static final String sDefaultInMTemplate = "CDIM#R4#Y2#J5";
    public static final String sDefaultOutMTemplate = "CDOM#R4#Y2#J5";
    public static final String sDefaultInATemplate = "CDIA#R4#Y2#J5";
    public static final String sDefaultOutATemplate = "CDOA#R4#Y2#J5";

    /**
     * Picks an HTML template for this document and runs Print2Html on it with args. Candidate
     * names combine a paper suffix with three levels: any cash document, this IO and Type, and
     * this payment type. For IO "I", Type "BI", payment "H" and country "CZE" they are
     * cash_iso_a4, cash_IBI_iso_a4 and cash_H_iso_a4.
     */
    public void printTemplate(final AppCompatActivity activity, final Bundle args, final Print2Html.CompletionHandler onComplete) {
        String country = "";
        try {
            // getISO3Country throws when the locale has no three-letter code; the country then
            // stays empty and A4 is used.
            country = Locale.getDefault().getISO3Country();
        } catch (Exception e) {
        }

        // US locales get letter-size templates, all others A4.
        String country_iso = Str.equalsToAny(country, "USA") >= 0 ? "_na_letter" : "_iso_a4";
        final String template1 = "cash" + country_iso;
        final String template2 = "cash_" + mIO + mType + country_iso;
        final String template3 = "cash_" + mIDPaymentType + country_iso;
        TS.INSTANCE.getEXTERNAL_TEMP_PATH();
        File templateDirectory = new File(TS.INSTANCE.getEXTERNAL_SYNC_PATH(), TS.INSTANCE.getPRINT());
        // Lists .htm files in the synced print folder whose names contain any candidate, so names
        // with extra text around a candidate also qualify.
        final File[] listDir = templateDirectory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".htm") && Str.containsAny(name, template1, template2, template3) >= 0;
            }
        });

        // With no matching files, or a folder listing that returns null, the bundled asset for the
        // general name is used.
        if (listDir == null || listDir.length == 0) {
            new Print2Html(activity, "asset:print/" + template1 + ".htm", args, onComplete).execute((Void) null);
            return;
        }

        boolean foundTemplate = true;
        final String[] listItems = new String[listDir.length];
        for (int i = 0; i < listDir.length; i++) {
            String s = listDir[i].getName();
            // Drops the ".htm" extension, which the filter guarantees.
            String fname = s.substring(0, s.length() - 4);
            // Any file whose name only contains a candidate rather than equalling it forces the
            // chooser below.
            if (Str.equalsToAny(fname, template1, template2, template3) < 0) foundTemplate = false;
            listItems[i] = fname;
        }
        if (foundTemplate) {
            // Most specific first: payment type, then IO and Type, then the general name.
            int ndx = Str.equalsToAny(template3, listItems);
            if (ndx < 0) ndx = Str.equalsToAny(template2, listItems);
            if (ndx < 0) ndx = Str.equalsToAny(template1, listItems);
            if (ndx >= 0) {
                new Print2Html(activity, listDir[ndx].getAbsolutePath(), args, onComplete).execute((Void) null);
                return;
            }
        }


        // Lets the user pick among every listed file, with the first item preselected.
        new cz.zalnevia.magent.activity.ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                .setTitle("Vyberte tiskový formulář")
                .setSingleChoiceItems(listItems, 0, null)
                .setNegativeButton("Zrušit", null)
                .setPositiveButton("Tisknout", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        int checkedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        new Print2Html(activity, listDir[checkedPosition].getAbsolutePath(), args, onComplete).execute((Void) null);
                    }
                }).show();
    }

    /**
     * Finds the EET record by the same rules as getPrintingArgs: "RF" and referenced "BI"
     * documents by the order reference, everything else by IDDoc with the cancelled flag.
     */
    public DaoEet getEet() {
        switch (mType) {
            case "RF": {// storno
                return DaoEet.Companion.getForId(mReference, true);
            }

            case "BI": // úhrada
                if (!Db.isDBFNull(mReference))
                    return DaoEet.Companion.getForId(mReference, false);
            default: {
                return DaoEet.Companion.getForId(mIDDoc, isCanceled());
            }
        }
    }


    /**
     * Prints through text channels, showing an error toast instead when the channel list is null.
     * Unlike the close path, the printer and channels are built with false flags.
     */
    public void printText(final AppCompatActivity activity, Bundle printingArgs) {

        ArrayList<PrintChannel> chs = PrintChannel.getChannels(activity, false);
        if (chs == null) {
            PrintChannel.showErrorToast(activity);
            return;
        }
        PrintCash2Text printer = new PrintCash2Text(activity, this, printingArgs, false, false);
        Config.preparePrint(printer);
        // The print runs in a coroutine on the main dispatcher; its callback toasts any error text
        // and ignores the other values.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, (scope, cont) -> printer.print(activity, false, chs,
                (wOp, wError, wkBytes) -> {
                if (!Db.isDBFNull(wError)) {
                    Toast.makeText(activity, wError, Toast.LENGTH_LONG).show();
                }
                return Unit.INSTANCE;
            }, (Continuation) cont));
    }


////////////////////////////end print
}
