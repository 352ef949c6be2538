/*
 * Prints an order as a plain-text A4 receipt on top of Print2Text. initData loads the order's text
 * fields (formatted dates, cost centre and payment type names) and its numeric totals into two
 * ContentValues. It also picks fiscal-printer prefix and suffix strings and whether boxes are
 * drawn. renderHeader, renderBody and renderFooter then write lines, each advancing the shared
 * mLine counter. initData has to run before renderBody, because the detail query takes IDOrder and
 * IDClient from mOrderStr.
 */
package cz.zalnevia.magent.order

import android.content.ContentValues
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.print.Print2Text

class PrintReceipt2TextA4Usov(
    activity: AppCompatActivity
    ,
    internal var mOrder: DaoOrder
    ,
    internal var mArgs: Bundle
    , fFiscalize: Boolean
    , fCancel: Boolean) : Print2Text() {

    internal var mIdSupplier: String? = null
    internal lateinit var mOrderDouble: ContentValues
    internal lateinit var mOrderStr: ContentValues
    internal var mPrintOptions: String? = null
    internal var mVarSym: String? = null

    /**
     * With no PrintOptions setting this falls back to the "print_boxes" config value, which
     * defaults to true. Once options exist, only an "F" in them turns boxes on: "AF" gives true,
     * while "A" gives false even if print_boxes is true.
     */
    internal val isTiskRamecky: Boolean
        get() {
            var mPrintOptions = mPrintOptions
            if (mPrintOptions == null) {
                return Cfg.getBoolean("print_boxes", true)
            }
            return if (mPrintOptions.contains("F")) {
                true
            } else false
        }

    /**
     * The cancel flag is stored as the base class's mfMinus, next to mfFiscalize.
     */
    init {
        mfFiscalize = fFiscalize
        mfMinus = fCancel
    }

    override fun initData() {
        mIdDocument = mOrder.mIDOrder

        // Prefix and suffix are set only for a fiscal printer. Each is 16 spaces, an escape
        // sequence and CRLF, and fiscalising and non-fiscal printing use different sequences.
        if (mfFiscalPrinter) {
            if (mfFiscalize) {
                mDocumentPrefix = Str.repeat(" ", 16) + "\u001bb\r\n"
                mDocumentSuffix = Str.repeat(" ", 16) + "\u001be\r\n"
            } else {
                mDocumentPrefix = Str.repeat(" ", 16) + "\u001bn\r\n"
                mDocumentSuffix = Str.repeat(" ", 16) + "\u000C\r\n"
            }
        }

        // This must be read before isTiskRamecky, whose getter depends on mPrintOptions.
        mPrintOptions = Settings.getString("Forms\\form_order_detail\\PrintOptions")
        mfPrintBoxes = isTiskRamecky
        // Every column is read as a string. The left joins keep the order row when its cost centre
        // or payment type is missing, and coalesce then shows the raw ID instead of a name.
        mOrderStr = EntityQuery.selectContentValuesNotNull("string", "select o.IDOrderType as IDOrderType,o.IDOrder as IDOrder,\n" +
                "o.IDParent as IDParent,o.IDClient as IDClient,\n" +
                "coalesce(cc.Name,o.IDCCenter) as CostCenter,\n" +
                "coalesce(pt.Name,o.IDPaymentType) as PaymentType,\n" +
                "strftime(\$DATEFMT\$,o.IssueDate) as IssueDate,\n" +
                "strftime(\$DATEFMT\$,o.DueDate) as DueDate,\n" +
                "strftime(\$DATEFMT\$,o.DeliveryDate) as DeliveryDate,\n" +
                "strftime(\$DATEFMT\$,o.VATDate) as VATDate, o.VATDate as SqlVatDate, o.Comment as Comment from tblOrder o left join tblCostCenter cc on o.IDCCenter=cc.IDCCenter left join tblPaymentType pt on o.IDPaymentType=pt.IDPaymentType where o.IDOrder=?", mOrder.mIDOrder)

        // TotalOrder adds the three bases, the three VAT amounts and the rounding. For example,
        // 100 + 20 + 0 + 21 + 4.2 + 0 + (-0.2) gives 145.
        mOrderDouble = EntityQuery.selectContentValuesNotNull("double", "select o.PaymentDiscount,o.TotalDiscount,\n" +
                "o.BaseVAT1,o.BaseVAT2,o.BaseVAT3,\n" +
                "o.TotalVAT1,o.TotalVAT2,o.TotalVAT3,o.TotalRounding,\n" +
                "o.BaseVAT1+o.BaseVAT2+o.BaseVAT3+o.TotalVAT1+o.TotalVAT2+o.TotalVAT3+o.TotalRounding as TotalOrder\n" +
                "from tblOrder o where o.IDOrder=?", mOrder.mIDOrder)

        mIdSupplier = mArgs.getString("ARG_IDSupplier")

        // The !! throws if the string row has no IDOrder.
        mVarSym = Str.stripCharsFrom(mOrderStr.getAsString("IDOrder")!!)

    }

    override fun renderHeader() {
        // "made by" label and the name of the current user
        val args = arrayOfNulls<String>(2)
        // Looks up the signed-in user's row by Db.uid. The !! below throws if no user matches.
        val user = EntityQuery.from("tblUser")
            .where(EntityQuery.builder("UserAID"), Db.uid)
            .selectContentValues("Name", "Phone", "EMail")
        args[0] = getOptionString("Printing\\MadeBy", "Vystavil: ")
        args[1] = user!!.getAsString("Name")
        print(0, 0, *args)
        mLine++
    }

    override fun renderFooter() {
        // The first increment leaves a blank line before the totals line.
        mLine++
        print(
            0, 0, EntityQuery.selectContentValues("select cast(count(*)as char(8)) as ItemsNr, cast(sum(OrderPcs)as char(8)) as ItemsSum from tblOrder o inner join tblOrderDetail d on d.IDClient=o.IDClient and d.IDOrder=o.IDOrder where o.sqlite_rowid = ?",
                *EntityQuery.sqlidArgs(mOrder.mSqlid)), getOptionString("Printing\\TotalLines", "Celkom počet položiek za doklad : "), "\$ItemsNr"
        )
        mLine++

        if (mfFiscalPrinter && mfFiscalize) {
            // The fiscal total line sends an escape sequence at column 0, then prints mFiscalSum
            // with two decimals at column 50.
            printEscAt(mLine, x2col(0), "\u001bk", 0)
            mOrderDouble.getAsDouble("TotalOrder")
            print(50, 0, *arrayOf(Str.fmtDoubleUIn(mFiscalSum, 2)))
            mLine++
        }

        mLine++
    }

    override fun renderBody() {
        super.renderBody()

        if (!mfFiscalPrinter || !mfFiscalize) {
            val decimalWidth = Config.decimalWidth
        }
        // Db.getCursor may return null, in which case no detail lines are printed. A cursor that
        // is opened is closed after rendering.
        val cur = Db.getCursor(query, mOrderStr.getAsString("IDOrder"), mOrderStr.getAsString("IDClient"))
        if (cur != null) {
            // Each semicolon-separated entry gives a caption, a column of the detail query, a type
            // and a width, followed by further fields. The column names must match the aliases in
            // query.
            renderBody("ID:IDProduct:string:5:1;Název výrobku:Name:string:-1000:1;Cena/ks:ItemPrice:money:7:1:D;KSMJ:PcsPerUnit:int:4:1:R;Cena/MJ:PackagingPrice:money:7:1:D;MN:OrderPcs:double:4:1:D;MJ:Packaging:string:3:1:R;%DPH:PercentVAT:double:4.0:1:D;Celkem:BaseVoVAT:money:9:1:D;", cur)
            cur.close()
        }

        // Closes the item table with a horizontal line across the printable width.
        if (mfPrintBoxes) {
            lineHorizontalAt(mLine, mLeft, mRight)
        }
    }

    companion object {
        /**
         * ItemPrice divides BaseVoVAT by OrderPcs, and also by PcsPerUnit when that is above 1.
         * For example, 120/4/6 = 5 while PackagingPrice is 120/4 = 30. In SQLite a zero OrderPcs
         * makes both NULL. The inner join drops lines with no matching VAT row, while the left
         * join keeps lines whose product is unknown, with Name as NULL.
         */
        internal val query = "select o.Line, o.IDProduct, p.Name, o.IDProduct || ' - ' || p.Name as IDName,o.OrderPcs,o.DeliveredPcs,\n" +
                "case when coalesce(p.PcsPerUnit,1.0)>1 then cast(o.BaseVoVAT as double)/cast(o.OrderPcs as double)/cast(p.PcsPerUnit as double)\n" +
                "else cast(o.BaseVoVAT as double)/cast(o.OrderPcs as double) end as ItemPrice,\n" +
                "cast(o.BaseVoVAT as double)/o.OrderPcs as PackagingPrice,\n" +
                "o.IDVAT as IDVAT,\n" +
                "o.TotalDiscount,o.TotalAction,p.Packaging,v.PercentVAT,cast(p.PcsPerUnit as int) as PcsPerUnit,o.BaseVoVAT,o.TotalVAT,o.BaseVoVAT+o.TotalVAT as TotalWithVAT,o.Comment from tblOrderDetail o \n" +
                "left join tblProduct p on o.IDProduct=p.IDProduct \n" +
                "inner join tblVat v on v.IDVAT=o.IDVAT\n" +
                "where IDOrder=? and IDClient=? order by o.Line asc"
    }
}
