/*
 * Loads one order type row from tblOrderType and fills this object's public fields from it.
 * Rounding slots the row does not set are taken from the global rounding options, and empty price
 * list, discount, delivery, payment and distribution ids are taken from the client's record.
 * mOptions is read as a packed string: character 0 is the cash operation, character 1 is the stock
 * operation, and every character from index 2 on is a one-letter flag that the boolean query
 * methods look for. The constructor runs Load, and Load calls SetEmpty first, so each load starts
 * from the same defaults.
 */
package cz.zalnevia.magent.order;

import android.content.ContentValues;
import cz.zalnevia.magent.EtcKt;

import cz.zalnevia.magent.client.DaoClient;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.Metadata;
import cz.zalnevia.magent.data.Options;
import cz.zalnevia.magent.price.Discount;

/*
 * Order type (entry mode) and order options
 */
public class OrderType {

    /**
     * Column names in tblOrderType, used as ContentValues keys in Load; fOptions holds the packed
     * option string.
     */
    public static final String		fOptions		= "Options";
    public static final String		Comment			= "Comment";
    public static final String		IDOrderType		= "IDOrderType";
    public static final String		IDStock			= "IDStock";
    public static final String		StockType		= "StockType";
    public static final String		IDPriceList		= "IDPriceList";
    public static final String		IDDeliveryType	= "IDDeliveryType";
    public static final String		IDPaymentType	= "IDPaymentType";
    public static final String		IDSupplier		= "IDSupplier";
    public static final String		VATDatePrevMonth	= "VATDatePrevMonth";
    public static final String		VATDateLock			= "VATDateLock";
    public static final String		TotalMin			= "TotalMin";
    public static final String		TotalMinInclVAT		= "TotalMinInclVAT";
    public static final String		TotalMinAction		= "TotalMinAction";
    public static final String		TotalMax			= "TotalMax";
    public static final String		TotalMaxInclVAT		= "TotalMaxInclVAT";
    public static final String		TotalMaxAction		= "TotalMaxAction";
    public static final String		Signature			= "Signature";
    public static final String		RoundParams			= "RoundParams";
    public static final String		RoundItemUnit		= "RoundItemUnit";
    public static final String		RoundItemBase		= "RoundItemBase";
    public static final String		RoundItemVAT		= "RoundItemVAT";
    public static final String		RoundSumBase		= "RoundSumBase";
    public static final String		RoundSumVAT			= "RoundSumVAT";
    public static final String		RoundSumTotal	= "RoundSumTotal";

    /**
     * Values of the first character of mOptions, as returned by getCashOperationType.
     */
    public static final char		CASH_OPERATION_NONE		= 'N';	//NON-CASH
    public static final char		CASH_OPERATION_IN		= 'I';	//CASH IN
    public static final char		CASH_OPERATION_OUT		= 'O';	//CASH OUT
    
    /**
     * Values of the second character of mOptions, as returned by getStockOperationType and tested
     * by checkStockLimit.
     */
    public static final char		STOCK_OPERATION_NONE			= 'N';	//NON-STOCK
    public static final char		STOCK_OPERATION_IN				= 'I';	//STOCK IN
    public static final char		STOCK_OPERATION_OUT				= 'O';	//STOCK OUT
    public static final char		STOCK_OPERATION_COMMISION		= 'M';	//STOCK OUT COMMISSIONER
    public static final char		STOCK_OPERATION_COMMISION_BACK	= 'F';	//STOCK IN FREE (return from client)
    public static final char		STOCK_OPERATION_INVENTORY		= 'V';	//STOCK REVISION

//  Order print options
    public static final String		PRINT_NO_PRICE		= "X";
    /**
     * Print flags are searched for only from index 2 of mOptions, so the same letters at positions
     * 0 and 1 are never read as flags.
     */
    public static final String		PRINT_NO_VAT		= "V";
    public static final String		PRINT_EMPTY_DETAIL  = "I";

//  Order transfer
    public static final String		TRANSFER_TO_STOCKIN		= "S";
    /**
     * TRANSFER_TO_STOCKMOVE uses the same letter as COMPENSATION, so transferToStockMove and
     * isCompensation always give the same answer for a given mOptions.
     */
    public static final String		TRANSFER_TO_STOCKMOVE	= "K";
    public static final String		TRANSFER_TO_PROPOSAL	= "P";
    public static final String		EXCLUDE_FROM_REPORTS	= "Y";
    
//  Order create options
    public static final String		READ_ONLY				= "J";
    /**
     * Create flags are matched case-sensitively by String.contains, so a lowercase letter such as
     * 'f' is a separate flag from 'F'.
     */
    public static final String		ORDER_PCS_EQUALS_DELIVERED	= "E";
    /**
     * PRICE_FROM_DELIVERED and DISABLE_DISCOUNT share the letter "D", so priceFromDelivered and
     * disableDiscountChange always agree.
     */
    public static final String		PRICE_FROM_DELIVERED	= "D";
    public static final String		COMPENSATION			= "K";
    public static final String		NO_CHASH_DOCUMENT		= "H";
    public static final String		ALLOW_BLOCKED_CUSTOMERS			= "F";
    /**
     * With mOptions "NNF" only allowBlockedCustomers is true; with "NNf" only
     * allowBlockedCustomersOnly is true.
     */
    public static final String		ALLOW_BLOCKED_CUSTOMERS_ONLY	= "f";
    public static final String		ALLOW_PRICE_CHANGE		= "Q";
    public static final String		DISABLE_PAYMENT_CHANGE		= "p";
    public static final String		DISABLE_DISCOUNT			= "D";
    public static final String		DISABLE_PRICE_LIST_CHANGE	= "l";
    public static final String		DISABLE_DISTRIBUTION_CHANGE	= "s";
    public static final String		DISABLE_DELIVERY_CHANGE		= "d";
    public static final String		ALLOW_NEGATIVE_STOCK		= "R";
    public static final String		ALLOW_PRODUCTS_AFTER_END	= "u";
    public static final String		ALLOW_PRODUCT_BEFORE_START	= "v";
    public static final String		CHECK_STOCK_LIMIT			= "M";
    public static final String		DUE_DATE_FROM_DELIVERY		= "T";
    public static final String		ROUND_TOP_DOWN				= "r";
    public static final String		NO_DISTIBUTION_FEE			= "t";
    public static final String		ALLOW_ACTIONS				= "A";
    public static final String		PRODUCT_FILTER_ALL			= "G";
    public static final String		PRODUCT_FILTER_CATEGORY		= "B";
    public static final String		PRODUCT_FILTER_NO_SERVICES	= "C";
    public static final String		PRODUCT_FILTER_PRODUCT		= "O";
    public static final String		VAT_REPAIR_DOCUMENT			= "L";	//Korekce vztahů k DPH = [OPRAVNY DOKLAD K DPH]
    public static final String		NO_VAT_DOCUMENT				= "N";
    public static final String		DISABLE_PRINT_SEND_VAT_DOCUMENT	= "W";
    public static final String		REMOVE_EMPTY_STOCK_DETAIL		= "Z";
    

    /**
     * Slot indexes shared by mRoundValue and by the character positions of mRoundParams;
     * ROUND_COUNT is the length of both.
     */
    public static int   ROUND_COUNT		= 6;
    public static int   ROUND_ITEM_UNIT	= 0;
    public static int   ROUND_ITEM_BASE	= 1;
    public static int   ROUND_ITEM_VAT	= 2;
    public static int   ROUND_SUM_BASE	= 3;
    public static int   ROUND_SUM_VAT		= 4;
    public static int   ROUND_SUM_TOTAL	= 5;

    
    /**
     * True only when Load found a row for the given order type id.
     */
    public boolean isValid = false;
    
    public String mIDOrderType	= null;
    /**
     * Default "NN": non-cash, non-stock and no flags, because the flag part starts at index 2 and
     * is empty.
     */
    public String mOptions		= "NN";
    /**
     * Load fills this from the Comment column and falls back to DEFAULT_ORDER_TEMPLATE when that
     * column is null.
     */
    public String mIDTemplate	= "OR#R2#W2#J3";
    public String mIDStock		= null;
    /**
     * Load keeps "L" only when both the stock id and the stock type are empty.
     */
    public String mStockType	= "L";
    public String mIDPriceList	= null;
    public String mIDDiscount	= null; 
    public String mIDDeliveryType	= null; 
    /**
     * Starts as null but SetEmpty sets it to 0, so after construction it is 0 unless the client
     * record has DeliveryDays.
     */
    public Integer  mDeliveryDays	= null; 
    public String mIDPaymentType	= null;
    /**
     * Filled only from the client's OrderDueDays; the order type row never sets it.
     */
    public Integer mClientDueDays	= null;
    public String mIDDistrType		= null;
    public Integer mVATDatePrevMonth= null;
    public Integer mVATDateLock		= null;
    public Double  mTotalMin		= null;
    public Boolean mTotalMinInclVAT	= null;
    public String  mTotalMinAction	= null;
    public Double  mTotalMax		= null;
    public Boolean mTotalMaxInclVAT	= null;
    public String  mTotalMaxAction	= null;
    public String  mIDSupplier		= null;
    /**
     * Always six characters after Load, one rounding flag per slot, in the order given by the
     * ROUND_ indexes.
     */
    public String  mRoundParams;
    
    /**
     * Replaced by the Signature column only when that column exists in tblOrderType and the
     * fetched row holds it.
     */
    public int     mSignatureType	= 1;

    /**
     * One rounding value per slot, taken from the row or, when the row leaves it null, from the
     * global options.
     */
    public Double  mRoundValue[] = new Double[ROUND_COUNT];

	/**
	 * The boolean that Load returns is dropped here; callers check isValid instead.
	 */
	public OrderType(String iDOrderType, String iDClient){
		Load(iDOrderType, iDClient);
	}
    
    public char getCashOperationType(){
    	// For mOptions "IO" this returns 'I'; for null or "" it returns CASH_OPERATION_NONE.
    	return (mOptions != null)&&(mOptions.length() >= 1)?mOptions.charAt(0):CASH_OPERATION_NONE;
    }

    public char getStockOperationType(){
    	// Needs at least two characters; for "I" alone it returns STOCK_OPERATION_NONE, not the
    	// cash character.
    	return (mOptions != null)&&(mOptions.length() >= 2)?mOptions.charAt(1):STOCK_OPERATION_NONE;
    }

    /**
     * General flag test over mOptions from index 2. For "NNAR", hasOption("A") is true, and for
     * "NN" every flag is false. A longer argument matches only as a contiguous run, so "AR"
     * matches but "RA" does not.
     */
    public boolean hasOption(String option){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(option);
    }

    /**
     * This and the methods below use the same pattern as hasOption, each with a fixed flag letter.
     */
    public boolean isReadOnly(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(READ_ONLY);
    }
    
    public boolean allowBlockedCustomers(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(ALLOW_BLOCKED_CUSTOMERS);
    }

    public boolean allowBlockedCustomersOnly(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(ALLOW_BLOCKED_CUSTOMERS_ONLY);
    }

    public boolean disablePaymentChange(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(DISABLE_PAYMENT_CHANGE);
    }

    public boolean priceFromDelivered(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(PRICE_FROM_DELIVERED);
    }
    
    public boolean orderPcsEqualsDelivered(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(ORDER_PCS_EQUALS_DELIVERED);
    }

    public boolean printNoPrice(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(PRINT_NO_PRICE);
    }

    public boolean printNoVAT(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(PRINT_NO_VAT);
    }

    public boolean allowAction(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(ALLOW_ACTIONS);
    }
    
    public boolean noCashDocument(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(NO_CHASH_DOCUMENT);
    }
    
    public boolean dueDateFromDelivery(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(DUE_DATE_FROM_DELIVERY);
    }

    public boolean allowPriceChange(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(ALLOW_PRICE_CHANGE);
    }

    // K= Korekční doklad měnící vztahy
    
    public boolean isCompensation(){
    	// Flag "K" is the same letter as TRANSFER_TO_STOCKMOVE.
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(COMPENSATION);
    }
  
    public boolean disablePriceListChange(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(DISABLE_PRICE_LIST_CHANGE);
    }
    public boolean roundTopDown(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(ROUND_TOP_DOWN);
    }

    public boolean disableDistributionChange(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(DISABLE_DISTRIBUTION_CHANGE);
    }
    
    public boolean noDistributionFee(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(NO_DISTIBUTION_FEE);
    }
    
    public boolean disableDiscountChange(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(DISABLE_DISCOUNT);
    }
    
    public boolean disableDeliveryChange(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(DISABLE_DELIVERY_CHANGE);
    }
    
    public boolean removeEmptyStock(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(REMOVE_EMPTY_STOCK_DETAIL);
    	
    }
    
    public boolean allowNegativeStock(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(ALLOW_NEGATIVE_STOCK);
    }
    
    public boolean checkStockLimit(){
    	// Reads the stock operation character the same way getStockOperationType does.
    	char code = (mOptions != null)&&(mOptions.length() >= 2)?mOptions.charAt(1):STOCK_OPERATION_NONE;
    	
    	// Stock-in and inventory never check limits; non-stock types check only when flag M is
    	// set; any other code always checks. For example, "NOA" gives true from 'O', "NIM" gives
    	// false from 'I', and "NNM" gives true from the flag.
    	return code == STOCK_OPERATION_IN || code == STOCK_OPERATION_INVENTORY?
    			false:
    			(code == STOCK_OPERATION_NONE)?	
    				(mOptions != null)&&(mOptions.length() > 2)&&mOptions.substring(2).contains(CHECK_STOCK_LIMIT):
    				true;
    }
    
    public boolean allowProductBeforeStart(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(ALLOW_PRODUCT_BEFORE_START);
    }

    public boolean allowProductAfterEnd(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(ALLOW_PRODUCTS_AFTER_END);
    }
     
    public boolean productFilterCategory(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(PRODUCT_FILTER_CATEGORY);
    }
    
    public boolean productFilterProduct(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(PRODUCT_FILTER_PRODUCT);
    }
    
    public boolean productFilterAll(){
    	// Flag G is not looked at; the result is true when neither B nor O is present. "NNA" gives
    	// true, but "NN" gives false because the length check fails first.
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&(
    			 !mOptions.substring(2).contains(PRODUCT_FILTER_CATEGORY)
    			 && !mOptions.substring(2).contains(PRODUCT_FILTER_PRODUCT)
    			);
    }
    
    public boolean productFilterNoServices(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(PRODUCT_FILTER_NO_SERVICES);
    }
    
    public boolean isNotVATDocument(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(NO_VAT_DOCUMENT);
    }

    public boolean disablePrintSendVATDocument(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(DISABLE_PRINT_SEND_VAT_DOCUMENT);
    }
    
    public boolean isVATRepairDocument(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(VAT_REPAIR_DOCUMENT);
    }

    public boolean transferToStockIn(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(TRANSFER_TO_STOCKIN);
    }
    
    public boolean transferToStockMove(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(TRANSFER_TO_STOCKMOVE);
    }

    public boolean transferToProposal(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(TRANSFER_TO_PROPOSAL);
    }

    public boolean excludeFromReports(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(EXCLUDE_FROM_REPORTS);
    }

    public boolean printEmptyDetail(){
    	return  (mOptions != null)&&(mOptions.length() > 2)
    			&&mOptions.substring(2).contains(PRINT_EMPTY_DETAIL);
    }

    /**
     * Used by SetEmpty and Load when the Comment column gives no template.
     */
    public final static String  DEFAULT_ORDER_TEMPLATE = "OR#R2#W2#J3";  
    
    /**
     * Resets the fields to their defaults before a load. mIDSupplier is not reset here, but Load
     * reassigns it from the row.
     */
    public void SetEmpty() {
		isValid = false;
		mIDOrderType = null;
		mOptions = "NN";
		mIDTemplate = DEFAULT_ORDER_TEMPLATE;
        mSignatureType = 1;
		mIDStock = null;
		mStockType = "L";
		mIDPriceList = null;
		mIDDiscount = null; 
		mIDDeliveryType = null; 
		mDeliveryDays = 0;
		mIDPaymentType = null;
		mClientDueDays = null;
		mIDDistrType = null; 
		mVATDatePrevMonth = null; 
		mVATDateLock = null; 
		mTotalMin = null; 
		mTotalMinInclVAT = null; 
		mTotalMinAction = null; 
		mTotalMax = null; 
		mTotalMaxInclVAT = null; 
		mTotalMaxAction = null; 
        mRoundParams = "XXXXXX";
        // Every slot is set back to null so that Load can tell which slots the row did not supply.
        for(int i = 0; i < ROUND_COUNT; i++) mRoundValue[i] = null;
    }
    
    /**
     * Fetches the row, applies its values with their defaults, merges the rounding settings with
     * the global options, and then fills gaps from the client record. The order matters: the
     * rounding merge needs the null slots left by the row, and the client step tests empty fields
     * and disablePaymentChange, so mOptions must already be loaded.
     */
    public boolean Load(String iDOrderType, String iDClient){
		SetEmpty();
        ContentValues cv = null;
        // With an empty id no query runs, cv stays null and the object remains invalid with
        // default values.
        if(!EtcKt.isnull(iDOrderType)){
            // The id is passed as a bound parameter; only the column name is concatenated into the
            // SQL.
            cv = Db.INSTANCE.fetchContentValues("select * from tblOrderType where " + IDOrderType + "=?", iDOrderType);
            if(cv != null){
                // The metadata check keeps Signature optional for tables that lack the column.
                if(Metadata.INSTANCE.existsColumn("Signature","tblOrderType"))
                    if(cv.containsKey("Signature"))
                        mSignatureType = cv.getAsInteger("Signature");
            }
		}
        isValid = cv != null;
        // An empty ContentValues returns null from every getAs call, so the null defaults below
        // apply unchanged.
        if(cv == null) cv = new ContentValues();
		  
		mIDOrderType = iDOrderType;
		
		mOptions = cv.getAsString(fOptions);
		// The option string is trimmed so that padding does not add spaces to the flag part.
		if(mOptions == null) mOptions = "NN"; else mOptions = mOptions.trim();
				
		mIDTemplate = cv.getAsString(Comment);
		if(mIDTemplate == null) mIDTemplate = DEFAULT_ORDER_TEMPLATE; 
		else mIDTemplate = mIDTemplate.trim();

		mIDStock = cv.getAsString(IDStock);
		mStockType = cv.getAsString(StockType);
		
		// When a stock id is set but the type is empty, mStockType stays empty rather than "L".
		if(EtcKt.isnull(mStockType)&&EtcKt.isnull(mIDStock)) mStockType = "L";
		
		mIDPriceList = cv.getAsString(IDPriceList);
        mIDDiscount = cv.getAsString("IDDiscount"); 
		mIDDeliveryType = cv.getAsString(IDDeliveryType); 
		mIDPaymentType = cv.getAsString(IDPaymentType);
		mIDDistrType = cv.getAsString("IDDistrType");
        mIDSupplier = cv.getAsString(IDSupplier);
		mVATDatePrevMonth = cv.getAsInteger(VATDatePrevMonth); 
		mVATDateLock = cv.getAsInteger(VATDateLock); 
		mTotalMin = cv.getAsDouble(TotalMin); 
		mTotalMinInclVAT = cv.getAsBoolean(TotalMinInclVAT); 
		mTotalMinAction = cv.getAsString(TotalMinAction); 
		mTotalMax = cv.getAsDouble(TotalMax); 
		mTotalMaxInclVAT = cv.getAsBoolean(TotalMaxInclVAT); 
		mTotalMaxAction = cv.getAsString(TotalMaxAction);

        // The row's own rounding flags, which may be null or shorter than six characters.
        mRoundParams = cv.getAsString(RoundParams);
        // A column that is present with a null value still leaves the slot null, so that slot also
        // falls back to the global option below.
        if(cv.containsKey(RoundItemUnit)) mRoundValue[ROUND_ITEM_UNIT] = cv.getAsDouble(RoundItemUnit);
        if(cv.containsKey(RoundItemBase)) mRoundValue[ROUND_ITEM_BASE] = cv.getAsDouble(RoundItemBase);
        if(cv.containsKey(RoundItemVAT)) mRoundValue[ROUND_ITEM_VAT] = cv.getAsDouble(RoundItemVAT);
        if(cv.containsKey(RoundSumBase)) mRoundValue[ROUND_SUM_BASE] = cv.getAsDouble(RoundSumBase);
        if(cv.containsKey(RoundSumVAT)) mRoundValue[ROUND_SUM_VAT] = cv.getAsDouble(RoundSumVAT);
        if(cv.containsKey(RoundSumTotal)) mRoundValue[ROUND_SUM_TOTAL] = cv.getAsDouble(RoundSumTotal);

        if(mRoundParams == null) mRoundParams = "XXXXXX";
        // Short strings are padded with X and cut to six, so "AB" becomes "ABXXXXXX" and then
        // "ABXXXX".
        if(mRoundParams.length() < 6) {mRoundParams += "XXXXXX"; mRoundParams = mRoundParams.substring(0, 6);}
        // rounderFlags holds the row's flags, because mRoundParams is reused below for the global
        // ones.
        char[] rounderFlags = mRoundParams.toCharArray();

        // values missing on the order type fall back to the global rounding options
        mRoundParams = Options.INSTANCE.getString("Forms\\form_order_detail\\Rounding\\RoundingParams");
        // The global flag string is padded in the same way, so charAt on indexes 0 to 5 stays in
        // range.
        if(mRoundParams == null) mRoundParams = "XXXXXX";
        if(mRoundParams.length() < 6) {mRoundParams += "XXXXXX"; mRoundParams = mRoundParams.substring(0, 6);}
        // For each slot with no row value, both the value and its flag come from the global
        // options; slots that have a row value keep the row's flag.
        if(mRoundValue[ROUND_ITEM_UNIT] == null){
            mRoundValue[ROUND_ITEM_UNIT] = Options.INSTANCE.getDouble("Forms\\form_order_detail\\Rounding\\ItemUnitValue");
            rounderFlags[ROUND_ITEM_UNIT] = mRoundParams.charAt(ROUND_ITEM_UNIT);
        }
        if(mRoundValue[ROUND_ITEM_BASE] == null){
            mRoundValue[ROUND_ITEM_BASE] = Options.INSTANCE.getDouble("Forms\\form_order_detail\\Rounding\\ItemBaseValue");
            rounderFlags[ROUND_ITEM_BASE] = mRoundParams.charAt(ROUND_ITEM_BASE);
        }
        if(mRoundValue[ROUND_ITEM_VAT] == null){
            mRoundValue[ROUND_ITEM_VAT] = Options.INSTANCE.getDouble("Forms\\form_order_detail\\Rounding\\ItemVATValue");
            rounderFlags[ROUND_ITEM_VAT] = mRoundParams.charAt(ROUND_ITEM_VAT);
        }
        if(mRoundValue[ROUND_SUM_BASE] == null){
            mRoundValue[ROUND_SUM_BASE] = Options.INSTANCE.getDouble("Forms\\form_order_detail\\Rounding\\SumBaseValue");
            rounderFlags[ROUND_SUM_BASE] = mRoundParams.charAt(ROUND_SUM_BASE);
        }
        if(mRoundValue[ROUND_SUM_VAT] == null){
            mRoundValue[ROUND_SUM_VAT] = Options.INSTANCE.getDouble("Forms\\form_order_detail\\Rounding\\SumVATValue");
            rounderFlags[ROUND_SUM_VAT] = mRoundParams.charAt(ROUND_SUM_VAT);
        }
        if(mRoundValue[ROUND_SUM_TOTAL] == null){
            mRoundValue[ROUND_SUM_TOTAL] = Options.INSTANCE.getDouble("Forms\\form_order_detail\\Rounding\\SumTotalValue");
            rounderFlags[ROUND_SUM_TOTAL] = mRoundParams.charAt(ROUND_SUM_TOTAL);
        }
        // Example: the row flags are "AB", only RoundItemUnit is set, and the global flags are
        // "CDEFGH". Slot 0 keeps 'A' and slots 1 to 5 take D to H, so the result is "ADEFGH".
        mRoundParams = String.valueOf(rounderFlags);

        // Client defaults come from the record returned by getRecursive; nothing from the client
        // is used when no DaoClient is found.
        DaoClient daoClient = DaoClient.Companion.forIdClient(iDClient);
        ContentValues cvClient = daoClient != null ? daoClient.getRecursive().mCv : null;
        if(cvClient != null){
			String clientPriceList =  cvClient.getAsString(IDPriceList); 
			// The price list, discount, delivery type and distribution type are only filled when
			// the order type leaves them empty.
			if(EtcKt.isnull(mIDPriceList)) mIDPriceList = clientPriceList;
			if(EtcKt.isnull(mIDDiscount)) mIDDiscount = cvClient.getAsString("IDDiscount");  
			if(EtcKt.isnull(mIDDeliveryType)) mIDDeliveryType = cvClient.getAsString(IDDeliveryType);
			String clientPaymentType =  cvClient.getAsString(IDPaymentType); 
			// A non-empty client payment type replaces the order type's value unless
			// disablePaymentChange is set.
			if(!EtcKt.isnull(clientPaymentType)&&!disablePaymentChange()) 
				mIDPaymentType = clientPaymentType;
			// When payment changes are disabled, the client value is used only if the order type
			// has no payment type.
			if(EtcKt.isnull(mIDPaymentType)&&!EtcKt.isnull(clientPaymentType)) 
				mIDPaymentType = clientPaymentType;
			if(EtcKt.isnull(mIDDistrType)) mIDDistrType = cvClient.getAsString("IDDistrType"); 
			// The due days and delivery days are taken whenever the client record has the key;
			// otherwise mDeliveryDays keeps the 0 set by SetEmpty.
			if(cvClient.containsKey("OrderDueDays")) 
				mClientDueDays = cvClient.getAsInteger("OrderDueDays").intValue();
			if(cvClient.containsKey("DeliveryDays")) 
				mDeliveryDays = cvClient.getAsInteger("DeliveryDays").intValue();
        }
        
        // The discount id, whether it came from the row or the client, is kept only when the
        // Discount built from it reports isValid.
        Discount discount = new Discount(mIDDiscount);
        if(!discount.isValid) mIDDiscount = null;
        
		// Returns the same value as isValid, which depends only on whether the row was found and
		// not on the client lookup.
		return isValid;
    }
}
