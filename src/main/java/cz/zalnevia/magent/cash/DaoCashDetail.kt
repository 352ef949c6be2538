/*
 * Keeps one cash-book line, a receipt or an expense, in tblCashDetail, and links it to its parent
 * cash row and to EET registration and printing. A new line gets its document id from
 * createNewIdFor, either in initId or in createNewFor. closeDoc passes the line to the cash's add,
 * saves the cash, sets rowstat "B" and may sign it in EET. cancelDoc copies the line into an ST
 * row with rowstat "S", passes that copy to the cash in the same way, and signs it as a
 * cancellation. The parent cash is loaded once through the lazy daoCash and reused by the balance,
 * validation and print code.
 */
package cz.zalnevia.magent.cash

import android.content.ContentValues
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.data.Validator
import cz.zalnevia.magent.eet.DaoEet
import cz.zalnevia.magent.eet.EetService
import cz.zalnevia.magent.extensions.round8
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.extensions.right
import cz.zalnevia.magent.extensions.singleListOkCancel
import cz.zalnevia.magent.order.DaoPaymentType
import cz.zalnevia.magent.print.Print2Text
import cz.zalnevia.magent.printnew.PrintTraits
import cz.zalnevia.magent.sql.SQLiteDateTime

import java.security.InvalidParameterException
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.runBlocking

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

open class DaoCashDetail(cv: ContentValues? = null) : DaoLiveData("tblCashDetail", cv), PrintTraits {

    /**
     * Takes the cash id from the bundle and generates a fresh IDDoc after the base init has run.
     * createNewIdFor needs only the current year and Db.aid, so the id can be made before mIDCash
     * is set.
     */
    override fun initId(args: Bundle) {
        super.initId(args)
        val idCash = args.argsIdCash
        // A detail row cannot exist without its cash.
        if( idCash == null ) throw InvalidParameterException("IDCash is null")
        mIDDoc = createNewIdFor(idCash)
        mIDCash = idCash
    }
    /**
     * createNewFor calls this before it sets mIDCash and mIDDoc, so these defaults never overwrite
     * them.
     */
    override fun defaults() {
        super.defaults()
        mBalance = 0.0
        mDate = SQLiteDateTime.nowDateTime
    }
    /**
     * true goes to cancelDoc with no finalizer; false goes to closeDoc with EET signing on.
     */
    override fun closeDocument(appCompatActivity: AppCompatActivity, fCancel: Boolean) {
        if (fCancel) cancelDoc(appCompatActivity) else closeDoc(appCompatActivity, true)
    }
    /**
     * Throws if the line is no longer editable. The cash is updated and saved before the row is
     * marked "B". If the cash save throws, the row keeps its old rowstat and stays open.
     */
    fun closeDoc(appCompatActivity: AppCompatActivity, fSignEet: Boolean) {
        if (!isEditable) throw MAgentException("Uzavření dokladu","Doklad je již uzavřen")
        val daoCash = daoCash
        daoCash.add(this)
        daoCash.replace()
        setRowstat("B")
        replace()
        // EET signing runs last, after both rows are saved, and it always passes fCancel false
        // here.
        if (fSignEet) signEet(appCompatActivity, false)
    }
    // Registers the sale in EET for an EET payment type: receipts always, expenses unless
    // eet_not_register_cash_out is set.
    private fun signEet(appCompatActivity: AppCompatActivity, fCancel: Boolean) {
        if (isEet() && (isIncome || !Cfg.getBoolean("eet_not_register_cash_out", false)))
            runBlocking { EetService.signCash(appCompatActivity, this@DaoCashDetail, isIncome, fCancel) }
    }
    /**
     * Throws unless canCancel holds. The finalizer receives the ST copy made in the dup block, or
     * null if dup never ran that block.
     */
    fun cancelDoc(appCompatActivity: AppCompatActivity, finalizer: ((DaoCashDetail) -> Unit)? = null) {
        if (!canCancel) throw MAgentException("Storno dokladu","Tento doklad nelze stornovat")
        var stornoDao: DaoCashDetail? = null
        // vytvoření ST položky
        dup<DaoCashDetail> { dao ->
            dao.mDate = SQLiteDateTime.nowDateTime
            dao.setRowstat("S")
            dao.mType = eCashType.ST.text
            dao.replace()
            // změna zůstatku
            val daoCash = daoCash
            daoCash.add(dao)
            daoCash.replace()
            // odložení na transport
            dao.replace()
            stornoDao = dao
            // The copy signs itself with fCancel true, so EET registers a cancellation. The same
            // payment-type and IO checks in signEet apply.
            dao.signEet(appCompatActivity, true)
        }
        @Suppress("UNCHECKED_CAST")
        (finalizer as ((DaoCashDetail?) -> Unit)?)?.invoke(stornoDao)
    }

    /**
     * Finds the row with the same IDDoc and rowstat "S". canCancel treats a non-null result as
     * already cancelled, which blocks a second storno.
     */
    val daoCancel: DaoCashDetail?
        get() { return cancelledForId( mIDDoc ) }

    /**
     * Loaded on first use, then cached for the life of this object; a later change to mIDCash is
     * not picked up. Throws MAgentException if the cash row cannot be found.
     */
    val daoCash: DaoCash by lazy {
        DaoCash.forIdCash(mIDCash) ?: throw MAgentException("Pokladní doklad", "Neexistující pokladna")
    }
    val paymentType: DaoPaymentType?
        get() { return DaoPaymentType.forIdPaymentType( mIDPaymentType ) }

    val client: DaoClient?
        get() { return DaoClient.forIdClient( mIDClient ) }

    /**
     * Worked example: with a cash credit of 100.0 and an amount of 30.0, an income line gives
     * 130.0 and an expense gives 70.0. The result then goes through round8.
     */
    val newBalance: Double
        get() { val daoCash = daoCash
            return ( if( isIncome ) daoCash.mCredit + mAmount else daoCash.mCredit - mAmount ).round8
        }

    /**
     * Any mIO other than INCOME or OUTCOME throws, so every caller of isIncome (newBalance,
     * signEet, the validators) fails on a bad IO value.
     */
    val isIncome: Boolean
        get() { return when(mIO) {
            INCOME -> true
            OUTCOME -> false
            else -> throw Exception("Invalid DaoCashDetail.IO state")
        }
    }

    /**
     * BI and RF lines show IDDoc, a word and the ifnull of reference with IDDoc. Other lines are
     * named by direction. The STORNO- prefix is added to every cancelled line except RF.
     */
    override val title : String
        get() {
            val title = if(mType == eCashType.BI.text) {
                ifnull(mIDDoc) + " Úhrada " + ifnull(mReference,mIDDoc)
            } else if(mType == eCashType.RF.text) {
                ifnull(mIDDoc) + " Storno " + ifnull(mReference,mIDDoc)
            } else if( mIO==INCOME ) {
                "Příjem " + mIDDoc
            } else if( mIO==OUTCOME ) {
                "Výdej " + mIDDoc
            } else "Pokladní doklad"
            return if(isCancelled && mType != eCashType.RF.text) "STORNO-$title" else title
        }

    /**
     * The ST copy made by cancelDoc also has rowstat "S", so it reports itself as cancelled too.
     */
    override val isCancelled : Boolean
        get() { return mRowstat=="S" }

    val canClose: Boolean
        get() {
            return exists && isEditable && !isnull(mAmount)
        }

    val canCancel: Boolean
        get() {
            // equalsToAny returns a match index, so a result below zero means the type is neither
            // BI nor RF. For example, a closed PL line with no "S" row yet can be cancelled, while
            // a BI line never can.
            return isClosed && (daoCancel == null) && Str.equalsToAny(mType,eCashType.BI.text,eCashType.RF.text)<0
        }

    /**
     * Two steps run in order: the EET check, then the cash-balance check with lock true. The
     * balance check passes this line's direction and amount to the cash's validateBalance.
     */
    val validatorForCancel: Validator
        get() {
            return Validator(arrayOf({ activity: AppCompatActivity, validator: Validator ->
                validator.validateEet(activity, isEet())
            }, { activity: AppCompatActivity, validator: Validator ->
                validator.validateCashBalance(activity, true) { lock: Boolean ->
                    daoCash.validateBalance(lock, isIncome, mAmount)
                }
            }))
        }

    /**
     * Four steps run in order: amount, EET, cash balance (lock false), then client. A step that
     * opens a dialog returns false and leaves the flow to the dialog's callbacks.
     */
    val validatorForClose: Validator
        get() {
            return Validator(arrayOf({ activity: AppCompatActivity, validator: Validator ->
                if (isnull(mAmount)) {
                    // With no amount, the message's OK ends the whole validation through
                    // validator.cancel().
                    activity.messageOk("Nemáte vyplněnu částku", "Doklad nelze uzavřít.") { validator.cancel() }
                    false
                } else true
            }, { activity: AppCompatActivity, validator: Validator ->
                validator.validateEet(activity, isEet())
            }, { activity: AppCompatActivity, validator: Validator ->
                validator.validateCashBalance(activity, false) { lock: Boolean ->
                    daoCash.validateBalance(lock, isIncome, mAmount)
                }
            }, { activity: AppCompatActivity, validator: Validator ->
                if (isnull(mIDClient)) {
                    // With no client chosen, one answer cancels the validation and the other
                    // continues with validator.next(), so closing without a client is still
                    // allowed.
                    activity.messageYesNo("Není vybrán zákazník", "Chcete přesto doklad uzavřít?", { validator.cancel() }
                    ) { validator.next() }
                    false
                } else true
            }))
        }
    override var documentPrinted: Boolean = false
    override suspend fun getPrintingArgs(fProposal: Boolean): Bundle {
        var args = Bundle()
        // Rowstat "N" prints a spaced-out NÁVRH prefix and "S" prints STORNO; any other rowstat
        // prints no prefix.
        val state = if (mRowstat=="N") "N Á V R H - " else if(mRowstat=="S") "S T O R N O - " else ""
        args.putString( "ARG_State", state + longTypeAsText )
        // The supplier id is read from the order-detail form settings, not from any cash setting.
        args.putString( "ARG_IDSupplier", Settings.getString("Forms\\form_order_detail\\IDSupplier"))
        args.putString( "ARG_IDDoc", mIDDoc )
        args.putString( "ARG_IDCash", mIDCash )
        args.putString( "ARG_IDCurrency", ifnull(daoCash.mIDCurrency))
        // A cancelled line prints its amount negated. For example, 250.0 prints as -250 and its
        // literal is built from -250 too.
        val amount: Double = if(isCancelled) { -mAmount } else { mAmount }
        args.putString( "ARG_Amount", Str.fmtDoubleUI(amount) )
        args.putString( "ARG_AmountLiteral", Print2Text.getAmountLiteral(amount) )
        args.putString( "ARG_CurrentDate", SQLiteDateTime.nowDateTime.dateFormat )
        // The EET data key matches getDaoEet. RF uses the reference as cancelled, BI with a
        // reference uses the reference as not cancelled, and everything else uses its own IDDoc
        // with isCancelled.
        args = when (mType) {
            "RF" -> EetService.prepareEetPrintingArgs(mReference, true, args)
            "BI" -> {
                if (!isnull(mReference)) EetService.prepareEetPrintingArgs(mReference, false, args)
                else EetService.prepareEetPrintingArgs(mIDDoc, isCancelled, args)
            }
            else -> EetService.prepareEetPrintingArgs(mIDDoc, isCancelled, args)
        }
        return args
    }
    fun isEet() : Boolean {
        // A missing payment type gives false, because null == true is false.
        return paymentType?.isEet == true
    }
    /**
     * Uses the same key choice as the EET block of getPrintingArgs, so the record found here is
     * the one the print refers to.
     */
    fun getDaoEet() : DaoEet? {
        return when {
            mType == "RF" -> DaoEet.getForId(mReference,true)
            mType == "BI" -> {
                if (!isnull(mReference)) DaoEet.getForId(mReference,false)
                else DaoEet.getForId(mIDDoc,isCancelled)
            }
            else -> DaoEet.getForId(mIDDoc,isCancelled)
        }
    }
    val longTypeAsText : String
        get () {
                var title = when {
                    // The texts are chosen by the three-letter ISO 639-2 language code of the
                    // default locale: ces, deu or eng. Any other language falls back to the Czech
                    // texts.
                    Locale.getDefault().isO3Language.equals("ces") -> {
                        when {
                            (mType == "BI") -> "Úhrada - pokladní doklad : " + ifnull(mReference, mIDDoc)
                            (mType == "RF") -> "Storno - pokladní doklad : " + ifnull(mReference, mIDDoc)
                            (mIO == INCOME) -> "Příjmový pokladní doklad : " + mIDDoc
                            (mIO == OUTCOME) -> "Výdajový pokladní doklad : " + mIDDoc
                            else -> "Pokladní doklad :" + ifnull(mIDDoc)
                        }
                    }
                    Locale.getDefault().isO3Language.equals("deu") -> {
                        when {
                            (mType == "BI") -> "Zahlung - Kassenzettel : " + ifnull(mReference, mIDDoc)
                            (mType == "RF") -> "Stornierung - Quittung : " + ifnull(mReference, mIDDoc)
                            (mIO == INCOME) -> "Quittung : " + mIDDoc
                            (mIO == OUTCOME) -> "Spesenabrechnung : " + mIDDoc
                            else -> "Kassenbeleg :" + ifnull(mIDDoc)
                        }

                    }
                    Locale.getDefault().isO3Language.equals("eng") -> {
                        when {
                            (mType == "BI") -> "Payment - cash receipt : " + ifnull(mReference, mIDDoc)
                            (mType == "RF") -> "Cancellation - cash receipt : " + ifnull(mReference, mIDDoc)
                            (mIO == INCOME) -> "Income cash receipt : " + mIDDoc
                            (mIO == OUTCOME) -> "Expense cash receipt : " + mIDDoc
                            else -> "Cash Receipt :" + ifnull(mIDDoc)
                        }
                    }
                    else -> {
                        when {
                            (mType == "BI") -> "Úhrada - pokladní doklad : " + ifnull(mReference, mIDDoc)
                            (mType == "RF") -> "Storno - pokladní doklad : " + ifnull(mReference, mIDDoc)
                            (mIO == INCOME) -> "Příjmový pokladní doklad : " + mIDDoc
                            (mIO == OUTCOME) -> "Výdajový pokladní doklad : " + mIDDoc
                            else -> "Pokladní doklad :" + ifnull(mIDDoc)
                        }
                    }
                }
                // As in title, RF lines never get the cancellation prefix, even when their rowstat
                // is "S".
                if(isCancelled && (mType != "RF")) {
                    title = when {
                        Locale.getDefault().isO3Language.equals("ces") -> { "STORNO-" + title }
                        Locale.getDefault().isO3Language.equals("eng") -> { "CANCELLATION-" + title }
                        Locale.getDefault().isO3Language.equals("deu") -> { "STORNIERUNG-" + title }
                        else -> { "STORNO-" + title }
                    }
                }
            return title
        }
    override suspend fun getPrint2Text(activity: AppCompatActivity, args: Bundle): Print2Text {
        // This print never fiscalizes and never marks a cancellation, whatever the line's state.
        return PrintDaoCash2Text(activity,this,args,fFiscalize = false,mfCancel = false)
    }
    override suspend fun getPrintingTemplate(activity: AppCompatActivity, suffix: String): String? {

        // Worked example: with IO "I", type "PL", payment type "HO" and an empty suffix, the three
        // stems are "cash", "cash_IPL" and "cash_HO". Files are kept if their name contains any
        // stem.
        val fType = "cash" + suffix
        val fInout = "cash_" + mIO + mType + suffix
        val fPaymentType = "cash_" + mIDPaymentType + suffix

        val dir = TS.getPrintingTemplatesDir()
        var files = dir?.listFiles { _, fileName ->
            fileName.endsWith(".htm") && Str.containsAny(fileName, fType, fInout, fPaymentType) >= 0
        }

        // With no templates directory or no matching file, the built-in asset for the plain stem
        // is used.
        if (files == null || files.isEmpty()) return "asset:print/$fType.htm"

        if (files.size == 1) return files[0].absolutePath

        var templates = Array(files.size){""}
        var templatesOk = true
        var i = 0
        for (file in files) {
            // Drops the four characters of ".htm" so that the name can be compared with the stems
            // exactly.
            val s = file.name.substring(0, file.name.length - 4)
            if (Str.equalsToAny(s, fType, fInout, fPaymentType) < 0)
                templatesOk = false
            templates[i] = s
            i ++
        }

        // All files matched
        if (templatesOk) {
            // Find the best one
            var best = Str.equalsToAny(fPaymentType, *templates)
            if (best >= 0) return files[best].absolutePath

            best = Str.equalsToAny(fInout, *templates)
            if (best >= 0) return files[best].absolutePath

            best = Str.equalsToAny(fType, *templates)
            if (best >= 0) return files[best].absolutePath
        }

        // Nothing matched
        // Ask user
        val selected = suspendCoroutine<Int?> { cont ->
            activity.singleListOkCancel("Vyberte tiskový formulář", templates, 0 , { cont.resume(null) }, { i -> cont.resume(i) })
        }
        // The picker suspends the coroutine until a callback resumes it. Cancel returns null, and
        // the caller then gets no template.
        return if( selected != null ) files[selected].absolutePath else null
    }

    override var mDaoIDTemplateKey: String? = "DaoCashDetailTemplate"
    override var mDaoIDTemplate: String? = ""

    var mIDCash : String by StringDelegate()
    var mDate : SQLiteDateTime? by SQLiteDateTimeNullDelegate()
    var mAmount : Double by DoubleDelegate()
    var mBalance : Double by DoubleDelegate()
    /**
     * Defaults to INCOME. isIncome throws for anything but INCOME or OUTCOME.
     */
    var mIO : String by StringDelegateDef("I")
    /**
     * PL is the default type. cancelDoc sets ST, and BI and RF change the title, the EET keys and
     * whether the line can be cancelled.
     */
    var mType : String by StringDelegateDef(eCashType.PL.text)
    var mReference : String? by StringNullDelegate()
    var mComment : String? by StringNullDelegate()
    var mIDDoc: String? by StringNullDelegate()
    var mIDClient: String? by StringNullDelegate()
    var mIDClientT: String? by StringNullDelegate()
    var mPurpose: String? by StringNullDelegate()
    var mIDPaymentType: String? by StringNullDelegate()

    @SuppressWarnings("WeakerAccess")
    companion object {
        // These are the values stored in the IO column and compared by isIncome, title and
        // longTypeAsText.
        const val INCOME = "I"
        const val OUTCOME = "O"
        const val Date : String = "Date"
        const val IDCash : String = "IDCash"
        const val Amount : String = "Amount"
        const val Balance : String = "Balance"
        const val IO : String = "IO"
        const val Type : String = "Type"
        const val Reference : String = "Reference"
        const val Comment : String = "Comment"
        const val IDDoc : String = "IDDoc"
        const val IDClient : String = "IDClient"
        const val Purpose : String = "Purpose"
        const val IDPaymentType : String = "IDPaymentType"

        fun forSqlid(sqlid: Long): DaoCashDetail? {
            return DaoRowid.forSqlid(DaoCashDetail::class.java, sqlid)
        }

        // Binds idDoc and "S" against the ROWSTAT "<>?" condition, so a cancelled row with the
        // same IDDoc is not returned.
        fun forId( idDoc: String? ): DaoCashDetail? {
            val q = EntityQuery.builder(IDDoc).
                    and("ROWSTAT","<>?")
            return DaoRowid.getWhere(DaoCashDetail::class.java, "tblCashDetail", q, idDoc, "S")
        }
        // This is the same query as forId, but ROWSTAT is added with no explicit operator and is
        // still bound to "S". It is what daoCancel relies on.
        fun cancelledForId(idDoc: String?): DaoCashDetail? {
            val q = EntityQuery.builder(IDDoc).
                    and("ROWSTAT")
            return DaoRowid.getWhere(DaoCashDetail::class.java, "tblCashDetail", q, idDoc, "S")
        }
        // defaults runs first so that the cash id and the generated IDDoc set after it stay in
        // place.
        fun createNewFor( idCash: String ): DaoCashDetail {
            val dao = DaoCashDetail()
            dao.defaults()
            dao.mIDCash = idCash
            dao.mIDDoc = createNewIdFor( idCash )
            return dao
        }
        fun createNewIdFor(idCash: String): String {
            val year = SQLiteDateTime.nowDate.get(Calendar.YEAR)
            // The mask is "CD" plus the last two chars of the aid plus the last two digits of the
            // year. For example, aid ending "07" and a year ending "25" give "CD0725". The next
            // number is 5 digits wide and counts the rows of every IDCash, as the mask does not
            // tell the cashes apart.
            val idMask = "CD" + Db.aid.right(2) + year.toString().right(2)
            // Five is the width of the running number that DaoRowid.getNextId appends to the mask.
            return DaoRowid.getNextId("tblCashDetail",IDDoc,idMask,5,"")
        }

        // Each constant's text is the same as its name, and that text is what the Type column
        // stores and compares.
        enum class eCashType( val text: String ) {
            PL("PL"), RF("RF"), BI("BI"), ST("ST") }
    }
}
