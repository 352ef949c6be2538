/*
 * Renders one order as an A4 text document on top of Print2Text. initData must run before any
 * render method, because it sets mPrintOptions, the lateinit mOrderStr and mOrderDouble, and
 * mVarSym, which those methods read. renderHeader prints the supplier, ship-to and customer boxes
 * and the dates, renderBody prints the grouped item lines, and renderFooter prints the VAT recap,
 * totals, EET data and an optional signature box and footer text. Each letter in the PrintOptions
 * string switches on one feature. In fiscal mode the document is wrapped in escape-code lines, and
 * escape codes mark the rounding and the total.
 */
package cz.zalnevia.magent.order

import android.content.ContentValues
import android.database.Cursor
import android.os.Bundle

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.eet.DaoEet
import cz.zalnevia.magent.eet.EetService
import cz.zalnevia.magent.print.Print2Text
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.vat.DaoVat
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull

/**
 * The constructor copies the fiscalize and cancel flags into the base fields mfFiscalize and
 * mfMinus. The footer's escape-code choices depend on these two fields.
 */
class PrintOrder2TextA4Usov(var mOrder: DaoOrder, var mArgs: Bundle, fFiscalize: Boolean, fCancel: Boolean) : Print2Text() {
    /**
     * Holds the order's display strings with dates already formatted by SQL. Reading it before
     * initData throws UninitializedPropertyAccessException.
     */
    lateinit var mOrderStr: ContentValues
    /**
     * Holds the order's numeric totals plus the computed TotalOrder; renderFooter reads its
     * figures from here.
     */
    lateinit var mOrderDouble: ContentValues
    /**
     * A string of option letters loaded in initData; when it is null, every option getter below
     * falls back to its default.
     */
    @JvmField var mPrintOptions: String? = null
    @JvmField var mIdSupplier: String? = null
    @JvmField var mVarSym: String? = null

    init {
        mfFiscalize = fFiscalize
        mfMinus = fCancel
    }

    /**
     * Once options are set, only the letter F decides, so an options string without F turns boxes
     * off even if print_boxes is true. The print_boxes setting, default true, applies only when
     * the options are null.
     */
    val isTiskRamecky : Boolean
        get() = if(mPrintOptions != null) mPrintOptions!!.contains("F") else Cfg.getBoolean("print_boxes", true)

    /**
     * This getter and the four below are false whenever the options are null.
     */
    val isTiskAdresaDodavatele : Boolean
        get() = (mPrintOptions != null) && mPrintOptions!!.contains("S")

    val isTiskPoleProPodpis : Boolean
        get() = (mPrintOptions != null) && mPrintOptions!!.contains("T")

    val isTiskPataDokumentu : Boolean
        get() = (mPrintOptions != null) && mPrintOptions!!.contains("E")

    val isTiskTextObjednavky : Boolean
        get() = (mPrintOptions != null) && mPrintOptions!!.contains("O")

    val isTiskStredisko : Boolean
        get() = (mPrintOptions != null) && mPrintOptions!!.contains("C")

    //region initData
    override fun initData() {
        mIdDocument = mOrder.mIDOrder
        // trimIndent strips the tab indentation and the blank first and last lines. Each value is
        // therefore one line of 16 spaces plus an escape sequence, ending with a newline.
        // Fiscalized and non-fiscalized documents use different sequences.
        if(mfFiscalPrinter) {
            if(mfFiscalize) {
                mDocumentPrefix = """
	            	${Str.repeat(" ", 16)}${"\u001b"}b
	            	
	            	""".trimIndent()
                mDocumentSuffix = """
	            	${Str.repeat(" ", 16)}${"\u001b"}e
	            	
	            	""".trimIndent()
            }
            else {
                mDocumentPrefix = """
	            	${Str.repeat(" ", 16)}${"\u001b"}n
	            	
	            	""".trimIndent()
                mDocumentSuffix = """
	            	${Str.repeat(" ", 16)}^F${"\u000C"}
	            	
	            	""".trimIndent()
            }
        }
        // Must be read before mfPrintBoxes is set, since isTiskRamecky depends on it.
        mPrintOptions = Settings.getString("Forms\\form_order_detail\\PrintOptions")

        mfPrintBoxes = isTiskRamecky
        // SqlVatDate keeps the raw VAT date for the DaoVat rate lookups in renderFooter, while
        // VATDate is only the formatted text.
        mOrderStr = EntityQuery.selectContentValuesNotNull("select o.IDOrderType as IDOrderType,o.IDOrder as IDOrder,o.IDParent as IDParent,o.IDClient as IDClient,coalesce(cc.Name,o.IDCCenter) as CostCenter,coalesce(pt.Name,o.IDPaymentType) as PaymentType,strftime(\$DATEFMT\$,o.IssueDate) as IssueDate,strftime(\$DATEFMT\$,o.DueDate) as DueDate,strftime(\$DATEFMT\$,o.DeliveryDate) as DeliveryDate, strftime(\$DATEFMT\$,o.VATDate) as VATDate, o.VATDate as SqlVatDate, o.Comment as Comment from tblOrder o left join tblCostCenter cc on o.IDCCenter=cc.IDCCenter left join tblPaymentType pt on o.IDPaymentType=pt.IDPaymentType where o.IDOrder=?",mOrder.mIDOrder)
        // The TotalVAT1 column is checked in Metadata. If it is absent, TotalVAT1 is selected as
        // 0.0 and left out of TotalOrder. Example: bases 100, 0 and 0, VAT2 and VAT3 at 0,
        // rounding 0.2 gives TotalOrder 100.2.
        mOrderDouble = EntityQuery.selectContentValuesNotNull("select o.PaymentDiscount,o.TotalDiscount,o.BaseVAT1,o.BaseVAT2,o.BaseVAT3,${if( Metadata.getColumn("TotalVAT1", "tblOrder") != null ) "coalesce(o.TotalVAT1,0.0) AS TotalVAT1," else "0.0 AS TotalVAT1,"}o.TotalVAT2,o.TotalVAT3,o.TotalRounding,o.BaseVAT1+o.BaseVAT2+o.BaseVAT3+${if( Metadata.getColumn("TotalVAT1", "tblOrder") != null ) "coalesce(o.TotalVAT1,0.0)+" else "" }o.TotalVAT2+o.TotalVAT3+o.TotalRounding as TotalOrder from tblOrder o where o.IDOrder=?",mOrder.mIDOrder)
        mIdSupplier = mArgs.getString("ARG_IDSupplier")
        // The variable symbol shown in the invoicing box is derived from the order ID through
        // Str.stripCharsFrom.
        mVarSym = Str.stripCharsFrom(mOrderStr.getAsString("IDOrder").ifnull())
    }
    //endregion
    //region renderTitle
    override fun renderTitle() {
        val oState = mArgs.getString("ARG_State")
        // The title line combines the state, the header text passed in the arguments, and the
        // order type and ID.
        print(0,0,mOrderStr,oState,"\$IF_PNULL: ",mArgs.getString("ARG_Header")," ",arg("IDOrderType")," ",arg("IDOrder")); mLine++
    }
    //endregion
    //region renderHeader
    override fun renderHeader() {
        // yBox1 records the top line of each boxed section, so lineVerticalAt can draw the middle
        // divider from there down to the current mLine.
        var yBox1: Int
        if(mfPrintBoxes) lineHorizontalAt(mLine, mLeft, mRight)
        // Horizontal positions are on a 0–1000 scale that x2col converts to columns, so 500 splits
        // the page into a supplier half and a customer half.
        print(50,0,"[Dodavatel]"); print(550,0,"[Odběratel]"); mLine++
        val cvSupplier: ContentValues? = if (isTiskAdresaDodavatele) DaoClient.forIdClient(mIdSupplier)?.let { DaoClient.replaceParentFields(it.getCvRecursive()) } else null
        // The ship-to client is IDParent unless it is "0" or null, in which case it is IDClient.
        // Example: IDParent "0" with IDClient "123" gives "123".
        val idParent = mOrderStr.getAsString("IDParent")
        val idClientShipTo = (if (idParent == "0") null else idParent).ifnull(mOrderStr.getAsString("IDClient"))
        // An unknown client yields an empty ContentValues, so the lookups below get null and
        // ifnull turns it into text.
        val cvShipTo: ContentValues = DaoClient.forIdClient(idClientShipTo)?.let { DaoClient.replaceParentFields(it.getCvRecursive()) } ?: ContentValues()
        yBox1 = mLine
        print(0,0,cvSupplier,arg("Name"))
        // printWithWrap returns the last line it used, so mLine follows multi-line names. CR/LF
        // pairs and tabs are removed so they cannot break the column layout.
        mLine = printWithWrap(x2col(500)+2, x2col(1000), Print2Text.eTextAlign.Left, true, mLine, 0.7f, ifnull(cvShipTo.getAsString("Name")).replace("\r\n","").replace("\t",""))
        mLine++
        print(0,0,cvSupplier,arg("Street"))
        mLine = printWithWrap(x2col(500)+2, x2col(1000), Print2Text.eTextAlign.Left, true, mLine, 0.7f, ifnull(cvShipTo.getAsString("Street")).replace("\r\n","").replace("\t",""))
        mLine++
        print(0,0,cvSupplier,arg("ZIP"),"\$IF_PNULL: ",arg("City"))
        print(500,2,cvShipTo,arg("ZIP"),"\$IF_PNULL: ",arg("City"))
        mLine++
        print(0,0,cvSupplier,"IČO: ",arg("ICO"),"\$IF_NNULL: IČDPH: ",arg("ICDPH"))
        print(500,2,cvShipTo,"IČO: ",arg("ICO"),"\$IF_NNULL: IČDPH: ",arg("ICDPH"))
        mLine++
        print(0,0,cvSupplier,"DIČ: ",arg("DIC"))
        print(500,2,cvShipTo,"DIČ: ",arg("DIC"))
        mLine++
        print(0,0,cvSupplier,"Bankovní spojení: ",arg("Account"),"\$IF_PNULL:/",arg("BankID"))
        print(500,2,cvShipTo,"Bankovní spojení: ",arg("Account"),"\$IF_PNULL:/",arg("BankID"))
        mLine++
        //region RamecekOdberatele
        if(mfPrintBoxes) lineVerticalAt(yBox1,mLine, x2col(500))
        // The customer box uses IDClient directly, unlike the ship-to box, and needs that client
        // to exist because of the !! below.
        val idClient = mOrderStr.getAsString("IDClient")
        val cvCustomer: ContentValues? = DaoClient.forIdClient(idClient)?.let { DaoClient.replaceParentFields(it.getCvRecursive()) }
        if(mfPrintBoxes) lineHorizontalAt(mLine, mLeft, mRight)
        print(550,0,"[Příjemce]"); mLine++
        yBox1 = mLine
        // Details of the person who issued the document come from the tblUser row matching Db.uid.
        val cvUser = EntityQuery.from("tblUser").where(EntityQuery.builder("UserAID"), Db.uid).selectContentValuesNotNull("Name","Phone","EMail")
        print(0,0,getOptionString("Printing\\MadeBy","Vystavil: "),cvUser.getAsString("Name"))
        print(500,2,"Číslo zákazníka: ",idClient); mLine++
        print(0,0,"Telefon: ",cvUser.getAsString("Phone"))
        mLine = printWithWrap(x2col(500)+2, x2col(1000), Print2Text.eTextAlign.Left, true, mLine, 0.7f, cvCustomer!!.getAsString("Name").ifnull().replace("\r\n","").replace("\t",""))
        mLine++
        print(0,0,"E-Mail: ",cvUser.getAsString("EMail"))
        print(500,2,cvCustomer,arg("Street")); mLine++
        if (isTiskStredisko) print(0,0,mOrderStr,getOptionString("Printing\\CostCenter","Nákladové středisko: "),"\$CostCenter")
        print(500,2,cvCustomer,arg("ZIP"),"\$IF_PNULL: ",arg("City")); mLine++
        print(0,0,mOrderStr,"Ceník: ",mOrder.priceList?.mName)
        print(500,2,cvCustomer,arg("ContactPerson")," ",arg("Tel"),"   ",arg("MobileTel")); mLine++
        if(mfPrintBoxes) lineVerticalAt(yBox1,mLine, x2col(500))
        //endregion
        //region RamecekFakturace
        if(mfPrintBoxes) lineHorizontalAt(mLine, mLeft, mRight)
        mLine++
        yBox1 = mLine
        print(0,0,"Datum vystavení: ")
        printR(500,-1,mOrderStr,arg("IssueDate"))
        print(500,2,"Způsob platby:")
        printR(1000,0,mOrderStr,"\$PaymentType"); mLine++
        print(0,0,"Datum DUZP: ")
        printR(500,-1,mOrderStr,arg("VATDate"))
        print(500,2,"Variabilní symbol:")
        printR(1000,0,mVarSym); mLine++
        print(0,0,"Datum splatnosti: ")
        printR(500,-1,mOrderStr,arg("DueDate"))
        print(500,2,"Konstantní symbol:")
        printR(1000,0,mArgs.getString("ARG_ConSym")); mLine++
        if(mfPrintBoxes) lineVerticalAt(yBox1,mLine, x2col(500))
        //endregion
        if (isTiskTextObjednavky) {
            val s = getOptionString("Forms\\form_order_detail\\OrderText")
            if (s != null) {
                // A split with limit 0 keeps empty parts, so "A;;B" gives "A", "" and "B"; the
                // isnull check then skips the empty one and prints two parts.
                val f = Regex(";").split(s, 0).toTypedArray()
                var n = 1
                for (t: String? in f) {
                    if (!(t.isnull())) {
                        // separator line only before the first printed text part
                        if (n == 1 && mfPrintBoxes) {
                            lineHorizontalAt(mLine, mLeft, mRight)
                            mLine++
                        }
                        mLine = printWithWrap(0,0,1000,Print2Text.eTextAlign.Left,true,mLine,0.8f,t); mLine++
                        n = 0
                    }
                }
            }
        }
        // printNN's result decides whether a line is advanced. The before block draws the
        // separator only as part of that print.
        if(printNN(0,0, object : Block() {
                override fun before() {
                    if (mfPrintBoxes) {
                        lineHorizontalAt(mLine, mLeft, mRight)
                        mLine++
                    }
                }
            },mOrderStr,"\$Comment")) mLine++
        mHeaderEnd = mLine
    }
    //endregion
    //region renderSignatureBox
    protected fun renderSignatureBox() {
        // Column borders are at 0, 250, 625 and 1000. Labels are centred between them: 125 between
        // 0 and 250, 437 between 250 and 625, 812 between 625 and 1000.
        var y0 = 0
        val aColX = intArrayOf(0,250,625,1000)
        // The box spans 8 lines: y0+1 for the labels, y0+3 for the dates, y0+6 for the stamp text
        // and y0+8 as the bottom. That is why 8 lines are requested before the box starts.
        emitFFifLessThan(8); run { y0 = mLine; mLine++ }
        val fPrintBox = if(mfPrintBoxes) 1 else 0
        printC(437,fPrintBox,"Dodavatel")
        printC(812,fPrintBox,"Příjemce")
        mLine += 2
        printC(125,fPrintBox,"Datum")
        printC(437,fPrintBox,mOrderStr,arg("IssueDate"))
        printC(812,fPrintBox,mOrderStr,arg("IssueDate"))
        mLine += 3
        printC(125,fPrintBox,"Razítko a podpis")
        mLine += 2
        if(mfPrintBoxes) for(x in aColX) lineVerticalAt(y0,mLine, x2col(x))
        if(mfPrintBoxes) lineHorizontalAt(y0, mLeft, mRight)
        if(mfPrintBoxes) lineHorizontalAt(y0+2, mLeft, mRight)
        if(mfPrintBoxes) lineHorizontalAt(y0+4, mLeft, mRight)
        if(mfPrintBoxes) lineHorizontalAt(y0+8, mLeft, mRight)
        mLine++
    }
    //endregion
    //region renderFooter
    override fun renderFooter() {
        var dRounding: Double? = null
        var dVatPercent: String? = null
        emitFFifLessThan(5)
        if(mfPrintBoxes) lineHorizontalAt(mLine, mLeft, mRight)
        mLine++
        dRounding = mOrderDouble.getAsDouble("TotalRounding")
        // Rounding is printed on the first VAT row and the document discount on the second. Each
        // of these rows appears only if its base or its extra figure is non-null, while the third
        // row is always printed.
        if(!isnull(mOrderDouble.getAsDouble("BaseVAT1")) || !isnull(dRounding)) {
            // The VAT percentage is looked up by rate ID (1, 2 or 3) at the order's raw VAT date;
            // if no rate is found it prints as null.
            dVatPercent = DaoVat.forIDVatDate(1, SQLiteDateTime(mOrderStr.getAsString("SqlVatDate")))?.asPercent
            print(0,0,"Základ ",dVatPercent)
            printDn(2,250,-1,mOrderDouble,arg("BaseVAT1"))
            print(250,1,"Daň ",dVatPercent)
            printDn(2,500,-1,mOrderDouble,arg("TotalVAT1"))
            if(!isnull(dRounding)) {
                print(500,1,"Zaokrouhlení:")
                if(mfFiscalize) printEscAt(mLine, x2col(750),(if((dRounding > 0.0 && mfMinus) || (dRounding < 0.0 && !mfMinus)) "\u001b8" else "\u001b7"),3)
                printDn(2,1000,0,mOrderDouble,"\$TotalRounding")
            }
            mLine++
        }
        // dRounding is reused here to hold the document discount for the second row.
        dRounding = mOrderDouble.getAsDouble("TotalDiscount")
        if(!isnull(mOrderDouble.getAsDouble("BaseVAT2")) || !isnull(dRounding)) {
            dVatPercent = DaoVat.forIDVatDate(2, SQLiteDateTime(mOrderStr.getAsString("SqlVatDate")))?.asPercent
            print(0,0,"Základ ",dVatPercent)
            printDn(2,250,-1,mOrderDouble,arg("BaseVAT2"))
            print(250,1,"Daň ",dVatPercent)
            printDn(2,500,-1,mOrderDouble,arg("TotalVAT2"))
            if(!isnull(dRounding)) {
                print(500,1,"Sleva za doklad:")
                printDn(2,1000,0,mOrderDouble,"\$TotalDiscount")
            }
            mLine++
        }
        dVatPercent = DaoVat.forIDVatDate(3, SQLiteDateTime(mOrderStr.getAsString("SqlVatDate")))?.asPercent
        print(0,0,"Základ ",dVatPercent)
        printDn(2,250,-1,mOrderDouble,arg("BaseVAT3"))
        print(250,1,"Daň ",dVatPercent)
        printDn(2,500,-1,mOrderDouble,arg("TotalVAT3"))
        // In fiscal mode the grand total is not printed here; it is printed after the item counts,
        // behind its own escape code.
        if(!mfFiscalize) {
            print(500,1,"CELKEM ZA DOKLAD:")
            printDn(2,1000,0,mOrderDouble,"\$TotalOrder")
            mLine++
            if(mfPrintBoxes) { lineHorizontalAt(mLine, x2col(500)+1, x2col(1000),'*'); mLine++ }
        }
        else mLine++
        val cvSum = EntityQuery.selectContentValues("select cast(sum(OrderPcs)as char(8)) as ItemsSum from tblOrder o inner join tblOrderDetail d on d.IDClient=o.IDClient and d.IDOrder=o.IDOrder where o.sqlite_rowid = ?",*EntityQuery.sqlidArgs(mOrder.mSqlid))
        // The line count comes from mBodyLines, which is maintained by the base class's body
        // rendering.
        print(0,0,getOptionString("Printing\\TotalLines","Celkem počet položek za doklad : "),Str.fmtInt(mBodyLines))
        print(500,1,cvSum,getOptionString("Printing\\TotalPcs","Celkem počet MJ za doklad : "),"\$ItemsSum"); mLine++
        if(mfFiscalize) {
            printEscAt(mLine, x2col(0),"\u001bk",0)
            printD(500,-1,mOrderDouble,"\$TotalOrder")
            mLine++
        }
        // The EET block is printed only when the payment type is flagged as EET. The receipt
        // record is looked up by order ID and cancellation state.
        if(mOrder.paymentType?.isEet == true) {
            print(0,0,"DIČ Poplatnika: ",EetService.eetDicPoplatnika); nextLineFF()
            print(0,0,"ID Provozovny: ",EetService.eetIdProvozovny); nextLineFF()
            print(0,0,"ID Pokladny: ",EetService.eetIdPokladny); nextLineFF()
            val eetDao = DaoEet.getForId(mOrder.mIDOrder, mOrder.isCancelled)
            if(eetDao != null) {
                print(0,0,"Datum Tržby: ",eetDao.mDatTrzby.timeFormat," ",eetDao.mDatTrzby.dateFormat); nextLineFF()
                print(0,0,"BKP: ",eetDao.mBkp.ifnull()); nextLineFF()
                // FIK is printed only in the regular mode with a FIK present. Otherwise the PKP is
                // printed, wrapped at full width.
                if(!EetService.eetRezim && !eetDao.mFik.isnull()) print(0,0,"FIK: ",eetDao.mFik)
                else mLine = printWithWrap(0,0,1000,Print2Text.eTextAlign.Left,true,mLine,0.8f,"PKP: ${eetDao.mPkp}")
                nextLineFF()
                if(EetService.eetRezim) print(0,0,"TRŽBA EVIDOVÁNA VE ZJEDNODUŠENÉM REŽIMU")
                else print(0,0,"TRŽBA EVIDOVÁNA V BĚŽNÉM REŽIMU")
                nextLineFF()
            }
        }
        else nextLinesFF(2)
        if(mOrder.paymentType?.isCash == true) {
            printC(500,0,getOptionString("Printing\\DocPaid","*******   Doklad byl současně v hotovosti uhrazen    *******"))
            nextLineFF()
        }
        if(mOrder.orderType?.stockOperationType == DaoOrderType.eStockOperation.OUT) {
            printC(500,0,getOptionString("Printing\\DocDelivered","*******   Zboží bylo současně vydáno    *******"))
            nextLineFF()
        }
        if(isTiskPoleProPodpis) renderSignatureBox()
        // Order types starting with "OPP" print the footer text even when option E is off.
        val fOPP = mOrder.mIDOrderType?.startsWith("OPP") == true
        if(isTiskPataDokumentu || fOPP) {
            val s = getOptionString("Forms\\form_order_detail\\Footer", null)
            if(s != null) {
                val f = Regex(";").split(s, 0).toTypedArray()
                // measure the footer height first so it is not split across pages
                var n = mLine
                // A dry run with output off (false) only computes the end line. Example: two parts
                // wrapping to 2 lines each make n − mLine equal to 4, the height that is then
                // requested from emitFFifLessThan.
                for (t: String in f) n = (printWithWrap(0,0,1000,Print2Text.eTextAlign.Left,false,n,0.5f,t)) + 1
                emitFFifLessThan(n - mLine)
                for(t: String in f) { mLine = printWithWrap(0,0,1000,Print2Text.eTextAlign.Left,true,mLine,0.5f,t); nextLineFF() }
            }
        }
    }
    //endregion
    //region renderBody
    override fun renderBody() {
        // The base body rendering runs first, before the item table is printed from the cursor.
        super<Print2Text>.renderBody()
        val cursor: Cursor? = Db.getCursor(query, mOrderStr.getAsString("IDOrder"), mOrderStr.getAsString("IDClient"))
        if (cursor != null) {
            // Each semicolon-separated entry pairs a header with a column alias from the query,
            // followed by its type and width fields. The aliases must match those selected in the
            // query.
            renderBody("ID:IDProduct:string:5:1;Název výrobku:Name:string:-1000:1;Cena/ks:ItemPrice:money:7:1:D;KSMJ:PcsPerUnit:int:4:1:R;Cena/MJ:PackagingPrice:money:7:1:D;MN:OrderPcs:intd:4.2:1:R;MJ:Packaging:string:3:1:R;%DPH:PercentVAT:double:4.0:1:D;Celkem:BaseVoVAT:money:9:1:D;", cursor)
            cursor.close()
        }
        if(mfPrintBoxes) lineHorizontalAt(mLine, mLeft, mRight)
    }
    //endregion

    companion object {
        /**
         * Rows are grouped by product and effective price, so one product sold at two prices gives
         * two lines. ItemPrice is price × (100 − coefficient) / PcsPerUnit / 100. Example:
         * UnitPrice 200, coefficient 10 and PcsPerUnit 4 give 45. The price-list coefficient is
         * joined only for IDType 'D'.
         */
        const val query = "select o.Line, o.IDProduct,p.Name,sum(cast(o.OrderPcs as double)) as OrderPcs,\n" +
                "cast(coalesce(ActionPrice,UnitPrice)*(100-coalesce(pl.Coefficient,0)) as double)/coalesce(p.PcsPerUnit,1.0)/100.0 as ItemPrice,\n" +
                "cast(o.BaseVoVAT as double)/o.OrderPcs as PackagingPrice,\n" +
                "o.IDVAT as IDVAT,\n" +
                "sum(o.TotalDiscount) as TotalDiscount,sum(o.TotalAction) as TotalAction,p.Packaging,v.PercentVAT,cast(p.PcsPerUnit as int) as PcsPerUnit,sum(o.BaseVoVAT) as BaseVoVAT,sum(o.TotalVAT) as TotalVAT,sum(o.BaseVoVAT+o.TotalVAT) as TotalWithVAT from tblOrderDetail o \n" +
                "left join tblProduct p on o.IDProduct=p.IDProduct \n" +
                "inner join tblVat v on v.IDVAT=o.IDVAT\n" +
                "left join tblPriceList pl on pl.IDPriceList=o.IDDiscount and pl.IDType='D'\n" +
                "where IDOrder=? and IDClient=? group by p.IDProduct,coalesce(ActionPrice,UnitPrice) order by o.Line asc"
    }
}
