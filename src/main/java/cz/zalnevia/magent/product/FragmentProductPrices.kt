/*
 * Lists the price list entries for the product in the arguments, sortable by list name or by
 * price. The query supplies the raw unit price, the VAT flag, the VAT ID and the currency. getText
 * turns these into the price text for column 3, because the query's _text3 is always null.
 */
package cz.zalnevia.magent.product

import android.database.Cursor

import cz.zalnevia.magent.getBoolean
import cz.zalnevia.magent.getDouble
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.price.DaoPriceListDetail
import cz.zalnevia.magent.price.FragmentPriceLists
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.vat.DaoVat
import cz.zalnevia.magent.vat.getPriceText
import cz.zalnevia.magent.price.DaoPriceList.Companion.ARGS_IDPriceList

class FragmentProductPrices : FragmentListView<FragmentProductPrices.QC>() {
    override var mDataClass: Class<QC>?              = QC::class.java
    override var mCtxDetailEditor: Class<*>?        = FragmentPriceLists.FragmentPriceListDetail::class.java
    class QC : MAQueryController<DaoLiveData>() {
        override var mTable                         = "tblPriceListDetail"
        /**
         * The VAT ID falls back to the product's when the entry has none. For lists of type P,
         * _text1 is the list comment. Otherwise a range within one month shows as dd.-dd.mm.yyyy,
         * a range within one year as dd.mm.-dd.mm.yyyy, and any other range as two full dates.
         */
        override val mQuery                         = """SELECT pl.sqlite_rowid AS _id,pl.IDPriceList AS $ARGS_IDPriceList,
l.PriceUnit, l.InclVAT,coalesce(l.IDVAT,p.IDVAT) as IDVAT, Price1, Price2, Price3, Price4, 0 AS Coefficient1, pl.IDCurrency,
coalesce(pl.Name,l.IDPriceList) AS _text0,
l.IDPriceList AS _text2,
CASE
  WHEN pl.IDType='P' THEN pl.Comment  WHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN strftime('%d.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
  WHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN strftime('%d.%m.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
  ELSE strftime('%d.%m.%Y',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
END AS _text1,
null  as _text3
from tblPriceListDetail l
inner join tblPriceList pl ON l.IDPriceList= pl.IDPriceList
left join tblPriceListDiscount d ON d.IDPriceList=l.IDPriceList and d.IDProduct=l.IDProduct
left join tblProduct p on l.IDProduct = p.IDProduct
where l.IDProduct=${'$'}ARGS_IDProduct${'$'}  ${'$'}AND_EXP${'$'}
"""
        /**
         * Coefficient1 is the constant 0 from the query, so the price sort orders by PriceUnit and
         * then by list name.
         */
        override val mOrderByDescriptor             = """Ceník:pl.Name:UPPER(substr(pl.Name,1,1)):UPPER(substr(pl.Name,1,1)):asc;Cena:PriceUnit,Coefficient1,pl.Name:NULL:NULL:asc;"""
        override val mSearchByDescriptor            = """ID Ceníku:pl.IDPriceList;Název:pl.Name;Poznámka:pl.Comment"""
    }

    override fun getText(cursor: Cursor, index: Int): String {
        // Only column 3 is formatted here; every other index falls through to the base text.
        if(3==index) {
            return DaoVat.forId(cursor.getString(DaoPriceListDetail.IDVAT)).getPriceText(
                null, cursor.getDouble(DaoPriceListDetail.PriceUnit),
                cursor.getBoolean(DaoPriceListDetail.InclVAT), cursor.getString("IDCurrency"))
        }
        else return super.getText(cursor, index)
    }
    init {
        mFormOptionsKey             = "PriceListOptions;Forms\\form_price_list_detail\\Options"
        mPersistentKey              = "product_prices_list"
        mTitle                      = "Ceny"
    }
}
