/*
 * Drives the screen for one order row of tblOrder. It is a set of tabs: header fields, the line
 * list, totals, the customer, a comment and, when configured, a signature. All tabs and the host
 * fragment work on one static Order, mOrder, which initFragmentData builds around the host's data
 * task. Header edits go from the cells through onItemSelected into Order's change methods and are
 * then reloaded into the cells. Static helpers pick an order type and price list for a new order
 * and open the screen. Closing and cancelling go through a confirmation, an optional signature and
 * Order.close, then start a sync according to a setting. Duplication stores the new rowid and
 * opens it once this screen has let go of mOrder.
 */
package cz.zalnevia.magent.order;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.Config;
import cz.zalnevia.magent.Cfg;
import cz.zalnevia.magent.settings.ActivitySettings;
import cz.zalnevia.magent.R;
import cz.zalnevia.magent.EtcKt;
import cz.zalnevia.magent.core.EntityQuery;
import cz.zalnevia.magent.Ext_CursorKt;
import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.activity.ActivityResultReceiver;
import cz.zalnevia.magent.client.DaoClient;
import cz.zalnevia.magent.client.FragmentClientListBase;
import cz.zalnevia.magent.core.AsyncBlock;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.LOG;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.core.Str;
import cz.zalnevia.magent.core.Utils;
import cz.zalnevia.magent.data.Options;
import cz.zalnevia.magent.vat.DaoVat;
import cz.zalnevia.magent.fragment.FragmentBaseKt;
import cz.zalnevia.magent.fragment.FragmentDetailBase;
import cz.zalnevia.magent.fragment.FragmentDetailComment;
import cz.zalnevia.magent.fragment.FragmentDetailLinearLayout;
import cz.zalnevia.magent.fragment.FragmentDetailTableLayout;
import cz.zalnevia.magent.fragment.FragmentListBase;
import cz.zalnevia.magent.fragment.FragmentSignatureTake;
import cz.zalnevia.magent.fragment.FragmentSignatureView;
import cz.zalnevia.magent.fragment.FragmentViewPagerIndicatorBase;
import cz.zalnevia.magent.ordernew.DaoOrderDetailJava;
import cz.zalnevia.magent.product.DaoProduct;
import cz.zalnevia.magent.sql.QueryController;
import cz.zalnevia.magent.sql.SQLiteBackgroundTask;
import cz.zalnevia.magent.sql.MADataSet;
import cz.zalnevia.magent.sql.MADataSetLiveData;
import cz.zalnevia.magent.sql.MATaskState;
import cz.zalnevia.magent.sql.SQLiteDateTime;
import cz.zalnevia.magent.sync.SyncImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Host fragment. Its tabs share its data through the activity, and it receives activity results
 * through onResult, which the signature picker and both client pickers use.
 */
public class FragmentOrderDetail extends FragmentViewPagerIndicatorBase.FragmentDetailTabs implements ActivityResultReceiver {

    /**
     * Header tab of the order. Each cell is bound to one tblOrder column, and every list or date
     * pick is handed to the matching Order change method.
     */
    public static class FragmentInvoice extends FragmentDetailTableLayout {

        public FragmentInvoice() {
            // The spec is split by semicolons into cells. The first colon field of each cell is
            // the tag that getCell and hasTag look up, so renaming a tag here also means changing
            // those lookups. The discount and payment queries add a row with a null _id, so the
            // field can be cleared. With priority -1 the empty payment row sorts before every real
            // type, whose priority defaults to 0. The empty discount row has coefficient 0 and is
            // ordered among the discounts by their coefficients.
            super("list_IDOrderType:Typ:IDOrderType:Typ dokladu:SELECT IDOrderType AS _id,IDOrderType AS Name FROM tblOrderType;" +
                    "editro_id_order:Číslo:IDOrder;" +
                    "edit:Reference:IDReference;" +
                    "datero_IssueDate:Vystaveno:IssueDate;" +
                    "date_VATDate:DUZP:VATDate;" +
                    "list_IDPriceList:Ceník:IDPriceList:Vyberte ceník:SELECT IDPriceList AS _id, Name FROM tblPriceList WHERE IDType in ('P','U');" +
                    "date_PriceDate:Datum ceny:PriceDate;" +
                    "list_IDDiscount:Sleva:IDDiscount:Vyberte slevu:SELECT IDPriceList AS _id, Name, Coefficient FROM tblPriceList WHERE IDType='D' UNION SELECT null AS _id, '(žádný)' AS Name, 0 ORDER BY Coefficient;" +
                    "list_IDPaymentType:Platba:IDPaymentType:Vyberte typ platby:SELECT IDPaymentType AS _id, Name, COALESCE(Priority,0) AS Priority FROM tblPaymentType UNION " +
                            "SELECT null AS _id, '(žádný)' AS Name,-1 ORDER BY Priority,Name;" +
                            "date_DueDate:Splatnost:DueDate;" +
                    "list_IDDeliveryType:Doprava:IDDeliveryType:Způsob dopravy:SELECT IDDeliveryType AS _id, Name FROM tblDeliveryType;" +
                    "date_DeliveryDate:Datum:DeliveryDate;" +
                    "list_IDDistrType:Distribuce:IDDistrType:Distribuce:SELECT IDDistrType AS _id, Name FROM tblDistrType;" +
                    "list_IDCCenter:Středisko:IDCCenter:Středisko:SELECT IDCCenter AS _id, Name FROM tblCostCenter;");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // The cells exist from here on (the Kotlin base calls initFragmentData from onCreate);
            // a pick in a list or a date reaches onItemSelected through the cell's after-change block.
            updateUI();
            // Only list and date cells are hooked. The text cells (reference, order number) need
            // no cross-field reaction.
            for (Object cell : mCells) {
                if (cell instanceof FragmentDetailBase.CellList || cell instanceof FragmentDetailBase.CellDate) {
                    ((FragmentDetailBase.CellBase) cell).afterChanged((c, v) -> {
                        // onItemSelected uses only the source cell's tag, so the adapter arguments
                        // can be null and -1 here.
                        onItemSelected((FragmentDetailBase.CellBase) c, null, null, -1, -1);
                        return false;
                    });
                }
            }
            return view;
        }

        /**
         * Dialogs in this tab are built on this activity.
         */
        public AppCompatActivity getAppCompatActivity() {
            return FragmentBaseKt.appCompatActivityOf(this);
        }

        // Tabs of FragmentOrderDetail have no parent fragment (its pager uses the activity's fragment
        // manager); they share its data set through the activity. In a Kotlin pager the parent's is used.
        @Override
        public Class getMDataClass() {
            return getParentFragment() == null ? MADataSetLiveData.class : null;
        }

        /**
         * Locks or unlocks the header lists according to the current order type's flags.
         * Distribution is also locked when the type charges no distribution fee. The method does
         * nothing until mOrder exists.
         */
        void updateUI() {
            if (mOrder != null) {
                getCell("list_IDPriceList").setMfCellReadOnly(mOrder.mOrderType.disablePriceListChange());
                getCell("list_IDDiscount").setMfCellReadOnly(mOrder.mOrderType.disableDiscountChange());
                getCell("list_IDPaymentType").setMfCellReadOnly(mOrder.mOrderType.disablePaymentChange());
                getCell("list_IDDeliveryType").setMfCellReadOnly(mOrder.mOrderType.disableDeliveryChange());
                getCell("list_IDDistrType").setMfCellReadOnly(mOrder.mOrderType.disableDistributionChange() || mOrder.mOrderType.noDistributionFee());
            }
        }

        /**
         * Reloads every cell from the shared data set. Unless this is the initial load, the
         * payment list's query is rebuilt from mOrder.getPaymentQuery(), so its choices follow the
         * order as it is now, for example after a type or price list change.
         */
        public void updateData(boolean loading) {
            reloadContent(null);
            if (mOrder != null && !loading) {
                FragmentDetailBase.CellList cell = (FragmentDetailBase.CellList) getCell("list_IDPaymentType");
                if (cell != null)   {
                    cell.setQuery(mOrder.getPaymentQuery(), null);
                }
            }
        }

        /**
         * Dispatches on the tag of the cell that changed. The list tags are tested first. Every
         * other tag starting with "date" falls to onDateChanged, which covers both "date_" and
         * "datero_" cells. updateUI and setEditable(true) run after every handler, including those
         * that returned early, so the locks and edit state always follow the latest pick.
         */
        public void onItemSelected(FragmentDetailBase.CellBase source, AdapterView<?> parent, View view, int position, long id) {
            if (source.hasTag("list_IDOrderType")) {
                onIDOrderTypeChanged((FragmentDetailBase.CellList) source);
            } else if (source.hasTag("list_IDPriceList")) {
                onIDPriceListChanged((FragmentDetailBase.CellList) source);
            } else if (source.hasTag("list_IDDiscount")) {
                onIDDiscountChanged((FragmentDetailBase.CellList) source);
            } else if (source.hasTag("list_IDPaymentType")) {
                onIDPaymentTypeChanged((FragmentDetailBase.CellList) source);
            } else if (source.hasTag("list_IDDeliveryType")) {
                onIDDeliveryTypeChanged((FragmentDetailBase.CellList) source);
            } else if (source.hasTag("list_IDDistrType")) {
                onIDDistrTypeChanged((FragmentDetailBase.CellList) source);
            } else if (source.mTag.startsWith("date")) {
                onDateChanged((FragmentDetailBase.CellDate) source);
            }
            updateUI();
            setEditable(true);
        }

        /**
         * The title is refreshed before the equality test, so even re-picking the same type
         * updates it. Column 0 of the list cursor is the _id column of the type query.
         */
        void onIDOrderTypeChanged(FragmentDetailBase.CellList source) {
            setMTitle(mOrder.getTitle());
            String IDOrderType = source.getCursor().getString(0);
            if (Db.INSTANCE.equalsObjects(IDOrderType, mOrder.mIDOrderType)) {
                return;
            }
            // The new type is built for the order's client and checked in three steps: it is valid
            // (only tested for a non-null id), it is not read-only, and Order.changeType accepts
            // it. Each refusal shows an alert and puts the old type back into the cell, so the
            // cell and mOrder never disagree.
            OrderType ot = new OrderType(IDOrderType, mOrder.mIDClient);
            if (IDOrderType != null && !ot.isValid) {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                        setTitle(getMTitle()).
                        setMessage("Typ dokladu je neplatný").
                        setPositiveButton(android.R.string.ok, null).
                        create().show();
                source.setText(mOrder.mIDOrderType);
                return;
            }
            if (ot.isReadOnly()) {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                        setTitle(getMTitle()).
                        setMessage("Tento doklad není možné vystavit na PDA").
                        setPositiveButton(android.R.string.ok, null).
                        create().show();
                source.setText(mOrder.mIDOrderType);
                return;
            }
            if (!mOrder.changeType(getAppCompatActivity(), IDOrderType)) {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                        setTitle(getMTitle()).
                        setMessage("Změna typu dokladu se nezdařila").
                        setPositiveButton(android.R.string.ok, null).
                        create().show();
                source.setText(mOrder.mIDOrderType);
                return;
            }
            // A successful change reloads all cells and recomputes the locks, because updateUI
            // reads the new type's disable flags.
            updateData(false);
            updateUI();
            setEditable(true);
        }

        /**
         * Nothing happens when the price list is picked again. Otherwise the order is switched and
         * the cells are reloaded so they show what Order wrote.
         */
        private void onIDPriceListChanged(FragmentDetailBase.CellList source) {
            String IDPriceList = source.getCursor().getString(0);
            if (Db.INSTANCE.equalsObjects(IDPriceList, mOrder.mIDPriceList)) {
                return;
            }
            mOrder.changePriceList(IDPriceList, true);
            updateData(false);
        }

        /**
         * An order without lines takes the discount at once with the flag false, and no reload
         * follows. Once lines exist, the user is asked whether the discount should cover the whole
         * document. No passes false, yes passes true, and both reload the cells.
         */
        private void onIDDiscountChanged(FragmentDetailBase.CellList source) {
            final String IDDiscount = source.getCursor().getString(0);
            if (Db.INSTANCE.equalsObjects(IDDiscount, mOrder.mIDDiscount)) {
                return;
            }
            if (!mOrder.hasDetail()) {
                mOrder.changeDiscount(IDDiscount, false);
                return;
            }
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                    setTitle("Změna slevy").
                    setMessage("Chcete nastavit novou slevu pro celý doklad?").
                    setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mOrder.changeDiscount(IDDiscount, false);
                            updateData(false);
                        }
                    }).
                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mOrder.changeDiscount(IDDiscount, true);
                            updateData(false);
                        }
                    }).
                    create().show();
        }

        /**
         * Unlike the other lists, the payment cursor is guarded. A null or closed cursor counts as
         * a null payment type. A cursor positioned outside its rows is moved to the first row
         * before column 0 is read.
         */
        private void onIDPaymentTypeChanged(FragmentDetailBase.CellList source) {
            String IDPaymentType;

            if (source.getCursor() != null && !source.getCursor().isClosed()) {
                if (source.getCursor().isBeforeFirst() || source.getCursor().isAfterLast()) {
                    source.getCursor().moveToFirst();
                }
                IDPaymentType = source.getCursor().getString(0);
            } else {
                IDPaymentType = null;
            }

            // An unchanged payment type is ignored. A changed one is written to the order without
            // reloading the cells.
            if (Db.INSTANCE.equalsObjects(IDPaymentType, mOrder.mIDPaymentType)) {
                return;
            }

            mOrder.changePaymentType(IDPaymentType);
        }

        /**
         * Delivery type follows the same pattern: compare with the order, then change it without
         * reloading.
         */
        private void onIDDeliveryTypeChanged(FragmentDetailBase.CellList source) {
            String IDDeliveryType = source.getCursor().getString(0);
            if (Db.INSTANCE.equalsObjects(IDDeliveryType, mOrder.mIDDeliveryType)) {
                return;
            }

            mOrder.changeDeliveryType(IDDeliveryType);
        }

        /**
         * Distribution type follows the same pattern as delivery type.
         */
        private void onIDDistrTypeChanged(FragmentDetailBase.CellList source) {
            String IDDistrType = source.getCursor().getString(0);
            if (Db.INSTANCE.equalsObjects(IDDistrType, mOrder.mIDDistrType)) {
                return;
            }

            mOrder.changeDistrType(IDDistrType);
        }

        /**
         * Each branch compares the picked date with the order's current one and returns when they
         * are equal. setDates takes, in order: issue date, due date, delivery date, price date,
         * the recompute flag and VAT date. For example, a new VAT date is passed as the sixth
         * argument with every other argument null or false.
         */
        private void onDateChanged(FragmentDetailBase.CellDate source) {
            if (mOrder == null) {
                return;
            }
            if (source.hasTag("datero_IssueDate")) {
                if (mOrder.mIssueDate.equals(source.mDate)) {
                    return;
                }
                mOrder.setDates(source.mDate, null, null, null, false, null);
                updateData(false);
            } else if (source.hasTag("date_VATDate")) {
                if (mOrder.mVATDate.equals(source.mDate)) {
                    return;
                }
                mOrder.setDates(null, null, null, null, false, source.mDate);
                updateData(false);
            } else if (source.hasTag("date_PriceDate")) {
                if (mOrder.mPriceDate.equals(source.mDate)) {
                    return;
                }
                // An order type that does not allow price actions takes the new price date without
                // a question. Otherwise the user is asked whether to recompute prices, because the
                // price date decides which price actions are valid. Only yes passes true as the
                // recompute flag.
                if (mOrder.mOrderType.allowAction() == false) {
                    mOrder.setDates(null, null, null, source.mDate, false, null);
                    updateData(false);
                    return;
                }
                // The picked date is kept in a final local, so both dialog buttons use the value
                // chosen now.
                final SQLiteDateTime denDate = source.mDate;
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                        setTitle("Změna data ceny").
                        setMessage("Změna data ceny má vliv na platnost cenových akcí.\nChcete přepočítat ceny podle nového data?").
                        setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mOrder.setDates(null, null, null, denDate, false, null);
                                updateData(false);
                            }
                        }).
                        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mOrder.setDates(null, null, null, denDate, true, null);
                                updateData(false);
                            }
                        }).
                        create().show();
            } else if (source.hasTag("date_DueDate")) {
                if (mOrder.mDueDate.equals(source.mDate)) {
                    return;
                }
                mOrder.setDates(null, source.mDate, null, null, false, null);
                updateData(false);
            } else if (source.hasTag("date_DeliveryDate")) {
                if (mOrder.mDeliveryDate.equals(source.mDate)) {
                    return;
                }
                mOrder.setDates(null, null, source.mDate, null, false, null);
                updateData(false);
            } else {
                // Any other date tag is ignored.
                MAgentApp.Companion.nop();
            }
        }
    }

    /**
     * Read-only totals tab. The $…$ entries show columns of the loaded order row, and the SQL
     * entries compute sums for the same row. The first "Celkem" row adds the three VAT bases and
     * the three VAT amounts. The second adds the lines' total, their VAT and the rounding. The
     * last row counts the lines and sums OrderPcs, counting null as 0.
     */
    public static class FragmentSum extends FragmentDetailTableLayout {

        public FragmentSum() {
            super(
                    "text::Základ:DPH;" +
                    "text:Položky:$TotalDetail$:$TotalVATDetail$;" +
                    "text:Doprava:$DeliveryBase$:$DeliveryVAT$;" +
                    "text:Distribuce:$DistrBase$:$DistrVAT$;" +
                    "text:Sleva za platbu:$PaymentDiscount$%:;" +
                    "text_VAT1:DPH sazba 1%:$BaseVAT1$:$TotalVAT1$;" +
                    "text_VAT2:DPH sazba 2%:$BaseVAT2$:$TotalVAT2$;" +
                    "text_VAT3:DPH sazba 3%:$BaseVAT3$:$TotalVAT3$;" +
                    "text:Celkem:SELECT BaseVAT1+BaseVAT2+BaseVAT3 AS money2 FROM tblOrder WHERE sqlite_rowid=$sqlite_rowid$:" +
                             "SELECT TotalVAT1+TotalVAT2+TotalVAT3 AS money2 FROM tblOrder WHERE sqlite_rowid=$sqlite_rowid$;" +
                    "text:Zaokrouhlení:$TotalRounding$:;" +
                    "text:Celkem:SELECT TotalDetail+TotalVATDetail+TotalRounding AS money2 FROM tblOrder WHERE sqlite_rowid=$sqlite_rowid$;" +
                    "text:Sleva/akce:$TotalDiscount$:$TotalAction$;" +
                    "text:Položek/Množství:SELECT count(*) FROM tblOrderDetail WHERE IDOrder=$IDOrder$:" +
                    "SELECT sum(COALESCE(OrderPcs,0)) FROM tblOrderDetail WHERE IDOrder=$IDOrder$;"
                    );
            // The totals cannot be edited.
            setMfEnabled(false);
        }

        // As FragmentInvoice.
        @Override
        public Class getMDataClass() {
            return getParentFragment() == null ? MADataSetLiveData.class : null;
        }

        // The cells fill themselves from the loaded row; the labels follow each load.
        @Override
        public void onChanged(MATaskState value) {
            super.onChanged(value);
            updateData(false);
        }

        public void updateData(boolean fSourceChanged) {
            // Nothing is filled until the order row is loaded and an order exists. The VAT row
            // labels then show the order's three VAT rates.
            if (((MADataSet) getMData()).get(null) != null && mOrder != null) {
                // The three VAT row labels are rebuilt from the order's rate 1, 2 and 3. For
                // example, a rate whose percent formats as 21 gives "DPH 21%".
                DaoVat vat = mOrder.getVAT(1);
                setCellName("text_VAT1", "DPH " + Utils.INSTANCE.formatNumberUI(vat.getMPercentVAT()) + "%");
                vat = mOrder.getVAT(2);
                setCellName("text_VAT2", "DPH " + Utils.INSTANCE.formatNumberUI(vat.getMPercentVAT()) + "%");
                vat = mOrder.getVAT(3);
                setCellName("text_VAT3", "DPH " + Utils.INSTANCE.formatNumberUI(vat.getMPercentVAT()) + "%");

                // value columns get half of the screen width left by the widest label, at most 250 px
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The widths are measured 20 ms after the call, once the label views have
                        // been laid out. Before layout getWidth returns 0.
                        if (mCells.size() > 1) {
                            try {
                                AppCompatActivity activity = FragmentBaseKt.appCompatActivityOf(FragmentSum.this);
                                if (activity == null) {
                                    return;
                                }
                                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                                Display d = wm.getDefaultDisplay();
                                Point size = new Point();
                                d.getSize(size);
                                int maxWidth = 0;
                                for (Object cell : mCells) {
                                    // The first view of each cell is its label. The widest label
                                    // decides how much room is left for the value columns.
                                    int i = ((View) ((FragmentDetailBase.CellText) cell).mViews.get(0)).getWidth();
                                    if (i > maxWidth) {
                                        maxWidth = i;
                                    }
                                }
                                // For example, a 1080 px screen with a 400 px widest label gives
                                // (1080-400)/2 = 340, which is capped to 250 px.
                                size.x -= maxWidth;
                                size.x /= 2;
                                if (size.x > 250) {
                                    size.x = 250;
                                }
                                // Only the first cell's two value views get the width.
                                FragmentDetailBase.CellText cellRef = (FragmentDetailBase.CellText) mCells.get(0);
                                ((TextView)cellRef.mViews.get(1)).setWidth(size.x);
                                ((TextView)cellRef.mViews.get(2)).setWidth(size.x);
                            } catch (Exception ex) {
                                // Any failure in the measuring, for example a cell that is not a
                                // text cell, is logged and the widths stay as they were.
                                LOG.INSTANCE.e(this, ex);
                            }
                        }
                    }
                }, 20);
            }
        }
    }

    /**
     * Customer tab: the delivery and billing client ids, each followed by a five-line read-only
     * address built from tblClient. COALESCE drops a missing part together with its separator:
     * Name "A", no street, ZIP "123" and City "X" give "A\n123 X". The transfer client is chosen
     * through the ClientListAll lookup.
     */
    public static class FragmentCustomer  extends FragmentDetailLinearLayout {

        public FragmentCustomer() {
            super("editro:Dodací adresa ID:IDClient;" +
                    "edit:Dodací adresa:IDClient::lines 5,ro:SELECT COALESCE(Name||'\n','')||COALESCE(Street||'\n','')||COALESCE(ZIP||' ','')||COALESCE(City,'') FROM tblClient WHERE IDClient=?;" +
                    "editro:Fakturační adresa ID:IDParent;" +
                    "edit:Fakturační adresa:IDParent::lines 5,ro:SELECT COALESCE(Name||'\n','')||COALESCE(Street||'\n','')||COALESCE(ZIP||' ','')||COALESCE(City,'') FROM tblClient WHERE IDClient=?;" +
                    "lookupchk:Transfer:IDClientTransfer:SELECT Name AS Name FROM tblClient WHERE IDClient=?:ClientListAll;");
        }

        // As FragmentInvoice.
        @Override
        public Class getMDataClass() {
            return getParentFragment() == null ? MADataSetLiveData.class : null;
        }
    }

    /**
     * Line list tab. It queries tblOrderDetail for the order and the line type given in the
     * arguments, and adds, duplicates, edits, deletes, scans and reprices lines through mOrder.
     */
    public static class FragmentDetail extends FragmentListBase implements ActivityResultReceiver {

        /**
         * Argument key holding the line IDType. doInBackground binds it as the second query
         * parameter, and onAddEdit passes it on.
         */
        public static final String ORDER_DETAIL_TYPE = "order_detail_type";
        public static final String ORDER_DETAIL_LOADER_PREFIX = "order_detail_loader_prefix";
        private static final String table_name = "tblOrderDetail";
        /**
         * Filter choices. Each entry gives a label, the column it filters and a query producing
         * _id and _row1. The VAT entry lists only the rates that some product uses.
         */
        final static String filter = 		"Skupina1:p.Group1:SELECT IDGroup AS _id,Name AS _row1 FROM tblProductGroup1;" +
                "Skupina2:p.Group2:SELECT IDGroup AS _id,Name AS _row1 FROM tblProductGroup2;" +
                "Skupina3:p.Group3:SELECT IDGroup AS _id,Name AS _row1 FROM tblProductGroup3;" +
                "Skupina4:p.Group4:SELECT IDGroup AS _id,Name AS _row1 FROM tblProductGroup4;" +
                "DPH:d.IDVAT:SELECT distinct v.IDVAT AS _id,v.PercentVAT||' '||v.Comment AS _row1 FROM tblVat v inner join tblProduct p ON p.IDVAT=v.IDVAT;";
        /**
         * Searching covers the product id and the product name.
         */
        final static String search = "d.IDProduct;p.Name";
        /**
         * Shared by the list and FragmentOrderDetailFilter, and stored as mPersistentKey.
         */
        final static String key = "order_detail";
        /**
         * _orderState is 2 for lines without an item (IDItem) and -1 otherwise. _color takes the
         * first matching case: a price action, then a non-zero action price, then zero pieces,
         * then a zero unit price without an action price, then a zero base. For example, a line
         * with no action and OrderPcs 0 gets the third colour even if its price is also zero. The
         * batch and expiry part of _row2 is chosen when the class is initialised, because this is
         * a static final field, so changing the batch setting later does not change it. The two ?
         * parameters are the order id and the line type.
         */
        private static final String query =
                "SELECT d.sqlite_rowid AS _id,\n" +
                        "CASE WHEN d.IDItem is null THEN 2 ELSE -1 END AS _orderState,\n" +
                        "CASE WHEN d.IDAction IS NOT NULL THEN 'blue' WHEN COALESCE(d.ActionPrice,0)<>0 AND COALESCE(d.ActionPrice,0)<>'' THEN '#FF0094FF' " +
                            "WHEN d.OrderPcs = 0 THEN '#FFFF6A00' WHEN d.UnitPrice=0 AND COALESCE(d.ActionPrice,0)=0 THEN 'red' WHEN d.BaseVoVAT = 0 THEN '#FFFFD800' ELSE NULL END AS _color," +
                        "COALESCE('#' || d.Line || ' - ','') || p.Name AS _row1,d.IDProduct AS _row3,d.OrderPcs || COALESCE(' '||d.Packaging,'') || ' x $FormatMoneyN(UPrice)' || "+
                            (ActivitySettings.PreferenceFragmentPricing.Companion.getAppUseBatches() ? "ifnull('\nŠarže: '||d.IDItem,'')||ifnull('\nExp: '||strftime($DATEFMT$,d.Expiration),'')||" : "") +
                            "COALESCE('\nsleva:' || COALESCE(di.Name,d.IDDiscount),'') || COALESCE('\n' || d.Comment,'') AS _row2," +
                        "'Základ:\u00A0$FormatMoneyN(BaseVAT)$BREAK(500)' || 'DPH:\u00A0$FormatMoneyN(TotalVAT)$BREAK(500)' || 'Celkem:\u00A0$FormatMoneyN(Total)' AS _row4," +
                        "COALESCE(d.ActionPrice,d.UnitPrice) AS UPrice, " +
                        "COALESCE(d.BaseVoVAT,0.0) AS BaseVAT," +
                        "COALESCE(d.TotalVAT,0.0) AS TotalVAT," +
                        "COALESCE(d.BaseVoVAT,0.0)+COALESCE(d.TotalVAT,0.0) AS Total " +
                        "FROM tblOrderDetail d\n" +
                        "LEFT JOIN tblProduct p ON d.IDProduct=p.IDProduct " +
                        "LEFT JOIN tblProductGroup1 g1 ON g1.IDGroup=p.Group1 " +
                        "LEFT JOIN tblProductGroup2 g2 ON g2.IDGroup=p.Group2 " +
                        "LEFT JOIN tblProductGroup3 g3 ON g3.IDGroup=p.Group3 " +
                        "LEFT JOIN tblProductGroup4 g4 ON g4.IDGroup=p.Group4 " +
                        "LEFT JOIN tblPriceList di ON di.IDPriceList=d.IDDiscount AND di.IDType='D'\n" +
                        "WHERE d.IDOrder=? and d.IDType=? $AND_EXP$";

        /**
         * Item id of the reprice-by-weight action added in onCreateActionMode.
         */
        public final int CMD_PRICE_WEIGHT = 100;
        /**
         * Commands offered by this tab. The constructor passes them to the base list.
         */
        static final int[] commands = 	{ MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_NEW, MAgentApp.CMD_NEW_MULTIPLE, MAgentApp.CMD_COPYSTOCK, MAgentApp.CMD_ONSTOCK, MAgentApp.CMD_SCAN };
        static final int commandsKMyl[] =	{ MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_NEW, MAgentApp.CMD_NEW_MULTIPLE, MAgentApp.CMD_COPYSTOCK,MAgentApp.CMD_ONSTOCK,MAgentApp.CMD_SCAN };

        static   String getOrderBy()   {
            return 	"Řádek:d.Line:(d.Line-1)/10:CAST(((d.Line-1)/10)*10+1 AS text)||'-'||CAST(((d.Line-1)/10+1)*10 AS text):asc::noDefaultGroup;" +
                    "Název:p.Name,d.IDProduct:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):::noDefaultGroup;" +
                    (Cfg.INSTANCE.getBoolean("app_idproduct_numeric") ?
                    "ID Produktu:cast(d.IDProduct as Integer),p.Name:d.IDProduct:d.IDProduct:::noDefaultGroup;" : "ID Produktu:d.IDProduct,p.Name:d.IDProduct:d.IDProduct:::noDefaultGroup;")+
                    "Skupina1:g1.Name,p.Name,d.IDProduct:g1.Name:g1.Name:::noDefaultGroup;" +
                    "Skupina2:g2.Name,p.Name,d.IDProduct:g2.Name:g2.Name:::noDefaultGroup;" +
                    "Skupina3:g3.Name,p.Name,d.IDProduct:g3.Name:g3.Name:::noDefaultGroup;" +
                    "Skupina4:g4.Name,p.Name,d.IDProduct:g4.Name:g4.Name:::noDefaultGroup;"
                    ;
        }

        /**
         * Toggled by CMD_ONSTOCK and shown as that menu item's checked state.
         */
        boolean mfOnStock = true;

        /**
         * Opens the line editor for each line of the list in turn; the finalizer runs after the
         * last editor has closed.
         */
        public static void startForDetailSqlidList(final AppCompatActivity activity, final List<Long> sqlids, final Function0<Unit> finalizer) {
            // An empty list runs the finalizer at once. Otherwise the editor for the first rowid
            // opens, and its result callback recurses on the rest whatever resultCode it gets. For
            // example, [5, 8] edits 5, then 8, then runs the finalizer. subList is a view of the
            // caller's list, so that list must not change until the chain ends.
            if (sqlids.isEmpty()) {
                finalizer.invoke();
                return;
            }
            ActivityFragmentHost.Companion.startActivityForResult(activity, FragmentOrderDetailEdit.class, sqlids.get(0), (resultCode, data) -> {
                startForDetailSqlidList(activity, sqlids.subList(1, sqlids.size()), finalizer);
                return Unit.INSTANCE;
            });
        }

        /**
         * The query controller gets the table, query, search columns, key, filters, sort choices
         * and filter fragment class. Tapping a line opens mCtxDetailEditor, adding opens
         * mCtxAppendEditor, and mfLongClickable enables the duplicate/delete popup.
         */
        public FragmentDetail() {
            super(commands);
            mQueryController = new QueryController(this, table_name, query, search, key, filter, getOrderBy(),
                FragmentOrderDetailFilter.class);

            mCtxDetailEditor = FragmentOrderDetailEditNewJava.class;
            mCtxAppendEditor = FragmentOrderDetailAdd.class;
            mLoaderPrefix = ORDER_DETAIL_LOADER_PREFIX;
            mPersistentKey = key;
            mfLongClickable = true;
        }

        @Override
        public boolean isListenerActive() {
            return super.isListenerActive();
        }

        /**
         * Without an order every command is off. Adding, deleting and scanning need an editable
         * order. Copying stock needs the order's stock to exist and its IDStock to be found in
         * tblStock. The catalogue needs an editable order and the EnableCatalogue option set.
         * Every other command is left to the base class.
         */
        @Override
        public boolean isActionEnabled(int CommandID) {
            if (mOrder == null) {
                return false;
            }
            switch (CommandID) {
                case MAgentApp.CMD_NEW:
                case MAgentApp.CMD_NEW_MULTIPLE:
                case MAgentApp.CMD_DELETE:
                case MAgentApp.CMD_SCAN:
                    return mOrder.isEditable();
                case MAgentApp.CMD_COPYSTOCK:
                    return mOrder != null && mOrder.mStock != null && mOrder.mStock.getExists() && mOrder.mStock.getMIDStock() != null &&
                        Db.INSTANCE.fetchIntNotNull("select count(*) from tblStock where IDStock=?",mOrder.mStock.getMIDStock())>0;
                case MAgentApp.CMD_CATALOGUE:
                    return mOrder.isEditable() && !EtcKt.isnull(Options.INSTANCE.getInt("Forms\\form_order_detail\\EnableCatalogue"));
            }
            return super.isActionEnabled(CommandID);

        }

        /**
         * On a read-only order a long press keeps the base behaviour. Otherwise a popup offers
         * duplicate (1) and delete (2). Duplicating looks up the line by its rowid (the list's
         * _id), copies it, updates the order totals and re-runs the list query. Delete hands the
         * original arguments to the base long-press handler.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (!mOrder.isEditable()) {
                return super.onItemLongClick(parent, view, position, id);
            }
            PopupMenu popup = new PopupMenu(getAppCompatActivity(), view);
            Menu menu = popup.getMenu();
            menu.add(0,1,0,"Duplikovat");
            menu.add(0,2,0,"Smazat");
            popup.setOnMenuItemClickListener((MenuItem item) -> {
                switch (item.getItemId()) {
                    case 1:
                        DaoOrderDetailJava detailJava = DaoOrderDetailJava.Companion.getForOrderSqlid(mOrder, id);
                        if (detailJava != null) {
                            detailJava.duplicate();
                            mOrder.updateTotals(true);
                            mTask.execute();
                        }
                        return true;
                    case 2:
                        super.onItemLongClick(parent, view, position, id);
                        break;
                }
                return true;
            });
            popup.show();
            return true;
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            // The on-stock item shows mfOnStock as its check mark. The query controller then
            // adjusts its own items.
            for(int i=0; i<menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                if (mi.getItemId() == MAgentApp.CMD_ONSTOCK) {
                    mi.setChecked(mfOnStock);
                }
            }
            mQueryController.onPrepareOptionsMenu(menu);
        }

        @Override
        public void onResume() {
            // mfExecuted is cleared before super.onResume and execute is called afterwards, so
            // that the list query runs again whenever the tab comes back, for example after a line
            // editor closes.
            mTask.mfExecuted = false;
            super.onResume();
            mTask.execute();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case MAgentApp.CMD_ONSTOCK:
                    // The on-stock toggle falls through to the base handler as well.
                    mfOnStock = !mfOnStock;
                    break;
                case MAgentApp.CMD_NEW_MULTIPLE:
                    onAddMultiple();
                    return true;
                case MAgentApp.CMD_COPYSTOCK:
                    onCopyStock();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private void onAddMultiple() {
        }

        private void onCopyStock() {
        }

        /**
         * Only request code 0 with data that has no action is handled here. Everything else goes
         * to the base class. The "id" extra is a list of Bundles, one per chosen product. Each
         * product is added in the background with its tblProduct pcsPerOrder, or 1 when that is
         * null. Progress is reported before the counter rises, so with three products the reports
         * are 0, 1 and 2 of 3. Totals are updated and all data requeried once, after the last
         * product.
         */
        @Override
        public void onResult(final int requestCode, final int resultCode, final Intent data, kotlin.jvm.functions.Function0<Unit> completion) {
            if (requestCode != 0 || data == null || data.getAction()!=null) {
                super.onResult(requestCode, resultCode, data, completion);
                return;
            }
            new SQLiteBackgroundTask<FragmentDetail>(this, mTask) {
                @Override
                protected Void doInBackground(Object... args)  {
                    ArrayList<Bundle> bundles = (ArrayList<Bundle>)args[0];
                    int n = bundles.size();
                    Order order = (Order) args[1];
                    int i = 0;
                    for (Bundle b : bundles) {
                        String IDProduct = b.getString("id");
                        String IDItem = b.getString("IDItem");
                        String Expiration = b.getString("Exp");
                        Double pcsPerOrder = Db.ifnull(
                                Db.INSTANCE.fetchDouble("select pcsPerOrder from tblProduct where IDProduct=?",IDProduct),1.);

                        order.addProductItem(IDProduct,null,pcsPerOrder,null,false,null,false,false);
                        publishProgress(i, n);
                        i++;
                    }
                    order.updateTotals(true);
                    Db.INSTANCE.requery(null);
                    return null;
                }
            }.execute(data.getSerializableExtra("id"),mOrder);
        }

        /**
         * A single deletion updates the order totals at once. When several lines are deleted, this
         * method leaves the totals alone.
         */
        @Override
        public void onItemDelete(Object id, boolean fMultiple) {
            DaoOrderDetailJava.Companion.deleteForOrderSqlid(mOrder, (Long) id);
            if (!fMultiple) {
                mOrder.updateTotals(true);
            }
        }

        /**
         * Scanning is refused while the fragment is in edit mode, because the document has not
         * been saved yet.
         */
        @Override
        public void onScannerData(String scannerData, String scannerError) {
            if (mfEditable) {
                MAgentApp.Companion.playSound(MAgentApp.Companion.getSnd_scan_not_found());
                Toast.makeText(getActivity(), "Doklad není uložen.", Toast.LENGTH_SHORT).show();
                return;
            }

            String Code = scannerData;
            String IDProduct=null, Batch=null, ProductionDate=null, DueDate=null, BestBefore=null, Expiration=null;

            // EAN128: identifier 01 carries the product code, 10 the batch, 11/12/15/17 dates as YYMMDD
            if ((scannerError != null) && scannerError.contains("EAN128")) {
                do {
                    // Example: "01" + "00012345678905" + "10ABC". Identifier 01 takes 14
                    // characters and strips leading zeros, giving IDProduct "12345678905". The
                    // rest, "10ABC", gives Batch "ABC". A batch (10) or an unknown identifier
                    // consumes everything after it, so it ends the parse.
                    String identifier = Code.substring(0,2);
                    String code = Code.substring(2);
                    // The loop stops when an identifier has nothing after it.
                    if (EtcKt.isnull(code)) {
                        break;
                    }
                    int i;
                    switch (identifier) {
                        case "01":
                            IDProduct = code.substring(0,14);
                            while (IDProduct.startsWith("0")) {
                                IDProduct = IDProduct.substring(1);
                            }
                            i = 14;
                            break;
                        case "10":
                            Batch = code;
                            i = code.length();
                            break;
                        case "11":
                            ProductionDate = code.substring(0,6);
                            i = 6;
                            break;
                        case "12":
                            DueDate = code.substring(0,6);
                            i = 6;
                            break;
                        case "15":
                            BestBefore = code.substring(0,6);
                            i = 6;
                            break;
                        case "17":
                            Expiration = code.substring(0,6);
                            i = 6;
                            break;
                        default:
                            i = code.length();
                            break;
                    }
                    Code = code.substring(i);
                } while (Code.length() > 0);

            }

            // The order's product type and product list filters are appended to both lookups, so
            // only products allowed on this order can be found.
            String sqlpart = mOrder.getProductTypeFilter() + mOrder.getProductListFilter();
            // The scanned value is first looked up as a barcode in tblBarCode. The product code
            // parsed from EAN128 is used when there is one, otherwise the raw scan.
            Bundle b = Db.INSTANCE.fetchBundle("SELECT p.IDProduct, p.Packaging, b.Pcs, p.AddOrderPcs\n" +
                    "FROM tblBarCode b INNER JOIN tblProduct p ON p.IDProduct=b.IDProduct WHERE b.Code=? " + sqlpart,
                    EtcKt.ifnull(IDProduct, scannerData));
            // The fallback matches tblProduct.Code. This query returns neither Packaging nor Pcs,
            // so the quantity comes from AddOrderPcs.
            if (b == null) {
                b = Db.INSTANCE.fetchBundle(
                        "SELECT p.IDProduct, p.AddOrderPcs FROM tblProduct p WHERE p.Code=? " + sqlpart,
                        EtcKt.ifnull(IDProduct, scannerData));
            }
            if (b == null) {
                MAgentApp.Companion.playSound(MAgentApp.Companion.getSnd_scan_not_found());
                Toast.makeText(getActivity(), "Čárový kód " + scannerData + " nenalezen.", Toast.LENGTH_SHORT).show();
                return;
            }
            IDProduct = b.getString("IDProduct");
            String Packaging = b.getString("Packaging");
            if (EtcKt.isnull(IDProduct)) {
                return;
            }
            DaoProduct product = DaoProduct.Companion.forIdProduct(IDProduct);
            if (product == null) {
                return;
            }
            // The quantity is the barcode's Pcs, else the product's AddOrderPcs, else 1. Each
            // fallback is taken when isnull reports the previous value as empty.
            Double pcs = b.getDouble("Pcs");
            if (EtcKt.isnull(pcs)) {
                pcs = b.getDouble("AddOrderPcs");
            }
            if (EtcKt.isnull(pcs)) {
                pcs = 1.;
            }

            // When stock does not cover the quantity and the order type requires ordered to equal
            // delivered, the line is refused with an alert showing the requested and available
            // amounts. Otherwise the user may add it anyway: yes adds the scanned quantity with
            // the order's discount, selects the new line, updates totals and reloads the list.
            if (!mOrder.checkStock(IDProduct,null,null,pcs,0L)) {
                final Double maxQuantity = mOrder.getAvailableStockPcs(IDProduct, null, 0L);

                if (mOrder.mOrderType.orderPcsEqualsDelivered()) {
                    MAgentApp.Companion.playSound(MAgentApp.Companion.getSnd_restrict());
                    new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                            setTitle("Nelze přidat " + product.getMName() + " do dokladu!").
                            setMessage("Požadované množství "+Utils.INSTANCE.formatNumberUI(pcs)+" není skladem "+ Utils.INSTANCE.formatNumberUI(maxQuantity)+"!").
                            setPositiveButton(android.R.string.ok, null).
                            create().show();
                    return;
                }

                MAgentApp.Companion.playSound(MAgentApp.Companion.getSnd_attention());
                final Double pcsF = pcs;
                final String IDProductF=IDProduct;
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                        setTitle("Nelze přidat " + product.getMName() + " do dokladu!").
                        setMessage("Požadované množství "+Utils.INSTANCE.formatNumberUI(pcs)+" není skladem. " +
                                "Chcete snížit dodané množství dle aktuálního stavu skladu "+ Utils.INSTANCE.formatNumberUI(maxQuantity)+ "?").
                        setNegativeButton(R.string.no, null).
                        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                long sqlid = mOrder.addProduct(IDProductF,pcsF,null,
                                        false, mOrder.mIDDiscount,true);
                                setSelectionByID(sqlid);
                                mOrder.updateTotals(true);
                                mTask.execute();
                            }
                        }).
                        create().show();
                return;
            }

            MAgentApp.Companion.playSound(MAgentApp.Companion.getSnd_scan_ok());

            // The line's date is the first one found of best-before, expiration, due and
            // production date.
            String DateCode = Db.ifnull(BestBefore, Expiration, DueDate, ProductionDate);
            if (!EtcKt.isnull(Batch) || !EtcKt.isnull(DateCode)) {
                SQLiteDateTime dtExpiration = null;
                // A six-character code is read as YYMMDD: the first two digits plus 2000 give the
                // year, the next two the month, the last two the day. A code of any other length
                // leaves the line without a date.
                if (!EtcKt.isnull(DateCode) && DateCode.length()==6) {
                    dtExpiration = new SQLiteDateTime();
                    dtExpiration.setMYear(Integer.valueOf(DateCode.substring(0,2)) + 2000);
                    dtExpiration.setMMonth(Integer.valueOf(DateCode.substring(2,4)));
                    dtExpiration.setMDay(Integer.valueOf(DateCode.substring(4,6)));
                    dtExpiration.setDateValid(true);
                }
                // With a batch or a date, setProductItemPcs gets exactly 1 piece, not the quantity
                // computed above. The new line is selected and the totals updated only when a line
                // comes back.
                DaoOrderDetailJava detail_follow = DaoOrderDetailJava.Companion.setProductItemPcs(mOrder,null, IDProduct, Packaging, Batch, dtExpiration,1.,true);
                if (detail_follow != null) {
                    setSelectionByID(detail_follow.getMSqlid());
                    mOrder.updateTotals(true);
                }
            }

            else {
                // Vytvori novou polozku dokladu
                long sqlid = mOrder.addProduct(IDProduct, pcs, null, false, null, true);
                // A rowid of 0 means addProduct added nothing, which is reported as no more items
                // in stock.
                if (0 == sqlid) {
                    Toast.makeText(getActivity(), "Další položky již nejsou skladem", Toast.LENGTH_SHORT).show();
                }
                else {
                    mSelectedID = sqlid;
                    mOrder.updateTotals(true);
                }
            }
            // Every path that reaches this point re-runs the list query, including one where no
            // line was added.
            mTask.execute();
        }

        /**
         * Nothing is queried until the order has an IDOrder. For orders whose type has stock
         * operation 'V', every "Základ" in the query becomes "Rozdíl". That text occurs only in
         * the _row4 label. setQuery runs on each load because the text can differ between orders.
         */
        @Override
        public Cursor doInBackground(Object... args) {
            Cursor c = null;
            if (mOrder != null && mOrder.mIDOrder != null) {
                String query_ = (mOrder != null && mOrder.mOrderType != null && mOrder.mOrderType.getStockOperationType() == 'V') ?
                        query.replace("Základ", "Rozdíl") : query;
                String m_IDOrderType = mArgs.getString(ORDER_DETAIL_TYPE);
                mQueryController.setQuery(query_);
                c = mQueryController.executeQuery(mOrder.mIDOrder,m_IDOrderType);
            }
            return c;
        }

        /**
         * Filter screen for this list. It uses the same key, search columns and filter spec as the
         * list.
         */
        static public class FragmentOrderDetailFilter extends QueryController.FragmentFilter {
            public FragmentOrderDetailFilter() {
                super(key,search,filter);
            }
        }

        /**
         * New or edited lines need a valid order type, and either a valid price list or an order
         * type that allows price changes. Each failure shows its own alert and returns false.
         */
        private boolean CheckNewItems()  {
            if (mOrder.mOrderType.isValid == false) {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                        setTitle("Nelze přidávat položky do dokladu").
                        setMessage("Není vybrán typ dokladu!").
                        setPositiveButton(android.R.string.ok, null).
                        create().show();
                return false;
            }
            if (mOrder.mPriceList.isValid() == false && mOrder.mOrderType.allowPriceChange() == false) {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                        setTitle("Nelze přidávat položky do dokladu").
                        setMessage("Není vybrán ceník!").
                        setPositiveButton(android.R.string.ok, null).
                        create().show();
                return false;
            }
            return true;
        }

        /**
         * Opens the product entry screen with the order's client, price list and stock, and adds
         * the line type taken from this tab's arguments.
         */
        private void onAddEdit() {
            String IDOrderType = mArgs.getString(ORDER_DETAIL_TYPE);
            boolean fOnStock = Cfg.INSTANCE.getBoolean("app_show_products_only_from_price_list", true);
            Bundle args = FragmentOrderEditJava.Companion.buildArgs(
                    mOrder.mIDClient,
                    mOrder.mPriceList.getMIDPriceList(),
                    mOrder.mStock.getMIDStock(),
                    false);
            args.putString(ORDER_DETAIL_TYPE, IDOrderType);

            ActivityFragmentHost.Companion.startActivity(getAppCompatActivity(), FragmentOrderEditJava.class, args);
        }

        /**
         * The incoming args are replaced. getBundleLong on mTaskDetail builds a fresh Bundle
         * carrying sqlite_rowid under _ARGL_sqlidOrder. The editor is then told whether the order
         * is read-only and which stock it uses.
         */
        @Override
        public void onItemEdit(int position, long id, Bundle args) {
            if (!CheckNewItems()) {
                return;
            }
            args = mTaskDetail.getBundleLong(null,"sqlite_rowid","_ARGL_sqlidOrder");
            args.putBoolean("read_only", !mOrder.isEditable());
            args.putString("_ARGS_IDStock", mOrder.mStock.getMIDStock());
            super.onItemEdit(position, id, args);
        }

        @Override
        protected void onBindView(View view, android.content.Context context, Cursor cursor) {
            super.onBindView(view, context, cursor);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // A second action mode is refused while another one is active. The reprice item is
            // added only when the PricePerWeight option is set.
            if (mActionMode != null && mActionMode != mode) {
                return false;
            }
            super.onCreateActionMode(mode, menu);
            if (!EtcKt.isnull(Options.INSTANCE.getInt("Forms\\form_order_detail\\PricePerWeight"))) {
                menu.add(0,CMD_PRICE_WEIGHT,0,"Přecenit").
                        setIcon(MAgentApp.isThemeLight ? R.drawable.balance_light : R.drawable.balance_dark).
                        setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Clicks from any action mode other than the current one are ignored.
            if (mActionMode != mode) {
                return false;
            }
            // Actions run only while this tab is resumed. Otherwise an alert asks the user to go
            // back to the edited tab.
            if (!isResumed()) {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                        setTitle("Operace se nezdařila").
                        setMessage("Vraťte se na editovanou záložku!").
                        setPositiveButton(android.R.string.ok, null).
                        create().show();
                return false;
            }
            // The item id is kept in mActionItemId before it is handled.
            mActionItemId = item.getItemId();
            switch (mActionItemId) {
                case CMD_PRICE_WEIGHT:
                    // With nothing checked, the reprice item falls through to the base handler.
                    if (getCheckedCount()==0) {
                        break;
                    }
                    final EditText input = new EditText(getActivity());
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // The input starts with the current average price per gram of the chosen
                    // lines, when there is one.
                    Double pricePerWeight = getPricePerWeight();
                    if (pricePerWeight!=null) {
                        input.setText(Utils.INSTANCE.formatMoneyUI(pricePerWeight));
                    }
                    new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                            setView(input).
                            setTitle("Přecenit zboží").
                            setMessage("Zadejte cenu za gram:").
                            setNegativeButton("Zrušit", null).
                            setPositiveButton("Přecenit", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String s = input.getText().toString();
                                    // An empty input leaves the prices as they are. Either way,
                                    // confirming ends the action mode.
                                    if (s.length() > 0) {
                                        Double cena = Str.INSTANCE.getDouble(s);
                                        setPricePerWeight(cena);
                                    }
                                    mActionMode.finish();
                                }
                            }).
                            create().show();
                    // Returning here keeps the base handler from seeing the reprice item.
                    return false;
            }

            return super.onActionItemClicked(mode,item);
        }

        /**
         * Average price per gram over lines whose product has WeightPerUnit > 0: the sum of price
         * × pieces divided by the sum of WeightPerUnit × 1000 × pieces. The action price is used
         * when it is non-zero, else the unit price. For example, price 50, 2 pieces and
         * WeightPerUnit 0.25 give 100 / 500 = 0.2. With check-all the whole order is used.
         */
        Double getPricePerWeight() {
            if (mCheckedItems==null) {
                return null;
            }
            if (mfCheckAll) {
                return Db.INSTANCE.fetchDouble("SELECT SUM(CASE WHEN d.ActionPrice<>0 THEN d.ActionPrice ELSE d.UnitPrice END * d.OrderPcs) " +
                        "/ SUM(COALESCE(p.WeightPerUnit*1000,1)*d.OrderPcs) " +
                        "FROM tblOrderDetail d INNER JOIN tblProduct p ON p.IDProduct=d.IDProduct AND COALESCE(p.WeightPerUnit,0)>0 " +
                        "WHERE d.IDOrder=?",mOrder.mIDOrder);
            }
            // The rowids of the checked lines are joined with ", " and closed with -1. Checked
            // {12, 15} gives "IN (12, 15,  -1)", and an empty selection gives "IN ( -1)".
            String ids = "";
            for(Object o : mCheckedItems.keySet()) {
                if (!Boolean.TRUE.equals(mCheckedItems.get(o))) {
                    continue;
                }
                ids += o.toString() +", ";
            }
            return Db.INSTANCE.fetchDouble("SELECT SUM(CASE WHEN d.ActionPrice<>0 THEN d.ActionPrice ELSE d.UnitPrice END * d.OrderPcs) " +
                    "/ SUM(COALESCE(p.WeightPerUnit*1000,1)*d.OrderPcs) " +
                    "FROM tblOrderDetail d INNER JOIN tblProduct p ON p.IDProduct=d.IDProduct AND COALESCE(p.WeightPerUnit,0)>0 " +
                    "WHERE d.sqlite_rowid IN ("+ids+ " -1)");
        }

        /**
         * Reprices the checked lines, or every row of the list cursor under check-all, in a
         * background task. Afterwards the order totals are updated and the order is saved, and
         * once the task has finished all data is requeried.
         */
        void setPricePerWeight(final double pricePerWeight) {
            if (mCheckedItems==null) {
                return;
            }
            SQLiteBackgroundTask<FragmentListBase> task = new SQLiteBackgroundTask<FragmentListBase>(this, mTask) {

                Boolean checkAll;
                HashMap<Object, Boolean> checkedItems;

                // An item missing from the map takes the check-all value.
                boolean isChecked(Object itemID) {
                    if (checkedItems != null) {
                        Boolean b = checkedItems.get(itemID);
                        if (b!=null) {
                            return (boolean)b;
                        }
                    }
                    return checkAll;
                }

                @Override
                protected Void doInBackground(Object... objects) {
                    int n = 0;
                    int i = 0;
                    Cursor cursor = (Cursor)objects[0];
                    checkedItems = (HashMap<Object, Boolean>)objects[1];
                    checkAll = (Boolean) objects[2];
                    if (checkAll) {
                        if (cursor != null && cursor.moveToFirst()) {
                            n = cursor.getCount();
                            i = 0;
                            do {
                                i++;
                                long sqlid;
                                sqlid = ((Number) Ext_CursorKt.getObject(cursor, "_id")).longValue();
                                // On the check-all path the third argument is true for every row
                                // but the last, because only the last row has i == n.
                                setItemPricePerWeight(pricePerWeight, sqlid, i < n);
                                publishProgress(i,n);
                            } while (cursor.moveToNext());
                        }
                    } else {
                        n = checkedItems.keySet().size();
                        i = 0;
                        for(Object itemID : checkedItems.keySet()) {
                            if (isChecked(itemID)) {
                                i++;
                                setItemPricePerWeight(pricePerWeight, ((Number) itemID).longValue(), i < n);
                                publishProgress(i,n);
                            }
                        }
                    }
                    if (cursor!= null) {
                        cursor.close();
                    }
                    mOrder.updateTotals(true);
                    mOrder.save();
                    return null;
                }
                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    Db.INSTANCE.requery(null);
                }

            };
            // The adapter is detached and its cursor handed to the task through swapCursor(null),
            // which returns the old cursor without closing it. The task closes it when it is done.
            SimpleCursorAdapter adapter = mAdapter;
            mAdapter = null;
            setListAdapter(null);
            task.execute(adapter.swapCursor(null),mCheckedItems,mfCheckAll);
            // Check-all is reset once its value has been handed to the task.
            mfCheckAll = false;
        }

        /**
         * The unit price is the price per gram times the unit weight times 1000. For example, 0.2
         * with WeightPerUnit 0.25 gives 50. Lines with no detail, no product or no weight are
         * skipped. The line is recomputed and written only when setUnitPrice reports a change.
         */
        void setItemPricePerWeight(double pricePerWeight, long itemID, boolean deferCommit) {
            DaoOrderDetailJava detail_follow = DaoOrderDetailJava.Companion.getForOrderSqlid(mOrder, itemID);
            if (detail_follow == null) {
                return;
            }
            DaoProduct product = detail_follow.getProduct();
            if (product==null) {
                return;
            }
            Double weightPerUnit = product.getMWeightPerUnit();
            if (EtcKt.isnull(weightPerUnit)) {
                return;
            }
            Double unitPrice = pricePerWeight * (weightPerUnit * 1000);

            if (detail_follow.setUnitPrice(unitPrice)) {
                detail_follow.updateSum();
                detail_follow.update();
            }
        }
    }

    /**
     * Rowid of an order to open once the current detail screen has released mOrder. 0 means none.
     */
    public static long sSqlidOfNewOrderToStart = 0;

    /**
     * Counts delayed retries in openPendingOrder. At 10 the pending order is opened even if mOrder
     * is still set.
     */
    static int pendingOrderRetry = 0;
    /**
     * Options key whose value onCreate copies into mPrintOptions.
     */
    public static final String ORDER_DETAIL_PRINT_OPTIONS = "Forms\\form_order_detail\\PrintOptions";
    /**
     * Argument flag. When true, back leaves without asking to close the order.
     */
    public static final String DO_NOT_ASK_FOR_CLOSE = "do_not_ask_for_close";
    public static final int CMD_ORDER_CLOSE = 1001;
    public static final int CMD_ORDER_CANCEL = 1002;
    public static final int CMD_ORDER_PRINT= 1003;
    public static final int CMD_ORDER_RECOMPUTE_PRICES = 1004;
    public static final int CMD_ORDER_DUPLICATE = 1005;
    public static final int CMD_ORDER_EMAIL = 1006;
    public static final int CMD_ORDER_PRINT_EET_RECEIPT = 1007;
    public static final int CMD_ORDER_CHANGE_STATE = 1008;
    public static final int CMD_CHANGE_CLIENT = 1009;

    String mPrintOptions;
    /**
     * Request codes for the two client pickers. They are routed back through onResult, which also
     * handles the signature code 43.
     */
    public static final int REQUEST_CODE_CLIENT_CHANGE = 69;
    public static final int REQUEST_CODE_PICK_CLIENT_FOR_DUPLICATE_ORDER = 42;
    /**
     * Shared by the host and all its tabs. Code that closes, deletes or leaves the screen sets it
     * to null so the next screen builds its own.
     */
    public static Order mOrder;

    public FragmentOrderDetail() {
        mTableName = "tblOrder";
    }

    /**
     * Returns true when an order is pending. While mOrder is still set, the check is repeated
     * every 842 ms, at most 10 times, which is about 8.4 s. After that, or once mOrder is null,
     * the order opens 690 ms later. The delayed run checks the rowid again and clears it after
     * starting, so the order opens once.
     */
    public static boolean openPendingOrder(final AppCompatActivity activity) {
        if (0 != sSqlidOfNewOrderToStart) {
            if (mOrder != null && pendingOrderRetry < 10) {
                new Handler().postDelayed(new Runnable()    {
                    @Override
                    public void run() {
                        openPendingOrder(activity);
                    }
                }, 842);
                pendingOrderRetry++;
            } else {
                new Handler().postDelayed(new Runnable()    {
                    @Override
                    public void run() {
                        if (sSqlidOfNewOrderToStart > 0) {
                            Bundle args = new Bundle();
                            args.putLong("sqlite_rowid", sSqlidOfNewOrderToStart);
                            ActivityFragmentHost.Companion.startActivity(activity, FragmentOrderDetail.class, args);
                            sSqlidOfNewOrderToStart = 0;
                        }
                    }
                }, 690);
            }
            return true;
        }
        return false;
    }

    /**
     * Picks the order type for a new order: the client's default, else the DefOrderType option.
     * Failing both, a single type in tblOrderType is used directly, and several are offered in a
     * dialog. When the table has no types, the order is created with the type found so far.
     */
    public static void openPendingOrder(final AppCompatActivity activity, final String IDClient, final String idVisit) {
        DaoClient client = DaoClient.Companion.forIdClient(IDClient);
        String IDOrderType = (client != null) ? client.getMDefOrderType() : null;
        if (EtcKt.isnull(IDOrderType)) {
            IDOrderType = Options.INSTANCE.getString("Forms\\form_order_detail\\DefOrderType");
        }
        if (EtcKt.isnull(IDOrderType)) {
            final ArrayList<String> orderTypeList = Db.INSTANCE.fetchStringArrayList("select IDOrderType from tblOrderType order by IDOrderType");

            if (orderTypeList!=null && orderTypeList.size()>0) {
                if (orderTypeList.size()==1) {
                    createNewOrderDetail(activity,IDClient,orderTypeList.get(0),idVisit);
                    return;
                }
                int i = -1;
                if (IDOrderType != null) {
                    for(String id : orderTypeList) {
                        if (Db.INSTANCE.equalsObjects(id,IDOrderType)) {
                            i = orderTypeList.indexOf(id);
                            break;
                        }
                    }
                }
                // The preselection falls back to the last chosen position, clamped to the list.
                // With 3 types and a saved 5 it is min(2, 5) = 2.
                if (i<0) {
                    i = Math.min(orderTypeList.size()-1,Cfg.INSTANCE.getInt("last_order_type",0));
                }
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity).
                        setTitle("Vyberte typ dokladu").
                        setSingleChoiceItems(orderTypeList.toArray(new String[orderTypeList.size()]), i, null).
                        setCancelable(false).
                        setNegativeButton("Zrušit", null).
                setPositiveButton("Vybrat", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog dlg = (AlertDialog)dialog;
                        // The saved value is a position in the list sorted by IDOrderType, not an
                        // id.
                        int i = dlg.getListView().getCheckedItemPosition();
                        String IDOrderType = orderTypeList.get(i);
                        Cfg.INSTANCE.putInt("last_order_type", i);
                        createNewOrderDetail(activity,IDClient,IDOrderType,idVisit);
                    }
                }).
                create().show();
                return;
            }
        }
        createNewOrderDetail(activity,IDClient,IDOrderType,idVisit);
    }

    /**
     * Creates the order row, then opens it. When the new row has no price list and 'P' price lists
     * exist, the user picks one first. Both lists are ordered by Name, so the picked position in
     * the "ID  Name" list indexes priceList directly. Cancel opens nothing and leaves the row as
     * createNew made it.
     */
    public static void createNewOrderDetail(final AppCompatActivity activity, String IDClient, String IDOrderType, final String idVisit) {
        final long sqlid_order = Order.createNew(IDClient,IDOrderType,idVisit);
        Bundle args = new Bundle();
        args.putLong("sqlite_rowid",sqlid_order);
        args.putString("_ARGS_IDClient", IDClient);
        String IDPriceList = Db.INSTANCE.fetchString("select IDPriceList from "+"tblOrder"+" where sqlite_rowid=?", EntityQuery.Companion.sqlidArgs(sqlid_order));
        final ArrayList<String> priceList = Db.INSTANCE.fetchStringArrayList("select IDPriceList from tblPriceList where IDType = 'P' order by Name");
        final ArrayList<String> priceListEx = Db.INSTANCE.fetchStringArrayList("select IDPriceList||'  '||Name from tblPriceList where IDType = 'P' order by Name");
        if (EtcKt.isnull(IDPriceList) && priceList!=null && priceList.size()>0) {
            int i = Math.min(priceList.size()-1,Cfg.INSTANCE.getInt("default_pricelist",0));
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity).
                    setTitle("Vyberte ceník").
                    setSingleChoiceItems(priceListEx.toArray(new String[priceListEx.size()]), i, null).
                    setCancelable(false).
                    setNegativeButton("Zrušit", null).
                    setPositiveButton("Vybrat", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlertDialog dlg = (AlertDialog)dialog;
                            int i = dlg.getListView().getCheckedItemPosition();
                            Cfg.INSTANCE.putInt("default_pricelist",i);

                            String IDPriceList = priceList.get(i);
                            ContentValues f = new ContentValues();
                            f.put("IDPriceList",IDPriceList);
                            Db.INSTANCE.update("tblOrder",f,"sqlite_rowid=?", EntityQuery.Companion.sqlidArgs(sqlid_order));
                            createNewOrderDetailAskForDeliveryDate(activity, args, sqlid_order);
                        }
                    }).
                    create().show();
        }
        else        {
            createNewOrderDetailAskForDeliveryDate(activity, args, sqlid_order);
        }
    }

    /**
     * Opens the detail screen with the prepared arguments.
     */
    public static void createNewOrderDetailAskForDeliveryDate(final AppCompatActivity activity, Bundle args, long sqlid_order) {
        ActivityFragmentHost.Companion.startActivity(activity, FragmentOrderDetail.class, args);
    }

    /**
     * Opens an order by rowid. doNotAskForClose skips the close prompt on back.
     */
    public static void startActivity(final AppCompatActivity activity, long sqlid, boolean doNotAskForClose) {
        Bundle args = new Bundle();
        args.putLong("sqlite_rowid",sqlid);
        args.putBoolean(DO_NOT_ASK_FOR_CLOSE, doNotAskForClose);
        ActivityFragmentHost.Companion.startActivity(activity,FragmentOrderDetail.class,args);
    }

    /**
     * Shortcut that keeps the close prompt.
     */
    public static void startFor(final AppCompatActivity activity, long sqlid) {
        startActivity(activity, sqlid, false);
    }

    /**
     * Same, taking the rowid from a DaoOrder.
     */
    public static void startFor(final AppCompatActivity activity, DaoOrder order) {
        startActivity(activity, order.getMSqlid(), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The print options are read once for each fragment creation.
        mPrintOptions = Options.INSTANCE.getString(ORDER_DETAIL_PRINT_OPTIONS);
    }

    @Override
    public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        return super.onCreateActionMode(mode,menu);
    }

    @Override
    public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
        // Leaving edit mode saves through onCommit(true) and makes the screen read-only again.
        onCommit(true);
        setEditable(false);
        super.onDestroyActionMode(mode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In edit mode only the base items are shown. Otherwise the order commands are added, and
        // the receipt item only when EET receipt printing is configured.
        super.onCreateOptionsMenu(menu, inflater);
        if (mfEditMode) {
            return;
        }
        menu.add(0, CMD_ORDER_CLOSE,0, "Uzavřít doklad");
        menu.add(0, CMD_ORDER_CANCEL,0, "Stornovat doklad");
        menu.add(0, CMD_ORDER_PRINT,0, "Vytisknout doklad").
                setIcon(R.drawable.printer_48).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (Config.INSTANCE.isEetReceiptPrintingSet()) {
            menu.add(0,CMD_ORDER_PRINT_EET_RECEIPT,0, "Vytisknout účtenku").
                    setIcon(MAgentApp.isThemeLight ? R.drawable.ic_receipt_black_32dp : R.drawable.ic_receipt_white_32dp).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(0, CMD_ORDER_EMAIL,0, "Odeslat e-mailem");
        menu.add(0, CMD_ORDER_RECOMPUTE_PRICES,0, "Přepočítat ceny");
        menu.add(0, CMD_ORDER_DUPLICATE,0, "Vytvořit kopii dokladu");
        menu.add(0, CMD_CHANGE_CLIENT,0, "Změnit zákazníka");
    }

    @Override
    public boolean isActionEnabled(final int CommandId)
    {
        // The base class decides until the task is ready and an order exists. While Order.mEetTask
        // is running every command is disabled. Each order command follows the matching Order
        // check.
        if (!mTask.isReady() || mOrder == null) {
            return super.isActionEnabled(CommandId);
        }
        if (Order.mEetTask!=null) {
            return false;
        }
        switch (CommandId) {
            case MAgentApp.CMD_EDIT:
                return mOrder.isEditable();
            case MAgentApp.CMD_DELETE:
                return mOrder.canDelete();
            case CMD_ORDER_CLOSE:
                return mOrder.canClose();
            case CMD_ORDER_CANCEL:
                return mOrder.canCancel();
            case CMD_ORDER_RECOMPUTE_PRICES:
                return mOrder.isEditable();
            case CMD_ORDER_DUPLICATE:
                return !mOrder.mOrderType.isReadOnly();
            case CMD_ORDER_PRINT_EET_RECEIPT:
                return Config.INSTANCE.isEetReceiptPrintingSet();
            case CMD_CHANGE_CLIENT:
                return mOrder.isEditable();
        }
        return super.isActionEnabled(CommandId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While an EET task runs, menu selections only play the not-found sound.
        if (mOrder != null && Order.mEetTask!=null) {
            MAgentApp.Companion.playSound(MAgentApp.Companion.getSnd_scan_not_found());
            return false;
        }
        switch (item.getItemId()) {
            case CMD_ORDER_CLOSE:
                return onCloseOrder(false);
            case CMD_ORDER_CANCEL:
                return onCancelOrder(false);
            case CMD_ORDER_PRINT:
                mOrder.print(getAppCompatActivity(), null);
                return true;
            case CMD_ORDER_CHANGE_STATE:
                return doChangeState();
            case CMD_ORDER_RECOMPUTE_PRICES:
                return doRecomuptePrices();
            case CMD_ORDER_DUPLICATE:
                return doDuplicateOrder();
            case CMD_ORDER_EMAIL:
                mOrder.email(getAppCompatActivity(), Config.INSTANCE.getString("app_order_mail_to",null), Config.INSTANCE.getString("app_order_mail_cc",null));
                return true;
            case CMD_CHANGE_CLIENT:
                return doChangeClient();
            case CMD_ORDER_PRINT_EET_RECEIPT:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The picked client id goes through onResult with REQUEST_CODE_CLIENT_CHANGE, the same path an
     * activity result would take.
     */
    private boolean doChangeClient() {
        FragmentClientListBase.Companion.selectClient(getAppCompatActivity(), null, false, null, null, "order_change_client", IDClient -> {
            onResult(REQUEST_CODE_CLIENT_CHANGE, Activity.RESULT_OK, new Intent().putExtra("id", IDClient), null);
            return Unit.INSTANCE;
        });
        return true;
    }

    /**
     * Position last tapped in the state dialog. -1 means none.
     */
    int stateChoice = -1;

    /**
     * The current ROWSTAT N, B or S preselects position 0, 1 or 2. Any other state preselects
     * nothing. The fourth entry toggles the replicated flag, and its label names the state it
     * toggles to.
     */
    private boolean doChangeState()   {
        stateChoice = -1;
        int index = -1;
        switch (mOrder.mROWSTAT) {
            case "N": index = 0; break;
            case "B": index = 1; break;
            case "S": index = 2; break;
        }
        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                setTitle("Změna stavu dokladu").
                setSingleChoiceItems(new CharSequence[] {"Neuzavřený","Uzavřený","Stornovaný",mOrder.mReplicated?"Nezpracovaný":"Zpracovaný"}, index,
                        new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stateChoice = which;
                        }
                    }).
                setNegativeButton(android.R.string.cancel, null).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // stateChoice keeps the last row tapped. Its initial -1 matches no case, so
                        // OK with no tap does nothing.
                        switch(stateChoice) {
                            case 0:
                                mOrder.setOrderRowstat("N");
                                break;
                            case 1:
                                mOrder.setOrderRowstat("B");
                                break;
                            case 2:
                                mOrder.setOrderRowstat("S");
                                break;
                            case 3:
                                mOrder.setReplicated(!mOrder.mReplicated);
                                break;
                        }
                    }
                }).
                create().show();

        return true;
    }

    /**
     * Refuses with an alert when Order.checkBatches fails, otherwise continues as onCloseOrder.
     */
    private boolean onCloseOrderUsov(boolean fFinish) {

        if (!mOrder.checkBatches(getAppCompatActivity())) {
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                    setTitle("Kontrola šarží").
                    setMessage("Doklad nelze uzavřít protože nemá vyplněné šarže.").
                    setPositiveButton(android.R.string.ok, null).
                    create().show();
            return false;
        }
        return onCloseOrder(fFinish);
    }
    /**
     * An order that cannot be closed is ignored. Otherwise the close is confirmed, and yes calls
     * Order.close with the cancel flag false. The sync step runs in its callback.
     */
    private boolean onCloseOrder(final boolean fFinish) {
        if (!mOrder.canClose()) {
            return true;
        }
        final kotlin.jvm.functions.Function0<Unit> closeOrderBlock = new kotlin.jvm.functions.Function0<Unit>() {
            @Override
            public Unit invoke() {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                        setTitle("Uzavřít doklad\n" + mOrder.getTitle()).
                        setMessage("Po uzavření již nelze doklad měnit.\nChcete pokračovat?").
                        setNegativeButton(R.string.no, null).
                                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final AppCompatActivity activity = getAppCompatActivity();
                                        mOrder.close(activity, false, new AsyncBlock() {
                                            @Override
                                            public void execute() {
                                                // With "SyncExportYes" the export starts at once,
                                                // with "SyncExportNo" nothing is sent, and any
                                                // other value asks the user first. fFinish closes
                                                // the activity only after that choice.
                                                switch(Cfg.INSTANCE.getString(ActivitySettings.PreferenceFragmentSync.SyncExportDocuments, ActivitySettings.PreferenceFragmentSync.SyncExportAsk)) {
                                                    case ActivitySettings.PreferenceFragmentSync.SyncExportYes:
                                                        SyncImpl.INSTANCE.onSync(getAppCompatActivity());
                                                        if (fFinish) {
                                                            getAppCompatActivity().finish();
                                                        }
                                                        break;
                                                    case ActivitySettings.PreferenceFragmentSync.SyncExportAsk:
                                                    default:
                                                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                                                                setTitle("Odeslat doklad na server?").
                                                                setNegativeButton(android.R.string.cancel, null).
                                                                setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        SyncImpl.INSTANCE.onSync(getAppCompatActivity());
                                                                        if (fFinish) {
                                                                            getAppCompatActivity().finish();
                                                                        }
                                                                    }
                                                                }).
                                                                create().show();
                                                        break;
                                                    case ActivitySettings.PreferenceFragmentSync.SyncExportNo:
                                                        if (fFinish) {
                                                            getAppCompatActivity().finish();
                                                        }
                                                        break;
                                                }
                                            }
                                        });
                                    }
                                }).
                                create().show();
                return null;
            }
        };
        // With no signature required, the close dialog appears at once. Otherwise the block runs
        // from onResult after the signature picker returns RESULT_OK.
        if (requestSignature(closeOrderBlock)) {
            closeOrderBlock.invoke();
        }
        return true;
    }

    /**
     * Returns false after starting the picker with request code 43 and the file path from mOrder,
     * so the caller waits for the picker's result.
     */
    boolean requestSignature(final kotlin.jvm.functions.Function0<Unit> completion) {
        if (mOrder.isSignatureRequired()) {
            String signatureUrl = mOrder.getSignatureFile().getPath();
            FragmentSignatureTake.startPicker(getAppCompatActivity(), signatureUrl,this, 43, completion);
            return false;
        }
        return true;
    }

    /**
     * Cancels the order after a confirmation, passing true to Order.close. No signature is asked
     * for. The sync step works as after closing.
     */
    private boolean onCancelOrder(final boolean fFinish) {
        if (!mOrder.canCancel()) {
            return true;
        }
        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                setTitle("Stonovat doklad\n"+ mOrder.getTitle()).
                setMessage("Storno již nelze vzít zpět !\nChcete pokračovat?").
                setNegativeButton(R.string.no, null).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOrder.close(getAppCompatActivity(),true, new AsyncBlock() {
                            @Override
                            public void execute() {
                                switch (Cfg.INSTANCE.getString(ActivitySettings.PreferenceFragmentSync.SyncExportDocuments, ActivitySettings.PreferenceFragmentSync.SyncExportAsk)) {
                                    case ActivitySettings.PreferenceFragmentSync.SyncExportYes:
                                        SyncImpl.INSTANCE.onSync(getAppCompatActivity());
                                        if (fFinish) {
                                            getAppCompatActivity().finish();
                                        }
                                        break;
                                    case ActivitySettings.PreferenceFragmentSync.SyncExportAsk:
                                    default:
                                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                                                setTitle("Odeslat doklad na server?").
                                                setNegativeButton(android.R.string.cancel, null).
                                                setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        SyncImpl.INSTANCE.onSync(getAppCompatActivity());
                                                        if (fFinish) {
                                                            getAppCompatActivity().finish();
                                                        }
                                                    }
                                                }).
                                                create().show();
                                        break;
                                    case ActivitySettings.PreferenceFragmentSync.SyncExportNo:
                                        if (fFinish) {
                                            getAppCompatActivity().finish();
                                        }
                                        break;
                                }
                            }
                        });
                    }
                }).
                create().show();
        return true;
    }

    /**
     * No does nothing. "Vybrat zákazníka" picks a client for the copy, but only when
     * Order.canAppend allows it. Yes copies the order for the same client (null). A positive rowid
     * finishes this activity, requeries and queues the copy through openPendingOrder, which keeps
     * retrying until onDestroy has released mOrder.
     */
    private boolean doDuplicateOrder() {
        final AppCompatActivity activity = getAppCompatActivity();
        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                setTitle("Vytvořit kopii dokladu\n" + mOrder.getTitle()).
                setMessage("Opravdu chcete vytvořit kopii dokladu pod novým číslem?").
                setNegativeButton(R.string.no, null).
                setNeutralButton("Vybrat zákazníka", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Order.canAppend(activity)) {
                            // client ma intent callback v onResult
                            FragmentClientListBase.Companion.selectClient(activity, null, false, null, null, "order_list_client_add", IDClient -> {
                                onResult(REQUEST_CODE_PICK_CLIENT_FOR_DUPLICATE_ORDER, Activity.RESULT_OK, new Intent().putExtra("id", IDClient), null);
                                return Unit.INSTANCE;
                            });
                        }
                    }
                }).
                        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sSqlidOfNewOrderToStart = mOrder.duplicate(activity,null);
                        if (0 < sSqlidOfNewOrderToStart) {
                            activity.finish();
                            Db.INSTANCE.requery(null);
                            openPendingOrder(activity);
                        }
                    }
                }).
                create().show();
        return true;
    }

    /**
     * Handles the signature result (43), a client change and a duplicate for a picked client.
     * Other codes are ignored.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Intent data, Function0<Unit> completion) {
            switch (requestCode) {
                case 43:
                // Any result other than Activity.RESULT_OK, such as a cancelled signature, leaves
                // the completion uncalled, so the order stays open.
                if (Activity.RESULT_OK == resultCode) {
                    if (completion != null) {
                        completion.invoke();
                    }
                }
                break;
                // The order's client is changed and all data requeried.
                case REQUEST_CODE_CLIENT_CHANGE:
                    if (data != null) {
                        String IDClient = data.getStringExtra("id");
                        mOrder.changeClient(IDClient);
                        Db.INSTANCE.requery(null);
                    }
                    break;
                // Same follow-up as duplicating for the same client, but the copy gets the picked
                // client.
                case REQUEST_CODE_PICK_CLIENT_FOR_DUPLICATE_ORDER:
                    if (data != null) {
                        String IDClient = data.getStringExtra("id");
                        AppCompatActivity activity = getAppCompatActivity();
                        sSqlidOfNewOrderToStart = mOrder.duplicate(activity, IDClient);
                        if (0 < sSqlidOfNewOrderToStart) {
                            activity.finish();
                            Db.INSTANCE.requery(null);
                            openPendingOrder(activity);
                        }
                    }
                    break;
            }
    }

    /**
     * Runs only on an editable order. It asks first, and yes recomputes prices with
     * Order.recomputePrices.
     */
    private boolean doRecomuptePrices() {
        if (!mOrder.isEditable()) {
            return true;
        }
        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                setTitle("Přepočítat ceny").
                setMessage("Chcete přepočítat ceny podle ceníku?").
                setNegativeButton(R.string.no, null).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOrder.recomputePrices();
                    }
                }).
                create().show();
        return true;
    }

    /**
     * Returning true lets back proceed, returning false keeps the screen. A running EET task
     * blocks back. The flag from the arguments skips every check. Orders that cannot be closed,
     * have no lines or use a fiscal payment type release mOrder and the task and leave. Any other
     * order asks: no finishes and releases, yes goes through onCloseOrder(true), which finishes
     * after the sync choice, and the neutral button stays.
     */
    @Override
    public boolean onBackPressed(final AppCompatActivity activity) {
        if (Order.mEetTask!=null) {
            return false;
        }
        if (mArgs.containsKey(DO_NOT_ASK_FOR_CLOSE) && mArgs.getBoolean(DO_NOT_ASK_FOR_CLOSE)) {
            return true;
        }
        if (mOrder == null || !mOrder.canClose() || !mOrder.hasDetail() || mOrder.mPaymentType.isFiscal())  {
            mOrder = null;
            mTask.close();
            return true;
        }

        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
                setTitle("Uzavřít doklad "+mOrder.getTitle()).
                setMessage("Doklad není uzavřen, přejete si jej uzavřít nyní?").
                setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                        mOrder = null;
                        mTask.close();
                    }
                }).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    onCloseOrder(true);
                    }
                }).
                setNeutralButton("Zrušit", null).
                create().show();
        return false;
    }

    /**
     * Deletes the whole order, with its id, client and order type template, when Order.canDelete
     * allows it. Then it drops the shared order, closes the task and requeries.
     */
    @Override
    public void onItemDelete(Object id, boolean fMultiple) {
        if (!mOrder.canDelete()) {
            return;
        }
        Order.deleteOrder(mOrder.mSqlid,mOrder.mIDOrder,mOrder.mIDClient,mOrder.mOrderType.mIDTemplate);
        mOrder = null;
        mTask.close();
        Db.INSTANCE.requery(null);
    }

    /**
     * On save, the cell values are pushed into the task at once and the order is saved before the
     * base commit. On discard, the order is reloaded from the task's bundle after the base commit,
     * so mOrder matches what the screen shows again.
     */
    @Override
    public void onCommit(boolean fSave) {
        if (fSave) {
            mTask.updateDataListenersImmediate(true);
            if (mOrder != null) {
                mOrder.save();
            }
        }
        super.onCommit(fSave);
        if (!fSave) {
            Bundle args = mTask.getBundle(null);
            if (mOrder != null) {
                mOrder.load(args);
            }
        }

    }

    /**
     * An existing shared order is reused only when it belongs to this fragment's task. Otherwise a
     * new one is built around mTask. The title is set before the base class loads the tabs.
     */
    @Override
    public void initFragmentData() {
        if (mOrder == null || mOrder.mTask != mTask) {
            mOrder = new Order(mTask);
        }
        mTitle = mOrder.getTitle();
        MAgentApp.Companion.setTitle(this, mTitle);
        super.initFragmentData();
    }

    /**
     * With an order pending, the shared order is dropped here, which lets openPendingOrder's retry
     * open the new order.
     */
    @Override
    public void onDestroy() {
        if (0 != sSqlidOfNewOrderToStart) {
            mOrder = null;
        }
        super.onDestroy();
    }

    /**
     * Tabs are added in display order. The signature tab appears only with the PageAccess10
     * option, an existing mOrder and a non-zero signature type on the order type.
     */
    @Override
    protected void onAddTabs() {
        mAdapter.addTab("Doklad", FragmentInvoice.class, mArgs);
        mAdapter.addTab("Detail", FragmentDetail.class, mArgs);
        mAdapter.addTab("Sumace", FragmentSum.class, mArgs);
        if (Options.INSTANCE.keyExists("Forms\\form_order_detail\\PageAccess10") && mOrder != null && mOrder.mOrderType.mSignatureType!=0) {
            mAdapter.addTab("Podpis", FragmentSignatureView.class, mArgs);
        }
        mAdapter.addTab("Zákazník", FragmentCustomer.class, mArgs);
        mAdapter.addTab("Poznámka", FragmentDetailComment.class, mArgs);
    }
}
