/*
 * Defines a product price screen whose nested query controller supplies one compound SQLite query
 * listing the prices that apply to the product named by the $_ARGS_IDProduct$ placeholder. The
 * fragment itself only binds the controller class and sets its keys and title, leaving loading and
 * display to the FragmentListNew base. The query unions direct price list detail rows, prices
 * inherited through one or two levels of 'P' type base price lists with percentage coefficients,
 * and quantity discount rows for lists that hold no detail row for the product. Every branch
 * returns the same columns in the same order, so sorting can rely on the shared aliases.
 */
package cz.zalnevia.magent.product

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.sql.MAQueryController

class FragmentProductPriceNew : FragmentListNew<FragmentProductPriceNew.QC>() {
    /**
     * Must stay QC::class.java to match the type argument on the class header.
     */
    override var mDataClass = QC::class.java

    /**
     * Holds only SQL strings; the \$ escapes keep tokens such as $_ARGS_IDProduct$, $AND_EXP$ and
     * $FormatMoneyN(...) as literal text rather than Kotlin interpolation. The first branch keeps
     * the detail rowid as _id, while inherited rows use the Cantor pairing of detail and list
     * rowids, negated and decreased by one: rowids 2 and 3 give (5*6)/2+3 = 18, so _id is -19.
     * Discount rows use d.sqlite_rowid+1000000, so rowid 5 becomes 1000005. An inherited branch
     * skips lists whose own detail row the first branch already shows, and discount branches skip
     * lists that have a detail row.
     */
    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblPriceListDetail"
        /**
         * Null here, whereas the stock list's controller supplies caption:column search pairs.
         */
        override val mSearchByDescriptor: String? = null
        /**
         * _text1 shows the list Comment for 'P' type lists, otherwise the product
         * DateStart-DateEnd range, shortened to dd.-dd.mm.yyyy when both ends share month and
         * year, or dd.mm.-dd.mm.yyyy when they share only the year. _text3 starts with the unit
         * price token and currency, then adds each non-null Pcs tier as 'N<Packaging or ks> a
         * více' with the tier price or '-<coefficient>%'; a filled Pcs5 only appends '...'.
         * Inherited prices chain coefficients: 200 with base coefficient 10 and own coefficient 5
         * gives 200*0.90*0.95 = 171. Inherited rows have no tiers, so Price1..Price4 are 0.
         */
        override val mQuery = "SELECT l.sqlite_rowid AS _id, PriceUnit, Price1, Price2, Price3, Price4, 0 AS Coefficient1,\n" +
                "pl.IDPriceList AS IDPriceList, pl.Name AS Name, \n" +
                "COALESCE(pl.Name,l.IDPriceList) AS _text0,\n"+
                "l.IDPriceList AS _text2,\n" +
                "CASE\n" +
                "  WHEN pl.IDType='P' THEN pl.Comment " +
                " WHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN strftime('%d.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)\n" +
                "  WHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN strftime('%d.%m.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)\n" +
                "  ELSE strftime('%d.%m.%Y',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)\n" +
                "END AS _text1,\n"+
                "'\$FormatMoneyN(PriceUnit)' || COALESCE(pl.IDCurrency,'')  " +
                "|| CASE WHEN d.Pcs1 IS NOT NULL THEN '\n" +
                "' || d.Pcs1 || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price1 IS NOT NULL THEN '\$FormatMoneyN(Price1)' ELSE '-' || COALESCE(d.Coefficient1,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs2 IS NOT NULL THEN ', \$BREAK(500)' || d.Pcs2 || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price2 IS NOT NULL THEN '\$FormatMoneyN(Price2)' ELSE '-' || COALESCE(d.Coefficient2,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs3 IS NOT NULL THEN ', \$BREAK(1000)' || d.Pcs3 || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price3 IS NOT NULL THEN '\$FormatMoneyN(Price3)' ELSE '-' || COALESCE(d.Coefficient3,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs4 IS NOT NULL THEN ', \$BREAK(500)' || d.Pcs4 || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price4 IS NOT NULL THEN '\$FormatMoneyN(Price4)' ELSE '-' || COALESCE(d.Coefficient4,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs5 IS NOT NULL THEN '\$BREAK(500) ...' ELSE '' END  AS _text3\n" +
                "FROM tblPriceListDetail l\n" +
                "INNER JOIN tblPriceList pl ON l.IDPriceList= pl.IDPriceList\n" +
                "LEFT JOIN tblPriceListDiscount d ON d.IDPriceList=l.IDPriceList AND d.IDProduct=l.IDProduct\n" +
                "LEFT JOIN tblProduct p ON l.IDProduct = p.IDProduct\n" +
                "WHERE l.IDProduct=\$_ARGS_IDProduct\$  \$AND_EXP\$\n" +
                "UNION\n" +
                "SELECT -(((l.sqlite_rowid+pl.sqlite_rowid)*(l.sqlite_rowid+pl.sqlite_rowid+1))/2+pl.sqlite_rowid)-1 AS _id, l.PriceUnit*(100.0-pl.Coefficient)/100.0 AS PriceUnit,0 AS Price1,0 AS Price2,0 AS  Price3,0 AS  Price4, 0 AS Coefficient1,\n" +
                "pl.IDPriceList AS IDPriceList, pl.Name AS Name, \n" +
                "COALESCE(pl.Name,pl.IDPriceList) AS _text0,\n"+
                "pl.IDPriceList AS _text2,\n"+
                "pl.Comment AS _text1,\n"+
                "'\$FormatMoneyN(PriceUnit)' || COALESCE(pl.IDCurrency,'') AS _text3"+
                "\nFROM tblPriceListDetail l\n" +
                "INNER JOIN tblPriceList pl1 ON l.IDPriceList= pl1.IDPriceList AND pl1.IDType='P'\n" +
                "INNER JOIN tblPriceList pl ON pl.IDPriceListBase=pl1.IDPriceList AND pl.IDType='P'\n" +
                "LEFT JOIN tblPriceListDetail l1 ON l1.IDPriceList=pl.IDPriceList AND l1.IDProduct=l.IDProduct LEFT JOIN tblProduct p ON l.IDProduct = p.IDProduct\n" +
                "WHERE l.IDProduct=\$_ARGS_IDProduct\$  AND l1.IDProduct IS NULL \$AND_EXP\$\n" +
                "UNION\n" +
                "SELECT -(((l.sqlite_rowid+pl.sqlite_rowid)*(l.sqlite_rowid+pl.sqlite_rowid+1))/2+pl.sqlite_rowid)-1 AS _id, l.PriceUnit*(100.0-pl1.Coefficient)/100.0*(100.0-pl.Coefficient)/100.0 AS PriceUnit,0 AS Price1,0 AS Price2,0 AS  Price3,0 AS  Price4, 0 AS Coefficient1,\n" +
                "pl.IDPriceList AS IDPriceList, pl.Name AS Name, \n" +
                "COALESCE(pl.Name,pl.IDPriceList) AS _text0,\n"+
                "pl.IDPriceList AS _text2,\n"+
                "pl.Comment AS _text1,\n"+
                "'\$FormatMoneyN(PriceUnit)' || COALESCE(pl.IDCurrency,'') AS _text3" +
                "\nFROM tblPriceListDetail l\n" +
                "INNER JOIN tblPriceList pl2 ON pl2.IDPriceList=l.IDPriceList AND pl2.IDType='P'\n" +
                "INNER JOIN tblPriceList pl1 ON pl1.IDPriceListBase= pl2.IDPriceList AND pl1.IDType='P'\n" +
                "INNER JOIN tblPriceList pl ON pl.IDPriceListBase=pl1.IDPriceList AND pl.IDType='P'\n" +
                "LEFT JOIN tblPriceListDetail l1 ON l1.IDPriceList=pl.IDPriceList AND l1.IDProduct=l.IDProduct\n" +
                "LEFT JOIN tblPriceListDetail l2 ON l2.IDPriceList=pl1.IDPriceList AND l2.IDProduct=l.IDProduct\n" +
                "LEFT JOIN tblProduct p ON l.IDProduct = p.IDProduct\n" +
                "WHERE l.IDProduct=\$_ARGS_IDProduct\$  AND l1.IDProduct IS NULL AND l2.IDProduct IS NULL \$AND_EXP\$\n" +
                "UNION\n" +
                "SELECT d.sqlite_rowid+1000000 AS _id, COALESCE(Price1,9999999) AS PriceUnit, Price1, Price2, Price3, Price4, Coefficient1,\n" +
                "d.IDPriceList AS IDPriceList, pl.Name AS Name,\n"+
                "COALESCE(pl.Name,d.IDPriceList) AS _text0,\n"+
                "d.IDPriceList AS _text2,\n"+
                "CASE\n" +
                "  WHEN pl.IDType='P' THEN pl.Comment " +
                " WHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN strftime('%d.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)\n" +
                "  WHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN strftime('%d.%m.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)\n" +
                "  ELSE strftime('%d.%m.%Y',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)\n" +
                "END AS _text1,\n"+
                "CASE WHEN d.Pcs1 IS NOT NULL THEN d.Pcs1 || COALESCE(p.Packaging,'ks') ||" +
                " ' a více ' || CASE WHEN d.Price1 IS NOT NULL THEN '\$FormatMoneyN(Price1)' ELSE '-' || COALESCE(d.Coefficient1,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs2 IS NOT NULL THEN ', \$BREAK(500)' || d.Pcs2 || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price2 IS NOT NULL THEN '\$FormatMoneyN(Price2)' ELSE '-' || COALESCE(d.Coefficient2,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs3 IS NOT NULL THEN ', \$BREAK(1000)' || d.Pcs3 || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price3 IS NOT NULL THEN '\$FormatMoneyN(Price3)' ELSE '-' || COALESCE(d.Coefficient3,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs4 IS NOT NULL THEN ', \$BREAK(500)' || d.Pcs4 || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price4 IS NOT NULL THEN '\$FormatMoneyN(Price4)' ELSE '-' || COALESCE(d.Coefficient4,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs5 IS NOT NULL THEN '\$BREAK(500) ...' ELSE '' END  AS _text3\n" +
                "FROM tblPriceListDiscount d\n" +
                "INNER JOIN tblPriceList pl ON d.IDPriceList= pl.IDPriceList\n" +
                "LEFT JOIN tblProduct p ON d.IDProduct = p.IDProduct\n" +
                "WHERE d.IDProduct=\$_ARGS_IDProduct\$ \$AND_EXP\$\n" +
                "  AND NOT EXISTS (SELECT * FROM tblPriceListDetail l WHERE d.IDPriceList=l.IDPriceList AND d.IDProduct=l.IDProduct)\n" +
                "UNION\n" +
                "SELECT d.sqlite_rowid+1000000 AS _id, COALESCE(Price1,9999999) AS PriceUnit, Price1, Price2, Price3, Price4, Coefficient1,\n" +
                "d.IDPriceList AS IDPriceList, pl.Name AS Name,\n"+
                "COALESCE(pl.Name,d.IDPriceList) AS _text0,\n"+
                "d.IDPriceList AS _text2,\n"+
                "CASE\n" +
                "  WHEN pl.IDType='P' THEN pl.Comment " +
                " WHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN strftime('%d.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)\n" +
                "  WHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN strftime('%d.%m.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)\n" +
                "  ELSE strftime('%d.%m.%Y',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)\n" +
                "END AS _text1,\n"+
                "CASE WHEN d.Pcs1 IS NOT NULL THEN d.Pcs1 || COALESCE(p.Packaging,'ks') ||" +
                " ' a více ' || CASE WHEN d.Price1 IS NOT NULL THEN '\$FormatMoneyN(Price1)' ELSE '-' || COALESCE(d.Coefficient1,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs2 IS NOT NULL THEN ', \$BREAK(500)' || d.Pcs2 || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price2 IS NOT NULL THEN '\$FormatMoneyN(Price2)' ELSE '-' || COALESCE(d.Coefficient2,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs3 IS NOT NULL THEN ', \$BREAK(1000)' || d.Pcs3 || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price3 IS NOT NULL THEN '\$FormatMoneyN(Price3)' ELSE '-' || COALESCE(d.Coefficient3,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs4 IS NOT NULL THEN ', \$BREAK(500)' || d.Pcs4 || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price4 IS NOT NULL THEN '\$FormatMoneyN(Price4)' ELSE '-' || COALESCE(d.Coefficient4,0) || '%' END ELSE '' END\n" +
                "  || CASE WHEN d.Pcs5 IS NOT NULL THEN '\$BREAK(500) ...' ELSE '' END  AS _text3\n" +
                "FROM tblPriceListDiscount d\n" +
                "INNER JOIN tblPriceList pl ON d.IDPriceList= pl.IDPriceList\n" +
                "LEFT JOIN tblProduct p ON p.IDProduct=\$_ARGS_IDProduct\$\n" +
                "WHERE d.IDProduct=\$_ARGS_IDProduct\$ \$AND_EXP\$\n" +
                "  AND NOT EXISTS (SELECT * FROM tblPriceListDetail l WHERE d.IDPriceList=l.IDPriceList AND p.IDProduct=l.IDProduct)\n" +
                "  AND NOT EXISTS (SELECT * FROM tblPriceListDiscount l WHERE d.IDPriceList=l.IDPriceList AND p.IDProduct=l.IDProduct) "

        /**
         * Each ';'-terminated entry splits on ':' into a caption, the ORDER BY columns, two
         * further SQL expressions (here the upper-cased first letter of pl.Name, or NULL) and the
         * direction. The column part uses result aliases, which a compound SELECT takes from its
         * first branch. Discount rows get PriceUnit 9999999 when Price1 is NULL, so under 'Cena'
         * they sort after ordinary prices below that value, then by Coefficient1 and Name.
         */
        override val mOrderByDescriptor = "Ceník:Name:UPPER(substr(pl.Name,1,1)):UPPER(substr(pl.Name,1,1)):asc;" +
                "Cena:PriceUnit,Coefficient1,Name:NULL:NULL:asc;"
    }




    /**
     * Sets the base fragment's option key, persistence key and title at construction; each \\ in
     * the option key is a single backslash in the stored string.
     */
    init {
        mFormOptionsKey = "Forms\\form_price_list_detail\\Options"
        mPersistentKey = "product_price_list"
        mTitle = "Ceny"

    }
}
