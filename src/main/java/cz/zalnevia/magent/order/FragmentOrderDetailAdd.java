/*
 * Screen for picking one product and adding it as a line to an order, with its price, discount,
 * amount and stock shown before insertion. Products are found by typed ID or name filter, by a
 * picker result or by a barcode scan. Each lookup runs through a shared SQLiteTask: doInBackground
 * builds the query from an option string, and onPostExecute swaps the product cursor and calls
 * updateUI to fill the form from its current row. Changes to amount, unit price or discount flow
 * through updateAfterAmountChanged and updateAfterUnitPriceOrDiscountChanged. The mfSkipUpdate
 * flag keeps programmatic text changes from re-entering the unit price watcher. insertProduct
 * checks amount, stock, price and minimum price, then hands the line to the Order and clears the
 * form.
 */
package cz.zalnevia.magent.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.Cfg;
import cz.zalnevia.magent.R;
import cz.zalnevia.magent.EtcKt;
import cz.zalnevia.magent.Ext_CursorKt;
import cz.zalnevia.magent.extensions.Ext_SpinnerKt;
import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.activity.ActivityResultReceiver;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.LOG;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.core.Str;
import cz.zalnevia.magent.core.Utils;
import cz.zalnevia.magent.data.Options;
import cz.zalnevia.magent.extensions.Ext_ActivityFragmentHostKt;
import cz.zalnevia.magent.fragment.FragmentBase;
import cz.zalnevia.magent.fragment.FragmentBaseKt;
import cz.zalnevia.magent.fragment.FragmentData;
import cz.zalnevia.magent.ordernew.DaoOrderDetailJava;
import cz.zalnevia.magent.price.Discount;
import cz.zalnevia.magent.price.Price;
import cz.zalnevia.magent.product.DaoProduct;
import cz.zalnevia.magent.product.FragmentProductDetail;
import cz.zalnevia.magent.sql.MADataSetLiveData;
import cz.zalnevia.magent.sql.SQLiteTask;
import cz.zalnevia.magent.sql.SQLiteTaskListener;
import cz.zalnevia.magent.stock.DaoStock;
import cz.zalnevia.magent.stock.DaoStockBase;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class FragmentOrderDetailAdd extends FragmentData implements SQLiteTaskListener,
        View.OnClickListener, ActivityResultReceiver, AdapterView.OnItemSelectedListener {
    /**
     * Keys for the state kept across recreation: the two cursors and the amount go into the static
     * task, and the product ID goes into the fragment arguments.
     */
    static final String CURSOR_DISCOUNTS = "cursor_discounts", CURSOR_PRODUCTS = "cursor_products", ID_PRODUCT = "id_product", AMOUNT = "amount", ORDER = "order";

    static final String CHANGED = "changed";

    /**
     * Commands registered through setMCommands in the constructor; the scan command is the one
     * that leads to onScannerData.
     */
    static final int[] commands = {
            MAgentApp.CMD_SCAN
    };

    Button mBtnNew, mBtnAdd, mBtnProductDetail;
    /**
     * Result of the last lookup, positioned on the product shown; null means the form is empty.
     * Replacing it always closes the old cursor first.
     */
    Cursor mCursorProducts;
    /**
     * mIDDiscount starts from the order's discount and follows the spinner; mIDProduct is the
     * product of the current cursor row, or the ID from a picker result or scan before the lookup
     * finishes.
     */
    String mIDDiscount, mIDProduct;
    EditText mEditID, mEditName, mEditUnitPrice, mEditAmount, mEditPrice, mEditPackaging, mEditPriceWithDiscount, mEditStock, mEditGroup1, mEditGroup2, mEditGroup3, mEditGroup4;

    /**
     * Rows for the discount spinner, with _id, id, Name and Coefficient columns; built once and
     * then reused or restored from the task.
     */
    Cursor mCursorDiscounts = null;

    /**
     * Last ID and name filters typed by the user. They are re-read from the fields only when the
     * matching changed flag is set, and clear() drops them only when no product is shown.
     */
    String mFilterIDProduct, mFilterName;
    /**
     * mAmount of null means the amount is taken from the product's default in updateUI; a scan
     * sets it in advance. mAddOrderPcs is the configured fallback amount.
     */
    Double mAmount, mAddOrderPcs;
    /**
     * Row id of the last product chosen in the picker, handed back to the picker when it is opened
     * again.
     */
    long mPickerSelectedID;

    SimpleCursorAdapter mAdapterDiscount = null;
    Spinner mSpinDiscount;

    boolean mfSkipUpdate = false;	// Suppresses the unit price watcher while texts are set programmatically
    /**
     * Set only by user typing (while resumed and with non-empty text) and reset once a product is
     * shown, so the lookups know whether to rebuild the filter from the fields.
     */
    boolean mfIDProductChanged = false;
    boolean mfProductNameChanged = false;
    /**
     * True once the unit price was edited by hand; while true, an amount change asks before
     * overwriting the price instead of writing it silently.
     */
    boolean mfUnitPriceChanged = false;
    DaoProduct mProduct = null;
    Order mOrder = null;

    static final String[] sDiscountColumns = { "Name" };
    static final int[] sDiscountBinds = { android.R.id.text1 };
    /**
     * Swallows the one selection event that follows setDiscountAdapter, so the programmatic
     * selection is not taken as a user choice of discount.
     */
    boolean mIgnoreDiscountChange = false;
    /**
     * Price the price list computed at the last amount check; compared with a freshly computed
     * price to tell whether the price moved.
     */
    Double mPricelistPrice = 0d;

    /**
     * Kept under the tag of getLoaderTag, so a recreated fragment, as the task root, takes the task
     * over with the cursors saved in it.
     */
    static SQLiteTask<FragmentOrderDetailAdd> sTask = null;
    /**
     * Per-instance handle to sTask, used for executing lookups and for saving and restoring
     * cursors.
     */
    SQLiteTask<FragmentOrderDetailAdd> mTask;

    /**
     * isTaskRoot always returns true here, so a fragment built while sTask exists always becomes
     * its listener, and results go to the newest instance.
     */
    public FragmentOrderDetailAdd() {
        setMCommands(commands);
        setHasOptionsMenu(true);
        if( sTask == null )
            sTask = new SQLiteTask<>(this);
        else if( isTaskRoot() )
            sTask.mListener = this;
        mTask = sTask;
    }

    @Override public Class<MADataSetLiveData> getMDataClass() {
        return MADataSetLiveData.class;
    }

    public AppCompatActivity getAppCompatActivity() {
        return FragmentBaseKt.appCompatActivityOf(this);
    }

    /**
     * Reports this listener as active only while the fragment is added to an activity.
     */
    @Override public boolean isListenerActive() {
        return isAdded();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        super.onCreateView(inflater, container, state);
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.order_add, container, false);
//----------- Header
        view.findViewById(R.id.btn_product_id).setOnClickListener(this);
        view.findViewById(R.id.btn_product_name).setOnClickListener(this);
//----------- Foot
        mBtnAdd = view.findViewById(R.id.btn_add);
        if( mBtnAdd != null ) {
            mBtnAdd.setOnClickListener(this);
            mBtnAdd.setTextColor( MAgentApp.Companion.getEditColorStateList() );
        }
        view.findViewById(R.id.btn_clear).setOnClickListener(this);
        mBtnNew = view.findViewById(R.id.btn_new);
        if( mBtnNew != null ) {
            mBtnNew.setOnClickListener(this);
            mBtnNew.setTextColor( MAgentApp.Companion.getEditColorStateList() );
        }
        view.findViewById(R.id.btn_prev).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
//----------- Body
        mBtnProductDetail = view.findViewById(R.id.btn_productDetail);
        mBtnProductDetail.setOnClickListener(this);
        mBtnProductDetail.setTextColor( MAgentApp.Companion.getEditColorStateList() );
        mEditID = view.findViewById(R.id.edit_product_id);
        // A configuration switch turns the ID field into a numeric keyboard.
        if( Cfg.INSTANCE.getBoolean("app_idproduct_numeric") )
            mEditID.setInputType( InputType.TYPE_CLASS_NUMBER );
        mEditID.setImeOptions( EditorInfo.IME_ACTION_GO );
        // The Go key on the ID field runs the same filtered lookup as the name field, since that
        // lookup combines both filters.
        mEditID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent ke) {
                if( actionId == EditorInfo.IME_ACTION_GO )
                    onProductNameClick();
                return true;
            }
        });
        mEditID.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Only changes while resumed count, so texts restored by the system before resume
                // do not mark the filter as edited.
                mfIDProductChanged |= (isResumed() && s.length() > 0);
            }
        });
        mEditName = view.findViewById(R.id.edit_product_name);
        mEditName.setImeOptions(EditorInfo.IME_ACTION_GO);
        mEditName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent ke) {
                if( actionId == EditorInfo.IME_ACTION_GO )
                    onProductNameClick();
                return true;
            }
        });
        mEditName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                mfProductNameChanged |= (isResumed() && s.length() > 0);
            }
        });
        mEditUnitPrice = view.findViewById(R.id.edit_unit_price);
        mEditUnitPrice.setTextColor( MAgentApp.Companion.getEditColorStateList() );
        mEditUnitPrice.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Programmatic writes set mfSkipUpdate and skip this block; a user edit recomputes
                // discounted and total prices and marks the price as edited by hand.
                if( !mfSkipUpdate ) {
                    updateAfterUnitPriceOrDiscountChanged(null, null);
                    mfUnitPriceChanged = isResumed();
                }
            }
        });

        mEditPriceWithDiscount = view.findViewById(R.id.edit_unit_price_discount);
        mEditPriceWithDiscount.setTextColor( MAgentApp.Companion.getEditColorStateList() );
        mEditPrice = view.findViewById(R.id.edit_base_vo_vat);
        if( mEditPrice != null )
            mEditPrice.setTextColor( MAgentApp.Companion.getEditColorStateList() );
        mEditPackaging = view.findViewById(R.id.edit_packaging);
        if( mEditPackaging != null )
            mEditPackaging.setTextColor( MAgentApp.Companion.getEditColorStateList() );
// Discount
        mSpinDiscount = view.findViewById(R.id.spin_discount);
        mSpinDiscount.setOnItemSelectedListener(this);
        mEditStock = view.findViewById(R.id.edit_stock);
        mEditStock.setTextColor( MAgentApp.Companion.getEditColorStateList() );
        mEditAmount = view.findViewById(R.id.edit_amount);
        // Leaving the amount field re-prices the item for the new amount; op 0 means no insertion
        // follows any price question.
        mEditAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if( !hasFocus ) {
                    updateAfterAmountChanged(null, 0);
                }
            }
        });
// Group
        mEditGroup1 = view.findViewById(R.id.edit_group1);
        mEditGroup1.setTextColor( MAgentApp.Companion.getEditColorStateList() );
        mEditGroup2 = view.findViewById(R.id.edit_group2);
        mEditGroup2.setTextColor( MAgentApp.Companion.getEditColorStateList() );
        mEditGroup3 = view.findViewById(R.id.edit_group3);
        mEditGroup3.setTextColor( MAgentApp.Companion.getEditColorStateList() );
        mEditGroup4 = view.findViewById(R.id.edit_group4);
        mEditGroup4.setTextColor( MAgentApp.Companion.getEditColorStateList() );

        // Reuse the order of the detail fragment if there is one
        mOrder = FragmentOrderDetail.mOrder;
        if( mOrder == null )
            mOrder = new Order(mArgs.getLong("_ARGL_sqlidOrder"));

        mIDDiscount = mOrder.mIDDiscount;

        setMTitle(mOrder.getTitle());
        MAgentApp.Companion.setTitle(this, getMTitle());

        if( state == null ) { // Warn only on first creation, not when the state is restored
            if( EtcKt.isnull(mOrder.mIDPriceList) )
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                        .setTitle("Není vybrán ceník")
                        .setMessage("Pokud nejsou platné globální akce, budou mít položky nulovou cenu.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
        } else {
            // On recreation the amount and cursors come back from the static task and the product
            // ID from the arguments, so no lookup has to run again.
            mAmount = (Double)mTask.getObject(AMOUNT);
            mIDProduct = mArgs.getString(ID_PRODUCT);

            mCursorProducts = mTask.getCursor(CURSOR_PRODUCTS);
            mCursorDiscounts = mTask.getCursor(CURSOR_DISCOUNTS);
            setDiscountAdapter();
        }
        // Default pieces per added item from the options; when isnull reports it empty, one piece
        // is used.
        mAddOrderPcs = Options.INSTANCE.getDouble( "Forms\\form_order_list_new_settings\\Pcs" );
        if( EtcKt.isnull(mAddOrderPcs) )
            mAddOrderPcs = 1d;
        // Here and not in initFragmentData, which the Kotlin base calls from onCreate, before the views.
        setDiscountAdapter();

        return view;
    }

    @Override public void onSaveInstanceState(Bundle out){
        // Cursors are parked in the static task rather than the Bundle, so the open result
        // survives the recreation.
        mTask.putCursor(CURSOR_DISCOUNTS, mCursorDiscounts);
        mTask.putCursor(CURSOR_PRODUCTS, mCursorProducts);
        mTask.putObject(AMOUNT, mAmount);
        mArgs.putString(ID_PRODUCT, mIDProduct);
        super.onSaveInstanceState(out);
    }

    /**
     * A null Intent means the picker was left without a choice. With no action set, the extras
     * carry the picked row id and product ID; the amount is reset so updateUI takes the product
     * default, and the "id" lookup loads that one product.
     */
    @Override public void onResult(int request, int resultCode, Intent data, Function0<Unit> voidLambda) {
        if( data == null )
            return;
        if( data.getAction() == null ) {
            mPickerSelectedID = data.getLongExtra("_id", 0L);
            mIDProduct = data.getStringExtra("id");
            mAmount = null;
            mTask.execute("id");
        }
    }

    @Override public void onScannerData(String barcode, String symbology) {
        // Both barcode queries are limited by the same product type and list filters as the other
        // lookups.
        String filter = mOrder.getProductTypeFilter() + mOrder.getProductListFilter();
        Bundle bundle = Db.INSTANCE.fetchBundle("SELECT p.IDProduct, p.AddOrderPcs FROM tblProduct p WHERE p.Code=? " + filter
                , barcode);
        // When no product Code matches, the barcode table is tried, which can also give a pieces
        // count per code.
        if( bundle == null )
            bundle = Db.INSTANCE.fetchBundle( "SELECT p.IDProduct, b.Pcs, p.AddOrderPcs FROM tblBarCode b INNER JOIN tblProduct p ON p.IDProduct=b.IDProduct WHERE b.Code=? "
                            + filter
                    , barcode
            );
        // On a miss the form is cleared first and the barcode is written into the ID field
        // afterwards, so the clearing in updateUI does not wipe it.
        if( bundle == null ) {
            MAgentApp.Companion.playSound( MAgentApp.Companion.getSnd_scan_not_found() );
            Toast.makeText(getActivity(), "Čárový kód " + barcode + " nenalezen.", Toast.LENGTH_SHORT).show();
            if( mCursorProducts != null ) {
                mCursorProducts.close();
                mCursorProducts = null;
            }
            updateUI();
            mEditID.setText( barcode );
        } else {
            // Bundle.getDouble gives 0.0 for a column the query did not select, so a match on the
            // product Code falls to AddOrderPcs and then to the configured default amount.
            mAmount = bundle.getDouble("Pcs");
            if( EtcKt.isnull(mAmount) )
                mAmount = bundle.getDouble("AddOrderPcs");
            if( EtcKt.isnull(mAmount) )
                mAmount = mAddOrderPcs;
            mIDProduct = bundle.getString("IDProduct");
            mEditID.setText( mIDProduct );
            // The "code" option keeps mAmount, so the amount worked out from the barcode survives
            // into updateUI.
            mTask.execute("code");
            MAgentApp.Companion.playSound( MAgentApp.Companion.getSnd_scan_ok() );
        }
    }

    @Override public void onClick(View v) {
        // Every view registered with this listener is a button, so the cast holds.
        int id = ((Button)v).getId();
        // R ids are not constants, so no switch.
        if( id == R.id.btn_add || id == R.id.btn_new ) {
                // A focused amount field may first ask about a recomputed price; the dialog then inserts the item
                if( !(mEditAmount.isFocused() && updateAfterAmountChanged(null, id)) )
                try {
                    // btn_add adds to an existing line of the product and btn_new inserts a new
                    // line.
                    insertProduct(id == R.id.btn_add);
                } catch(Exception e) { LOG.INSTANCE.e(this, e); }
        }
        else if( id == R.id.btn_clear ) clear();
        else if( id == R.id.btn_prev ) moveTo(false);
        else if( id == R.id.btn_next ) moveTo(true);
        else if( id == R.id.btn_productDetail ) {
                // The detail screen opens only when a product is shown.
                if( !EtcKt.isnull(mIDProduct) )
                    FragmentProductDetail.Companion.startActivityForIdProduct( getAppCompatActivity(), mIDProduct);
        }
        else if( id == R.id.btn_product_id ) onIDProductClick();
        else if( id == R.id.btn_product_name ) onProductNameClick();
    }

    /**
     * Builds the SQL condition for the typed ID or name, each clause starting with "AND" so
     * callers can strip the first three characters and prefix "WHERE". Quotes are doubled for the
     * SQL literals. An ID filter takes precedence over a name filter. Example: ID "AB" without
     * exact match gives "AND (p.IDProduct like 'AB%' OR p.Code='AB') ".
     */
    private String getProductIDNameFilter() {
        if( mfIDProductChanged ) {
            mFilterIDProduct = mEditID.getText().toString();
        }
        if( mfProductNameChanged ) {
            mFilterName = mEditName.getText().toString();
        }
        String filter = "";
        // A configuration switch limits products to those listed in the order's price list.
        if( Cfg.INSTANCE.getBoolean("app_show_products_only_from_price_list", false) )
            filter += "AND (p.IDProduct in (select IDProduct from tblPriceListDetail where IDPriceList='" + EtcKt.ifnull(mOrder.mIDPriceList, "").replace("'", "''") + "')) ";
        if( !EtcKt.isnull(mFilterIDProduct) ) {
            String idFilter = mFilterIDProduct.replace("'", "''");
            if( Cfg.INSTANCE.getBoolean("app_product_exact_match") )
                filter += "AND (p.IDProduct = '"+ idFilter + "') ";
            else
                filter += "AND (p.IDProduct like '"+ idFilter + "%' OR p.Code='"+ idFilter + "') ";
        } else if( !EtcKt.isnull(mFilterName) )
            filter += "AND p.Name like '%"+ mFilterName.replace("'", "''") + "%' ";
        return filter;
    }
    /**
     * Opens the product list picker with the combined filter; the choice comes back through
     * onResult.
     */
    private void onIDProductClick() {
        String filter = getProductIDNameFilter() + mOrder.getProductTypeFilter();
        filter += mOrder.getProductListFilter();
        // The prefix stripping relies on the combined string starting with "AND"; an empty filter
        // is passed on unchanged.
        FragmentOrderProductList.startPicker(!filter.equals("") ? "WHERE"+filter.substring(3) : filter, getAppCompatActivity(), this, 0, null, mPickerSelectedID );
    }
    private void onProductNameClick() {
        // Nothing typed changed and a product is already loaded, so a repeated Go press keeps the
        // current result instead of querying again.
        if( !mfIDProductChanged && !mfProductNameChanged && mCursorProducts != null && mCursorProducts.getCount() != 0 )
            return;
        mTask.execute( "like" );
    }

    /**
     * Runs the lookup chosen by the option string. With no arguments the current cursor is
     * returned unchanged, so onPostExecute only refreshes the form. "like" searches by the typed
     * filters; "id" and "code" load the single product in mIDProduct. Any other option, or an
     * empty mIDProduct, yields null and empties the form.
     */
    @Override public Cursor doInBackground(Object... args) {
        if( args.length == 0 ) {
            return mCursorProducts;
        }
        String filter = "", option = (String)args[ 0 ];

        filter = mOrder.getProductTypeFilter() + mOrder.getProductListFilter();

        // Every lookup except a scan forgets the amount, so updateUI falls back to the product's
        // default.
        if( !option.equals("code") )
            mAmount = null;
        if( (!option.equals("id")) && (!option.equals("code")) ) {
            if( option.equals("like") ) {
                filter += getProductIDNameFilter();
                String where = !filter.equals("") ? "WHERE"+filter.substring(3) : filter;
                // With no ID filter the results are sorted by name, otherwise by ID, so stepping
                // with prev and next follows what the user searched by.
                return Db.INSTANCE.getCursor("select * from tblProduct p "+where+" order by p."+(EtcKt.isnull(mFilterIDProduct) ? "Name,p.IDProduct" : "IDProduct,p.Name"));
            }
        } else if( !EtcKt.isnull(mIDProduct) )
            return Db.INSTANCE.getCursor("select * from tblProduct p where p.IDProduct=? "+filter+" order by p.Name,p.IDProduct", mIDProduct);
        return null;
    }
    /**
     * Takes over a new cursor and closes the one it replaces; when the cursor is the same one,
     * nothing is closed.
     */
    @Override public void onPostExecute(Cursor productcursor) {
        if( mCursorProducts != productcursor ) {
            if( mCursorProducts != null )
                mCursorProducts.close();
            mCursorProducts = productcursor;
            // moveToFirst both positions the cursor for updateUI and detects an empty result,
            // which is closed and treated as no product.
            if( ((productcursor != null) && !productcursor.moveToFirst()) ) {
                mCursorProducts.close();
                mCursorProducts = null;
            }
        }
        updateUI();
    }

    @Override public void initFragmentData() {
        super.initFragmentData();
    }

    /**
     * Checks the amount field and the stock, then passes the amount on to the price checks. It
     * returns false whenever a dialog is shown, though a dialog answer may still insert the item
     * later.
     */
    boolean insertProduct(boolean addToExisting) {
        // An empty or zero amount stops the insert and, after the dialog, puts the focus back in
        // the amount field.
        Double pcs = Str.INSTANCE.getDoubleNotNull(mEditAmount.getText().toString());
        if( EtcKt.isnull(pcs) ) {
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                    .setTitle("Nelze přidat položku do dokladu!")
                    .setMessage("Zadejte nenulové množství.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            Ext_ActivityFragmentHostKt.setFocusWithKeyboard(getAppCompatActivity(), mEditAmount, true);
                        }
                    })
                    .show();
            return false;
        }
        if(!mOrder.checkStock(mIDProduct, null, null, pcs, 0L)) {
            // Order types that need the ordered amount equal to the delivered amount refuse the
            // item outright; the others offer to cut the amount down to the stock.
            if( mOrder.mOrderType.orderPcsEqualsDelivered() ) {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                        .setTitle("Nelze přidat položku do dokladu!")
                        .setMessage("Požadované množství není na skladě.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                        .setTitle("Požadované množství není na skladě.")
                        .setMessage("Chcete snížit dodané množství dle aktuálního stavu na skladě?")
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                insertProduct(pcs, addToExisting);
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // The available stock is clamped to the range 0 to the requested
                                // amount; for 10 requested: stock 4 gives 4, stock -2 gives 0,
                                // stock 15 gives 10.
                                double stock = mOrder.getAvailableStockPcs(mIDProduct, null, -1L);
                                if( stock < 0 )
                                    stock = 0;
                                if( stock > pcs )
                                    stock = pcs;
                                insertProduct(stock, addToExisting);
                            }
                        })
                        .show();
            }
            return false;
        }
        return insertProduct(pcs, addToExisting);
    }

    /**
     * Validates the unit price text and inserts the item with the given amount. Dialogs handle a
     * missing price, a price below the product's minimum and a zero price; a confirming answer
     * inserts and clears, and a refusing one leaves the form as it is.
     */
    boolean insertProduct(Double pcs, boolean addToExisting) {
        String sprice = mEditUnitPrice.getText().toString();
        if( EtcKt.isnull(sprice) ) {
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                    .setTitle("Cena")
                    .setMessage("Zadejte cenu zboží!")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        Double price = Str.INSTANCE.getDoubleNotNull(sprice);
        if( mProduct != null ) {
            // A non-empty result means the price with the current discount is below the allowed
            // minimum; answering yes inserts at the minimum price instead.
            Double minprice = DaoOrderDetailJava.Companion.checkMinPrice(mProduct, price, mIDDiscount);
            if( !EtcKt.isnull(minprice) ) {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                        .setTitle("Minimální cena: " + Utils.INSTANCE.formatMoneyUI(minprice))
                        .setMessage("Zboží nesmí mít výslednou cenu nižší než " + Utils.INSTANCE.formatMoneyUI(minprice) + ".\nChcete použít tuto minimální cenu?")
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mOrder.addProduct(mIDProduct, pcs, minprice, false, mIDDiscount, addToExisting);
                                clear();
                            }
                        })
                        .show();
                return false;
            }
        }
        if( EtcKt.isnull(price) ) {
            new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                    .setTitle("Zboží má nulovou cenu")
                    .setMessage("Chcete přesto přidat zboží do dokladu?")
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            mOrder.addProduct(mIDProduct, pcs, price, false, mIDDiscount, addToExisting);
                            clear();
                        }
                    })
                    .show();
            return false;
        }
        mOrder.addProduct(mIDProduct, pcs, price, false, mIDDiscount, addToExisting);
        clear();
        return true;
    }

    /**
     * Fills the form from the current cursor row, or clears and disables it when there is none.
     * The discount spinner is synced to mIDDiscount first in both cases.
     */
    public void updateUI() {
        EditText[] groupTexts = { mEditGroup1, mEditGroup2, mEditGroup3, mEditGroup4 };
        EditText[] quantityTexts = { mEditUnitPrice, mEditAmount };
        EditText[] valueTexts = { mEditPriceWithDiscount, mEditPrice, mEditPackaging, mEditStock };
        EditText[] idNameTexts = { mEditID, mEditName };
        Button[] buttons = { mBtnAdd, mBtnNew, mBtnProductDetail };
        if( !EtcKt.isnull(mIDDiscount) )
            Ext_SpinnerKt.selectSpinnerValue(mSpinDiscount, mIDDiscount, 1, null);
        else
            Ext_SpinnerKt.selectSpinnerValue(mSpinDiscount, "0", 0, null);
        if( mCursorProducts != null ) {
            mIDProduct = Ext_CursorKt.getString(mCursorProducts, "IDProduct");
            // The product object is loaded afresh from the ID of the current row, so stepping
            // through the cursor shows each product's full data.
            mProduct = DaoProduct.Companion.forIdProduct(mIDProduct);
            mEditID.setText( mIDProduct );
            if( mEditPackaging != null ) {
                String packaging = mProduct.getMPackaging();
                Double qty = mProduct.getMPcsPerUnit();
                mEditPackaging.setText( qty == null ? "" : (Utils.INSTANCE.formatNumberUI(qty) + " " + Db.ifnull(packaging)));
            }
            mEditName.setText( mProduct.getMName() );
            groupTexts[0].setText(EtcKt.isnull(mProduct.getMGroup1()) ? "" : Db.INSTANCE.fetchString("select Name from tblProductGroup1 where IDGroup=?", mProduct.getMGroup1()));
            groupTexts[1].setText(EtcKt.isnull(mProduct.getMGroup2()) ? "" : Db.INSTANCE.fetchString("select Name from tblProductGroup2 where IDGroup=?", mProduct.getMGroup2()));
            groupTexts[2].setText(EtcKt.isnull(mProduct.getMGroup3()) ? "" : Db.INSTANCE.fetchString("select Name from tblProductGroup3 where IDGroup=?", mProduct.getMGroup3()));
            groupTexts[3].setText(EtcKt.isnull(mProduct.getMGroup4()) ? "" : Db.INSTANCE.fetchString("select Name from tblProductGroup4 where IDGroup=?", mProduct.getMGroup4()));
            // An amount preset by a scan wins; otherwise the product default is used, then the
            // configured default.
            if( mAmount == null )
                mAmount = mProduct.getMAddOrderPcs();
            if( EtcKt.isnull(mAmount) )
                mAmount = mAddOrderPcs;
            mEditAmount.setText(Utils.INSTANCE.formatNumberUI(mAmount));
            // Clearing the flag first makes the re-pricing below write the list price directly,
            // without asking about a hand-edited price.
            mfUnitPriceChanged = false;
            updateAfterAmountChanged(null,0);
            Double stockOrder = mOrder.getAvailableStockPcs(mIDProduct, null, 0L);
            DaoStock daoStock = DaoStock.Companion.forIdStockTypeClient(null, DaoStockBase.CompStockBase.getSTOCK_TYPE_MAIN(), null);
            Double stockMain = daoStock != null ? daoStock.getStockPcs(mProduct, null, null, false) : null;
            // Stock text has the form "available for this order/main stock unit"; the main stock
            // part appears only when a main stock exists.
            mEditStock.setText( Str.INSTANCE.fmtDoubleUI(stockOrder)
                    + (( daoStock != null ) ? ("/" + Utils.INSTANCE.formatNumberUI(stockMain)) : "") + " "
                    + (( (mProduct != null) && (mProduct.getMPackaging() != null)) ? mProduct.getMPackaging() : "") );
            FragmentBase.Companion.enableControls(true, buttons);
            // The add-to-existing button is enabled only when this order already has a line for
            // the product.
            int count = Db.INSTANCE.fetchInt("select count(sqlite_rowid) from tblOrderDetail"
                    +" where IDOrder=? and IDClient=? and IDProduct=?"
                    , mOrder.mIDOrder, mOrder.mIDClient, mIDProduct );
            if( mBtnAdd !=null )
                mBtnAdd.setEnabled(1 <= count);
            FragmentBase.Companion.enableControls(true, quantityTexts);
            // && binds tighter than ||: the price is editable whenever the price list is not
            // valid, or else when the order type allows price changes and the product is not
            // limited to price-list prices.
            mEditUnitPrice.setEnabled( !mOrder.mPriceList.isValid() || mOrder.mOrderType.allowPriceChange() && !Boolean.TRUE.equals(mProduct.getMPriceListOnly()) );
            mSpinDiscount.setEnabled( !mOrder.mOrderType.disableDiscountChange() && !Boolean.TRUE.equals(mProduct.getMNoDiscount()) );
            // Where discounts are disabled, the spinner is also reset to no discount, not just
            // locked.
            if( mOrder.mOrderType.disableDiscountChange() || Boolean.TRUE.equals(mProduct.getMNoDiscount()) )
                Ext_SpinnerKt.selectSpinnerValue(mSpinDiscount, "0", 0, null);
            Ext_ActivityFragmentHostKt.setFocusWithKeyboard(getAppCompatActivity(), mEditAmount, true);
            mfProductNameChanged = mfIDProductChanged = false;
        } else {
            mProduct = null;
            mIDProduct = null;
            // The skip flag stops the unit price watcher from re-pricing while the fields are
            // cleared.
            mfSkipUpdate = true;
            FragmentBase.Companion.clearControls(idNameTexts);
            FragmentBase.Companion.clearControls(groupTexts);
            FragmentBase.Companion.clearControls(quantityTexts);
            FragmentBase.Companion.clearControls(valueTexts);
            FragmentBase.Companion.enableControls(false, quantityTexts);
            FragmentBase.Companion.enableControls(false, buttons);
            mfSkipUpdate = false;
            // The last filters are written back so the user can refine the search; focus goes to
            // the name field when a name filter exists, otherwise to the ID field.
            if( !EtcKt.isnull(mFilterIDProduct) )
                mEditID.setText( mFilterIDProduct );
            if( !EtcKt.isnull(mFilterName) )
                mEditName.setText( mFilterName );
            Ext_ActivityFragmentHostKt.setFocusWithKeyboard(getAppCompatActivity(), !EtcKt.isnull(mFilterName) ? mEditName : mEditID, true);
        }
    }

    /**
     * Steps to the next or previous product of the last result, staying on the last or first row
     * at the ends. With no result yet it runs the filtered lookup instead.
     */
    void moveTo(boolean next) {
        if( (mCursorProducts == null) )
            mTask.execute("like");
        else {
            if( next && (!mCursorProducts.moveToNext()) )
                mCursorProducts.moveToLast();
            else if( !next && (!mCursorProducts.moveToPrevious()) )
                mCursorProducts.moveToFirst();
            // This reset fires the unit price watcher and marks the price edited, but updateUI
            // clears that flag before re-pricing the new product.
            mEditUnitPrice.setText( Utils.INSTANCE.formatMoneyUI(0) );
            updateUI();
        }
    }

    /**
     * Empties the form and restores the order's discount. A first clear drops only the product and
     * keeps the filters; a second clear, with no product shown, drops the filters as well.
     */
    void clear() {
        if( mCursorProducts != null )
            mCursorProducts.close();
        else { // Clearing with no product shown also drops the filters
            mFilterIDProduct = mFilterName = null;
        }
        mCursorProducts = null;
        mIDDiscount = mOrder.mIDDiscount;
        updateUI();
    }

    /**
     * Builds the discount rows only when none exist, creating the adapter once. The "(žádný)" row
     * has _id 0 and a null id and stands for no discount.
     */
    void setDiscountAdapter() {
        if( mCursorDiscounts == null)
            mCursorDiscounts = Db.INSTANCE.getCursor(
                "select 0 as _id, null as id, '(žádný)' as Name, 0 as Coefficient"
                + " union all select sqlite_rowid as _id, IDPriceList as id, Name, Coefficient"
                + " from tblPriceList"
                + " where IDType = 'D' order by Coefficient"
            );
        if( mAdapterDiscount == null ) {
            mAdapterDiscount = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, mCursorDiscounts, sDiscountColumns, sDiscountBinds, 0);
            mAdapterDiscount.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        mSpinDiscount.setAdapter( mAdapterDiscount );
        // Selection is matched on column 1, the discount id; with no discount the row whose _id
        // (column 0) is 0 is selected.
        if( !EtcKt.isnull(mIDDiscount) )
            Ext_SpinnerKt.selectSpinnerValue(mSpinDiscount, mIDDiscount, 1, null);
        else
            Ext_SpinnerKt.selectSpinnerValue(mSpinDiscount, "0", 0, null);
        mIgnoreDiscountChange = true;
    }
    /**
     * Reads the discount id from column 1 of the selected row and re-prices. The ignore flag is
     * cleared on every call, so only the first event after setDiscountAdapter is skipped.
     */
    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if( parent == mSpinDiscount && !mIgnoreDiscountChange ) {
            mIDDiscount = Ext_SpinnerKt.getSpinnerValue(mSpinDiscount, 1);
            updateAfterUnitPriceOrDiscountChanged(null, null);
        }
        mIgnoreDiscountChange = false;
    }
    /**
     * Losing the selection means no discount, and the prices are recomputed without one.
     */
    @Override public void onNothingSelected(AdapterView<?> parent) {
        if( parent == mSpinDiscount ) {
            mIDDiscount = null;
            updateAfterUnitPriceOrDiscountChanged(null, null);
        }
    }
/*	Returns true when the user is asked whether to use the recomputed price or keep the previous one;
	a non-zero op (button id) then inserts the item after the answer. */
    protected boolean updateAfterAmountChanged(Double amount, final int op) {
        if( !EtcKt.isnull(mIDProduct) ) {
            if( amount == null )

                amount = Str.INSTANCE.getDoubleNotNull(mEditAmount.getText().toString());

            // Asks the order for the product's price at this amount, rounded as an item unit
            // price; with no price result the current field value is kept.
            Price pInfo = mOrder.getPrice(mIDProduct, null, amount);
            Double prevP = Str.INSTANCE.getDoubleNotNull( mEditUnitPrice.getText().toString());
            final Double newP = (pInfo != null) ? mOrder.roundValue(pInfo.getPrice(), OrderType.ROUND_ITEM_UNIT, false) : prevP;
            final Double finAmount = amount;
            // The question is asked only when the user edited the price by hand and the new
            // computed price differs from the last computed one. Otherwise the computed price is
            // stored, and it replaces the field only when the field was not edited.
            if( mfUnitPriceChanged && !EtcKt.isnull(Math.abs(mPricelistPrice)-Math.abs(newP)) ) {
                new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                        .setTitle("Byla vypočená nová cena.")
                        .setMessage("Chcete použít novou: "+Utils.INSTANCE.formatMoneyUI(newP)+" nebo ponechat původní: "+ Utils.INSTANCE.formatMoneyUI(prevP) +" ?")
                        .setNegativeButton("Původní", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Both answers store the new computed price, so the same price is
                                // not asked about again on the next change.
                                mPricelistPrice = newP;
                                updateUnitPrice(prevP, finAmount);
                                if( op != 0 )
                                    insertProduct((op == R.id.btn_add));
                            }
                        })
                        .setPositiveButton("Novou", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPricelistPrice = newP;
                                updateUnitPrice( newP, finAmount );
                                if( op != 0 )
                                    insertProduct((op == R.id.btn_add));
                            }
                        })
                        .show();
                return true;
            } else {
                mPricelistPrice = newP;
                if( !mfUnitPriceChanged )
                    updateUnitPrice(newP, amount);
            }
        } else {
            // With no product, only the derived fields are cleared, with the watcher suppressed.
            mfSkipUpdate = true;
            FragmentBase.Companion.clearControls(new EditText[]{ mEditPrice, mEditPackaging, mEditPriceWithDiscount } );
            mfSkipUpdate = false;
        }
        return false;
    }
    /**
     * Writes the price without triggering the watcher, so the write neither marks the price as
     * edited nor recomputes twice, then updates the derived prices.
     */
    protected void updateUnitPrice(Double newUnitPrice, Double newAmount) {
        mfSkipUpdate = true;
        mEditUnitPrice.setText( Utils.INSTANCE.formatMoneyUI( newUnitPrice ) );
        mfSkipUpdate = false;
        updateAfterUnitPriceOrDiscountChanged(newUnitPrice, newAmount);
    }
    /**
     * Missing arguments are read from the fields. The discount is applied to the unit price, and
     * the total is amount times discounted price; for example, a discounted price of 90.00 and an
     * amount of 3 give 270.00.
     */
    protected void updateAfterUnitPriceOrDiscountChanged(Double unitPrice, Double amount) {
        if( unitPrice == null ) {
            unitPrice = Str.INSTANCE.getDouble( mEditUnitPrice.getText().toString() );
        }
        if( amount == null ) {
            amount = Str.INSTANCE.getDouble( mEditAmount.getText().toString() );
        }
        Discount discount = new Discount( mIDDiscount );
        Double priceD = discount.getPriceWithDiscount( unitPrice );
        Double priceW = Db.INSTANCE.multiply( amount, priceD );

        // The flag is set around the writes so they are not taken as user input.
        mfSkipUpdate = true;
        if( mEditPrice != null )
            mEditPrice.setText(Utils.INSTANCE.formatMoneyUI(priceW));
        mEditPriceWithDiscount.setText( Utils.INSTANCE.formatMoneyUI( priceD ) );
        mfSkipUpdate = false;
    }

    /**
     * Asks Db to requery before the base class handles the back press.
     */
    @Override public void onBackPressed(Function1 finalizer) {
        Db.INSTANCE.requery(null);
        super.onBackPressed(finalizer);
    }

    /**
     * Tag for the loader state of this screen.
     */
    public String getLoaderTag() {
        return "order_detail_add";
    }

    /**
     * Always true, which makes every new instance take over sTask in the constructor.
     */
    public boolean isTaskRoot() {
        return true;
    }

}
