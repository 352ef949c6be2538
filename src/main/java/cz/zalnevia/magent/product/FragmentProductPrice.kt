/*
 * Lists the prices one product has across price lists. FragmentProductPrice gives the list base
 * class its controller type QC through mDataClass, and sets a title and two keys in init. QC
 * supplies the table name, one SQL text made of UNIONed SELECT branches, and descriptor strings
 * for sorting and searching. Every branch filters on the same $ARGS_IDProduct$ placeholder, so all
 * rows belong to one product. Each branch also holds its own $AND_EXP$ placeholder.
 */
package cz.zalnevia.magent.product

import android.view.Menu
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.sql.MAQueryController

/**
 * The type argument QC ties the list base class to the nested controller, and mDataClass below
 * names that same class.
 */
class FragmentProductPrice() : FragmentListView<FragmentProductPrice.QC>() {

    /**
     * _text0 is the list name, falling back to the list ID, and _text2 is the list ID. For a
     * detail row, _text3 is the formatted unit price and currency, then a line break taken from
     * the multi-line literal, then up to four quantity tiers. Each tier is a count, the packaging
     * (ks when the product has none), ' a více ' and either the tier price or minus the
     * coefficient percent. Pcs1 10, no Packaging, null Price1 and Coefficient1 5 read 10ks a více
     * -5%. Tiers two to four start with a comma and a $BREAK marker. A fifth tier adds only a
     * marker and an ellipsis. Discount-only rows start straight with the tiers.
     */
    class QC : MAQueryController<DaoLiveData>() {
        /**
         * The query also reads tblPriceList, tblPriceListDiscount and tblProduct. The derived-list
         * _id never loses a fraction to integer division, because (a+b)(a+b+1) is always even. A
         * detail rowid of 3 with a list rowid of 4 gives -((7*8)/2+4)-1 = -33. Derived rows carry
         * 0 in Price1 to Price4 and Coefficient1, so only their computed PriceUnit shows. A
         * derived 'P' list appears only when the product has no detail row in it. At two levels,
         * the middle list (l2) must also have no such row, so a list's own price replaces the
         * computed one.
         */
        override var mTable: String = "tblPriceListDetail"

        /**
         * Five branches joined by UNION, which also drops duplicate rows. First, the product's own
         * tblPriceListDetail rows, with any quantity tiers from tblPriceListDiscount. Second and
         * third, prices for 'P' lists based one or two levels on a list holding the row, where
         * each level takes off its Coefficient percent: 200 with 10 and then 5 gives 200*0.90*0.95
         * = 171. Their _id is negative, paired from the detail row and the derived list, so it
         * stays apart from the detail row's own. Last, discount rows whose list has no detail row
         * for the product. Their _id adds 1000000 so it stays apart from detail rowids below that.
         * Their PriceUnit falls back to 9999999 when Price1 is null, so they sort after real prices. In a Kotlin raw string
         * ${'$'} is the only way to write a literal dollar sign, so each ${'$'}NAME reaches the
         * query text as $NAME. _text1 shows the list's Comment for 'P' lists, otherwise the
         * product's date range. A range within one month gives only the start day before the dash,
         * and within one year the start day and month.
         */
        override val mQuery: String = """SELECT l.sqlite_rowid AS _id, PriceUnit, Price1, Price2, Price3, Price4, 0 AS Coefficient1,
pl.IDPriceList AS IDPriceList, pl.Name AS Name, 
coalesce(pl.Name,l.IDPriceList) AS _text0,
l.IDPriceList AS _text2,
CASE
  WHEN pl.IDType='P' THEN pl.Comment  WHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN strftime('%d.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
  WHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN strftime('%d.%m.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
  ELSE strftime('%d.%m.%Y',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
END AS _text1,
'${'$'}FormatMoneyN(PriceUnit)' || coalesce(pl.IDCurrency,'')  || CASE WHEN d.Pcs1 IS NOT NULL THEN '
' || d.Pcs1 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price1 IS NOT NULL THEN '${'$'}FormatMoneyN(Price1)' ELSE '-' || coalesce(d.Coefficient1,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs2 IS NOT NULL THEN ', ${'$'}BREAK(500)' || d.Pcs2 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price2 IS NOT NULL THEN '${'$'}FormatMoneyN(Price2)' ELSE '-' || coalesce(d.Coefficient2,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs3 IS NOT NULL THEN ', ${'$'}BREAK(1000)' || d.Pcs3 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price3 IS NOT NULL THEN '${'$'}FormatMoneyN(Price3)' ELSE '-' || coalesce(d.Coefficient3,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs4 IS NOT NULL THEN ', ${'$'}BREAK(500)' || d.Pcs4 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price4 IS NOT NULL THEN '${'$'}FormatMoneyN(Price4)' ELSE '-' || coalesce(d.Coefficient4,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs5 IS NOT NULL THEN '${'$'}BREAK(500) ...' ELSE '' END  AS _text3
FROM tblPriceListDetail l
INNER JOIN tblPriceList pl ON l.IDPriceList= pl.IDPriceList
LEFT JOIN tblPriceListDiscount d ON d.IDPriceList=l.IDPriceList AND d.IDProduct=l.IDProduct
LEFT JOIN tblProduct p ON l.IDProduct = p.IDProduct
WHERE l.IDProduct=${'$'}ARGS_IDProduct${'$'}  ${'$'}AND_EXP${'$'}
UNION
SELECT -(((l.sqlite_rowid+pl.sqlite_rowid)*(l.sqlite_rowid+pl.sqlite_rowid+1))/2+pl.sqlite_rowid)-1 AS _id, l.PriceUnit*(100.0-pl.Coefficient)/100.0 AS PriceUnit,0 AS Price1,0 AS Price2,0 AS  Price3,0 AS  Price4, 0 AS Coefficient1,
pl.IDPriceList AS IDPriceList, pl.Name AS Name, 
coalesce(pl.Name,pl.IDPriceList) AS _text0,
pl.IDPriceList AS _text2,
pl.Comment AS _text1,
'${'$'}FormatMoneyN(PriceUnit)' || coalesce(pl.IDCurrency,'') AS _text3
FROM tblPriceListDetail l
INNER JOIN tblPriceList pl1 ON l.IDPriceList= pl1.IDPriceList AND pl1.IDType='P'
INNER JOIN tblPriceList pl ON pl.IDPriceListBase=pl1.IDPriceList AND pl.IDType='P'
LEFT JOIN tblPriceListDetail l1 ON l1.IDPriceList=pl.IDPriceList AND l1.IDProduct=l.IDProduct LEFT JOIN tblProduct p ON l.IDProduct = p.IDProduct
WHERE l.IDProduct=${'$'}ARGS_IDProduct${'$'}  AND l1.IDProduct IS NULL ${'$'}AND_EXP${'$'}
UNION
SELECT -(((l.sqlite_rowid+pl.sqlite_rowid)*(l.sqlite_rowid+pl.sqlite_rowid+1))/2+pl.sqlite_rowid)-1 AS _id, l.PriceUnit*(100.0-pl1.Coefficient)/100.0*(100.0-pl.Coefficient)/100.0 AS PriceUnit,0 AS Price1,0 AS Price2,0 AS  Price3,0 AS  Price4, 0 AS Coefficient1,
pl.IDPriceList AS IDPriceList, pl.Name AS Name, 
coalesce(pl.Name,pl.IDPriceList) AS _text0,
pl.IDPriceList AS _text2,
pl.Comment AS _text1,
'${'$'}FormatMoneyN(PriceUnit)' || coalesce(pl.IDCurrency,'') AS _text3
FROM tblPriceListDetail l
INNER JOIN tblPriceList pl2 ON pl2.IDPriceList=l.IDPriceList AND pl2.IDType='P'
INNER JOIN tblPriceList pl1 ON pl1.IDPriceListBase= pl2.IDPriceList AND pl1.IDType='P'
INNER JOIN tblPriceList pl ON pl.IDPriceListBase=pl1.IDPriceList AND pl.IDType='P'
LEFT JOIN tblPriceListDetail l1 ON l1.IDPriceList=pl.IDPriceList AND l1.IDProduct=l.IDProduct
LEFT JOIN tblPriceListDetail l2 ON l2.IDPriceList=pl1.IDPriceList AND l2.IDProduct=l.IDProduct
LEFT JOIN tblProduct p ON l.IDProduct = p.IDProduct
WHERE l.IDProduct=${'$'}ARGS_IDProduct${'$'}  AND l1.IDProduct IS NULL AND l2.IDProduct IS NULL ${'$'}AND_EXP${'$'}
UNION
SELECT d.sqlite_rowid+1000000 AS _id, coalesce(Price1,9999999) AS PriceUnit, Price1, Price2, Price3, Price4, Coefficient1,
d.IDPriceList AS IDPriceList, pl.Name AS Name,
coalesce(pl.Name,d.IDPriceList) AS _text0,
d.IDPriceList AS _text2,
CASE
  WHEN pl.IDType='P' THEN pl.Comment  WHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN strftime('%d.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
  WHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN strftime('%d.%m.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
  ELSE strftime('%d.%m.%Y',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
END AS _text1,
CASE WHEN d.Pcs1 IS NOT NULL THEN d.Pcs1 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price1 IS NOT NULL THEN '${'$'}FormatMoneyN(Price1)' ELSE '-' || coalesce(d.Coefficient1,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs2 IS NOT NULL THEN ', ${'$'}BREAK(500)' || d.Pcs2 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price2 IS NOT NULL THEN '${'$'}FormatMoneyN(Price2)' ELSE '-' || coalesce(d.Coefficient2,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs3 IS NOT NULL THEN ', ${'$'}BREAK(1000)' || d.Pcs3 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price3 IS NOT NULL THEN '${'$'}FormatMoneyN(Price3)' ELSE '-' || coalesce(d.Coefficient3,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs4 IS NOT NULL THEN ', ${'$'}BREAK(500)' || d.Pcs4 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price4 IS NOT NULL THEN '${'$'}FormatMoneyN(Price4)' ELSE '-' || coalesce(d.Coefficient4,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs5 IS NOT NULL THEN '${'$'}BREAK(500) ...' ELSE '' END  AS _text3
FROM tblPriceListDiscount d
INNER JOIN tblPriceList pl ON d.IDPriceList= pl.IDPriceList
LEFT JOIN tblProduct p ON d.IDProduct = p.IDProduct
WHERE d.IDProduct=${'$'}ARGS_IDProduct${'$'} ${'$'}AND_EXP${'$'}
  AND NOT EXISTS (SELECT * FROM tblPriceListDetail l WHERE d.IDPriceList=l.IDPriceList AND d.IDProduct=l.IDProduct)
UNION
SELECT d.sqlite_rowid+1000000 AS _id, coalesce(Price1,9999999) AS PriceUnit, Price1, Price2, Price3, Price4, Coefficient1,
d.IDPriceList AS IDPriceList, pl.Name AS Name,
coalesce(pl.Name,d.IDPriceList) AS _text0,
d.IDPriceList AS _text2,
CASE
  WHEN pl.IDType='P' THEN pl.Comment  WHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN strftime('%d.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
  WHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN strftime('%d.%m.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
  ELSE strftime('%d.%m.%Y',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
END AS _text1,
CASE WHEN d.Pcs1 IS NOT NULL THEN d.Pcs1 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price1 IS NOT NULL THEN '${'$'}FormatMoneyN(Price1)' ELSE '-' || coalesce(d.Coefficient1,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs2 IS NOT NULL THEN ', ${'$'}BREAK(500)' || d.Pcs2 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price2 IS NOT NULL THEN '${'$'}FormatMoneyN(Price2)' ELSE '-' || coalesce(d.Coefficient2,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs3 IS NOT NULL THEN ', ${'$'}BREAK(1000)' || d.Pcs3 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price3 IS NOT NULL THEN '${'$'}FormatMoneyN(Price3)' ELSE '-' || coalesce(d.Coefficient3,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs4 IS NOT NULL THEN ', ${'$'}BREAK(500)' || d.Pcs4 || coalesce(p.Packaging,'ks') || ' a více ' || CASE WHEN d.Price4 IS NOT NULL THEN '${'$'}FormatMoneyN(Price4)' ELSE '-' || coalesce(d.Coefficient4,0) || '%' END ELSE '' END
  || CASE WHEN d.Pcs5 IS NOT NULL THEN '${'$'}BREAK(500) ...' ELSE '' END  AS _text3
FROM tblPriceListDiscount d
INNER JOIN tblPriceList pl ON d.IDPriceList= pl.IDPriceList
LEFT JOIN tblProduct p ON p.IDProduct=${'$'}ARGS_IDProduct${'$'}
WHERE d.IDProduct=${'$'}ARGS_IDProduct${'$'} ${'$'}AND_EXP${'$'}
  AND NOT EXISTS (SELECT * FROM tblPriceListDetail l WHERE d.IDPriceList=l.IDPriceList AND p.IDProduct=l.IDProduct)
  AND NOT EXISTS (SELECT * FROM tblPriceListDiscount l WHERE d.IDPriceList=l.IDPriceList AND p.IDProduct=l.IDProduct) """

        /**
         * Two entries, each ending in ';', split by ':' into a visible label, a column list, two
         * expressions and a direction. The first entry orders by Name and carries UPPER of the
         * name's first letter twice. The second lists PriceUnit, Coefficient1 and Name with NULL
         * in both expression slots. Both end in asc.
         */
        override val mOrderByDescriptor: String = "Ceník:Name:UPPER(substr(pl.Name,1,1)):UPPER(substr(pl.Name,1,1)):asc;Cena:PriceUnit,Coefficient1,Name:NULL:NULL:asc;"

        /**
         * Three ';'-separated label:column pairs. Every branch of mQuery aliases tblPriceList as
         * pl, so each of these pl. columns resolves in every branch.
         */
        override val mSearchByDescriptor: String = "ID Ceníku:pl.IDPriceList;Název:pl.Name;Poznámka:pl.Comment"

        /**
         * Only delegates to the base class and adds no submenu entries of its own.
         */
        override fun onCreateSubMenus(fragment: FragmentBase<*>, menu: Menu) {
            super.onCreateSubMenus(fragment, menu)
        }
    }

    /**
     * Hands the base class the controller class to use. It matches the FragmentListView type
     * argument.
     */
    override var mDataClass: Class<QC>? = QC::class.java

    init {
        // In Kotlin "\\" is one backslash, so the stored value is
        // Forms\form_price_list_detail\Options.
        mFormOptionsKey = "Forms\\form_price_list_detail\\Options"
        mPersistentKey = "product_price_list"
        mTitle = "Ceny"
    }
}
