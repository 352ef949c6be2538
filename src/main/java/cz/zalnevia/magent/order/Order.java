/*
 * Loads, edits, totals, checks, closes and prints one document row of tblOrder together with its
 * lines in tblOrderDetail and tblOrderDetailItem. A constructor fetches the row as a Bundle, and
 * load() fills the fields and resolves the order type, client, stocks, price list, currency and
 * payment type. The change* methods and setDates edit the order and can mirror values into an
 * attached SQLiteTaskUpdatable; updateTotals() rebuilds the VAT-slot totals and save() writes the
 * header back. Closing runs close(), then the closeCheck() chain, whose dialogs can call
 * closeCheck again, then closePerformAsync(). That last step writes stock and cash documents, an
 * optional fiscal print and EET signing inside one transaction on the DB writer. Most mutators do
 * nothing unless ROWSTAT is 'N'.
 */
package cz.zalnevia.magent.order;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.WebViewRenderer;
import android.text.Html;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import cz.zalnevia.magent.Config;
import cz.zalnevia.magent.Cfg;
import cz.zalnevia.magent.settings.ActivitySettings;
import cz.zalnevia.magent.R;
import cz.zalnevia.magent.EtcKt;
import cz.zalnevia.magent.Ext_CursorKt;
import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.cash.Cash;
import cz.zalnevia.magent.cash.CashDoc;
import cz.zalnevia.magent.client.DaoClient;
import cz.zalnevia.magent.client.FragmentClientEdit;
import cz.zalnevia.magent.core.AsyncBlock;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.EntityQuery;
import cz.zalnevia.magent.core.FILE;
import cz.zalnevia.magent.core.LOG;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.core.MAgentException;
import cz.zalnevia.magent.core.Metadata;
import cz.zalnevia.magent.core.Str;
import cz.zalnevia.magent.core.TS;
import cz.zalnevia.magent.currency.DaoCurrency;
import cz.zalnevia.magent.currency.DaoCurrencyRate;
import cz.zalnevia.magent.data.IDGenerator;
import cz.zalnevia.magent.data.Options;
import cz.zalnevia.magent.vat.DaoVat;
import cz.zalnevia.magent.eet.EetService;
import cz.zalnevia.magent.extensions.Ext_DoubleKt;
import cz.zalnevia.magent.extensions.Ext_FileKt;
import cz.zalnevia.magent.ordernew.DaoOrderDetailJava;
import cz.zalnevia.magent.price.Discount;
import cz.zalnevia.magent.price.Price;
import cz.zalnevia.magent.price.PriceList;
import cz.zalnevia.magent.print.OnPrintComplete;
import cz.zalnevia.magent.print.Print2Html;
import cz.zalnevia.magent.print.Print2Text;
import cz.zalnevia.magent.print.PrintChannel;
import cz.zalnevia.magent.product.DaoProduct;
import cz.zalnevia.magent.sql.AppCompatActivityInterface;
import cz.zalnevia.magent.sql.DbExecutorKt;
import cz.zalnevia.magent.sql.MABackgroundTask;
import cz.zalnevia.magent.sql.SQLiteDateTime;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;
import cz.zalnevia.magent.stock.DaoStock;
import cz.zalnevia.magent.stock.DaoStockBase;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Exchanger;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.FilesKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * Public fields mirror tblOrder columns, and mOrderType, mClient, mStock, mStockDest, mPriceList
 * and mPaymentType are lookups derived from those IDs. Whoever changes an ID must refresh the
 * matching lookup, as changeType, changePriceList and changePaymentType do; otherwise totals and
 * checks read stale rules.
 */
public class Order {

    /**
     * Column names of tblOrder. Each serves as a Bundle key in load/updateFromTask and as a
     * ContentValues key in save/createNew, so renaming one changes the SQL column it addresses.
     */
    public static final String IDOrder="IDOrder";
    public static final String IDOrderTransfer="IDOrderTransfer";
    public static final String IDReference="IDReference";
    public static final String IDOrderType="IDOrderType";
    public static final String IDClient="IDClient";
    public static final String IDParent="IDParent";
    public static final String IDClientTransfer="IDClientTransfer";
    public static final String IDPriceList="IDPriceList";
    public static final String IDCurrency="IDCurrency";
    public static final String IDDiscount="IDDiscount";
    public static final String IDStock="IDStock";
    public static final String IDStockDoc="IDStockDoc";
    public static final String IDVisit="IDVisit";
    public static final String IssueDate="IssueDate";
    public static final String DueDate="DueDate";
    public static final String DeliveryDate="DeliveryDate";
    public static final String PriceDate="PriceDate";
    public static final String VATDate="VATDate";
    public static final String BaseVAT1="BaseVAT1";
    public static final String BaseVAT2="BaseVAT2";
    public static final String BaseVAT3="BaseVAT3";
    public static final String TotalDiscount="TotalDiscount";
    public static final String TotalAction="TotalAction";
    public static final String TotalRounding="TotalRounding";
    public static final String TotalDetail="TotalDetail";
    public static final String TotalVATDetail="TotalVATDetail";
    public static final String TotalVAT1="TotalVAT1";
    public static final String TotalVAT2="TotalVAT2";
    public static final String TotalVAT3="TotalVAT3";
    public static final String IDPaymentType="IDPaymentType";
    public static final String PaymentDiscount="PaymentDiscount";
    public static final String IDDeliveryType="IDDeliveryType";
    public static final String DeliveryBase="DeliveryBase";
    public static final String DeliveryIDVat="DeliveryIDVat";
    public static final String IDDistrType="IDDistrType";
    public static final String DistrBase="DistrBase";
    public static final String DistrIDVat="DistrIDVat";
    public static final String DistrVAT="DistrVAT";
    public static final String Comment="Comment";
    public static final String Replicated="Replicated";

    /**
     * duplicate() sets this to the ID generated for the copy. Because the field is static it holds
     * only the most recent duplicate's ID, shared across all instances.
     */
    public static String sIDOrderDuplicate=null;

    /**
     * Becomes true only at the end of a successful load(Bundle). save, isEditable, canClose,
     * canCancel and canDelete all refuse while it is false.
     */
    public boolean isValid=false;

    public long mSqlid;
    public String mROWSTAT;
    public String mUID;
    public boolean mReplicated;
    public String mIDOrder;
    public String mIDOrderTransfer;
    public String mIDReference;
    public String mIDOrderType;
    public String mIDClient;
    public String mIDParent;
    public String mIDClientTransfer;
    public String mIDPriceList;
    public String mIDCurrency;
    public String mIDDiscount;
    public String mIDCCenter;
    public String mIDStock;
    public String mIDStockDoc;
    public String mIDVisit;
    public String mIDPaymentType;
    public String mIDDeliveryType;
    public String mIDDistrType;
    public SQLiteDateTime mIssueDate=new SQLiteDateTime();
    public SQLiteDateTime mDueDate=new SQLiteDateTime();
    public SQLiteDateTime mDeliveryDate=new SQLiteDateTime();
    public SQLiteDateTime mPriceDate=new SQLiteDateTime();
    public SQLiteDateTime mVATDate=new SQLiteDateTime();
    /**
     * VAT-class accumulators. addTotal, load, save and countPaymentDiscount use only indexes 1..3.
     * Index 0 is null after load and becomes 0.0 in clearTotals; only roundTopDown adds to it.
     */
    public Double[] mBaseVAT=new Double[4];
    public Double[] mTotalVat=new Double[4];
    /**
     * Grand total: the three slot bases, plus the three slot VAT amounts, plus the rounding. No
     * column holds it, so load() rebuilds it. For example, base 100, VAT 21 and rounding -0.37
     * give 120.63.
     */
    public Double mTotal;
    public Double mTotalRounding;
    public Double mTotalDiscount;
    public Double mTotalAction;
    public Double mTotalDetail;
    public Double mTotalVatDetail;
    /**
     * Percentage chosen by countPaymentDiscount from the payment type's thresholds; 0 means no
     * payment discount was applied.
     */
    public Integer mPaymentDiscount;
    public Double mDeliveryBase;
    public String mDeliveryIDVat;
    public Double mDeliveryVAT;
    public Double mDistrBase;
    public String mDistrIDVat;
    public Double mDistrVAT;
    public String mComment;

    /**
     * Snapshots of the type and ID as loaded. save() compares mIDOrder with mIDOrderOld to decide
     * whether changeIDOrder must first rename the detail rows; changeIDOrder moves the snapshot
     * forward.
     */
    public String mIDOrderTypeOld;
    public String mIDOrderOld;

    /**
     * Lookups rebuilt by load() and changeType(); they stay null until a load succeeds.
     */
    public OrderType mOrderType=null;
    public DaoClient mClient=null;
    public DaoStock mStock=null;
    public DaoStock mStockDest=null;
    public PriceList mPriceList=null;
    public PaymentType mPaymentType=null;

    /**
     * Loads by SQLite rowid. If no row matches, load(Bundle) returns false and the object keeps
     * the zero defaults set above, with isValid false.
     */
    public Order (long sqlid)
    {
        mTotal=0.0;
        mTotalRounding=0.0;
        mTotalDiscount=0.0;
        mTotalAction=0.0;
        mTotalDetail=0.0;
        mTotalVatDetail=0.0;
        mPaymentDiscount=0;
        mDeliveryBase=0.0;
        mDeliveryIDVat=null;
        mDeliveryVAT=0.0;
        mDistrBase=0.0;
        mDistrIDVat=null;
        mDistrVAT=0.0;
        mOrderType=null;
        mClient=null;
        mStock=null;
        mStockDest=null;
        mPriceList=null;
        mPaymentType=null;
        mTask=null;
        mProductTypeFilter = null;
        mProductListFilter = null;

        mTask=null;
        Bundle b=Db.INSTANCE.fetchBundle("select * from tblOrder where sqlite_rowid=?",EntityQuery.Companion.sqlidArgs(sqlid));
        load(b);
        mIDOrderTypeOld=mIDOrderType;
        mIDOrderOld=mIDOrder;
    }

    /**
     * Binds to an editing task. The task's Bundle supplies the starting values; later, save()
     * pulls changed values back through updateFromTask and then commits and executes the task.
     */
    public Order (SQLiteTaskUpdatable task)
    {
        mTotal=0.0;
        mTotalRounding=0.0;
        mTotalDiscount=0.0;
        mTotalAction=0.0;
        mTotalDetail=0.0;
        mTotalVatDetail=0.0;
        mPaymentDiscount=0;
        mDeliveryBase=0.0;
        mDeliveryIDVat=null;
        mDeliveryVAT=0.0;
        mDistrBase=0.0;
        mDistrIDVat=null;
        mDistrVAT=0.0;
        mOrderType=null;
        mClient=null;
        mStock=null;
        mStockDest=null;
        mPriceList=null;
        mPaymentType=null;
        mTask=null;
        mProductTypeFilter = null;
        mProductListFilter = null;

        mTask=task;
        Bundle b=task.getBundle(null);
        load(b);
        mIDOrderTypeOld=mIDOrderType;
        mIDOrderOld=mIDOrder;
    }

    /**
     * Looks the row up by IDOrder alone. Detail queries elsewhere always pair IDOrder with
     * IDClient.
     */
    public Order (String idOrder)
    {
        mTotal=0.0;
        mTotalRounding=0.0;
        mTotalDiscount=0.0;
        mTotalAction=0.0;
        mTotalDetail=0.0;
        mTotalVatDetail=0.0;
        mPaymentDiscount=0;
        mDeliveryBase=0.0;
        mDeliveryIDVat=null;
        mDeliveryVAT=0.0;
        mDistrBase=0.0;
        mDistrIDVat=null;
        mDistrVAT=0.0;
        mOrderType=null;
        mClient=null;
        mStock=null;
        mStockDest=null;
        mPriceList=null;
        mPaymentType=null;
        mTask=null;
        mProductTypeFilter = null;
        mProductListFilter = null;

        mTask=null;
        Bundle b=Db.INSTANCE.fetchBundle("select * from tblOrder where IDOrder=?",idOrder);
        load(b);
        mIDOrderTypeOld=mIDOrderType;
        mIDOrderOld=mIDOrder;
    }

    /**
     * Copies a tblOrder row Bundle into the fields, then resolves the dependent lookups. A null
     * Bundle returns false and leaves isValid false. Keys missing from the Bundle read as 0, 0.0
     * or false through Bundle's getter defaults, and as null for strings.
     */
    public boolean load (Bundle b)
    {
        isValid=false;
        if (b == null)
            return false;

        mSqlid=b.getLong("sqlite_rowid");
        mROWSTAT=b.getString("ROWSTAT");
        mUID=b.getString("UID");
        mReplicated=b.getBoolean("Replicated");
        mIDOrder=b.getString(IDOrder);
        mIDOrderTransfer=b.getString(IDOrderTransfer);
        mIDReference=b.getString(IDReference);
        mIDOrderType=b.getString(IDOrderType);
        mIDClient=b.getString(IDClient);
        mIDParent=b.getString(IDParent);
        mIDClientTransfer=b.getString(IDClientTransfer);
        mIDPriceList=b.getString(IDPriceList);
        mIDCurrency=b.getString(IDCurrency);
        mIDDiscount=b.getString(IDDiscount);
        mIDCCenter=b.getString("IDCCenter");
        mIDStock=b.getString(IDStock);
        mIDStockDoc = b.getString(IDStockDoc);
        mIDVisit=b.getString(IDVisit);
        mIssueDate.valueOf(b.getString(IssueDate));
        mDueDate.valueOf(b.getString(DueDate));
        mDeliveryDate.valueOf(b.getString(DeliveryDate));
        mPriceDate.valueOf(b.getString(PriceDate));
        mVATDate.valueOf(b.getString(VATDate));

        // mTotal is rebuilt here, not read from a column: for each slot 1..3 it adds BaseVATn and
        // TotalVATn, then adds TotalRounding. Discount, action and detail totals are informational
        // and are not added.
        mTotal=0.0;
        for (int i=1; i < 4; i++)
        {
            String sIndex = String.valueOf(i);
            mBaseVAT[i] =b.getDouble("BaseVAT" + sIndex);
            mTotal+= mBaseVAT[i];
            mTotalVat[i] =b.getDouble("TotalVAT" + sIndex);
            mTotal+= mTotalVat[i];
        }
        mTotalRounding =b.getDouble(TotalRounding);
        mTotal+= mTotalRounding;
        mTotalDiscount =b.getDouble(TotalDiscount);
        mTotalAction =b.getDouble(TotalAction);
        mTotalDetail =b.getDouble(TotalDetail);
        mTotalVatDetail =b.getDouble(TotalVATDetail);
        mIDPaymentType=b.getString(IDPaymentType);
        mPaymentDiscount =b.getInt(PaymentDiscount);
        mIDDeliveryType=b.getString(IDDeliveryType);
        mDeliveryBase =b.getDouble(DeliveryBase);
        mDeliveryIDVat=b.getString(DeliveryIDVat);
        mDeliveryVAT =b.getDouble("DeliveryVAT");
        mIDDistrType=b.getString(IDDistrType);
        mDistrBase =b.getDouble(DistrBase);
        mDistrIDVat=b.getString(DistrIDVat);
        mDistrVAT =b.getDouble(DistrVAT);
        mComment=b.getString(Comment);

        mOrderType=new OrderType(mIDOrderType,mIDClient);
        mClient=DaoClient.Companion.forIdClient(mIDClient);
        // Stock roles by stock operation. 'M' takes goods from the order type's stock into the
        // client's "G" stock, and 'F' moves them the other way. 'N', 'O', 'V' and 'I' set only the
        // source stock. Any other code leaves both stocks null.
        switch(mOrderType.getStockOperationType())
        {
            case 'M':
                mStock=DaoStock.Companion.forIdStockTypeClient(mOrderType.mIDStock,mOrderType.mStockType, mIDClient);
                mStockDest=DaoStock.Companion.forIdStockTypeClient(null,"G", mIDClient);
                break;
            case 'N':
            case 'O':
                mStock=DaoStock.Companion.forIdStockTypeClient(mOrderType.mIDStock,mOrderType.mStockType, mIDClient);
                break;
            case 'F':
                mStock=DaoStock.Companion.forIdStockTypeClient(null,"G", mIDClient);
                mStockDest=DaoStock.Companion.forIdStockTypeClient(mOrderType.mIDStock,mOrderType.mStockType, mIDClient);
                break;
            case 'V':
            case 'I':
                mStock=DaoStock.Companion.forIdStockTypeClient(mOrderType.mIDStock,mOrderType.mStockType, mIDClient);
                break;
        }

        // Currency fallback: the stored value first, then the currency of a valid price list, then
        // DaoCurrency's default.
        mPriceList=new PriceList(mIDPriceList,mPriceDate);
        if (EtcKt.isnull(mIDCurrency)
                && mPriceList != null && mPriceList.isValid())
            mIDCurrency =mPriceList.getMIDCurrency();
        if (EtcKt.isnull(mIDCurrency))
            mIDCurrency =DaoCurrency.Companion.getDefaultCurrency();
        mPaymentType=new PaymentType(mIDPaymentType);

        isValid=true;
        return true;
    }

    /**
     * Reloads from the database by rowid. It does not refresh mIDOrderOld or mIDOrderTypeOld, so a
     * later save() still compares against the snapshot from construction.
     */
    public boolean load (long sqlid)
    {
        Bundle b=Db.INSTANCE.fetchBundle("select * from tblOrder where sqlite_rowid=?",new Long(sqlid).toString());
        if (b != null)
            return load(b);
        else
            return false;
    }

    /**
     * Optional editing task. When it is set, setters mirror their values into it with putString,
     * and save(), setOrderRowstat and close() commit or execute it.
     */
    SQLiteTaskUpdatable mTask = null;
    /**
     * Cached SQL fragments; null means rebuild on next use. changeType clears the type filter and
     * changeClient clears the list filter, because both depend on those values.
     */
    String mProductTypeFilter;
    String mProductListFilter;

    /**
     * Pulls back only the columns the task reports as changed, so fields set directly on this
     * object survive for untouched columns. IDOrder, IDClient, stock, currency, visit and all
     * totals are never taken from the task.
     */
    public boolean updateFromTask ()
    {
        if (mTask == null)
            return false;

        Bundle b=mTask.getBundle(null);
        if (b == null)
            return false;

        if (mTask.isValueChanged(null,IDReference))
            mIDReference=b.getString(IDReference);
        if (mTask.isValueChanged(null,IDOrderType))
            mIDOrderType=b.getString(IDOrderType);
        if (mTask.isValueChanged(null,IDClientTransfer))
            mIDClientTransfer=b.getString(IDClientTransfer);
        if (mTask.isValueChanged(null,IDPriceList))
            mIDPriceList=b.getString(IDPriceList);
        if (mTask.isValueChanged(null,IDDiscount))
            mIDDiscount=b.getString(IDDiscount);
        if (mTask.isValueChanged(null,"IDCCenter"))
            mIDCCenter=b.getString("IDCCenter");
        if (mTask.isValueChanged(null,IssueDate))
            mIssueDate.valueOf(b.getString(IssueDate));
        if (mTask.isValueChanged(null,DueDate))
            mDueDate.valueOf(b.getString(DueDate));
        if (mTask.isValueChanged(null,DeliveryDate))
            mDeliveryDate.valueOf(b.getString(DeliveryDate));
        if (mTask.isValueChanged(null,PriceDate))
            mPriceDate.valueOf(b.getString(PriceDate));
        if (mTask.isValueChanged(null,VATDate))
            mVATDate.valueOf(b.getString(VATDate));
        if (mTask.isValueChanged(null,IDPaymentType))
            mIDPaymentType=b.getString(IDPaymentType);
        if (mTask.isValueChanged(null,IDDeliveryType))
            mIDDeliveryType=b.getString(IDDeliveryType);
        if (mTask.isValueChanged(null,IDDistrType))
            mIDDistrType=b.getString(IDDistrType);
        if (mTask.isValueChanged(null,Comment))
            mComment=b.getString(Comment);

        return true;
    }

    /**
     * Writes the header back to the row at mSqlid, only for a valid order whose ROWSTAT is 'N'.
     * The order of steps matters. An ID change is pushed to detail and item rows first. Next, the
     * task's edits are merged in and committed, so the ContentValues built afterwards already
     * contain them. The direct update comes last, and then the task is executed.
     */
    public boolean save ()
    {
        if (!isValid)
            return false;
        if (!mROWSTAT.equals("N"))
            return false;

        if (!mIDOrder.equals(mIDOrderOld))
            changeIDOrder();

        if (mTask!=null)
        {
            updateFromTask();
            mTask.commit(true);
        }

        ContentValues cv=new ContentValues();
        cv.put("ROWSTAT", mROWSTAT);
        cv.put(Replicated, mReplicated);
        cv.put(IDOrder, mIDOrder);
        cv.put(IDOrderTransfer, mIDOrderTransfer);
        cv.put(IDReference, mIDReference);
        cv.put(IDOrderType, mIDOrderType);
        cv.put(IDClient, mIDClient);
        cv.put(IDParent, mIDParent);
        cv.put(IDClientTransfer, mIDClientTransfer);
        cv.put(IDPriceList, mIDPriceList);
        // IDCurrency and TotalVAT1..3 are included only when Metadata reports the column, so a
        // tblOrder without them still accepts the update.
        if (Metadata.INSTANCE.existsColumn(IDCurrency, "tblOrder"))
            cv.put(IDCurrency, mIDCurrency);
        cv.put(IDDiscount, mIDDiscount);
        cv.put("IDCCenter", mIDCCenter);
        cv.put(IDStock, mIDStock);
        cv.put(IDStockDoc, mIDStockDoc);
        cv.put(IDVisit, mIDVisit);
        cv.put(IssueDate, mIssueDate.toISOString(false));
        cv.put(DueDate, mDueDate.toISOString(false));
        cv.put(DeliveryDate, mDeliveryDate.toISOString(false));
        cv.put(PriceDate, mPriceDate.toISOString(false));
        cv.put(VATDate, mVATDate.toISOString(false));
        // Only slots 1..3 are persisted. Each amount passes through fmtDoubleSQL4NotNull before it
        // goes into the ContentValues.
        for (int i=1; i < 4; i++)
        {
            String sIndex = String.valueOf(i);
            cv.put("BaseVAT" + sIndex, Str.INSTANCE.fmtDoubleSQL4NotNull(mBaseVAT[i]));
            if (Metadata.INSTANCE.existsColumn("TotalVAT" + sIndex, "tblOrder"))
                cv.put("TotalVAT" + sIndex, Str.INSTANCE.fmtDoubleSQL4NotNull(mTotalVat[i]));
        }
        cv.put(TotalRounding, Str.INSTANCE.fmtDoubleSQL4NotNull(mTotalRounding));
        cv.put(TotalDiscount, Str.INSTANCE.fmtDoubleSQL4NotNull(mTotalDiscount));
        cv.put(TotalAction, Str.INSTANCE.fmtDoubleSQL4NotNull(mTotalAction));
        cv.put(TotalDetail, Str.INSTANCE.fmtDoubleSQL4NotNull(mTotalDetail));
        cv.put(TotalVATDetail, Str.INSTANCE.fmtDoubleSQL4NotNull(mTotalVatDetail));
        cv.put(IDPaymentType, mIDPaymentType);
        cv.put(PaymentDiscount, mPaymentDiscount);
        cv.put(IDDeliveryType, mIDDeliveryType);
        cv.put(DeliveryBase, Str.INSTANCE.fmtDoubleSQL4NotNull(mDeliveryBase));
        cv.put(DeliveryIDVat, mDeliveryIDVat);
        cv.put("DeliveryVAT", Str.INSTANCE.fmtDoubleSQL4NotNull(mDeliveryVAT));
        cv.put(IDDistrType, mIDDistrType);
        cv.put(DistrBase, Str.INSTANCE.fmtDoubleSQL4NotNull(mDistrBase));
        cv.put(DistrIDVat, mDistrIDVat);
        cv.put(DistrVAT, Str.INSTANCE.fmtDoubleSQL4NotNull(mDistrVAT));
        cv.put(Comment, mComment);

        Db.INSTANCE.update("tblOrder",cv,"sqlite_rowid=?",String.valueOf(mSqlid));
        // Only the type snapshot is refreshed here; changeIDOrder already moved mIDOrderOld when
        // the ID changed.
        mIDOrderTypeOld = mIDOrderType;

        if (mTask!=null)
            mTask.execute();

        return true;
    }

    /**
     * Deletes the stored signature image for this order, if one exists. getSignatureFile derives
     * the file name from mIDOrder, so call this before changing the ID.
     */
    public void clearSignature()
    {
        FILE file = getSignatureFile();

        if (file.exists())
            file.delete();
    }

    /**
     * Makes the order ID usable as a file name: backslash becomes '-' and slash becomes '_'. For
     * example, "A/15" becomes "A_15" plus the signature extension.
     */
    public String getSignatureFileName()
    {
        return mIDOrder.replace('\\', '-').replace('/', '_') + "."+ Signature.INSTANCE.getSignatureExtension();
    }

    public FILE getSignatureFile()
    {
        return new FILE(TS.INSTANCE.getExternalSyncFile(TS.INSTANCE.getSIGNATURE_FOLDER()),getSignatureFileName());
    }

    /**
     * True when the order type demands a signature (mSignatureType 2) and no signature file exists
     * yet. checkSignature applies the same rule during closing.
     */
    public boolean isSignatureRequired()
    {
        return 2 == mOrderType.mSignatureType && !getSignatureFile().exists();
    }

    /**
     * Inserts a new open order for the client and returns the insert result as its rowid. The row
     * starts from the defaults of OrderType(null, idClient): template number, discount, payment,
     * delivery and distribution types, and dates. If a type is passed, or the DefOrderType option
     * supplies one, changeType then switches to it. That switch may renumber the order and
     * recompute its dates and totals.
     */
    public static long createNew (String idClient,String idOrderType, String idVisit)
    {
        ContentValues cv=new ContentValues();
        OrderType ot=new OrderType(null,idClient);
        cv.put(IDOrderType,ot.mIDOrderType);
        // The number comes from the default type's template now; changeType rolls it back and
        // draws a new one if the chosen type uses a different template.
        cv.put(IDOrder,IDGenerator.INSTANCE.getNewID("tblOrder",IDOrder,ot.mIDTemplate,null));
        cv.put(IDClient,idClient);
        cv.put(IDParent, Db.INSTANCE.fetchString("select IDParent from tblClient where IDClient = ?", idClient));
        if (Metadata.INSTANCE.existsColumn(IDClientTransfer, "tblClient"))
            cv.put(IDClientTransfer, Db.INSTANCE.fetchString("select IDClientTransfer from tblClient where IDClient=?",idClient));
        cv.put(IDDiscount,ot.mIDDiscount);
        // All money columns start at 0.0 so that load() reads numbers rather than nulls; TotalVAT1
        // is included only when that column exists.
        Db.INSTANCE.initValues(cv,"0.0", BaseVAT1, BaseVAT2, BaseVAT3, TotalVAT2, TotalVAT3, TotalDiscount,TotalAction, TotalRounding, TotalDetail, TotalVATDetail);
        if (Metadata.INSTANCE.existsColumn(TotalVAT1, "tblOrder"))
            Db.INSTANCE.initValues(cv, "0.0", TotalVAT1);
        initOrderDates(cv, ot, idClient);
        cv.put(IDPaymentType,ot.mIDPaymentType);
        cv.put(PaymentDiscount, 0);
        cv.put(IDDeliveryType,ot.mIDDeliveryType);
        Db.INSTANCE.initValues(cv,"0.0",DeliveryBase, "DeliveryVAT");
        cv.put(IDDistrType,ot.mIDDistrType);
        Db.INSTANCE.initValues(cv,"0.0",DistrBase, DistrVAT);
        cv.put("IDCCenter",Db.INSTANCE.getIdcc());
        cv.put(IDVisit, idVisit);

        long l=Db.INSTANCE.insert("tblOrder",null,cv);

        if (idOrderType == null)
            idOrderType=Options.INSTANCE.getString("Forms\\form_order_detail\\DefOrderType");
        if (!EtcKt.isnull(idOrderType))
        {
            // recompute order ID and dates for the chosen type
            Order o=new Order(l);
            // changeType gets no activity, so a failed type or blocked-client check shows no
            // dialog and the order keeps its initial type.
            o.changeType(null, idOrderType);
        }

        return l;
    }

    /**
     * Fills IssueDate, PriceDate and VATDate with now, sets DeliveryDate to now plus the type's
     * delivery days, and sets DueDate from delivery or from now. For example, with 2 delivery days
     * and 14 due days, the due date is now+16 when dueDateFromDelivery() holds and now+14
     * otherwise, because setNow resets the date before the due days are added.
     */
    private static void initOrderDates(ContentValues v, OrderType ot, String idClient)
    {
        SQLiteDateTime dateSQLiteNow = SQLiteDateTime.getNowDateTime();
        String text = dateSQLiteNow.toISOString(false);
        v.put(IssueDate, text);
        v.put(PriceDate, text);
        v.put(VATDate, text);
        dateSQLiteNow.addDays(ot.mDeliveryDays);
        v.put(DeliveryDate, dateSQLiteNow.toISOString(false));
        if (!ot.dueDateFromDelivery())
            dateSQLiteNow.setNow();
        Integer num = getDueDays(ot.mIDPaymentType, idClient);
        if (num != null)
            dateSQLiteNow.addDays(num);
        v.put(DueDate, dateSQLiteNow.toISOString(false));

    }

    /**
     * Due days come from the payment type's DueDays when an ID is given and that value is
     * non-null; otherwise from the client's OrderDueDays, resolved through getRecursive(). The
     * result is null when neither source has a value, and callers then add no days.
     */
    public static Integer getDueDays(String idPT, String sIDClient)
    {
        Integer num = !EtcKt.isnull(idPT)
                        ? Db.INSTANCE.fetchInt("select DueDays from tblPaymentType where IDPaymentType=?", idPT)
                        : null;
        if (num == null)
        {
            DaoClient c = DaoClient.Companion.forIdClient(sIDClient);
            if (c != null)
                num = c.getRecursive().mCv.getAsInteger("OrderDueDays");
        }
        return num;
    }

    /**
     * Deletes an order only while its ROWSTAT is 'N'; a missing row or any other state returns
     * without effect. It resolves the type's ID template so that the full delete can roll the
     * number back in IDGenerator.
     */
    public static void deleteOrder (long sqlid)
    {
        final Bundle b=Db.INSTANCE.fetchBundle("select ROWSTAT,IDOrder,IDClient,IDOrderType from tblOrder where sqlite_rowid=?",String.valueOf(sqlid));
        if (b == null)
            return;
        if (!b.getString("ROWSTAT").equals("N"))
            return;
        String idOrder=b.getString("IDOrder");
        String idClient=b.getString("IDClient");
        String sIDOrderType = b.getString("IDOrderType");
        OrderType ot= new OrderType(sIDOrderType, idClient);
        String sIDTemplate = ot.mIDTemplate;
        deleteOrder(sqlid, idOrder, idClient, sIDTemplate);
    }

    public static void deleteOrder (long sqlid, String idOrder, String idClient, String idTemplate)
    {
        // Held on the DB writer: IDGenerator.RollBack writes there, and a transaction held on this
        // thread would block it.
        DbExecutorKt.runBlockingOnWriter(writer -> {
        // Joins a transaction already open on the writer; only a transaction begun here is marked
        // successful and ended here, so the outer owner keeps control of commit.
        final boolean bTrascaction=Db.INSTANCE.getDb().inTransaction();
        try {
            if (!bTrascaction)
                Db.INSTANCE.getDb().beginTransaction();
            // Without both IDOrder and IDClient, only the header can be addressed by rowid, so
            // this branch touches no detail or item rows.
            if (EtcKt.isnull(idOrder) || EtcKt.isnull(idClient))
                Db.INSTANCE.delete("tblOrder", "sqlite_rowid=?", String.valueOf(sqlid));
            else
            {
                String[] saDelArgs = new String[]{idOrder, idClient};
                // Returns the number to the generator before the rows are removed.
                if (!EtcKt.isnull(idTemplate))
                    IDGenerator.INSTANCE.RollBack("tblOrder", IDOrder, idTemplate, idOrder);
                Db.INSTANCE.delete("tblOrder", "IDOrder=? and IDClient=?", saDelArgs);
                Db.INSTANCE.delete("tblOrderDetail", "IDOrder=? and IDClient=?", saDelArgs);
                Db.INSTANCE.delete("tblOrderDetailItem", "IDOrder=?", idOrder);
            }
            if (!bTrascaction)
                Db.INSTANCE.getDb().setTransactionSuccessful();
        }
        finally {
            if (!bTrascaction)
                Db.INSTANCE.getDb().endTransaction();
        }
        return null;
        });
    }

    /**
     * With the OnlyOneOpenOrder option set, this refuses a new document when the count of tblOrder
     * rows with ROWSTAT 'N' passes the EtcKt.isnull test as non-empty. It then shows a dialog and
     * returns false. Without the option, appending is always allowed.
     */
    public static boolean canAppend(AppCompatActivity activity)
    {
        if (EtcKt.isnull(Options.INSTANCE.getInt("Forms\\form_order_detail\\OnlyOneOpenOrder")))
            return true;
        if (!EtcKt.isnull(Db.INSTANCE.fetchInt("SELECT COUNT(*) FROM tblOrder WHERE ROWSTAT='N'")))
        {
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Vytvořit doklad")
                    .setMessage("Je možné mít pouze jeden otevřený doklad.")
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            return false;
        }
        return true;
    }

    /**
     * Resets every accumulator, including slot 0, so that sumDetail and addTotal can add into 0.0
     * and roundTopDown finds no null. It does nothing for an order that is not open.
     */
    protected void clearTotals()
    {
        if (!mROWSTAT.equals("N")) return;

        for(int i=0;i<4;i++)
        {
            mBaseVAT[i]=0.0;
            mTotalVat[i]=0.0;
        }
        mTotal=0.0;
        mTotalRounding=0.0;
        mTotalDiscount=0.0;
        mTotalAction=0.0;
        mTotalDetail=0.0;
        mTotalVatDetail=0.0;
        mPaymentDiscount=0;
        mDeliveryBase=0.0;
        mDeliveryVAT=0.0;
        mDistrBase=0.0;
        mDistrVAT=0.0;
    }

    /**
     * Maps a VAT ID to slot 1..3 by its remainder mod 3, with 0 becoming 3, and a null ID going to
     * slot 1. For example, "4" goes to slot 1, "3" to slot 3 and "2" to slot 2. The base and VAT
     * are added to that slot and to mTotal. A non-numeric ID makes Integer.valueOf throw.
     */
    protected void addTotal(String idVat, Double baseVoVat, Double totalVat)
    {
        int iVat=1;
        if (!EtcKt.isnull(idVat))
            iVat=Integer.valueOf(idVat);
        iVat = iVat % 3;
        if (iVat == 0)
            iVat=3;

        mBaseVAT[iVat]+=baseVoVat;
        mTotalVat[iVat]+=totalVat;
        mTotal+=baseVoVat+totalVat;
    }

    /**
     * Adds each detail line's base and VAT into its VAT slot and into mTotalDetail and
     * mTotalVatDetail. Delivery, distribution and payment discount later test their thresholds
     * against these detail-only sums. Because it only adds, clearTotals must run first. A null
     * cursor counts as no lines. The do/while reads the current row before moving, so the cursor
     * is expected to come back already on its first row.
     */
    protected void sumDetail()
    {
        if (!mROWSTAT.equals("N")) return;

        Cursor c=Db.INSTANCE.getCursor("select IDVAT,ifnull(BaseVoVAT,0.0) AS BaseVoVAT,ifnull(TotalVAT,0.0) AS TotalVAT,ifnull(TotalDiscount,0.0) AS TotalDiscount,ifnull(TotalAction,0.0) AS TotalAction from tblOrderDetail where IDOrder=? and IDClient=?",mIDOrder,mIDClient);
        if (c==null) return;
        do {
            String idVat=c.getString(0);
            Double baseVoVat=c.getDouble(1);
            Double totalVat=c.getDouble(2);
            addTotal(idVat,baseVoVat,totalVat);
            mTotalDetail+=baseVoVat;
            mTotalVatDetail+=totalVat;
            Double totalDiscount=c.getDouble(3);
            mTotalDiscount+=totalDiscount;
            Double totalAction=c.getDouble(4);
            mTotalAction+=totalAction;
        } while (c.moveToNext());
        c.close();
    }

    /**
     * Charges delivery from tblDeliveryType for mIDDeliveryType, after resetting the previous
     * charge. Totals from sumDetail must already be in place, because the free-delivery test reads
     * them. No type, or no row for it, means no charge.
     */
    protected void countDelivery()
    {
        if (!mROWSTAT.equals("N")) return;

        mDeliveryBase=0.0;
        mDeliveryIDVat=null;
        mDeliveryVAT=0.0;
        if (EtcKt.isnull(mIDDeliveryType)) return;

        ContentValues cv=Db.INSTANCE.fetchContentValues("select Price,IDVAT,InclVAT,FreeTotal,FreeInclVat,Coefficient from tblDeliveryType where IDDeliveryType=?",mIDDeliveryType);
        if (cv==null || cv.size()==0) return;

        Double price=cv.getAsDouble("Price");
        String idVat=cv.getAsString("IDVAT");
        boolean inclVat= Db.ifnull(cv.getAsBoolean("InclVAT"));
        Double freeTotal=cv.getAsDouble("FreeTotal");
        boolean freeInclVat= Db.ifnull(cv.getAsBoolean("FreeInclVat"));
        Double coefficient = cv.getAsDouble("Coefficient");

        // Delivery is free once the detail total passes FreeTotal, or once detail plus VAT passes
        // it when FreeInclVat is set. For example, with FreeTotal 1000 and a detail total of 1200,
        // the method returns and leaves the charge at zero.
        if (!EtcKt.isnull(freeTotal)
                && (freeTotal < mTotalDetail || (freeInclVat && freeTotal < mTotalDetail+mTotalVatDetail)))
            return;

        // With no fixed Price but a Coefficient, the charge is computed by Discount.getDiscount
        // from the detail total and is taken as a price without VAT.
        if (EtcKt.isnull(price) && !EtcKt.isnull(coefficient))
        {
            price = Discount.Companion.getDiscount(mTotalDetail, coefficient);
            inclVat=false;
        }

        // The price is split into base and VAT at the rate of IDVAT and then added to its slot
        // like a detail line. This is why it must run before countPaymentDiscount and roundOrder.
        DaoVat vat=DaoVat.Companion.forIdNotNull(idVat);
        mDeliveryBase=vat.convertPrice(price,inclVat,false);
        mDeliveryIDVat =idVat;
        mDeliveryVAT=vat.getVatFromPrice(price,inclVat);
        addTotal(mDeliveryIDVat,mDeliveryBase,mDeliveryVAT);
    }

    /**
     * Same rules as countDelivery but against tblDistrType. The row is read through
     * fetchBundleTyped, whose format string fixes each column's type; a missing row leaves the fee
     * at zero.
     */
    protected void countDistribution()
    {
        if (!mROWSTAT.equals("N")) return;

        mDistrBase=0.0;
        mDistrIDVat=null;
        mDistrVAT=0.0;
        if (EtcKt.isnull(mIDDistrType)) return;

        Bundle cv=Db.INSTANCE.fetchBundleTyped("double:string:boolean:double:boolean:double","select Price,IDVAT,InclVAT,FreeTotal,FreeInclVat,Coefficient from tblDistrType where IDDistrType=?",mIDDistrType);
        if (cv == null) return;

        Double price=cv.getDouble("Price");
        String idVat=cv.getString("IDVAT");
        boolean inclVat= cv.getBoolean("InclVAT");
        Double freeTotal=cv.getDouble("FreeTotal");
        boolean freeInclVat= cv.getBoolean("FreeInclVat");
        Double coefficient = cv.getDouble("Coefficient");

        if (!EtcKt.isnull(freeTotal)
                && (freeTotal < mTotalDetail || (freeInclVat && freeTotal < mTotalDetail+mTotalVatDetail)))
            return;

        if (EtcKt.isnull(price) && !EtcKt.isnull(coefficient))
        {
            price = Discount.Companion.getDiscount(mTotalDetail, coefficient);
            inclVat=false;
        }

        DaoVat vat=DaoVat.Companion.forIdNotNull(idVat);
        mDistrBase=vat.convertPrice(price,inclVat,false);
        mDistrIDVat =idVat;
        mDistrVAT=vat.getVatFromPrice(price,inclVat);
        addTotal(mDistrIDVat,mDistrBase,mDistrVAT);
    }

    /**
     * Picks the payment type's discount step that the order reaches, and scales slots 1..3 and
     * mTotal by it. Delivery and distribution are already in those slots and are scaled too.
     * mTotalDetail and mTotalVatDetail are left unscaled.
     */
    protected void countPaymentDiscount()
    {
        if (!mROWSTAT.equals("N")) return;

        mPaymentDiscount=0;
        if (mPaymentType==null)
            return;

        // cannot add payment discount if there already is a discount
        if (!EtcKt.isnull(mIDDiscount) && !mPaymentType.mAddDiscount)
            return;

        // Steps are tried from the highest index down, and the first threshold reached wins. For
        // example, with thresholds [3]=10000 and [2]=5000 and a detail total of 6000, step 3 fails
        // and step 2 applies mDiscount[2]. Null thresholds are skipped.
        for(int i=3;i>=0;i--)
        {
            if (mPaymentType.mTotal[i]==null) continue;
            if (mPaymentType.mTotal[i]<=mTotalDetail
                    || (mPaymentType.mInclVAT[i] && mPaymentType.mTotal[i]<=mTotalDetail+mTotalVatDetail))
            {
                mPaymentDiscount=mPaymentType.mDiscount[i];
                for (int j = 1; j < 4; j++) {
                    mTotalVat[j] = Discount.getPriceWithDiscount(mTotalVat[j], Double.valueOf(mPaymentDiscount));
                    mBaseVAT[j] =Discount.getPriceWithDiscount(mBaseVAT[j],Double.valueOf(mPaymentDiscount));
                }
                mTotal=Discount.getPriceWithDiscount(mTotal,Double.valueOf(mPaymentDiscount));
                break;
            }
        }
    }

    /**
     * The rounding step for index i. A non-null payment-type value overrides the order type's
     * value.
     */
    public Double getRoundValue(int i)
    {
        Double n = mOrderType.mRoundValue[i];
        if (mPaymentType != null && mPaymentType.mRoundValue[i] != null) n = mPaymentType.mRoundValue[i];
        return n;
    }

    /**
     * The rounding mode character for index i. The payment type's character is used only when its
     * rounding value is non-null, so mode and step are overridden together.
     */
    public char getRoundParam(int i)
    {
        char c = mOrderType.mRoundParams.charAt(i);
        if (mPaymentType != null && mPaymentType.mRoundValue[i] != null) c = mPaymentType.mRoundParams.charAt(i);
        return c;
    }

    /**
     * Rounds the magnitude of d, then restores its sign. An index outside 0..ROUND_COUNT-1 returns
     * d unchanged, and values within 0.0001 of zero become 0.0. The step n is in hundredths and
     * the mode is 'D' for down, 'M' for nearest, or 'U' for up.
     */
    public double roundValue(double d,int i,boolean bExact)
    {
        if (i<0 || i>=OrderType.ROUND_COUNT) return d;

        boolean neg=false;
        if (d<0) neg=true;
        if (Math.abs(d)<0.0001) return 0.0;
        if (neg) d=-d;

        Double n = getRoundValue(i);
        char c = getRoundParam(i);

        // With no mode, mode 'X', or no step, the value is only trimmed to 4 decimals, or to cents
        // when bExact is set. For example, 12.345 becomes floor(1234.5+0.5000001)/100 = 12.35.
        if (c==' ' || c=='X' || n==null || n==0.0)
        {
            if (bExact) d = Math.floor(d * 100.0 + 0.5000001) / 100.0;
            return Ext_DoubleKt.getRound4(neg ? -d : d);
        }

        // Scales to units of the step, floors by mode and scales back. For example, with n=50 and
        // d=12.37 the scaled value is 24.74: 'M' gives floor(25.24)=25, which returns 12.5; 'D'
        // gives 24, which returns 12.0. With d=12.01, 'U' gives floor(24.02+0.9999)=25, which
        // returns 12.5.
        d = d * (100.0 / n);
        switch (c)
        {
            case 'D':
                d = Math.floor(d);
                break;
            case 'M':
                d = Math.floor(d + 0.5000001);
                break;
            case 'U':
                d = Math.floor(d + 0.9999);
                break;
        }
        d = d / (100.0 / n);
        return Ext_DoubleKt.getRound4(neg ? -d : d);
    }

    /**
     * Rounds each slot's base and VAT, sums them into mTotal, then stores the difference between
     * the rounded and unrounded total as mTotalRounding. For example, with a step of 100 and mode
     * 'M', a total of 121.37 rounds to 121, so the rounding is -0.37 and mTotal becomes 121.
     */
    protected void roundOrder()
    {
        if (!mROWSTAT.equals("N")) return;

        mTotal=0.0;
        for(int i=1;i<4;i++)
        {
            mBaseVAT[i]=roundValue(mBaseVAT[i],OrderType.ROUND_SUM_BASE,true);
            mTotal+=mBaseVAT[i];
            mTotalVat[i]=roundValue(mTotalVat[i],OrderType.ROUND_SUM_VAT,true);
            mTotal+=mTotalVat[i];
        }
        mTotalRounding=roundValue(mTotal,OrderType.ROUND_SUM_TOTAL,true)-mTotal;
        mTotalRounding=Ext_DoubleKt.getRound4(mTotalRounding);
        mTotal+=mTotalRounding;

        // Spreading the rounding back into the VAT slots happens only for a whole-unit total step
        // of 100, and only when the order type asks for it.
        Double n = getRoundValue(OrderType.ROUND_SUM_TOTAL);
        if (n==null || n!=100.0)
            return;
        if (mOrderType.roundTopDown())
            roundTopDown();
    }

    /**
     * Spreads mTotalRounding over slots 0..3 in proportion to each slot's gross amount. mTotal
     * already includes the rounding, so subtracting it gives the pre-rounding sum. For example,
     * with rounding -0.37, slot 1 gross 100 and a pre-rounding sum of 121.37, v is about -0.3049.
     * v is treated as a price including VAT: convertPrice yields its base, and the remainder is
     * VAT. The local arrays shadow the fields, which are reached through this.
     */
    protected void roundTopDown()
    {
        Double mBaseVAT[]=new Double[4];
        Double mVat[]=new Double[4];

        if (mTotal+mTotalRounding==0) return;

        for(int i=0;i<4;i++)
        {
            DaoVat vat=DaoVat.Companion.forIDVatDate(i, null);
            Double v=this.mTotalRounding*(this.mBaseVAT[i]+this.mTotalVat[i])/(this.mTotal-this.mTotalRounding);
            mBaseVAT[i]=vat.convertPrice(v,true,false);
            mBaseVAT[i]= Ext_DoubleKt.getRound4(mBaseVAT[i]);
            mVat[i]=v-mBaseVAT[i];
            mVat[i]= Ext_DoubleKt.getRound4(mVat[i]);

            this.mBaseVAT[i]+=mBaseVAT[i];
            this.mTotalVat[i]+=mVat[i];
        }
    }

    /**
     * The fixed recomputation order. Reset; sum lines; add delivery and distribution, whose free
     * thresholds read the line sums; apply the payment discount to everything so far; round.
     * Reordering it changes amounts. With bUpdate set, the result is saved.
     */
    public void updateTotals(boolean bUpdate)
    {
        if (!mROWSTAT.equals("N")) return;

        clearTotals();
        sumDetail();
        countDelivery();
        countDistribution();
        countPaymentDiscount();
        roundOrder();

        if (bUpdate)
            save();
    }

    /**
     * Moves the detail rows to the new client first, because they are keyed by IDOrder and
     * IDClient, and would otherwise be lost to later queries that use the new mIDClient. The
     * header then takes the client's parent, price list and discount. Prices and discounts are
     * recomputed, and the order is saved. An unknown client changes nothing.
     */
    public void changeClient(String idClient)
    {
        DaoClient c= DaoClient.Companion.forIdClient(idClient);
        if (c==null) return;
        ContentValues cv=new ContentValues();
        cv.put(IDClient,c.getMIDClient());
        Db.INSTANCE.update("tblOrderDetail",cv,"IDOrder=? AND IDClient=?",EntityQuery.Companion.getStringArray(mIDOrder,mIDClient));

        mIDClient=c.getMIDClient();
        mClient=c;
        mIDParent=c.getMIDParent();
        mProductListFilter=null;
        mIDPriceList=c.getMIDPriceList();
        mIDDiscount=c.getMIDDiscount();

        recomputePrices();
        recomputeDiscount();
        save();
    }

    /**
     * Renames the order from mIDOrderOld to mIDOrder in the item, detail and header rows within
     * one transaction, joining an outer transaction when one is active. Detail rows are matched
     * with the current mIDClient, so call this while that still matches them.
     */
    public void changeIDOrder()
    {
        if (mIDOrder.equals(mIDOrderOld)) return;

        ContentValues cv=new ContentValues();
        cv.put(IDOrder,mIDOrder);

        final boolean bTrasaction=Db.INSTANCE.getDb().inTransaction();
        try {
            if (!bTrasaction)
                Db.INSTANCE.getDb().beginTransaction();
            Db.INSTANCE.update("tblOrderDetailItem",cv,"IDOrder=?",mIDOrderOld);
            Db.INSTANCE.update("tblOrderDetail",cv,"IDOrder=? and IDClient=?",mIDOrderOld, mIDClient);
            Db.INSTANCE.update("tblOrder",cv,"sqlite_rowid=?",EntityQuery.Companion.sqlidArgs(mSqlid));
            // The snapshot moves inside the try, after the updates. If an update throws,
            // mIDOrderOld keeps the old value and a later save() tries the rename again.
            mIDOrderOld =mIDOrder;
            if (!bTrasaction)
                Db.INSTANCE.getDb().setTransactionSuccessful();
        }
        finally {
            if (!bTrasaction)
                Db.INSTANCE.getDb().endTransaction();
        }
    }

    /**
     * Persists the replication flag on the header only. The field is updated after the write, so a
     * throwing update leaves the in-memory flag unchanged.
     */
    public void setReplicated (boolean replicated)
    {
        final boolean bTrascaction=Db.INSTANCE.getDb().inTransaction();
        try {
            if (!bTrascaction)
                Db.INSTANCE.getDb().beginTransaction();
            ContentValues cv=new ContentValues();
            cv.put(Replicated, replicated);
            Db.INSTANCE.update("tblOrder",cv,"sqlite_rowid=?",EntityQuery.Companion.sqlidArgs(mSqlid));
            if (!bTrascaction)
                Db.INSTANCE.getDb().setTransactionSuccessful();
            mReplicated = replicated;
        }
        finally {
            if (!bTrascaction)
                Db.INSTANCE.getDb().endTransaction();
        }
    }

    /**
     * Writes the new ROWSTAT to the detail, item and header rows together. It clears Replicated
     * only on the header, so any state change marks the order for replication again. With a task
     * attached, the task receives the same ROWSTAT and is committed inside the same transaction.
     */
    public void setOrderRowstat(String rowstat)
    {
        final boolean bTrascaction=Db.INSTANCE.getDb().inTransaction();
        try {
            if (!bTrascaction)
                Db.INSTANCE.getDb().beginTransaction();
            ContentValues cv=new ContentValues();
            cv.put("ROWSTAT", rowstat);

            Db.INSTANCE.update("tblOrderDetail",cv,"IDOrder=? and IDClient=?",mIDOrder,mIDClient);
            Db.INSTANCE.update("tblOrderDetailItem",cv,"IDOrder=?",mIDOrder);

            cv.put(Replicated, false);
            Db.INSTANCE.update("tblOrder",cv,"sqlite_rowid=?",EntityQuery.Companion.sqlidArgs(mSqlid));

            mROWSTAT = rowstat;
            mReplicated = false;

            if (mTask!=null)
            {
                mTask.putString(null,"ROWSTAT",rowstat);
                mTask.commit(true);
            }
            if (!bTrascaction)
                Db.INSTANCE.getDb().setTransactionSuccessful();
        }
        finally {
            if (!bTrascaction)
                Db.INSTANCE.getDb().endTransaction();
        }
    }

    /**
     * Returns the order type followed by the order ID; a generic word replaces the type when it is
     * empty.
     */
    public String getTitle()
    {
        String sTitle=(!EtcKt.isnull(mIDOrderType)) ? mIDOrderType : "Doklad";
        if (!EtcKt.isnull(mIDOrder)) sTitle+=" "+mIDOrder;
        return sTitle;
    }

    /**
     * Builds the list query for the payment-type picker. When tblOrder has an IDCurrency column,
     * it keeps payment types whose currency is mIDCurrency or null; for example, with EUR the
     * filter reads COALESCE(IDCurrency,'EUR')='EUR'. A null-ID "none" row with priority -1 is
     * unioned in, so it sorts first.
     */
    public String getPaymentQuery()
    {
        String sqlWhere = "";

        if (Metadata.INSTANCE.existsColumn(IDCurrency, "tblOrder"))
            sqlWhere = "COALESCE(IDCurrency,'" + mIDCurrency + "')='" + mIDCurrency + "' ";

        if (sqlWhere.length()>0)
            sqlWhere="WHERE "+sqlWhere;

        return ("SELECT IDPaymentType AS _id, Name, COALESCE(Priority,0) AS Priority FROM tblPaymentType $WHERE$"
                + " UNION SELECT null AS _id, '(žádný)' AS Name,-1 ORDER BY Priority,Name").replace("$WHERE$",sqlWhere);
    }

    /**
     * Switches the price list and mirrors it into the task. When the new list is valid, its
     * currency, or the default currency, is adopted and prices are recomputed, whatever
     * bRecomputePrices says. An invalid list leaves prices and currency as they were.
     */
    public void changePriceList(String idPriceList, boolean bRecomputePrices)
    {
        mIDPriceList=idPriceList;
        if (mTask!=null)
            mTask.putString(null,IDPriceList,idPriceList);

        mPriceList=new PriceList(mIDPriceList, mPriceDate);
        if (mPriceList != null && mPriceList.isValid())
        {
            mIDCurrency = mPriceList.getMIDCurrency();
            if (EtcKt.isnull(mIDCurrency))
                mIDCurrency = DaoCurrency.Companion.getDefaultCurrency();
            bRecomputePrices=true;
        }

        if (bRecomputePrices && mPriceList != null && mPriceList.isValid())
            recomputePrices();
    }

    /**
     * Rebuilds the payment-type lookup and then recomputes the due date. The payment type affects
     * due days, the payment discount and rounding, so totals are recomputed and saved.
     */
    public void changePaymentType(String idPaymentType)
    {
        mIDPaymentType=idPaymentType;
        if (mTask!=null)
            mTask.putString(null,IDPaymentType,idPaymentType);

        mPaymentType=new PaymentType(mIDPaymentType);

        countDueDate();
        updateTotals(true);
    }

    /**
     * Stores the discount ID and mirrors it into the task; lines are repriced only when asked.
     */
    public void changeDiscount(String idDiscount, boolean bRecomputeDiscount)
    {
        mIDDiscount=idDiscount;
        if (mTask!=null)
            mTask.putString(null,IDDiscount,idDiscount);
        if (bRecomputeDiscount)
            recomputeDiscount();
    }

    /**
     * Applies mIDDiscount to every line, and writes back only lines whose setDiscount reports a
     * change. Totals are recomputed and saved only if some line changed, but save() runs in every
     * editable case, so the header's new discount ID is persisted.
     */
    public void recomputeDiscount()
    {
        if (!isEditable()) return;

        boolean bChanged=false;
        for (DaoOrderDetailJava od: DaoOrderDetailJava.Companion.getListFor(this))
        {
            if (od.setDiscount(mIDDiscount))
            {
                od.update();
                bChanged=true;
            }
        }

        if (bChanged)
            updateTotals(true);

        save();
    }

    /**
     * Reprices every line from the current price list and writes each back. Any non-empty order
     * therefore triggers a totals recomputation and save; an empty one only saves.
     */
    public void recomputePrices()
    {
        if (!isEditable()) return;

        boolean bChanged=false;
        for (DaoOrderDetailJava od: DaoOrderDetailJava.Companion.getListFor(this))
        {
            od.updatePrice(false);
            od.update();
            bChanged=true;
        }

        if (bChanged)
            updateTotals(true);

        save();
    }

    /**
     * Copies this order to idClientTarget, or to the same client when that is null, and returns
     * the new rowid. It returns 0 when no client or source row is found, and the insert result
     * when the insert itself fails. The header gets a fresh GUID ROWID, a new number from the
     * type's template for the target client, open status and cleared replication.
     */
    public long duplicate(AppCompatActivity a,String idClientTarget)
    {
        if (idClientTarget==null)
            idClientTarget=mIDClient;
        if (EtcKt.isnull(idClientTarget))
            return 0;
        String idParent=null;
        DaoClient c= DaoClient.Companion.forIdClient(idClientTarget);
        if (c!=null)
            idParent=c.getMIDParent();

        ContentValues cv= Db.INSTANCE.fetchContentValues("select * from tblOrder where sqlite_rowid=?",EntityQuery.Companion.sqlidArgs(mSqlid));
        if (cv == null) return 0;

        String idOrderType=cv.getAsString(IDOrderType);
        OrderType o=new OrderType(idOrderType, idClientTarget);
        // The new ID is kept in the static field for callers to read after the call.
        sIDOrderDuplicate = IDGenerator.INSTANCE.getNewID("tblOrder",IDOrder,o.mIDTemplate,null);

        SQLiteDateTime d=SQLiteDateTime.getNowDateTime();
        String sNow=d.toISOString(false);

        // keys
        cv.remove("sqlite_rowid");
        // The source rowid was removed above so the insert assigns a new one; ROWID and the DC/DM
        // stamps are renewed, and SYNCSTAT is reset.
        cv.put("ROWID", Db.INSTANCE.createGuid());
        cv.put("ROWSTAT","N");
        cv.put("SYNCSTAT","N");
        cv.put("DC", sNow);
        cv.put("DM",sNow);
        cv.put(IDClient, idClientTarget);
        cv.put(IDParent, idParent);
        cv.put(IDOrder, sIDOrderDuplicate);
        cv.put(Replicated, false);

        // dates
        SQLiteDateTime ds=new SQLiteDateTime(); // IssueDate
        SQLiteDateTime ddue=new SQLiteDateTime(); // DueDate
        SQLiteDateTime dd=new SQLiteDateTime(); // DeliveryDate
        SQLiteDateTime dv=new SQLiteDateTime(); // VATDate
        ds.valueOf(cv.getAsString(IssueDate));
        ddue.valueOf(cv.getAsString(DueDate));
        dd.valueOf(cv.getAsString(DeliveryDate));
        dv.valueOf(cv.getAsString(VATDate));

        // Dates shift forward by the days since the original issue date, and only if that count is
        // positive. For example, an order issued 5 days ago gets its issue, due, delivery and VAT
        // dates all moved by 5; dates that are not valid are left unchanged.
        int iDays=SQLiteDateTime.dateDiff(d,ds);
        if (iDays>0)
        {
            ds.addDays(iDays);
            cv.put(IssueDate, ds.toISOString(false));
            if (ddue.isDateValid())
            {
                ddue.addDays(iDays);
                cv.put(DueDate, ddue.toISOString(false));
            }
            if (dd.isDateValid())
            {
                dd.addDays(iDays);
                cv.put(DeliveryDate, dd.toISOString(false));
            }
            if (dv.isDateValid())
            {
                dv.addDays(iDays);
                cv.put(VATDate, dv.toISOString(false));
            }
        }

        // The detail rows are not copied as rows. Each line is re-added through addProduct, so the
        // target client's price list, stock and totals rules apply.
        long l=Db.INSTANCE.getDb().insert("tblOrder",null,cv);
        if (0<l)
        {
            Cursor cd= Db.INSTANCE.getCursor("select * from tblOrderDetail where IDOrder=? and IDClient=?", mIDOrder, mIDClient);
            if (cd!=null)
            {
                Order o2=new Order(l);  // order to add items to
                if (o2.isValid)
                {
                    do
                    {
                        String idProduct = Ext_CursorKt.getString(cd, "IDProduct");
                        Double pcs = Ext_CursorKt.getDouble(cd, "OrderPcs");
                        // A line's ActionPrice is kept only when it is present and the line has no
                        // IDAction; otherwise the price is null, and addProduct leaves the line's
                        // price as the order computes it.
                        Double price = Ext_CursorKt.getDouble(cd, "ActionPrice");
                        String idAction = Ext_CursorKt.getString(cd, "IDAction");
                        String idDiscount = Ext_CursorKt.getString(cd, "IDDiscount");
                        if (EtcKt.isnull(price) || !EtcKt.isnull(idAction))
                            price = null;
                        // Each addProduct also runs updateTotals(true), and the final save()
                        // persists the header once more.
                        o2.addProduct(idProduct, pcs, price, false, idDiscount,false);
                    }
                    while(cd.moveToNext());
                    o2.save();
                }
                cd.close();
            }
        }
        return l;
    }

    /**
     * Switches an open order to another type and returns the result of save(). It returns false
     * when the type is unchanged or fails the type or blocked-client check. If the new type uses a
     * different ID template, the old number is rolled back, a new one is drawn, the detail rows
     * are renamed and the signature file follows the new name. Price list, payment, delivery and
     * distribution settings, stocks, delivered quantities and currency then follow the new type.
     */
    public boolean changeType(AppCompatActivity activity, String sIDot)
    {
        if (!Db.INSTANCE.equalsObjects(mROWSTAT,"N")) return false;
        if (Db.INSTANCE.equalsObjects(mIDOrderType, sIDot)) return false;

        OrderType ot=new OrderType(sIDot,mIDClient);
        if (!checkOrderType(activity,ot)) return false;
        if (!checkBlockedClient(activity, false, ot)) return false;

        FILE fileOldSign = getSignatureFile();

        // The old signature file was located before the ID changed, so it can still be renamed to
        // the new file name.
        if (!ot.mIDTemplate.equals(mOrderType.mIDTemplate))
        {
            IDGenerator.INSTANCE.RollBack("tblOrder", IDOrder,  mOrderType.mIDTemplate, mIDOrder);
            mIDOrder = IDGenerator.INSTANCE.getNewID("tblOrder",IDOrder,  ot.mIDTemplate, null);
            changeIDOrder();

            if (fileOldSign.exists())
                fileOldSign.renameTo(getSignatureFile());
        }

        mIDOrderType=sIDot;
        mOrderType=ot;
        // The app_order_type_price_list setting decides precedence: when it is on, the type's
        // price list wins over the client's; when it is off, the client's wins. The other one is
        // the fallback.
        String sID= Cfg.INSTANCE.getSettingsBoolean("app_order_type_price_list", Options.INSTANCE.getAPP_ORDER_TYPE_PRICE_LIST(), false)
                ? EtcKt.ifnull(mOrderType.mIDPriceList, mClient.getMIDPriceList())
                : EtcKt.ifnull(mClient.getMIDPriceList(), mOrderType.mIDPriceList);

        if (!EtcKt.isnull(sID))
        {
            // Prices are recomputed on a list change only when the order already has lines.
            if (!Db.INSTANCE.equalsObjects(mIDPriceList,sID))
                changePriceList(sID, hasDetail());
            mIDPriceList=sID;
        }
        // changePaymentType saves with the old delivery and distribution types; those are set
        // afterwards, and setDeliveredPcs(true) below recomputes and saves totals with them.
        changePaymentType(mOrderType.mIDPaymentType);
        mIDDeliveryType=mOrderType.mIDDeliveryType;
        mIDDistrType=mOrderType.mIDDistrType;
        if (mOrderType.noDistributionFee())
            mIDDistrType=null;
        boolean result=save();

        // Stock roles are re-resolved exactly as in load(), because the new type may use other
        // stocks or another direction.
        switch(mOrderType.getStockOperationType())
        {
            case 'N':
            case 'O':
                mStock=DaoStock.Companion.forIdStockTypeClient(mOrderType.mIDStock,mOrderType.mStockType, mIDClient);
                break;
            case 'V':
            case 'I':
                mStock=DaoStock.Companion.forIdStockTypeClient(mOrderType.mIDStock,mOrderType.mStockType, mIDClient);
                break;
            case 'M':
                mStock=DaoStock.Companion.forIdStockTypeClient(mOrderType.mIDStock,mOrderType.mStockType, mIDClient);
                mStockDest=DaoStock.Companion.forIdStockTypeClient(null,"G", mIDClient);
                break;
            case 'F':
                mStock=DaoStock.Companion.forIdStockTypeClient(null,"G", mIDClient);
                mStockDest=DaoStock.Companion.forIdStockTypeClient(mOrderType.mIDStock,mOrderType.mStockType, mIDClient);
                break;
        }

        // Delivered quantities depend on the stock operation, so they are recomputed, and totals
        // are saved, for the new type.
        setDeliveredPcs(true);
        mPriceList=new PriceList(mIDPriceList, mPriceDate);
        if (mPriceList != null && mPriceList.isValid())
            mIDCurrency = mPriceList.getMIDCurrency();
        if (EtcKt.isnull(mIDCurrency))
            mIDCurrency = DaoCurrency.Companion.getDefaultCurrency();

        mProductTypeFilter = null;
        return result;
    }

    /**
     * Counts the lines of this order for this client. It relies on fetchInt returning a non-null
     * count, since COUNT(*) always yields a row.
     */
    public boolean hasDetail ()
    {
        Integer detailRows = Db.INSTANCE.fetchInt("select count(*) from tblOrderDetail where IDOrder=? and IDClient=?", mIDOrder, mIDClient);
        return detailRows.intValue() > 0;
    }

    /**
     * Totals are always recomputed, but saved only when the distribution fee actually changes.
     */
    public void changeDistrType(String idDistrType)
    {
        mIDDistrType=idDistrType;
        if (mTask!=null)
            mTask.putString(null,IDDistrType,mIDDistrType);

        Double dbase=mDistrBase;
        Double dvat=mDistrVAT;
        countDistribution();
        // The old fee is compared with the one just computed, and a difference that EtcKt.isnull
        // accepts is treated as no change. Either way updateTotals rebuilds everything, because
        // countDistribution has already added into the slots.
        if (!EtcKt.isnull(dbase-mDistrBase)
                || !EtcKt.isnull(dvat-mDistrVAT))
            updateTotals(true);
        else
            updateTotals(false);
    }

    /**
     * Same scheme as changeDistrType: the delivery charge is recomputed, and totals are saved only
     * when base or VAT differs from before.
     */
    public void changeDeliveryType(String idDeliveryType)
    {
        mIDDeliveryType=idDeliveryType;
        if (mTask!=null)
            mTask.putString(null,IDDeliveryType,mIDDeliveryType);
        Double dbase=mDeliveryBase;
        Double dvat=mDeliveryVAT;
        countDelivery();
        if (!EtcKt.isnull(dbase-mDeliveryBase)
                || !EtcKt.isnull(dvat-mDeliveryVAT))
            updateTotals(true);
        else
            updateTotals(false);
    }

    /**
     * The payment type's due days take precedence; dueDays is the fallback when no payment type or
     * value exists.
     */
    public Integer getDueDays(Integer dueDays)
    {
        Integer n =mPaymentType != null
                    ? this.mPaymentType.mDueDays
                    : null;

        return n != null ? n : dueDays;
    }

    /**
     * The due date starts from the issue date, or from the delivery date when the type says so,
     * and is shifted by the due days. For example, with delivery 3 days after issue and 14 due
     * days, it lands 17 days after issue when dueDateFromDelivery() holds, and 14 days after
     * otherwise.
     */
    private void countDueDate()
    {
        mDueDate.set(mIssueDate);
        if (mOrderType.dueDateFromDelivery())
            mDueDate.set(mDeliveryDate);
        Integer dueDays = getDueDays(mOrderType.mClientDueDays);
        if (dueDays != null)
            mDueDate.addDays(dueDays);
        if (mTask!=null)
            mTask.putString(null,DueDate,mDueDate.toISOString(false));
    }

    /**
     * Acts only when the type defines delivery days. It sets delivery to issue plus those days,
     * and recomputes the due date when the due date is anchored to delivery.
     */
    private void countDeliveryDate()
    {
        if (mOrderType.mDeliveryDays!=null) {
            mDeliveryDate.set(mIssueDate);
            mDeliveryDate.addDays(mOrderType.mDeliveryDays);
            if (mTask != null)
                mTask.putString(null, DeliveryDate, mDeliveryDate.toISOString(false));
            if (this.mOrderType.dueDateFromDelivery())
                countDueDate();
        }
    }

    /**
     * Applies each non-null date and mirrors it into the task. A new issue date also moves the
     * delivery date unless a delivery date is given. An explicit due date is never overwritten. A
     * new price date rebuilds the price list, and reprices only if the type allows actions and
     * bRecomputePrices is set.
     */
    public void setDates(SQLiteDateTime dateIssue, SQLiteDateTime dateDue, SQLiteDateTime dateDelivery, SQLiteDateTime datePrice, boolean bRecomputePrices, SQLiteDateTime dateVAT)
    {
        boolean bRecountDue=false;

        if (dateIssue != null)
        {
            mIssueDate.set(dateIssue);
            if (mTask!=null)
                mTask.putString(null,IssueDate,mIssueDate.toISOString(false));
            if (dateDelivery == null)
                countDeliveryDate();
            bRecountDue=true;
        }
        if (dateDue != null)
        {
            mDueDate.set(dateDue);
            if (mTask!=null)
                mTask.putString(null,DueDate,mDueDate.toISOString(false));
        }
        if (dateDelivery != null)
        {
            mDeliveryDate.set(dateDelivery);
            if (mTask!=null)
                mTask.putString(null,DeliveryDate,mDeliveryDate.toISOString(false));
            // A delivery date given explicitly replaces the flag set by the issue date, so the due
            // date is recounted only when it is anchored to delivery.
            bRecountDue=mOrderType.dueDateFromDelivery();
        }
        if (datePrice != null)
        {
            mPriceDate.set(datePrice);
            if (mTask!=null)
                mTask.putString(null,PriceDate,mPriceDate.toISOString(false));

            mPriceList=new PriceList(mIDPriceList, mPriceDate);
            if (mOrderType.allowAction() && bRecomputePrices)
                recomputePrices();
        }
        if (dateVAT != null)
        {
            mVATDate.set(dateVAT);
            if (mTask!=null)
                mTask.putString(null,VATDate,mVATDate.toISOString(false));
        }
        // For example, passing only a new issue date recomputes both the delivery and due dates,
        // while passing an issue date and a due date keeps the given due date.
        if (bRecountDue && dateDue == null)
            countDueDate();
    }

    public Price getPrice(String sIDProduct, String sPack, Double pcs)
    {
        return getPrice( sIDProduct, sPack, pcs, null);
    }

    /**
     * Returns null without a valid price list; otherwise the price list resolves the price, using
     * actions only when the order type allows them.
     */
    public Price getPrice(String sIDProduct, String sPack, Double pcs, String sIDAction)
    {
        if (mPriceList == null || !mPriceList.isValid()) return null;
        return mPriceList.getPrice(sIDProduct,sPack,pcs,mOrderType.allowAction(),sIDAction, mIDClient);
    }

    public boolean checkStock(String sIDProduct,String sIDPack,String sIDItem,Double pcs, long rowid)
    {
        if (!mOrderType.checkStockLimit()) return true;
        String sProductFlags=Db.INSTANCE.fetchString("SELECT Flags FROM tblProduct WHERE IDProduct=?",sIDProduct);
        if (sProductFlags!=null && sProductFlags.contains("V")) return true;
        if (mOrderType.allowNegativeStock()) return true;

        Double n=mStock.getStockPcs(DaoProduct.Companion.forIdProduct(sIDProduct),sIDPack,sIDItem,mOrderType.getStockOperationType()=='N');
        String sqlAdd = "";
        if(rowid>0)
            sqlAdd = " and sqlite_rowid<>"+rowid;
        Double nd=Db.INSTANCE.fetchDouble("SELECT SUM(OrderPcs) FROM tblOrderDetail where IDOrder=? and IDClient=? AND IDProduct=?" + sqlAdd,mIDOrder,mIDClient,sIDProduct);
        if (nd!=null)
            pcs+=nd;
        return (n>=pcs);
    }

    /**
     * Stock left for a product after this order's other lines, excluding rowid when it is
     * positive. It can be negative. mStock must be set.
     */
    public double getAvailableStockPcs(String sIDProduct,String sPack, long rowid)
    {
        Double n=mStock.getStockPcs(DaoProduct.Companion.forIdProduct(sIDProduct),sPack,null,mOrderType.getStockOperationType()=='N');
        String sqlAdd = "";
        if(rowid>0)
            sqlAdd = " and sqlite_rowid<>"+rowid;
        Double nd=Db.INSTANCE.fetchDouble("SELECT SUM(OrderPcs) FROM tblOrderDetail where IDOrder=? and IDClient=? AND IDProduct=?" + sqlAdd,mIDOrder,mIDClient,sIDProduct);
        if (nd!=null)
            n-=nd;
        return n;
    }

    /**
     * Same as getAvailableStockPcs but for one batch item, counting only lines with the same
     * IDItem.
     */
    public double getAvailableStockItemPcs(String sIDProduct,String sPack,String sIDItem, long rowid)
    {
        Double n=mStock.getStockPcs(DaoProduct.Companion.forIdProduct(sIDProduct),sPack,sIDItem,false);
        String sqlAdd = "";
        if(rowid>0)
            sqlAdd = " and sqlite_rowid<>"+rowid;
        Double nd=Db.INSTANCE.fetchDouble("SELECT SUM(OrderPcs) FROM tblOrderDetail where IDOrder=? and IDClient=? AND IDProduct=? AND IDItem=?" + sqlAdd,mIDOrder,mIDClient,sIDProduct,sIDItem);
        if (nd!=null)
            n-=nd;
        return n;
    }

    /**
     * Recomputes DeliveredPcs for every line and writes back changed lines. For 'F', 'M' and 'O',
     * delivery is the ordered quantity for services or with negative stock allowed. Otherwise it
     * is the smaller of the stock left after other lines and the item's stock, capped at the
     * ordered quantity, with 0 when stock is negative. For example, 5 ordered with 3 available
     * delivers 3. For 'I', delivered equals ordered. Totals are recomputed afterwards.
     */
    public boolean setDeliveredPcs(boolean bUpdate)
    {
        boolean bChanged=false;
        char chOper = mOrderType.getStockOperationType();
        for(DaoOrderDetailJava od: DaoOrderDetailJava.Companion.getListFor(this)) {
            double n=0.0;
            switch (chOper) {
                case 'F':
                case 'M':
                case 'O':
                    DaoProduct p=od.getProduct();
                    String flags=p!=null ? p.getMFlags() : null;
                    if ((!EtcKt.isnull(flags) && flags.contains("V")) || mOrderType.allowNegativeStock()) {
                        n = od.getMOrderPcs();
                    } else {
                        double stockPcs=Math.min(getAvailableStockPcs(od.getMIDProduct(), od.getMPackaging(), od.getMSqlid()),
                                mStock.getStockPcs(DaoProduct.Companion.forIdProduct(od.getMIDProduct()),od.getMPackaging(),od.getMIDItem(),false));
                        if (!(stockPcs < 0.0))
                            n=stockPcs;
                    }
                    if (n > od.getMOrderPcs())
                        n = od.getMOrderPcs();
                    break;
                case 'I':
                    n=od.getMOrderPcs();
                    break;
                // For inventory ('V'), delivered becomes stock minus the counted quantity. For
                // example, stock 10 and 8 counted with no other lines give 2. Other operation
                // codes deliver 0.
                case 'V':
                    n = Math.min(getAvailableStockPcs(od.getMIDProduct(), od.getMPackaging(), od.getMSqlid()) - od.getMOrderPcs(),
                            mStock.getStockPcs(DaoProduct.Companion.forIdProduct(od.getMIDProduct()), od.getMPackaging(), od.getMIDItem(), false) - od.getMOrderPcs());
                    break;
            }

            // Only lines whose delivered quantity differs, by the EtcKt.isnull test on the
            // difference, are written back.
            Double ndiff=n - od.getMDeliveredPcs();
            if (!EtcKt.isnull(ndiff)) {
                od.setDeliveredPcs(n);
                bChanged=true;
                od.update();
            }
        }

        updateTotals(bUpdate);
        return bChanged;
    }

    /**
     * Builds and caches an SQL fragment, to be appended after an existing WHERE, that limits
     * products by flag for this type. For example, a category-only type that also excludes
     * services gives "AND ifnull(p.Flags,'')='C' AND ifnull(p.Flags,'')<>'V' ".
     */
    public String getProductTypeFilter()
    {
        if (mProductTypeFilter != null)
            return mProductTypeFilter;

        mProductTypeFilter = "";
        if (mOrderType.productFilterCategory())
            mProductTypeFilter += "AND ifnull(p.Flags,'')='C' ";
        else if (mOrderType.productFilterProduct())
            mProductTypeFilter += "AND ifnull(p.Flags,'')<>'C' ";
        if (mOrderType.productFilterNoServices())
            mProductTypeFilter += "AND ifnull(p.Flags,'')<>'V' ";
        return mProductTypeFilter;
    }

    /**
     * Builds and caches an EXISTS fragment that restricts products to the client's product lists.
     * Global entries have an empty IDClient; client entries match the client or its parent. An
     * empty fragment means no restriction, and that is also what a client without either list
     * gets.
     */
    public String getProductListFilter()
    {
        if (mProductListFilter != null)
            return mProductListFilter;

        String sFilter = "";
        mProductListFilter = "";
        boolean bGlobalList = Boolean.TRUE.equals(mClient.getMGlobalList());
        boolean bClientList = Boolean.TRUE.equals(mClient.getMProductList());
        if (!bGlobalList && !bClientList)
            return mProductListFilter;

        String sWhere = "(";
        if (bGlobalList)
            sWhere += "COALESCE(l.IDClient,'')='' ";
        if (bClientList)
        {
            if (sWhere.length() > 1)
                sWhere += " OR ";
            // Quotes are doubled because the client IDs are spliced into the SQL text.
            sWhere += "l.IDClient='" + mIDClient.replace("'", "''") + "'";
            if (!EtcKt.isnull(mIDParent))
            {
                if (sWhere.length() > 1)
                    sWhere += " OR ";
                sWhere += "l.IDClient='" + mIDParent.replace("'", "''") + "'";
            }
        }
        sWhere += ")";

        // temporary table with the product list entries valid for this client
        Db.INSTANCE.getDb().execSQL("CREATE TABLE IF NOT EXISTS tmpProductList (IDProduct CHAR(30),Number int)");
        Db.INSTANCE.getDb().execSQL("create index if not exists tdxProductList_IDProductNumber on tmpProductList(IDProduct,Number)");
        Db.INSTANCE.getDb().execSQL("DELETE FROM tmpProductList");
        Db.INSTANCE.getDb().execSQL("INSERT INTO tmpProductList(IDProduct,Number) SELECT IDProduct,Number FROM tblProductList l WHERE " + sWhere);

        // Entries with Number 0 or null match a product by its own ID or its unit; each Number
        // 1..4 matches the product's Group1..Group4. For example, an entry with Number 2 and
        // IDProduct "G7" admits products whose Group2 is "G7". A term is added only when the
        // cursor is non-null, that is, when such entries exist.
        Cursor c = Db.INSTANCE.getCursor("SELECT * FROM tmpProductList l WHERE COALESCE(l.Number,0)=0");
        if (c != null)
        {
            sFilter = "((l.Number IS NULL OR l.Number=0) AND (l.IDProduct=p.IDProduct OR l.IDProduct=p.IDUnit))";
            c.close();
        }
        for (int i = 1; i <= 4; i++)
        {
            Cursor cg = Db.INSTANCE.getCursor("SELECT * FROM tmpProductList l WHERE l.Number=" + i);
            if (cg != null)
            {
                if (sFilter.length() > 0)
                    sFilter += " OR ";
                sFilter += "(l.Number=" + i + " AND l.IDProduct=p.Group" + i + ")";
                cg.close();
            }
        }
        if (sFilter.length() > 0)
            mProductListFilter = "AND EXISTS (SELECT * FROM  tmpProductList l WHERE (" + sFilter + "))";
        return mProductListFilter;
    }

    /**
     * Adds a product line without a batch item and updates totals.
     */
    public long addProduct(String idProduct, Double pcs, Double price, boolean bIgnored, String idDiscount, boolean bAddPcs)
    {
        return addProductItem(idProduct, null, pcs, price, bIgnored, idDiscount, bAddPcs, true);
    }

    /**
     * Adds or updates a line for the product and returns its rowid, or 0 when the order is not
     * open or no line results. bAddPcs is passed on to the detail helper. With batches and the
     * oldest-expiration setting, and no item given, the first available batch is chosen. A given
     * price also overrides the unit price and sets the line discount.
     */
    public long addProductItem(String idProduct, String idItem, Double pcs, Double price, boolean bIgnored, String idDiscount, boolean bAddPcs, boolean bUpdateTotals)
    {
        if (!mROWSTAT.equals("N"))
            return 0;

        DaoOrderDetailJava od;
        if (idItem == null && ActivitySettings.PreferenceFragmentPricing.Companion.getAppUseBatches() && ActivitySettings.PreferenceFragmentPricing.Companion.getAppAddOldestExpiration())
            od = DaoOrderDetailJava.Companion.setProductPcsForFirstAvilableItem(this, null, idProduct, null, pcs, bAddPcs);
        else
            od = DaoOrderDetailJava.Companion.setProductItemPcs(this, null, idProduct, null, idItem, null, pcs, bAddPcs);
        if (od == null)
            return 0;

        if (price != null)
        {
            od.setUnitPrice(price);
            od.setDiscount(idDiscount);
        }
        od.replace();
        if (bUpdateTotals)
            updateTotals(true);
        return od.getMSqlid();
    }

    /**
     * An order is editable only when it is loaded, open, of a type that is not read-only, and when
     * option 24 of form_order_listM is enabled.
     */
    public boolean isEditable ()
    {
        if (!isValid || !mROWSTAT.equals("N") || mOrderType.isReadOnly())
            return false;
        return Options.INSTANCE.isEnabled(Options.INSTANCE.getString("Forms\\form_order_listM\\Options"), 24);
    }

    /**
     * ROWSTAT 'S' marks a cancelled order; closePerformAsync sets it when cancelling.
     */
    public boolean isCanceled ()
    {
        return mROWSTAT.equals("S");
    }

    /**
     * Closing needs a loaded, open order whose type is set and not read-only.
     */
    public boolean canClose ()
    {
        if (!isValid)
            return false;
        if (mOrderType.isReadOnly())
            return false;
        return mROWSTAT.equals("N") && !EtcKt.isnull(mIDOrderType);
    }

    public boolean canCancel ()
    {
        if (!isValid)
            return false;

        if (mOrderType.isReadOnly())
            return false;

        // no canceling for inventory
        if (mOrderType.getStockOperationType() == 'V')
            return false;

        // A DisableCancel option equal to 1 blocks every cancellation.
        Integer disableCancel = Options.INSTANCE.getInt("Forms\\form_order_detail\\DisableCancel");
        if (disableCancel != null && disableCancel.equals(1))
            return false;

        if (mROWSTAT.equals("S") || mROWSTAT.equals("N"))
            return false;

        // A replicated order can be cancelled only when the CancelReplicated option is present and
        // non-zero.
        Integer cancelReplicated = Options.INSTANCE.getInt("Forms\\form_order_detail\\CancelReplicated");
        boolean replicatedCancelOK=false;
        if (cancelReplicated!=null && !cancelReplicated.equals(0))
            replicatedCancelOK=true;
        if (mReplicated && !replicatedCancelOK)
            return false;

        // DisableStornoOlderThan (pricing settings) defaults to 21 days, and a negative value removes
        // the age limit. Example: with limit 7, an order issued 7 days ago can be canceled, one
        // issued 8 days ago cannot.
        int i = ActivitySettings.PreferenceFragmentPricing.Companion.getDisableStornoOlderThan();
        if (i >= 0) {
            SQLiteDateTime d = SQLiteDateTime.getNowDateTime();
            return SQLiteDateTime.dateDiff(d, mIssueDate) <= i;
        }

        return true;
    }

    /**
     * Deletion needs a loaded, open order of a type that is not read-only, and option 25 of
     * form_order_listM.
     */
    public boolean canDelete ()
    {
        if (!isValid)
            return false;

        if (!mROWSTAT.equals("N"))
            return false;

        if (mOrderType.isReadOnly())
            return false;

        return Options.INSTANCE.isEnabled(Options.INSTANCE.getString("Forms\\form_order_listM\\Options"), 25);
    }

    /**
     * Returns the rate for VAT class i mod 3. It takes the first detail line whose VAT ID falls in
     * that class, reading its PercentVAT from tblVat. It falls back to DaoVat.forIDVatDate at the
     * order's VAT date when no line matches or the keys are missing.
     */
    public DaoVat getVAT(int i)
    {
        int iVat = i % 3;
        if (mIDOrder != null && mIDClient != null)
        {
            Cursor c=Db.INSTANCE.getCursor("select IDVAT from tblOrderDetail where IDOrder=? and IDClient=?", mIDOrder, mIDClient);
            if (c != null)
            {
                do {
                    String idVat=c.getString(0);
                    if (!EtcKt.isnull(idVat) && Integer.valueOf(idVat) % 3 == iVat)
                    {
                        DaoVat vat=new DaoVat(null);
                        vat.setMIDVAT(idVat);
                        vat.setMPercentVAT(Db.INSTANCE.fetchDouble("select PercentVAT from tblVat WHERE IDVAT=?", idVat));
                        c.close();
                        return vat;
                    }
                } while (c.moveToNext());
                c.close();
            }
        }
        return DaoVat.Companion.forIDVatDate(iVat, mVATDate);
    }

    /**
     * Never empty while a default currency exists.
     */
    public String getCurrency()
    {
        return (EtcKt.isnull(mIDCurrency)) ? DaoCurrency.Companion.getDefaultCurrency() : mIDCurrency;
    }

    // checks
    boolean bAbortClose;

    /**
     * Per-check flags, all reset by close(). A check sets its flag once it passes or the user
     * accepts it, so when a dialog answer calls closeCheck again the chain skips what was already
     * done. bAbortClose, set by a refusal or a No answer, makes closeCheck stop at once.
     */
    boolean bOrderTypeChecked;
    boolean bIssueDateChecked;
    boolean bMinMaxChecked;
    boolean bBlockedClientChecked;
    boolean bClientICOChecked;
    boolean bClientCreditChecked;
    boolean bDetailEmptyChecked;
    boolean bProductChecked;
    boolean bProdutListChecked;
    boolean bCashChecked;
    boolean bStockChecked;

    /**
     * Static, so only the most recent close task is held; closePerformAsync clears it when that
     * task ends.
     */
    public static MABackgroundTask mEetTask = null;

    /**
     * Starts closing, or cancelling when bCancel is set, and returns true when the final step was
     * started. Cancelling requires canCancel; closing requires canClose. Otherwise it resets the
     * check flags and runs the check chain.
     */
    public boolean close (final AppCompatActivity activity, final boolean bCancel, AsyncBlock aAfter)
    {
        LOG.INSTANCE.put(0,"Order","close()",String.format("ROWSTAT(%s,IDOrder(%s))",mROWSTAT,mIDOrder));

        if (bCancel)
        {
            if (!canCancel())
                return false;
            if (canClose()) {
                setOrderRowstat("S");
                if (mTask != null)
                    mTask.execute();
                Db.INSTANCE.requery(null);
                return true;
            }
        }
        else if (!canClose())
            return false;

        bAbortClose=false;
        bOrderTypeChecked=false;
        bIssueDateChecked=false;
        bMinMaxChecked=false;
        bBlockedClientChecked=false;
        bClientICOChecked=false;
        bClientCreditChecked=false;
        bDetailEmptyChecked=false;
        bProductChecked=false;
        bProdutListChecked=false;
        bCashChecked=false;
        bStockChecked=false;

        return closeCheck(activity,bCancel,aAfter);
    }

    /**
     * Runs the checks in a fixed order and stops at the first one that fails or waits on a dialog.
     * When every check passes, the background close is queued. Cancelling skips the issue-date,
     * min/max, blocked-client, client-data, empty-order and product-list checks; it still runs the
     * type, credit, product, stock, cash, signature and EET checks.
     */
    private boolean closeCheck(final AppCompatActivity activity, final boolean bCancel, AsyncBlock aAfter)
    {
        if (bAbortClose) return false;
        if (bCancel && !canCancel())
            return false;
        if (!bCancel && !canClose())
            return false;

        if (!bOrderTypeChecked && !checkOrderType(activity, null))
            return false;
        if (!bCancel && !bIssueDateChecked && !closeCheckIssueDate(activity,bCancel))
            return false;
        if (!bCancel && !bMinMaxChecked && !checkMinMax(activity,bCancel))
            return false;
        if (!bCancel && !bBlockedClientChecked && !checkBlockedClient( activity, bCancel, null))
            return false;
        if (!bCancel && !bClientICOChecked && !closeCheckClientICO(activity,bCancel))
            return false;
        if (!bClientCreditChecked && !checkClientCredit(activity,bCancel))
            return false;
        if (!bCancel && !bDetailEmptyChecked && !closeCheckEmpty(activity,bCancel))
            return false;
        if (!bProductChecked && !checkProduct(activity,bCancel))
            return false;
        if (!bCancel && !bProdutListChecked && !checkProdutList(activity,bCancel))
            return false;
        // Delivered quantities are refreshed right before the stock check, which compares them
        // with the stock.
        if (!bCancel)
            setDeliveredPcs(true);
        if (!bStockChecked && !checkStock(activity,bCancel))
            return false;
        if (!bCashChecked && !checkCash(activity,bCancel))
            return false;
        // The signature is required only when the PageAccess10 option key exists; checkSignature
        // then enforces the type's signature rule.
        if (Options.INSTANCE.keyExists("Forms\\form_order_detail\\PageAccess10") && !checkSignature(activity))
            return false;
        // A non-null result from checkEetParameters stops the close.
        if (isEet()
                && Config.INSTANCE.checkEetParameters(activity, true) != null)
            return false;
        closePerformAsync(activity,bCancel,aAfter);
        return true;
    }

    /**
     * Validates an order type. With null, it checks the current type and stocks, and returns early
     * once passed. With a type given, as changeType does, it resolves that type's stocks into
     * locals without touching the fields. An empty, invalid or read-only type, a missing primary
     * stock, or a missing destination stock for 'M' or 'F' fails and sets bAbortClose. A pass
     * always sets bOrderTypeChecked.
     */
    private boolean checkOrderType(AppCompatActivity activity, OrderType ot)
    {
        if (ot == null && bOrderTypeChecked)
            return true;
        DaoStock stock = mStock;
        DaoStock stockDest = mStockDest;
        if (ot == null)
            ot = mOrderType;
        else
        {
            switch (ot.getStockOperationType())
            {
                case 'M':
                    stock=DaoStock.Companion.forIdStockTypeClient(ot.mIDStock,ot.mStockType, mIDClient);
                    stockDest=DaoStock.Companion.forIdStockTypeClient(null,"G", mIDClient);
                    break;
                case 'O':case 'N':
                    stock=DaoStock.Companion.forIdStockTypeClient(ot.mIDStock,ot.mStockType, mIDClient);
                    break;
                case 'V':case 'I':
                    stock=DaoStock.Companion.forIdStockTypeClient(ot.mIDStock,ot.mStockType, mIDClient);
                    break;
                case 'F':
                    stock=DaoStock.Companion.forIdStockTypeClient(null,"G", mIDClient);
                    stockDest=DaoStock.Companion.forIdStockTypeClient(ot.mIDStock,ot.mStockType, mIDClient);
                    break;
            }
        }
        if (EtcKt.isnull(ot.mIDOrderType) || !ot.isValid)
        {
            if (activity != null)
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                        .setTitle("Kontrola dokladu")
                        .setMessage("Typ dokladu není vyplněn nebo je neplatný!")
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            bAbortClose=true;
            return false;
        }
        if (ot.isReadOnly())
        {
            if (activity != null)
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                        .setTitle("Kontrola dokladu")
                        .setMessage("Tento typ dokladu nelze vytvořit na PDA!")
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            bAbortClose=true;
            return false;
        }

        // Every operation except 'N' needs an existing primary stock.
        switch(ot.getStockOperationType())
        {
            case 'N':
                break;
            default:
                if (stock == null || !stock.getExists())
                {
                    if (activity!=null)
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                .setTitle("Kontrola dokladu")
                                .setMessage("Není dostupný primární sklad!")
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    bAbortClose=true;
                    return false;
                }
                break;
        }

        // Moves ('M' and 'F') also need an existing destination stock.
        switch(ot.getStockOperationType())
        {
            case 'M':case 'F':
                if (stockDest==null || !stockDest.getExists())
                {
                    if (activity!=null)
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                .setTitle("Kontrola dokladu")
                                .setMessage("Není dostupný komisní sklad pro převod zboží!")
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    bAbortClose=true;
                    return false;
                }
                break;
        }

        bOrderTypeChecked=true;
        return true;
    }

    /**
     * Issue dates that are not today either move automatically when the DateAutomation option is
     * 1, or ask the user. Answering No marks the check passed and continues the chain; Yes moves
     * the dates and aborts this close attempt. Both paths return false at once, because the answer
     * arrives later.
     */
    private boolean closeCheckIssueDate(AppCompatActivity a,final boolean bCancel)
    {
        if (!bIssueDateChecked && !bCancel)
        {
            SQLiteDateTime dateSQLiteNow = SQLiteDateTime.getNowDateTime();
            if (SQLiteDateTime.dateDiff(mIssueDate, dateSQLiteNow) != 0)
            {
                Integer op = Options.INSTANCE.getInt("Forms\\form_order_detail\\DateAutomation");
                if (op != null && op == 1) {
                    bAbortClose = true;
                    closeMoveIssueDate(a);
                    return false;
                } else {
                    if (a != null)
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                                .setTitle("Posunout datum dokladu")
                                .setMessage("Datum vytvoření dokladu " + mIssueDate.getDateFormat() + " není aktuální.\n"
                                        + "Chcete posunout datum na dnešek?")
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                bIssueDateChecked = true;
                                                closeCheck(a, bCancel, null);
                                            }
                                        })
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                bAbortClose = true;
                                                closeMoveIssueDate(a);
                                            }
                                        })
                                .create().show();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves the issue date to today and shifts the VAT, due and delivery dates by the same number
     * of days, then saves. For example, an order issued 3 days ago has each of those dates moved
     * forward by 3. The price date is not moved.
     */
    private void closeMoveIssueDate(AppCompatActivity activity)
    {
        SQLiteDateTime dateSQLiteNow = SQLiteDateTime.getNowDateTime();

        int iDays=SQLiteDateTime.dateDiff(dateSQLiteNow, mIssueDate);

        mIssueDate.setNow();
        mVATDate.addDays(iDays);
        mDueDate.addDays(iDays);
        mDeliveryDate.addDays(iDays);
        save();

        if (activity!=null)
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Posunout datum dokladu")
                    .setMessage("Datum vytvoření dokladu byl posunut na dnešek.\n" +
                    "Zkontrolujte datumy UZP, dopravy a splatnosti, které byly také posunuty")
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
    }

    /**
     * Compares the detail total, plus VAT when the type says so, with the type's minimum and
     * maximum. Action "R" refuses outright; "W" warns and lets the user continue. For example,
     * with a minimum of 500 and action "W", a total of 420 asks whether to continue. Limits
     * without an action, or actions without a limit, are ignored.
     */
    private boolean checkMinMax(AppCompatActivity a,final boolean bCancel)
    {
        if (!bMinMaxChecked && !bCancel)
        {
            String sErrMin="";
            if (!EtcKt.isnull(mOrderType.mTotalMinAction)
                    && !EtcKt.isnull(mOrderType.mTotalMin))
            {
                Double dVal=mTotalDetail;
                if (mOrderType.mTotalMinInclVAT) dVal+=mTotalVatDetail;
                if (mOrderType.mTotalMin>dVal)
                {
                    if (mOrderType.mTotalMinAction.equals("R"))
                        bAbortClose=true;
                    if (mOrderType.mTotalMinAction.equals("W") || bAbortClose)
                        sErrMin+=String.format("Hodnota dokladu %.02f je menší než povolený limit %.02f !", dVal, mOrderType.mTotalMin);
                }
            }
            String sErrMax="";
            if (!EtcKt.isnull(mOrderType.mTotalMaxAction)
                    && !EtcKt.isnull(mOrderType.mTotalMax))
            {
                Double dVal=mTotalDetail;
                if (mOrderType.mTotalMaxInclVAT) dVal+=mTotalVatDetail;
                if (mOrderType.mTotalMax<dVal)
                {
                    if (mOrderType.mTotalMaxAction.equals("R"))
                        bAbortClose=true;
                    if (mOrderType.mTotalMaxAction.equals("W") || bAbortClose)
                        sErrMax+=String.format("Hodnota dokladu %.02f je větší než povolený limit %.02f !", dVal, mOrderType.mTotalMax);
                }
            }

            String error=sErrMin+sErrMax;
            if (error.length()>0)
            {
                if (!bAbortClose)
                {
                    error+="\nChcete pokračovat?";
                    if (a!=null)
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                                .setTitle("Kontrola dokladu")
                                .setMessage(error)
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                bAbortClose = true;
                                            }
                                        })
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                bMinMaxChecked = true;
                                                closeCheck(a, bCancel, null);
                                            }
                                        })
                                .create().show();
                    return false;
                }
                else {
                    if (a!=null)
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                                .setTitle("Kontrola dokladu")
                                .setMessage(error)
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    return false;
                }
            }
            else
            {
                // No limit was exceeded, so the check passes unless an earlier step already
                // aborted.
                bMinMaxChecked=!bAbortClose;
            }
        }
        return true;
    }

    /**
     * With signature type 2, the signature file must exist before closing.
     */
    private boolean checkSignature(AppCompatActivity a)
    {
        if (mOrderType.mSignatureType == 2)
        {
            FILE sign = getSignatureFile();
            if (!sign.exists())
            {
                if (a!=null)
                    new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                        .setTitle("Kontrola podpisu")
                        .setMessage("Doklad nelze uzavřít bez podpisu.")
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
                return false;
            }
        }
        return true;
    }

    /**
     * True when every line of the order carries a batch item. An order with no lines also passes,
     * since both counts are 0.
     */
    public boolean checkBatches(AppCompatActivity activity)
    {
        int lineCount = Db.INSTANCE.fetchIntNotNull("select count(sqlite_rowid) from tblOrderDetail\n" +
                "where IDOrder=? AND IDClient=?", mIDOrder, mIDClient);
        int lineCountWithItem = Db.INSTANCE.fetchIntNotNull("select count(sqlite_rowid) from tblOrderDetail\n" +
                "where IDOrder=? AND IDClient=? and IDItem is not null", mIDOrder, mIDClient);
        return lineCount == lineCountWithItem;
    }

    /**
     * A blocked client passes only with types that allow blocked customers; a type marked for
     * blocked customers only rejects clients that are not blocked. The flag is set before
     * checking, so a failed check is not repeated on re-entry; bAbortClose stops the chain
     * instead. When a type is passed in, the cached flag is ignored.
     */
    private boolean checkBlockedClient (AppCompatActivity a, final boolean bCancel, OrderType ot)
    {
        if (ot == null && (bBlockedClientChecked || bCancel)) return true;
        bBlockedClientChecked=true;

        if (ot == null)
            ot = mOrderType;

        boolean bBlocked = Db.INSTANCE.fetchBoolean("SELECT Blocked FROM tblClient WHERE IDClient=?",  mIDClient);
        if (bBlocked && !ot.allowBlockedCustomers() && !ot.allowBlockedCustomersOnly()) {
            if (a != null)
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                        .setTitle("Kontrola dokladu")
                        .setMessage("Zakaznik je blokován, není u něj možné vystavit tento typ dokladu !")
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            bAbortClose = true;
            return false;
        }
        else if (!bBlocked && ot.allowBlockedCustomersOnly()) {
            if (a != null)
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                        .setTitle("Kontrola dokladu")
                        .setMessage("Tento typ dokladu je určen pouze pro blokované zákazníky !")
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            bAbortClose = true;
            return false;
        }

        return true;
    }

    /**
     * Unless the ClientDataCheck option is 1, the client's ICO and DIC columns must both be
     * non-null. If either is missing, the flag is cleared so the check runs again, and the user
     * may open the client editor. This close attempt stops.
     */
    private boolean closeCheckClientICO(final AppCompatActivity activity,final boolean bCancel)
    {
        if (!bClientICOChecked && !bCancel)
        {
            bClientICOChecked=true;
            Integer disableCheck = Options.INSTANCE.getInt("Forms\\form_order_detail\\ClientDataCheck");
            if (disableCheck == null || disableCheck != 1) {
                Bundle record = Db.INSTANCE.fetchBundle("select ICO, DIC FROM tblClient WHERE IDClient=?", mIDClient);
                String sICO = record.getString("ICO");
                String sDIC = record.getString("DIC");
                if (sICO == null || sDIC == null) {
                    bClientICOChecked = false;
                    if (activity != null)
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                            .setTitle("Kontrola dokladu")
                            .setMessage("IČO nebo DIČ klienta chybí, nebo není správně zadáno. Chcete upravit záznam klienta?")
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            FragmentClientEdit.Companion.startActivity(activity, mIDClient);
                                        }
                                    })
                            .create().show();
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Only incoming-cash operations, after reversing for a cancel, with a non-cash payment type
     * and an active client credit are checked. The remaining credit must stay above zero. For
     * example, a credit of 1000 against a total of 1000 leaves 0 and fails.
     */
    private boolean checkClientCredit (AppCompatActivity a, final boolean bCancel)
    {
        if (bClientCreditChecked) return true;
        bClientCreditChecked=true;

        char chOp = mOrderType.getCashOperationType();
        if (bCancel) chOp = cancelCashOperation(chOp);
        if (chOp != 'I') return true;

        if (mPaymentType != null && mPaymentType.isCash()) return true;

        Bundle cv = Db.INSTANCE.fetchBundle("select CreditActive,Credit FROM tblClient WHERE IDClient=?", mIDClient);
        if (!cv.getBoolean("CreditActive")) return true;

        Double dCredit = cv.getDouble("Credit");
        dCredit -= mTotal;
        if (dCredit > 0) return true;

        if (a != null)
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                    .setTitle("Kontrola dokladu")
                    .setMessage("Zákazník nemá dostatečný kredit !")
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        bAbortClose=true;
        return false;
    }

    /**
     * An order without lines needs confirmation: Yes marks the check passed and continues the
     * chain, No aborts.
     */
    private boolean closeCheckEmpty(final AppCompatActivity a,final boolean bCancel)
    {
        if (!bDetailEmptyChecked && !bCancel)
        {
            if (hasDetail())
                return true;
            if (a!=null)
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                        .setTitle("Doklad nemá žádné položky")
                        .setMessage("Opravdu ho chcete uzavřít ?")
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        bAbortClose=true;
                                    }
                                })
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        bDetailEmptyChecked=true;
                                        closeCheck(a,bCancel,null);
                                    }
                                })
                        .create().show();
            return false;
        }
        return true;
    }

    /**
     * Walks every line joined to tblProduct. A line whose product is absent from tblProduct, so
     * the joined p.IDProduct is null, always fails. When not cancelling, the product must also fit
     * the type's category, product and service filters and its DateStart/DateEnd window, unless
     * the type allows dates outside it. The first failure shows a dialog and aborts.
     */
    private boolean checkProduct (AppCompatActivity activity,final boolean bCancel)
    {
        if (bProductChecked) return true;

        Cursor cd=Db.INSTANCE.getCursor("select p.IDProduct"+
                        ", d.IDProduct, p.Flags, p.Name, p.DateStart, p.DateEnd" +
                        " from tblOrderDetail d"+
                        " left join tblProduct p ON p.IDProduct=d.IDProduct"+
                        " where d.IDOrder=? and d.IDClient=?",
                mIDOrder, mIDClient);
        if (cd==null) return true;
        do {
            String idProduct=cd.getString(0);
            if (EtcKt.isnull(idProduct))
            {
                idProduct=cd.getString(1);
                if (EtcKt.isnull(idProduct))
                    idProduct="???";
                if (activity!=null)
                    new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                            .setTitle("Kontrola dokladu")
                            .setMessage("Zboží "+idProduct+" je neznámé !")
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                cd.close();
                bAbortClose=true;
                return false;
            }

            if (!bCancel)
            {
                String flags=cd.getString(2);
                if (flags==null) flags="";
                String name=cd.getString(3);
                if (name==null) name="???";
                if (mOrderType.productFilterCategory() && !flags.contains("C"))
                {
                    if (activity!=null)
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                .setTitle("Kontrola dokladu")
                                .setMessage("Zboží "+idProduct+" "+name+" není kategorie, která je vyžadována v tomto dokladu !")
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    cd.close();
                    bAbortClose=true;
                    return false;
                }

                if (mOrderType.productFilterProduct() && flags.contains("C"))
                {
                    if (activity!=null)
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                .setTitle("Kontrola dokladu")
                                .setMessage("Zboží "+idProduct+" "+name+" je kategorie, která není povolena v tomto dokladu !")
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    cd.close();
                    bAbortClose=true;
                    return false;
                }

                if (mOrderType.productFilterNoServices() && flags.contains("V"))
                {
                    if (activity!=null)
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                .setTitle("Kontrola dokladu")
                                .setMessage("Zboží "+idProduct+" "+name+" je služba, která není povolena v tomto dokladu !")
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    cd.close();
                    bAbortClose=true;
                    return false;
                }

                SQLiteDateTime now = SQLiteDateTime.getNowDateTime();

                SQLiteDateTime dateStart=new SQLiteDateTime();
                String sStart=cd.getString(4);
                if (!EtcKt.isnull(sStart))
                    dateStart.valueOf(sStart);
                if (!dateStart.isNull() && now.compareTo(dateStart)<0 && !mOrderType.allowProductBeforeStart())
                {
                    if (activity!=null)
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                .setTitle("Kontrola dokladu")
                                .setMessage("Zboží "+idProduct+" "+name+" je před povolenou platností !")
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    cd.close();
                    bAbortClose=true;
                    return false;
                }

                SQLiteDateTime dateEnd=new SQLiteDateTime();
                String sEnd=cd.getString(5);
                if (!EtcKt.isnull(sEnd))
                    dateEnd.valueOf(sEnd);
                if (!dateEnd.isNull() && now.compareTo(dateEnd)>0 && !mOrderType.allowProductAfterEnd())
                {
                    if (activity!=null)
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                .setTitle("Kontrola dokladu")
                                .setMessage("Zboží "+idProduct+" "+name+" je po povolené platnosti !")
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    cd.close();
                    bAbortClose=true;
                    return false;
                }
            }
        } while (cd.moveToNext());
        cd.close();

        bProductChecked=true;
        return true;
    }

    /**
     * Always returns true, so this step of closeCheck never blocks.
     */
    private boolean checkProdutList(AppCompatActivity activity,final boolean bCancel)
    {
        return true;
    }

    /**
     * Applies only to cash payments of types that create a cash document, for operations other
     * than 'N'. The cash box is found by currency, then the one with an empty currency, and
     * otherwise created. An outgoing operation needs at least mTotal in the box.
     */
    private boolean checkCash(AppCompatActivity activity,final boolean bCancel)
    {
        if (bCashChecked) return true;

        char chOp = mOrderType.getCashOperationType();
        if (bCancel) chOp=cancelCashOperation(chOp);
        if (chOp == 'N') return true;

        if (mOrderType.noCashDocument()) return true;
        if (mPaymentType == null || !mPaymentType.isCash()) return true;

        Cash c=Cash.findCash(mIDCurrency);
        if (c==null)
            c=Cash.findCash("");
        if (c==null)
            c=Cash.createCash(mIDCurrency);

        if (chOp=='O' && c.mCredit<mTotal)
        {
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Kontrola dokladu")
                    .setMessage("V pokladně "+c.mName+" "+mIDCurrency+" není dostatek hotovosti !")
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            bAbortClose=true;
            return false;
        }

        bCashChecked=true;
        return true;
    }

    /**
     * Before the documents are written, verifies that each product and batch can be delivered. The
     * operation is reversed for a cancel, and 'N' skips the check. Primary and, for moves,
     * destination stocks must exist. Receipts ('I') and inventory ('V') skip the quantity test.
     */
    private boolean checkStock(AppCompatActivity activity,final boolean bCancel)
    {
        if (bStockChecked) return true;

        bStockChecked = true;

        char chOp = mOrderType.getStockOperationType();
        if (bCancel)
            chOp=cancelStockOperation(chOp);
        if (chOp == 'N') return true;

        if (mStock==null || !mStock.getExists())
        {
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Kontrola dokladu")
                    .setMessage("Není dostupný primární sklad!")
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            bAbortClose=true;
            return false;
        }
        switch(chOp) {
            case 'M':
            case 'F':
                if (mStockDest==null || !mStockDest.getExists())
                {
                    new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                            .setTitle("Kontrola dokladu")
                            .setMessage("Není dostupný komisní sklad pro převod zboží!")
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                    bAbortClose=true;
                    return false;
                }
                break;
        }

        if (chOp != 'I'
            && chOp != 'V')
        {
            String command="select d.IDProduct,d.Packaging,d.IDItem,d.Expiration," +
                    "SUM(OrderPcs),SUM(DeliveredPcs)," +
                    "p.Name,p.Flags\n" +
                    "from tblOrderDetail d\n" +
                    "LEFT JOIN tblProduct p ON p.IDProduct=d.IDProduct\n" +
                    "where d.IDOrder=? and d.IDClient=?\n" +
                    "GROUP BY d.IDProduct,d.IDItem,p.Name,p.Flags";
            Cursor cd = Db.INSTANCE.getCursor(command,mIDOrder, mIDClient);
            if (cd==null) return true;

            do {
                String idProduct=cd.getString(0);
                String idPackaging=cd.getString(1);
                String idItem=cd.getString(2);
                SQLiteDateTime expiration = new SQLiteDateTime(cd.getString(3));
                Double n = cd.getDouble(4);
                Double ndel = cd.getDouble(5);
                String name = cd.getString(6);
                String flags = cd.getString(7);
                Double nstock;
                if (!EtcKt.isnull(flags) && flags.contains("V"))
                    nstock = n; // services can always be delivered
                else if (chOp == 'F' || chOp == 'M') {
                    if (!bCancel)
                        nstock = mStock.getStockPcs(DaoProduct.Companion.forIdProduct(idProduct), idPackaging, idItem, false);
                    else
                        nstock = mStockDest.getStockPcs(DaoProduct.Companion.forIdProduct(idProduct), idPackaging, idItem, false);
                    if (nstock < 0.0)
                        nstock = 0.0;
                } else if (chOp == 'O') {
                    nstock = mStock.getStockPcs(DaoProduct.Companion.forIdProduct(idProduct), idPackaging, idItem, false);
                    if (nstock < 0.0)
                        nstock = 0.0;
                } else
                    nstock = n;
                // The stock is capped at the ordered quantity, and raised to it when negative
                // stock is allowed. For example, 10 ordered with 7 in stock gives 7. Delivering 7
                // passes, unless the type requires delivered to equal ordered, in which case 7
                // differs from 10 and the close fails.
                if (nstock > n)
                    nstock = n;
                if (nstock < n && mOrderType.allowNegativeStock())
                    nstock = n;
                if (!EtcKt.isnull(ndel - nstock)
                        || (!EtcKt.isnull(ndel - n)
                        && mOrderType.orderPcsEqualsDelivered())) {
                    if (activity != null) {
                        new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                .setTitle("Kontrola dokladu")
                                .setMessage("Dodávané množství zboží "+idProduct+" "+name
                                        +(!EtcKt.isnull(idItem) ? (
                                            "\nŠarže: "+idItem+(expiration.isDateValid() ? " Exp: "+expiration.getDateFormat() : "")
                                        ) : "")
                                        +"\nnení na skladě!")
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    }
                    cd.close();
                    bAbortClose = true;
                    return false;
                }
            } while (cd.moveToNext());
            cd.close();
        }
        return true;
    }

    /**
     * Queues the closing work on a background task. It runs in one transaction held on the DB
     * writer. A cancellation requires ROWSTAT 'N'. Order of steps: skip if the row is already
     * closed or cancelled in the database; write the stock document; write the cash document;
     * optionally print a fiscal receipt and wait for the user's verdict; save; set ROWSTAT; sign
     * with EET. Any failure before ROWSTAT is set leaves the transaction uncommitted.
     */
    private MABackgroundTask closePerformAsync (final AppCompatActivity activity,final boolean bCancel, final AsyncBlock aAfter)
    {
        LOG.INSTANCE.put(0,"Order","closePerformAsync()",String.format("ROWSTAT(%s,IDOrder(%s)",mROWSTAT,mIDOrder));

        final Context context = activity.getApplicationContext();

        // The Exchanger carries the user's verdict from the dialog on the UI thread to the blocked
        // background thread: null means the receipt printed, and a text means the user rejected
        // it.
        final Exchanger<String> exchanger = new Exchanger<String>();
        // Created on the calling thread, so posted dialogs and toasts run on that thread's looper.
        final Handler h = new Handler();

        mEetTask= new MABackgroundTask((AppCompatActivityInterface) activity) {

            @Override
            protected AsyncBlock doInBackground(Object... params) {

                // The transaction is held on the DB writer: the stock documents write there
                // (runBlockingOnWriter), and a transaction held on this thread would block them.
                DbExecutorKt.runBlockingOnWriter(writer -> {
                Db.INSTANCE.getDb().beginTransaction();
                LOG.INSTANCE.put(0, "Order", "closePerformAsync()", String.format("beginTransaction(mTask(%s),ROWSTAT(%s),IDOrder(%s))", MAgentApp.Companion.getObjectIdentity(mEetTask), mROWSTAT, mIDOrder));

                try {

                    String sRowstat = null;
                    String sError = null;

                    // ROWSTAT is re-read inside the transaction, so a second close or cancel that
                    // was queued for the same order does nothing.
                    sRowstat = Db.INSTANCE.fetchString("select ROWSTAT from tblOrder where IDOrder=? AND IDClient=?", new String[]{mIDOrder, mIDClient});
                    if (!bCancel && Db.INSTANCE.equalsObjects(sRowstat, "B")
                            || bCancel && Db.INSTANCE.equalsObjects(sRowstat, "S")) {
                        LOG.INSTANCE.put(0, "Order", "closePerformAsync() ABORT", String.format("ALREADY CLOSED (mTask(%s),DB_ROWSTAT(%s),IDOrder(%s))", MAgentApp.Companion.getObjectIdentity(mEetTask), sRowstat, mIDOrder));
                    }
                    else {
                        sError = null;
                        if (sError == null && !closeStock(bCancel))
                            sError = "Skladová operace se nezdařila!";
                        if (sError == null)
                            sError = closeCash(bCancel);
                        if (sError != null)
                        {
                            final String error=sError;
                            h.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                            .setTitle("Uzavření dokladu skončilo s chybou")
                                            .setMessage(error)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {}
                                            })
                                            .create().show();
                                }
                            });
                        } else {
                            // Fiscal payment types print a receipt synchronously inside the
                            // transaction. A print error becomes sError and skips everything after
                            // it. A successful print waits for the user's answer, and answering No
                            // cancels the close.
                            if (mPaymentType.isFiscal())
                            {
                                Bundle printArgs=getPrintingArgs();
                                Print2Text fiscal=null;
                                if (Cfg.INSTANCE.getBoolean("print_bluetooth_fiscal"))
                                    fiscal = new PrintReceiptToeKasa(activity,DaoOrder.Companion.forIdOrderIdClient(mIDOrder, mIDClient), printArgs,true,bCancel);
                                else
                                    fiscal = new PrintReceipt2TextA4Usov(activity, DaoOrder.Companion.forIdOrderIdClient(mIDOrder, mIDClient), printArgs, true, bCancel);
                                Config.INSTANCE.preparePrint(fiscal);
                                fiscal.mPrintChannels=PrintChannel.getChannels(activity,true);
                                final Print2Text fis=fiscal;
                                // runBlocking keeps the background thread, and with it the open
                                // transaction, waiting until the print finishes.
                                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> fis.doInBackground(activity, cont));
                                if (fiscal.mError!=null)
                                {
                                    final Print2Text fid=fiscal;
                                    h.post(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity,fid.mError,Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    sError=fiscal.mError;
                                }
                                else
                                {
                                    // printed: wait for the user to confirm the result
                                    h.post(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                                    .setTitle("Vytiskl se fiskální doklad v pořádku?")
                                                    .setCancelable(false)
                                                    .setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            try {
                                                                exchanger.exchange(null);
                                                            } catch (Exception e) {
                                                                LOG.INSTANCE.e(this, e);
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            try {
                                                                exchanger.exchange("user cancel");
                                                            } catch (Exception e) {
                                                                LOG.INSTANCE.e(this, e);
                                                            }
                                                        }
                                                    }).create().show();
                                        }
                                    });
                                    // Blocks until the dialog button's exchange call, receiving
                                    // its null or its text.
                                    sError = exchanger.exchange(null);
                                }
                            }
                            // From here the order counts as closed, or cancelled. ROWSTAT and
                            // Replicated change on all three tables, and commit follows unless EET
                            // throws an MAgentException.
                            if (sError==null) {
                                save();
                                String sRowstatPrev = mROWSTAT;
                                if (!bCancel) {
                                    setOrderRowstat("B");
                                    LOG.INSTANCE.put(0, "Order", "closePerformAsync()", String.format("setOrderRowstatB(mTask(%s),ROWSTAT(%s),IDOrder(%s))", MAgentApp.Companion.getObjectIdentity(mEetTask), mROWSTAT, mIDOrder));
                                } else {
                                    setOrderRowstat("S");
                                    LOG.INSTANCE.put(0, "Order", "closePerformAsync()", String.format("setOrderRowstatS(mTask(%s),ROWSTAT(%s),IDOrder(%s))", MAgentApp.Companion.getObjectIdentity(mEetTask), mROWSTAT, mIDOrder));
                                }
                                // Exchange rates are fetched when the order is not in the currency
                                // returned by getCZK. An error text from signOrder is shown, but
                                // the transaction is still committed. Cash operations other than
                                // 'I' and 'O' sign nothing.
                                if (mPaymentType.isEet()) {
                                    try {
                                        if (!Db.INSTANCE.equalsObjects(DaoCurrencyRate.Companion.getCZK(),getCurrency()))
                                            DaoCurrencyRate.Companion.fetchRates();
                                        switch (mOrderType.getCashOperationType()) {
                                            case 'I':
                                                sError = EetService.Companion.signOrder(context, DaoOrder.Companion.forIdOrderIdClient(mIDOrder, mIDClient), true, bCancel);
                                                break;
                                            case 'O':
                                                sError = EetService.Companion.signOrder(context, DaoOrder.Companion.forIdOrderIdClient(mIDOrder, mIDClient), false, bCancel);
                                                break;
                                        }
                                        if (sError != null) {
                                            final String error = sError;
                                            h.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                                            .setTitle("Odeslání EET skončilo s chybou")
                                                            .setMessage(error)
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .create().show();
                                                }
                                            });
                                        }
                                    }
                                    catch (final MAgentException e)
                                    {
                                        LOG.INSTANCE.e(this,e);
                                        final String msg = e.getMessage();
                                        h.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                                        .setTitle("Odeslání EET skončilo s chybou")
                                                        .setMessage(msg)
                                                        .setPositiveButton(android.R.string.ok, null)
                                                        .create().show();
                                            }
                                        });
                                        // The in-memory ROWSTAT is restored, and rethrowing skips
                                        // setTransactionSuccessful, so the rows written in this
                                        // transaction are rolled back.
                                        mROWSTAT = sRowstatPrev;
                                        throw e;
                                    }
                                    catch (Exception e) {
                                        LOG.INSTANCE.e(this,e);
                                    }
                                }
                                // Reached only when no error text remains from the stock, cash or
                                // fiscal steps.
                                Db.INSTANCE.getDb().setTransactionSuccessful();
                                LOG.INSTANCE.put(0, "Order", "closePerformAsync()", String.format("setTransactionSuccessful(mTask(%s),ROWSTAT(%s),IDOrder(%s))", MAgentApp.Companion.getObjectIdentity(mEetTask), mIDOrder, mIDClient));
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.INSTANCE.e(this, e);
                } finally {
                    // The transaction always ends here. Without setTransactionSuccessful it rolls
                    // back. Views are then requeried and the aAfter callback is posted to the app
                    // handler.
                    Db.INSTANCE.getDb().endTransaction();
                    LOG.INSTANCE.put(0, "Order", "closePerformAsync()", String.format("endTransaction(mTask(%s),ROWSTAT(%s),IDOrder(%s))", MAgentApp.Companion.getObjectIdentity(mEetTask), mIDOrder, mIDClient));
                    Db.INSTANCE.requery(null);

                    mEetTask = null;
                    if (aAfter != null)
                        MAgentApp.Companion.getInst().mHandler.post(aAfter::execute);
                }
                return null;
                });

                return null;
            }
        };
        // Queued through execSerialized; the task is also kept in mEetTask until it finishes.
        mEetTask.execSerialized();
        return mEetTask;
    }

    /**
     * mPaymentType is always set by a successful load, so this reads the type's EET flag directly.
     */
    public boolean isEet()
    {
        return mPaymentType.isEet();
    }

    /**
     * Reverses cash direction for a cancellation: 'I' becomes 'O' and 'O' becomes 'I'; any other
     * code is returned unchanged.
     */
    public static char cancelCashOperation (char chOp)
    {
        if (chOp=='I') chOp='O';
        else if (chOp=='O') chOp='I';
        return chOp;
    }

    /**
     * Reverses stock direction for a cancellation: receipts and issues swap ('I' and 'O'), as do
     * the two move directions ('M' and 'F'). 'N' and 'V' are returned unchanged.
     */
    static char cancelStockOperation(char chOp)
    {
        if (chOp=='I') chOp='O';
        else if (chOp=='O') chOp='I';
        else if (chOp=='M') chOp='F';
        else if (chOp=='F') chOp='M';
        return chOp;
    }

    /**
     * Creates the stock document for the delivered quantities and stores its ID in mIDStockDoc. It
     * returns false when a stock is missing or no document ID comes back, and true for 'N' or when
     * the query yields no cursor. Services are excluded, and lines are summed per product and
     * batch.
     */
    private boolean closeStock(final boolean bCancel)
    {
        LOG.INSTANCE.put(0,"Order","closeStock() BEGIN",String.format("ROWSTAT(%s,IDOrder(%s)",mROWSTAT,mIDOrder));

        char chOp=mOrderType.getStockOperationType();
        if (bCancel) chOp=cancelStockOperation(chOp);

        // The primary stock's ID is recorded on the order even when no stock document is created.
        if (mStock != null)
            mIDStock = mStock.getMIDStock();
        if (chOp=='N') return true;

        if (mStock==null || !mStock.getExists())
        {
            bAbortClose=true;
            return false;
        }
        switch(chOp) {
            case 'F':
            case 'M':
                if (mStockDest==null || !mStockDest.getExists())
                {
                    bAbortClose=true;
                    return false;
                }
                break;
        }
        String command="SELECT d.IDProduct,\n";
        // Inventory quantities are negated before being handed to createStockInventory; the test
        // uses the type's own operation, which cancelStockOperation leaves unchanged for 'V'.
        if (mOrderType.getStockOperationType()=='V')
            command+="-SUM(d.DeliveredPcs),\n";
        else
            command+="SUM(d.DeliveredPcs),\n";
        command+="d.IDItem,d.Expiration\n" +
                "FROM tblOrderDetail d\n" +
                "LEFT JOIN tblProduct p ON p.IDProduct=d.IDProduct\n" +
                "WHERE d.IDOrder=? AND d.IDClient=? AND IFNULL(p.Flags,'')!='V'\n" +
                "GROUP BY d.IDProduct,d.IDItem";
        Cursor cd = Db.INSTANCE.getCursor(command, mIDOrder, mIDClient);
        if (cd == null) return true;

        // A cancellation document gets an ID derived from the order's: if the ID already fills the
        // IDDoc column of tblStockIO, its first character becomes "X", otherwise "X" is prefixed.
        // For example, "FA123" becomes "XFA123".
        String IDOrder = mIDOrder;
        if (bCancel) {
            Metadata.Column col = Metadata.INSTANCE.getColumn(DaoStockBase.CompStockBase.getIDDoc(), "tblStockIO");
            if (mIDOrder.length() == col.getMLength())
                IDOrder = "X" + mIDOrder.substring(1);
            else
                IDOrder = "X" + mIDOrder;
        }
        switch (chOp) {
            case 'M':
            case 'F':
                // A cancelled move runs from the destination stock back into the primary one.
                if (!bCancel)
                    mIDStockDoc = mStock.createStockMove(IDOrder, mIDOrderType, mIDClient, cd, mStockDest);
                else
                    mIDStockDoc = mStockDest.createStockMove(IDOrder, mIDOrderType, mIDClient, cd, mStock);
                break;
            case 'I':
                mIDStockDoc = mStock.createStockIn(IDOrder, mIDOrderType, mIDClient, cd);
                break;
            case 'O':
                mIDStockDoc = mStock.createStockOut(IDOrder, mIDOrderType, mIDClient, cd);
                break;
            case 'V':
                mIDStockDoc = mStock.createStockInventory(IDOrder, mIDOrderType, mIDClient, cd);
                break;
        }
        cd.close();

        if (mIDStockDoc == null)
            return false;

        LOG.INSTANCE.put(0,"Order","closeStock() END",String.format("ROWSTAT(%s,IDOrder(%s),IDStockDoc(%s)",mROWSTAT,mIDOrder,mIDStockDoc));
        return true;
    }

    /**
     * Writes the cash document for cash payments and returns its error text, or null. It returns
     * null without a document for operation 'N', for types without cash documents, for non-cash
     * payments, or when no cash box exists for the currency or for an empty currency. Unlike
     * checkCash, it never creates a box.
     */
    private String closeCash(boolean bCancel)
    {
        LOG.INSTANCE.put(0,"Order","closeCash() BEGIN",String.format("ROWSTAT(%s,IDOrder(%s)",mROWSTAT,mIDOrder));

        char chOp=mOrderType.getCashOperationType();
        if (bCancel) chOp=cancelCashOperation(chOp);
        if (chOp=='N') return null;

        if (mOrderType.noCashDocument()) return null;
        if (mPaymentType == null || !mPaymentType.isCash())
            return null;

        Cash c=Cash.findCash(mIDCurrency);
        if (c==null)
            c=Cash.findCash("");
        if (c==null) return null;
        CashDoc cd=new CashDoc(c.mIDCash,this,bCancel);
        String error=cd.closeDoc(false, false, null);
        LOG.INSTANCE.put(0,"Order","closeCash() END",String.format("ROWSTAT(%s,IDOrder(%s),error(%s)",mROWSTAT,mIDOrder,error));
        return error;
    }

    /**
     * Returns a file in the app's private temp folder, named after the order. Every existing entry
     * in the folder is deleted first, so only one export lives there at a time. Slashes become
     * '-', so "A/15" with ".pdf" gives "A-15.pdf".
     */
    protected File getTempFileFromIdOrder (AppCompatActivity a, String sExtension)
    {
        File fd = new File(a.getFilesDir(), "temp");
        fd.mkdir();
        Ext_FileKt.deleteDirectoryContent(fd, false);
        return new File(fd, mIDOrder.replace('/', '-')+sExtension);
    }

    /**
     * Exports the order and opens a send intent with the file attached through FileProvider.
     * Devices at KitKat or later get a PDF; older ones get HTML. The recipient falls back to the
     * client's stored email, and the body names the user found by mUID. Nothing happens when
     * printing is not allowed.
     */
    public void email(final AppCompatActivity a, final String recipientTo, final String recipientCC)
    {
        if (!isPrintingAllowed(a)) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            final File fDest=getTempFileFromIdOrder(a,".pdf");
            saveToPdf(a,fDest,
                    new AsyncBlock()
                    {
                        @Override
                        public void execute() {
                            String sIDUser = Db.INSTANCE.fetchStringNotNull("select Name from tblUser where UserUID=?", mUID);
                            String sEmailTo=recipientTo;
                            if (EtcKt.isnull(sEmailTo))
                                sEmailTo=Db.INSTANCE.fetchStringNotNull("select email from tblClient where IDClient=?",mIDClient);
                            String sText="<!DOCTYPE html><html><body><p>Dobrý den,</p>"+
                                    "<p>v příloze naleznete dokument ve formátu PDF.</p>"+
                                    "<p>Děkujeme a těšíme se na další spolupráci.</p>"+
                                    "<p>s pozdravem,</p>"+
                                    "<p>"+sIDUser+"</p>"+
                                    "</body></html>";

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            if (!EtcKt.isnull(sEmailTo))
                                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sEmailTo});
                            if (!EtcKt.isnull(recipientCC)) {
                                sendIntent.putExtra(Intent.EXTRA_CC, new String[]{recipientCC});
                            }
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Doklad č: "+mIDOrder);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sText));
                            try {
                                sendIntent.putExtra(Intent.EXTRA_STREAM,
                                        FileProvider.getUriForFile(a, "cz.zalnevia.magent", fDest));
                                a.startActivity(sendIntent);
                            } catch (Exception e) {
                                LOG.INSTANCE.e(this, e);
                            }
                        }
                    });
        }
        else {
            final File fDest = getTempFileFromIdOrder(a, ".html");
            saveToHtml(a, fDest,
                    new AsyncBlock() {
                        @Override
                        public void execute() {
                            String sIDUser=Db.INSTANCE.fetchStringNotNull("select Name from tblUser where UserUID=?", mUID);
                            String sText="<!DOCTYPE html><html><body><p>Dobrý den,</p>"+
                                    "<p>v příloze naleznete dokument ve formátu HTML.</p>"+
                                    "<p>Děkujeme a těšíme se na další spolupráci.</p>"+
                                    "<p>s pozdravem,</p>"+
                                    "<p>"+sIDUser+"</p>"+
                                    "</body></html>";

                            String sEmailTo=recipientTo;
                            if (EtcKt.isnull(sEmailTo))
                                sEmailTo=Db.INSTANCE.fetchStringNotNull("select email from tblClient where IDClient=?",mIDClient);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sEmailTo});
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Doklad č: "+mIDOrder);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sText));
                            try {
                                sendIntent.putExtra(Intent.EXTRA_STREAM,
                                        FileProvider.getUriForFile(a, "cz.zalnevia.magent", fDest));
                                a.startActivity(sendIntent);
                            } catch (Exception e) {
                                LOG.INSTANCE.e(this, e);
                            }
                        }
                    });
        }
    }

    /**
     * Chooses the output path in a fixed precedence: the Android print service (print_android, on
     * by default); then an external app, sent a PDF or HTML file; then the configured text
     * printer; otherwise a toast. A draft order is refused by isPrintingAllowed.
     */
    public void print(AppCompatActivity a, OnPrintComplete callback)
    {
        LOG.INSTANCE.put(0,"Order","print()",String.format("ROWSTAT(%s,IDOrder(%s))",mROWSTAT,mIDOrder));
        if (!isPrintingAllowed(a))
            return;
        Bundle printArgs=getPrintingArgs();
        if (Cfg.INSTANCE.getBoolean("print_android", true)) {
            printTemplate(a, printArgs,new Print2Html.CompletionHandler()
            {
                public void onComplete(String html, Charset encoding)
                {
                    WebViewRenderer renderer = new WebViewRenderer(a);
                    renderer.renderHtml(html, new WebViewRenderer.CompletionHandler()
                        {
                            public void onComplete(WebViewRenderer renderer)
                            {
                                renderer.createWebPrintJob("order.html");
                            }
                        });
                }
            });
        } else if (Cfg.INSTANCE.getBoolean("print_app_external")) {
            if (Cfg.INSTANCE.getBoolean("print_app_external_pdf")) {

                final File filePdf = TS.INSTANCE.getTempFile("order.pdf");
                saveToPdf(a, filePdf, new AsyncBlock()
                    {
                        @Override
                        public void execute() {
                            WebViewRenderer.sendFileToExternalApp(a,
                                    FileProvider.getUriForFile(a, "cz.zalnevia.magent", filePdf),
                                    "application/pdf");
                        }
                    });
            }
            else {
                printTemplate(a, printArgs,new Print2Html.CompletionHandler()
                {
                    public void onComplete(String html, Charset encoding)
                    {
                        File fileHtml = TS.INSTANCE.getTempFile("order.html");
                        if (!fileHtml.exists()) {
                            try {
                                fileHtml.createNewFile();
                            } catch (Exception e) {
                                LOG.INSTANCE.e(this, e);
                            }
                        }
                        FilesKt.writeText(fileHtml, html, encoding);
                        WebViewRenderer.sendFileToExternalApp(a,
                                FileProvider.getUriForFile(a, "cz.zalnevia.magent", fileHtml),
                                "text/html");
                    }
                });
            }
        } else if (Config.INSTANCE.isTextPrintingSet()) {
            printText(a, printArgs,callback);
        } else {
            Toast.makeText(a, "Nemáte vybrán žádný způsob tisku...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders the template to HTML, writes it to file in the template's encoding, and runs aAfter
     * once it is written.
     */
    public void saveToHtml(AppCompatActivity activity, File file, AsyncBlock aAfter)
    {
        Bundle printArgs = getPrintingArgs();
        printTemplate(activity, printArgs,new Print2Html.CompletionHandler()
        {
            public void onComplete(String html, Charset encoding)
            {
                FilesKt.writeText(file, html, encoding);
                if (aAfter != null)
                    aAfter.execute();
            }
        });
    }

    /**
     * Renders the template to HTML, lays it out in a WebView renderer and writes a PDF to file;
     * aAfter is passed to the PDF writer.
     */
    public void saveToPdf(AppCompatActivity a, File file,AsyncBlock aAfter)
    {
        Bundle printArgs = getPrintingArgs();
        printTemplate(a, printArgs,new Print2Html.CompletionHandler()
        {
            public void onComplete(String html, Charset encoding)
            {
                WebViewRenderer renderer = new WebViewRenderer(a);
                renderer.renderHtml(html, new WebViewRenderer.CompletionHandler()
                {
                    public void onComplete(WebViewRenderer renderer)
                    {
                        renderer.createPdfDcument(file, aAfter);
                    }
                });
            }
        });
    }

    /**
     * Unless the PrintDraft option is set to a non-zero value, printing an order that is still
     * editable is refused with a dialog.
     */
    protected boolean isPrintingAllowed(AppCompatActivity a)
    {
        Integer i = Options.INSTANCE.getInt("Forms\\form_order_detail\\PrintDraft");
        if (i==null || i==0)
            if (isEditable())
            {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                        .setTitle("Tisk dokladu")
                        .setMessage("Není povolen tisk neuzavřeného dokladu")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return false;
            }
        return true;
    }

    /**
     * Collects the _ARG_ values the templates read. The supplier comes from the type, falling back
     * to the option. The sign is "-1" for VAT correction documents. A state banner is added for
     * ROWSTAT 'N' or 'S'. In option texts, ';' becomes an HTML line break. EET fields are added
     * last.
     */
    protected Bundle getPrintingArgs()
    {
        Bundle pA=new Bundle();
        pA.putString("_ARG_IDOrder", mIDOrder);
        String s;
        s=EtcKt.ifnull(mOrderType.mIDSupplier, Options.INSTANCE.getString("Forms\\form_order_detail\\IDSupplier"));
        pA.putString("_ARG_IDSupplier",s);
        s=Options.INSTANCE.getStringNotNull("Forms\\form_order_detail\\ConSym");
        pA.putString("_ARG_ConSym",s);
        pA.putString("_ARG_IDCurrency", mIDCurrency);
        pA.putString("_ARG_Sign",(mOrderType.isVATRepairDocument()) ? "-1" : "1");
        s = mOrderType.isVATRepairDocument() ? "Opravný daňový doklad " : "Daňový doklad";
        if (mOrderType.isNotVATDocument())
            s = mOrderType.disablePrintSendVATDocument() ? "" : "NEPLAŤTE, daňový doklad Vám bude zaslán !";
        pA.putString("_ARG_Header", s);
        s = "";
        if (mROWSTAT.equals("N"))
            s = "N Á V R H -";
        else if (mROWSTAT.equals("S"))
            s = "S T O R N O -";
        pA.putString("_ARG_State", s);
        s=Options.INSTANCE.getStringNotNull("Forms\\form_order_detail\\OrderText");
        pA.putString("_ARG_OrderText",s.replace(";","<br />"));
        s=Options.INSTANCE.getStringNotNull("Forms\\form_order_detail\\Footer");
        pA.putString("_ARG_Footer",s.replace(";","<br />"));
        pA=EetService.prepareEetPrintingArgs(mIDOrder, isCanceled(), pA);
        return pA;
    }

    /**
     * Picks a print template and renders it with printArgs. The paper suffix is US letter for the
     * country code "USA" and A4 otherwise. The type decides whether the no-price, no-VAT or full
     * template applies. Files in the print folder are preferred: first those whose name contains
     * the order type, then those containing the template name. The built-in asset is used when
     * none exist.
     */
    public void printTemplate(final AppCompatActivity activity, final Bundle printArgs, final Print2Html.CompletionHandler onComplete)
    {
        String templateFile = "";
        String country = "";
        // A locale without an ISO3 country throws; the exception is swallowed and the empty
        // country selects A4.
        try {
            country = Locale.getDefault().getISO3Country();
        } catch (Exception e) {
        }
        String paperSuffix;
        if (Str.INSTANCE.equalsToAny(country, "USA") >= 0) {
            paperSuffix = "_na_letter";
        } else {
            paperSuffix = "_iso_a4";
        }
        if (mOrderType.printNoPrice()) {
            templateFile = "order_noprice" + paperSuffix;
        } else if (mOrderType.printNoVAT()) {
            templateFile = "order_novat" + paperSuffix;
        } else {
            templateFile = "order" + paperSuffix;
        }
        TS.INSTANCE.getFile(TS.INSTANCE.getTEMP_FOLDER());
        File folder = new File(TS.INSTANCE.getEXTERNAL_SYNC_PATH(), TS.INSTANCE.getPRINT());
        FilenameFilter filter = new FilenameFilter () {
            @Override
            public boolean accept(File file, String str) {
                return str.endsWith(".htm")
                        && Str.INSTANCE.containsAny(str, mIDOrderType)>=0;
            }
        };
        File[] found = folder.listFiles(filter);
        if (found == null || found.length == 0)
        {
            final String template = templateFile;
            filter = new FilenameFilter () {
                @Override
                public boolean accept(File file, String str) {
                    return str.endsWith(".htm")
                            && Str.INSTANCE.containsAny(str,template)>=0;
                }
            };
            found = folder.listFiles(filter);
        }
        final File[] templates = found;
        // No file found means the built-in asset; one file prints directly; several open a
        // chooser.
        if (templates == null || templates.length == 0) {
            new Print2Html(activity, "asset:print/"+templateFile+".htm", printArgs, onComplete).execute(new Void[] { null });
        } else if (templates.length == 1) {
            String sTemplate = templates[0].getAbsolutePath();
            new Print2Html(activity, sTemplate, printArgs, onComplete).execute(new Void[] { null });
        } else {
            String[] sNames = new String[templates.length];
            for (int i = 0; i < templates.length; i++) {
                String name = templates[i].getName();
                // Chooser labels drop ".htm". Files found by order type also lose everything up to
                // the type and the type itself. For example, with type FA, "print.FA_invoice.htm"
                // becomes "FA_invoice.htm", then "invoice.htm", then "invoice", with underscores
                // turned into spaces. Templates found by template name keep their base name, such
                // as "order_iso_a4".
                if (name.contains(templateFile))
                    name = name.substring(0, name.length() - 4);
                else
                {
                    int j=name.indexOf("."+mIDOrderType+".");
                    if (j == -1)
                        j=name.indexOf("."+mIDOrderType+"_");
                    if (j>0)
                        name=name.substring(j+1);
                    if (!name.equals(mIDOrderType+".htm"))
                        name=name.substring(mIDOrderType.length()+1);
                    name = name.substring(0, name.length() - 4).replace('_', ' ');
                }
                sNames[i] = name;
            }
            AlertDialog.Builder builder=new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                                                .setTitle("Vyberte tiskový formulář")
                                                .setSingleChoiceItems(sNames, 0, null)
                                                .setNegativeButton("Zrušit", null)
                                                .setPositiveButton("Tisknout", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        AlertDialog alert = (AlertDialog)dialog;
                                                        // The first entry is preselected, so Print always
                                                        // has a checked item.
                                                        int selectedTemplate = alert.getListView().getCheckedItemPosition();
                                                        String sTemplate = templates[selectedTemplate].getAbsolutePath();
                                                        new Print2Html(activity, sTemplate, printArgs, onComplete).execute(new Void[] { null });
                                                    }
                                                });
                builder.show();
        }
    }

    /**
     * Prints through the configured text channels and shows an error toast when there are none.
     * The ThermoPaper format creates no task, so nothing is printed and the callback is not
     * invoked. Every other format prints the A4 text layout, launched on the main dispatcher. The
     * callback receives the data, the response and the error, in that order.
     */
    public void printText(AppCompatActivity activity, Bundle printArgs,final OnPrintComplete onComplete)
    {
        Print2Text textTask = null;

        ArrayList<PrintChannel> printChannels = PrintChannel.getChannels(activity, false);
        if (printChannels.size()==0) {
            PrintChannel.showErrorToast2 (activity);
            return;
        }
         String s = Cfg.INSTANCE.getString("print_format", PrintStyle.A4.toString());
         switch (PrintStyle.valueOf(s)) {
        case ThermoPaper:
            break;
        default:
            textTask = new PrintOrder2TextA4(DaoOrder.Companion.forIdOrderIdClient(mIDOrder, mIDClient), printArgs, false, isCanceled());
            break;
        }

        if (textTask != null) {
            Config.INSTANCE.preparePrint(textTask);
            final Print2Text task=textTask;
            BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, (scope, cont) -> task.print(activity, false, printChannels,
                    (data, error, response) -> { if (onComplete != null) onComplete.onPrintComplete(data, response, error); return Unit.INSTANCE; }, (Continuation) cont));
        }
    }

}
