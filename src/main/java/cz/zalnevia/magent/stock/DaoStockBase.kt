/*
 * Represents a stock document row on top of DaoLiveData, with its columns as delegated properties
 * and the one-letter codes stored in them. Through PrintTraits the same object drives printing:
 * title and getPrintingArgs turn the header fields into Bundle arguments that select the matching
 * detail rows, getPrint2Text wraps those arguments in PrintStockDetail2Text, and
 * getPrintingTemplate names the HTML asset. The Bundle extensions at the end read and write the
 * ARGS_ keys.
 */
package cz.zalnevia.magent.stock

import android.content.ContentValues
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.print.Print2Text
import cz.zalnevia.magent.printnew.PrintTraits

open class DaoStockBase (

    table: String,
    cv: ContentValues? = null

) : DaoLiveData(table, cv), PrintTraits {

    /**
     * Only the stock id uses StringDelegate rather than a nullable delegate, and getPrintingArgs
     * calls replace on mIDStock without a safe call.
     */
    private val mIDStockDelegate = StringDelegate()
    private val mIDDocDelegate = StringNullDelegate()
    private val mTypeDelegate = StringNullDelegate()
    private val mStateDelegate = StringNullDelegate()
    private val mFlagsDelegate = StringNullDelegate()
    private val mLabelDelegate = StringNullDelegate()
    private val mDateDelegate = SQLiteDateTimeNullDelegate()
    private val mCommentDelegate = StringNullDelegate()

    var mIDStock by mIDStockDelegate
    var mIDDoc by mIDDocDelegate
    var mType by mTypeDelegate
    var mState by mStateDelegate
    var mFlags by mFlagsDelegate
    var mLabel by mLabelDelegate
    var mDate by mDateDelegate
    var mComment by mCommentDelegate

    /**
     * The code letters are unique only within one field: P is both STOCK_TYPE_POS and
     * STOCK_STATE_PENDING, and C is both STOCK_OPERATION_MOVEIN and STOCK_STATE_COMPLETED, so a
     * letter is read by the column it came from.
     */
    companion object CompStockBase {
        const val ARGS_IDDoc = "ARGS_IDDoc"
        const val ARGS_IDStock = "ARGS_IDStock"
        const val ARGS_State = "ARGS_State"
        const val ARGS_Type = "ARGS_Type"
        val IDStock = "IDStock"
        val IDDoc = "IDDoc"
        val Type = "Type"
        val State = "State"
        val Label = "Label"
        val Date = "Date"
        val Comment = "Comment"
        val STOCK_TYPE_MAIN = "S"
        val STOCK_TYPE_MOBILE = "L"
        val STOCK_TYPE_COMISSION = "G"
        val STOCK_TYPE_POS = "P"
        val STOCK_TYPE_ALL_STOCKS = "A"
        val STOCK_OPERATION_OUT = "O"
        val STOCK_OPERATION_IN = "I"
        val STOCK_OPERATION_MOVEOUT = "M"
        val STOCK_OPERATION_MOVEIN = "C"
        val STOCK_OPERATION_INVENTORY = "V"
        val STOCK_STATE_PENDING = "P"
        val STOCK_STATE_COMPLETED = "C"
        val STOCK_STATE_DRAFT = "D"
    }

    /**
     * Only the in, out and inventory codes get a label; move-out, move-in and any other or null
     * mType give an empty string, which leaves title starting with a space.
     */
    val stockTypeVerbose: String get() {
        return when (mType) {
            STOCK_OPERATION_IN -> "Naskladnění"
            STOCK_OPERATION_OUT -> "Vyskladnění"
            STOCK_OPERATION_INVENTORY -> "Inventura"
            else -> ""
        }
    }

    // PrintTraits implementation

    override var documentPrinted: Boolean = false

    override val title: String get() {
        return "${stockTypeVerbose} ${mIDDoc}"
    }

    override suspend fun getPrintingArgs(fProposal: Boolean): Bundle? {
        val bundle = Bundle()
        // The detail table name is daoTable with Detail appended, so a base table tblStock would
        // print from tblStockDetail.
        bundle.putString("ARG_Table", "${daoTable}Detail")
        // quotes are doubled so the ids stay literal values inside the SQL condition
        bundle.putString("ARG_Where", "IDDoc='${mIDDoc?.replace("'", "''")}' and IDStock='${mIDStock.replace("'", "''")}'")
        // Draft and unknown states print no state word in the header.
        val state = when (mState) {
            STOCK_STATE_COMPLETED -> "Zpracované"
            STOCK_STATE_PENDING -> "Nezpracované"
            else -> ""
        }
        bundle.putString("ARG_Header", "$title: $mIDDoc $state ${mLabel.ifnull()}")
        bundle.putString("ARG_Header2", "${mDate?.dateFormat.ifnull()}")
        bundle.putString("ARG_HeaderRow2", "${mComment.ifnull()}")
        return bundle
    }

    override suspend fun getPrint2Text(activity: AppCompatActivity, args: Bundle): Print2Text {
        return PrintStockDetail2Text(args)
    }

    /**
     * The suffix picks a template variant: an empty suffix yields asset:print/stock_list.htm, and
     * _x yields asset:print/stock_list_x.htm.
     */
    override suspend fun getPrintingTemplate(activity: AppCompatActivity, suffix: String): String? {
        val template = "stock_list${suffix}.htm"
        return "asset:print/${template}"
    }

}

/**
 * Each accessor pair uses the same companion key for put and get, so a value stored through
 * argsIDStock reads back through it, and a missing key reads as null.
 */
var Bundle.argsIDStock : String?
    get() = getString(DaoStockBase.ARGS_IDStock)
    set(v) = putString(DaoStockBase.ARGS_IDStock, v)
var Bundle.argsIDDoc : String?
    get() = getString(DaoStockBase.ARGS_IDDoc)
    set(v) = putString(DaoStockBase.ARGS_IDDoc, v)
var Bundle.argsType : String?
    get() = getString(DaoStockBase.ARGS_Type)
    set(v) = putString(DaoStockBase.ARGS_Type, v)
var Bundle.argsState : String?
    get() = getString(DaoStockBase.ARGS_State)
    set(v) = putString(DaoStockBase.ARGS_State, v)
