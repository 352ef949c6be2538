/*
 * Renders one order as an A4 text document on top of Print2Text. initData loads the order's text
 * fields and its numeric totals from tblOrder into two ContentValues. renderTitle, renderHeader,
 * renderBody and renderFooter then lay out the title line, the supplier/customer/recipient blocks,
 * the item table and the VAT/EET summary, each by advancing the shared line counter mLine.
 * Optional sections are switched on by letters in the PrintOptions setting, so the option
 * properties and mfPrintBoxes mean nothing until initData has run. The item table's columns come
 * from one of the companion descriptors, chosen by whether any line carries a discount.
 */
package cz.zalnevia.magent.order

import android.content.ContentValues
import android.os.Bundle

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.eet.DaoEet
import cz.zalnevia.magent.eet.EetService
import cz.zalnevia.magent.print.Print2Text
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.vat.DaoVat

/**
 * mOrder supplies the order id, payment type, order type, discount id and price list. mArgs
 * supplies the state, the header text, the supplier id and the constant symbol under ARG_ keys.
 */
class PrintOrder2TextA4(
    var mOrder: DaoOrder,
    var mArgs: Bundle,
    fFiscalize: Boolean,
    fCancel: Boolean
) : Print2Text() {

    /**
     * Each option property tests mPrintOptions for one letter, and a null option string makes them
     * false. Example: "SOE" enables the supplier address, the order text and the document footer.
     */
    val isTiskAdresaDodavatele: Boolean
        get() = mPrintOptions?.contains("S") == true

    val isTiskTextObjednavky: Boolean
        get() = mPrintOptions?.contains("O") == true

    val isTiskPoleProPodpis: Boolean
        get() = mPrintOptions?.contains("T") == true

    val isTiskStredisko: Boolean
        get() = mPrintOptions?.contains("C") == true

    val isTiskPataDokumentu: Boolean
        get() = mPrintOptions?.contains("E") == true

    /**
     * Unlike the other options, a null PrintOptions falls back to the print_boxes config flag
     * (default true). A non-null string without "F" turns boxes off whatever the config says.
     */
    val isTiskRamecky: Boolean
        get() = mPrintOptions?.contains("F") ?: Cfg.getBoolean("print_boxes", true)

    /**
     * Display strings for the order, with dates already formatted in SQL; SqlVatDate keeps the
     * unformatted VAT date for the VAT rate lookups in renderFooter.
     */
    lateinit var mOrderStr: ContentValues
    /**
     * Numeric totals for the footer; only TotalVAT1 is coalesced to 0.0, so a null in any other
     * summand makes TotalOrder null in SQL.
     */
    lateinit var mOrderDouble: ContentValues
    @JvmField var mPrintOptions: String? = null
    @JvmField var mIdSupplier: String? = null
    /**
     * Variable symbol printed in the header: the order id after Str.stripCharsFrom.
     */
    @JvmField var mVarSym: String? = null

    override fun initData() {
        mIdDocument = mOrder.mIDOrder
        mPrintOptions = Settings.getString("Forms\\form_order_detail\\PrintOptions")
        // Must run after mPrintOptions is assigned, because isTiskRamecky reads it.
        mfPrintBoxes = isTiskRamecky
        mfEmitFfAtEndOfPage = Cfg.getBoolean("print_emit_ff", true)
        // Left joins with coalesce keep the row when the cost center or payment type is missing
        // and print the raw id instead of a name.
        mOrderStr = EntityQuery.selectContentValuesNotNull(
            "select o.IDOrderType as IDOrderType,o.IDOrder as IDOrder,o.IDParent as IDParent,o.IDClient as IDClient,"+
                    "coalesce(cc.Name,o.IDCCenter) as CostCenter,coalesce(pt.Name,o.IDPaymentType) as PaymentType,"+
                    "strftime(\$DATEFMT\$,o.IssueDate) as IssueDate,strftime(\$DATEFMT\$,o.DueDate) as DueDate,"+
                    "strftime(\$DATEFMT\$,o.DeliveryDate) as DeliveryDate, "+
                    "strftime(\$DATEFMT\$,o.VATDate) as VATDate, o.VATDate as SqlVatDate, "+
                    "o.Comment as Comment "+
                    "from tblOrder o left join tblCostCenter cc on o.IDCCenter=cc.IDCCenter left join tblPaymentType pt on o.IDPaymentType=pt.IDPaymentType "+
                    "where o.IDOrder=?",
            mOrder.mIDOrder
        )
        mOrderDouble = EntityQuery.selectContentValuesNotNull(
            "select o.PaymentDiscount,o.TotalDiscount,o.BaseVAT1,o.BaseVAT2,o.BaseVAT3," +
                    "coalesce(o.TotalVAT1,0.0) AS TotalVAT1,o.TotalVAT2,o.TotalVAT3,o.TotalRounding," +
                    "o.BaseVAT1+o.BaseVAT2+o.BaseVAT3+coalesce(o.TotalVAT1,0.0)+o.TotalVAT2+o.TotalVAT3+o.TotalRounding as TotalOrder " +
                    "from tblOrder o where o.IDOrder=?",
            mOrder.mIDOrder
        )
        mIdSupplier = mArgs.getString("ARG_IDSupplier")
        // Reads IDOrder from mOrderStr, so it depends on the query above having run.
        mVarSym = Str.stripCharsFrom(mOrderStr.getAsString("IDOrder"))
    }

    override fun renderTitle() {
        // State, configured header, order type and order id on one title line, followed by a
        // one-line advance.
        print(0, 0, mOrderStr, mArgs.getString("ARG_State"), "\$IF_PNULL: ", mArgs.getString("ARG_Header"), " ", arg("IDOrderType"), " ", arg("IDOrder"));
        mLine += 1
    }

    /**
     * Lays out two columns, the left starting at 0 and the right at 500 on the same scale that
     * x2col converts. ml remembers the first line of each block, so the vertical divider at
     * x2col(500) spans exactly that block.
     */
    override fun renderHeader() {
        // adresy
        if (mfPrintBoxes) lineHorizontalAt(mLine, mLeft, mRight)

        val dataSup: ContentValues?

        print(50,  0, "[Dodavatel]");
        print(550, 0, "[Odběratel]");
        mLine += 1
        // The supplier client is only looked up when option "S" is set; otherwise dataSup stays
        // null for the left-column prints.
        val supplier: DaoClient? = if ( isTiskAdresaDodavatele ) DaoClient.forIdClient( mIdSupplier ) else null
        dataSup = if ( supplier != null ) DaoClient.replaceParentFields( supplier.getCvRecursive() ) else null
        val idOurCompanyCus  = mOrderStr.getAsString("IDParent")
        // IDParent "0" means the order has no parent customer
        val ocCompanyIdCus  = if (idOurCompanyCus == "0") null else idOurCompanyCus
        val idNormalCus = mOrderStr.getAsString("IDClient")
        val idRealCustomer = ifnull(ocCompanyIdCus, idNormalCus)
        var dataRealCus: ContentValues? = null
        // If the chosen client is not found, dataRealCus stays null for the right-column prints.
        val realCustomer = DaoClient.forIdClient(idRealCustomer)
        if (realCustomer != null) {
            dataRealCus =
                if (ocCompanyIdCus == null) {
                    DaoClient.replaceParentFields(realCustomer.getCvRecursive()) }
                else {
                    DaoClient.forIdClient(ocCompanyIdCus)?.getCvRecursive() }
        }
        var ml = mLine
        // Each line prints the same field from the supplier on the left and the customer on the
        // right before advancing mLine.
        print (      0         , 0, dataSup, arg("Name" ) ); print ( 500, 2, dataRealCus , arg("Name" ) );  mLine +=1
        print (      0         , 0, dataSup, arg("Street")); print ( 500, 2, dataRealCus , arg("Street"));  mLine +=1
        print (      0         , 0, dataSup, arg("ZIP") , "\$IF_PNULL: ", arg("City" )); print ( 500, 2, dataRealCus , arg("ZIP"), "\$IF_PNULL: ", arg("City" ) );  mLine +=1
        print (      0         , 0, dataSup, "ICO: ", arg("ICO"), " DIC: ", arg("DIC") , "\$IF_NNULL: ICDPH: ", arg("ICDPH") ); print ( 500, 2, dataRealCus , "ICO: ", arg("ICO"), " DIC: ", arg("DIC") , "\$IF_NNULL: ICDPH: ", arg("ICDPH") );  mLine +=1
        print (      0         , 0, dataSup, "Bankovní spojení: ", arg("Account"), "\$IF_PNULL:/", arg("BankID")); print ( 500, 2, dataRealCus , "Bankovní spojení: ", arg("Account"), "\$IF_PNULL:/", arg("BankID") );  mLine +=1
        if (mfPrintBoxes) lineVerticalAt(ml, mLine, x2col(500))
        mLine+=1

        // The recipient block always uses IDClient's own mCv, even when the address block above
        // showed the parent client.
        val idOurCustomer = mOrderStr.getAsString("IDClient")

        val normalCustomer = DaoClient.forIdClient(idOurCustomer)
        val dataNormalCus = if(normalCustomer == null) null else normalCustomer.mCv
        if (mfPrintBoxes) lineHorizontalAt(mLine, mLeft, mRight)
        print(550, 0, "[Příjemce]")
        mLine += 1


        ml = mLine
        // Fetches the issuing user as the row of tblUser whose UserAID matches Db.uid; the phone
        // falls back to Mobile when Phone is null.
        val usUser = EntityQuery.from("tblUser").where(EntityQuery.builder("UserAID"), Db.uid)
            .selectContentValuesNotNull("Name","Phone","Mobile")
        print(   0, 0, getOptionString("Printing\\MadeBy", "Vystavil: "), ifnull(usUser.getAsString("Name")), " ",
            ifnull(usUser.getAsString("Phone"), usUser.getAsString("Mobile")))
        print( 500, 2, "Číslo zákazníka: ", idOurCustomer)
        mLine += 1

        val fltDiscount = mOrderDouble.getAsDouble("PaymentDiscount")
        if (!isnull(fltDiscount))
            print(0, 0, "Sleva za platbu: ", Str.fmtDoubleUI0(fltDiscount), " %")
        print( 500, 2, dataNormalCus, "\$Name")
        mLine+=1

        // Reads Coefficient from the discount price list (IDType 'D') named by mIDDiscount.
        // Without an mIDDiscount the value stays 0.0, and isnull alone decides whether the
        // document-discount line prints.
        var fltDiscount2: Double? = 0.0
        if (!isnull(mOrder.mIDDiscount)) {
            fltDiscount2 = Db.fetchDouble(
                "select Coefficient from tblPriceList where IDType='D' and IDPriceList=?",
                mOrder.mIDDiscount
            )
        }
        if (!isnull(fltDiscount2))
            print(0, 0, "Sleva za doklad: ", Str.fmtDoubleUI(ifnull(fltDiscount2)), " %")
        print( 500, 2, dataNormalCus, arg("Street"))
        mLine+=1
        if (isTiskStredisko) print(0, 0, mOrderStr, getOptionString("Printing\\CostCenter", "Nákladové středisko: "), "\$CostCenter")
        print( 500, 2, dataNormalCus, arg("ZIP"), "\$IF_PNULL: ", arg("City"))
        mLine += 1
        print(0, 0,  mOrderStr, "Ceník: ", mOrder.priceList?.mName)
        print( 500, 2, dataNormalCus, arg("ContactPerson"), " ", arg("Tel"), "   ", arg("MobileTel"))
        if (isnull(arg("Tel")) && isnull(arg("MobileTel"))) mLine += 1
        if (mfPrintBoxes) lineVerticalAt(ml, mLine, x2col(500))
        if (mfPrintBoxes) lineHorizontalAt(mLine, mLeft, mRight)
        mLine += 1
        // Issue date, VAT date and due date on the left, and payment type and symbols on the
        // right. Labels start each column and values are right-aligned at 500 and 1000 with
        // printR.
        ml = mLine
        print(0, 0, "Datum vystavení: ")
        printR(500, -1,  mOrderStr, arg("IssueDate") )
        print(500, 2, "Způsob platby:")
        printR(1000, 0,  mOrderStr, "\$PaymentType")
        mLine += 1
        print(0, 0, "Datum DUZP: ")
        printR(500, -1,  mOrderStr, arg("VATDate") )
        print(500, 2, "Variabilní symbol:")
        printR(1000, 0, mVarSym)
        mLine += 1
        print( 0, 0, "Datum splatnosti: ")
        printR(500, -1, mOrderStr, arg("DueDate"))
        print(500, 2, "Konstantní symbol:")
        printR(1000, 0, mArgs.getString("ARG_ConSym"))
        mLine += 1
        if (mfPrintBoxes) lineVerticalAt(ml, mLine, x2col(500))

        // text z voleb
        if (isTiskTextObjednavky) {
            getOptionString("Forms\\form_order_detail\\OrderText")?.let {
                var fFirstLine = true
                it.split(";").toTypedArray().forEach{ x->
                    if (!isnull(x)) {
                        if (fFirstLine && mfPrintBoxes) {
                            lineHorizontalAt(mLine, mLeft, mRight)
                            mLine += 1
                        }
                        fFirstLine = false
                        print(0, 0, x )
                        mLine += 1
                    }
                }
            }
        }

        // komentáře objednávky
        if ( printNN(0, 0, object : Block() {
                    override fun before() {
                        if (mfPrintBoxes) { lineHorizontalAt(mLine, mLeft, mRight); mLine += 1 }
                    }
                }, mOrderStr, "\$Comment"))
             mLine += 1
        // Records where the header ended, after the optional order text and comment.
        mHeaderEnd = mLine
    }

    /**
     * Draws an eight-line box with the headers "Dodavatel" and "Příjemce" and a row each for the
     * date and for stamp and signature. emitFFifLessThan(8) matches the 1+2+3+2 lines advanced
     * below, so the box is not split across pages. Vertical rules stand at 0, 250, 625 and 1000,
     * and the centred labels at 125, 437 and 812 are roughly the midpoints of those columns.
     * Horizontal rules at y, y+2, y+4 and y+8 separate the rows, and both date cells show
     * IssueDate.
     */
    protected fun renderSignatureBox() {
        emitFFifLessThan(8)

        val y = mLine

        val datum1 = mOrderStr.getAsString("IssueDate")

        mLine+=1
        val b = if (mfPrintBoxes) 1 else 0
        printC(437,b, "Dodavatel");
        printC(812,b,  "Příjemce")

        mLine+=2
        printC(125,b, "Datum");     printC(437,b,  mOrderStr, arg("IssueDate" ));  printC(812,b,  mOrderStr, arg("IssueDate" ))
        mLine+=3
        printC(125,b, "Razítko a podpis");
        mLine+=2

        for ( c in intArrayOf( 0, 250, 625, 1000 ) )
            if (mfPrintBoxes) lineVerticalAt(y, mLine, x2col(c))
        if (mfPrintBoxes) lineHorizontalAt(y, mLeft, mRight)
        if (mfPrintBoxes) lineHorizontalAt(y + 2, mLeft, mRight)
        if (mfPrintBoxes) lineHorizontalAt(y + 4, mLeft, mRight)
        if (mfPrintBoxes) lineHorizontalAt(y + 8, mLeft, mRight)
        mLine += 1
    }

    /**
     * Prints three VAT rows, each with the base and tax for that rate, next to the rounding, the
     * document discount and the grand total. Then come the item counts, the optional EET block,
     * the paid and delivered notes, the signature box and the configurable footer. The 5 passed to
     * emitFFifLessThan keeps the opening rule and the VAT rows on one page.
     */
    override fun renderFooter() {
        emitFFifLessThan(5)
        if (mfPrintBoxes) lineHorizontalAt(mLine, mLeft, mRight)
        mLine += 1

        // Rate 1 is resolved for the order's unformatted VAT date; asPercent is read through ?. so
        // an unknown rate prints without a percentage.
        var dao = DaoVat.forIDVatDate(1, SQLiteDateTime(mOrderStr.getAsString("SqlVatDate")))
        print( 0, 0,   "Základ ", dao?.asPercent);
        printD(250, -1, mOrderDouble, arg("BaseVAT1" ) );
        print( 250, 1,  "Daň ", dao?.asPercent);
        printD(500, -1, mOrderDouble, arg("TotalVAT1" ) );
        print( 500, 1, "Zaokrouhlení")
        printD(1000, 0, mOrderDouble, "\$TotalRounding" );
        mLine += 1
        dao = DaoVat.forIDVatDate(2, SQLiteDateTime(mOrderStr.getAsString("SqlVatDate")))
        print( 0, 0,   "Základ ", dao?.asPercent);
        printD(250, -1, mOrderDouble, arg("BaseVAT2" ) );
        print( 250, 1,  "Daň ", dao?.asPercent);
        printD(500, -1, mOrderDouble, arg("TotalVAT2") );
        // The discount label and value appear only when TotalDiscount passes the isnull test,
        // leaving that right-hand cell empty otherwise.
        if  (!isnull(mOrderDouble.getAsDouble("TotalDiscount"))) {
            print(500, 1, "Sleva za doklad:")
            printD(1000, 0, mOrderDouble, "\$TotalDiscount")
        }
        mLine += 1
        dao = DaoVat.forIDVatDate(3, SQLiteDateTime(mOrderStr.getAsString("SqlVatDate")))
        print( 0, 0,   "Základ ", dao?.asPercent)
        printD(250, -1, mOrderDouble, arg("BaseVAT3" ) )
        print( 250, 1, "Daň ", dao?.asPercent)
        printD(500, -1, mOrderDouble, arg("TotalVAT3" ))
        print( 500, 1 ,"CELKEM ZA DOKLAD:");printD(1000,0, mOrderDouble,"\$TotalOrder")

        mLine += 1
        // A rule of '*' characters under the right half only, from just past x2col(500) to
        // x2col(1000).
        if (mfPrintBoxes) lineHorizontalAt(mLine ,x2col(500) +1, x2col(1000), '*')
        mLine += 1
        val orderSqlidArgs = EntityQuery.sqlidArgs(mOrder.mSqlid)
        val d: ContentValues?
        d = EntityQuery.selectContentValues("select cast(sum(OrderPcs)as char(8)) as ItemsSum from tblOrder o inner join tblOrderDetail d on d.IDClient=o.IDClient and d.IDOrder=o.IDOrder where o.sqlite_rowid = ? and d.Line>0", *orderSqlidArgs)
        // mBodyLines, kept by the base class, supplies the item-line count shown next to the total
        // pieces.
        print( 0, 0 , getOptionString( "Printing\\TotalLines", "Celkem počet položek za doklad : "), Str.fmtInt(mBodyLines))
        print( 500, 1, d,  getOptionString( "Printing\\TotalPcs", "Celkem počet MJ za doklad : "), "\$ItemsSum");
        mLine += 1

        // The EET section prints only when the order has a payment type flagged isEet; otherwise
        // two blank lines keep the spacing.
        if ((if (mOrder.paymentType == null) false
                    else mOrder.paymentType!!.isEet)) {
            print( 0 , 0, "DIČ Poplatnika: ", EetService.eetDicPoplatnika);
            nextLineFF()
            print( 0,  0, "ID Provozovny:  ", EetService.eetIdProvozovny);
            nextLineFF()
            print( 0,  0, "ID Pokladny:    ", EetService.eetIdPokladny);
            nextLineFF()
            // The EET record is looked up by order id and cancellation flag; without one, only the
            // three taxpayer identifiers are printed.
            var eetDao = DaoEet.getForId(mOrder.mIDOrder, mOrder.isCancelled)
            if (eetDao != null) {
                print( 0,  0, "Datum Tržby:    ", eetDao.mDatTrzby.timeFormat, " ", eetDao.mDatTrzby.dateFormat)
                nextLineFF()
                print( 0,  0, "BKP: ", ifnull(eetDao.mBkp))
                nextLineFF()
                // FIK prints only in normal mode with a FIK present. Otherwise the PKP prints
                // wrapped over the full width, and mLine takes the line printWithWrap returns.
                if (!EetService.eetRezim && !isnull(eetDao.mFik))
                    print( 0,  0, "FIK: ", eetDao.mFik)
                else
                    mLine = printWithWrap(
                        0,
                        0,
                        1000,
                        Print2Text.eTextAlign.Left,
                        true,
                        mLine,
                        0.8f,
                        "PKP: " + eetDao.mPkp
                    )
                nextLineFF()
                if (EetService.eetRezim)
                    print( 0,  0, "TRŽBA EVIDOVÁNA VE ZJEDNODUŠENÉM REŽIMU")
                else
                    print( 0,  0, "TRŽBA EVIDOVÁNA V BĚŽNÉM REŽIMU")
                nextLineFF()

            }
        } else
            nextLinesFF(2)

        // The cash note depends only on the payment type's isCash flag and is independent of the
        // EET block.
        if (mOrder.paymentType?.isCash == true) {
            printC(500,0, getOptionString("Printing\\DocPaid", "*******   Doklad byl současně v hotovosti uhrazen    *******"))
            nextLineFF()
        }

        // The delivered-goods note prints when the order type's stock operation is OUT.
        if (mOrder.orderType?.stockOperationType === DaoOrderType.eStockOperation.OUT) {
            printC(500,0, getOptionString("Printing\\DocDelivered", "*******   Zboží bylo současně vydáno    *******"))
            nextLineFF()
        }

        if ( isTiskPoleProPodpis ) renderSignatureBox()

        if ( isTiskPataDokumentu ) {
            getOptionString( "Forms\\form_order_detail\\Footer")?.also {
                // measure the footer first so it is not split across pages
                var y = mLine
                for (s in it.split(";").toTypedArray())
                    y = printWithWrap( 0, 0, 1000, Print2Text.eTextAlign.Left, false, y, 0.5f, s) + 1
                emitFFifLessThan(y - mLine)

                // The second pass prints each ";" piece wrapped, then moves to the next line with
                // nextLineFF.
                it.split(";").toTypedArray().forEach {
                    mLine = printWithWrap(
                        0,
                        0,
                        1000,
                        Print2Text.eTextAlign.Left,
                        true,
                        mLine,
                        0.5f,
                        it
                    )
                    nextLineFF()
                }
            }
        }
    }

    /**
     * Scans the TotalDiscount column until the first row passing !isnull and stops there. If any
     * line has a discount the table uses descriptor, with unit price and discount columns;
     * otherwise it uses descriptorVoDiscount. When getCursor returns null, no table and no closing
     * rule are printed.
     */
    override fun renderBody() {
        super.renderBody()

        Db.getCursor(query, mOrderStr.getAsString("IDOrder"), mOrderStr.getAsString("IDClient"))?.also {
            val i = it.getColumnIndex("TotalDiscount")
            var fHasDiscount = false
            if (it.moveToFirst() && i >= 0) { do {
                if (!isnull(it.getDouble(i))) { fHasDiscount = true;
                    break
                }
            } while (it.moveToNext()) }
            renderBody(
                if (fHasDiscount) descriptor
                else descriptorVoDiscount,
                it
            )
            it.close();
            if ( mfPrintBoxes ) lineHorizontalAt(mLine, mLeft, mRight)
        }
    }

    companion object {

        /**
         * Each ";"-terminated entry gives a header, a query column and a value type, with "\n"
         * inside a header splitting it over two lines. The remaining fields are read by the base
         * renderBody. Every column named in these descriptors is an alias produced by query.
         */
        const val descriptor =
            "ID:IDProduct:string:5:1;Název\n" +
                    "Zboží:Name:string:-1000:1::EOL;" +
                    "Množ:OrderPcs:double:4:1:D:0;" +
                    "MJ:Packaging:string:3:1:R;" +
                    "DPH\n%:PercentVAT:double:4:1:D:0;" +
                    "Cena/ks\nbez DPH:UnitPrice:money:7:1:D;" +
                    "Sleva\n%:DiscountPercent:double:5:1:D:0;" +
                    "Po slevě\nbez DPH:ItemPrice:money:9:1:D;" +
                    "Celkem\nbez DPH:BaseVoVAT:money:9:1:D;"
        /**
         * Same layout as descriptor, but the last two columns show per-piece and line totals
         * including VAT.
         */
        const val descriptorLux =
            "ID:IDProduct:string:5:1;Název\n" +
                    "Zboží:Name:string:-1000:1::EOL;" +
                    "Množ\nství:OrderPcs:double:4:1:D:0;" +
                    "MJ:Packaging:string:3:1:R;" +
                    "DPH\n%:PercentVAT:double:4:1:D:0;" +
                    "Cena/ks\nbez DPH:UnitPrice:money:7:1:D;" +
                    "Sleva\n%:DiscountPercent:double:5:1:D:0;" +
                    "Po slevě\ns DPH:ItemPriceWithVAT:money:9:1:D;" +
                    "Celkem\ns DPH:TotalWithVAT:money:9:1:D;"
        /**
         * Drops the unit price and discount columns and shows ItemPrice, the price after discount,
         * under the per-piece header.
         */
        const val descriptorVoDiscount =
            "ID:IDProduct:string:7:1;Název\n" +
                    "Zboží:Name:string:-1000:1::EOL;" +
                    "Množ:OrderPcs:double:4:1:D:0;" +
                    "MJ:Packaging:string:3:1:R;" +
                    "DPH\n%:PercentVAT:double:4:1:D:0;" +
                    "Cena/ks\nbez DPH:ItemPrice:money:9:1:D;" +
                    "Celkem\nbez DPH:BaseVoVAT:money:9:1:D;"
        const val descriptorVoDiscountLux =

            "Název\n" +
                    "Zboží:Name:string:-1000:1::EOL;" +
                    "Množ\n" +
                    "ství:OrderPcs:double:4:1:D:0;" +
                    "MJ:Packaging:string:3:1:R;" +
                    "DPH\n%:PercentVAT:double:4:1:D:0;" +
                    "Cena/ks\nbez DPH:ItemPrice:money:9:1:D;" +
                    "Celkem\ns DPH:TotalWithVAT:money:9:1:D;"
        const val descriptorVoDiscountZTrade =
            "ID:IDProduct:string:7:1:R;" +
                    "Zboží:Name:string:-1000:1::EOL;" +
                    "Množ:OrderPcs:double:4:1:D:0;" +
                    "MJ:Packaging:string:3:1:R;" +
                    "DPH%:PercentVAT:double:4:1:D:0;" +
                    "Cena/ks:ItemPrice:money:9:1:D;" +
                    "Celkem:BaseVoVAT:money:9:1:D;"
        const val descriptorZTrade =
            "ID:IDProduct:string:5:1:R;" +
                    "Zboží:Name:string:-1000:1::EOL;" +
                    "Množ:OrderPcs:double:4:1:D:0;" +
                    "MJ:Packaging:string:3:1:R;" +
                    "DPH%:PercentVAT:double:4:1:D:0;" +
                    "Cena/ks:ItemPrice:money:9:1:D;" +
                    "Celkem:BaseVoVAT:money:9:1:D;"

        val query= ("select d.Line,d.IDProduct,d.Packaging,o.IDCurrency,p.Name,\n" +
                "ps.Flags as PSFlags,\n" +
                "case when d.Line>0 and d.IDRelated is null then cast(d.Line as double) else cast(dr.Line as double)+1-1/cast(dr.sqlite_rowid as double) end as SortNr,\n" +
                "d.UnitPrice as UnitPrice,\n" +
                "d.OrderPcs,d.DeliveredPcs,cast(d.BaseVoVAT as double)/d.OrderPcs as ItemPrice,\n" +
                "(cast(d.BaseVoVAT as double)+d.TotalVAT)/d.OrderPcs as ItemPriceWithVAT,\n" +
                "d.TotalDiscount,\n" +
                "round((d.UnitPrice-cast(d.BaseVoVAT as double)/d.OrderPcs)*100/d.UnitPrice) as DiscountPercent,\n" +
                "d.TotalAction,v.PercentVAT,\n" +
                "d.BaseVoVAT,d.TotalVAT,cast(d.BaseVoVAT as double)+d.TotalVAT as TotalWithVAT,d.Comment\n" +
                "from tblOrderDetail d\n" +
                "inner join tblOrder o on o.IDOrder=d.IDOrder and o.IDClient=d.IDClient\n" +
                "inner join tblVat v on v.IDVAT=d.IDVAT\n" +
                "left join tblProduct p on d.IDProduct=p.IDProduct\n" +
                "left join tblOrderDetail dr on dr.rowid=d.IDRelated\n" +
                "left join tblProductSet ps on ps.IDSet=dr.IDProduct and ps.IDProduct=d.IDProduct\n" +
                "where d.IDOrder=? and d.IDClient=? order by SortNr collate localized, d.DC asc")

    }
}
