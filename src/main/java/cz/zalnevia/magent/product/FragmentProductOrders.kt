/*
 * Lists the order detail lines for one product and for every product ID among its packagings, with
 * the customer, the order and the price text on each line. doInBackground builds the ID list from
 * the product's packagings and passes it as the only argument to executeQuery, which fills the
 * query's $SET1$ marker.
 */
package cz.zalnevia.magent.product

import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.projectionNN
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.order.DaoOrder.Companion.ARGS_IDOrder

class FragmentProductOrders: FragmentListView<FragmentProductOrders.QC>() {
    override var mDataClass: Class<QC>?         = QC::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentOrderDetail::class.java
    override var mFormOptions: String? = ""
    class QC : MAQueryController<DaoLiveData>() {
        override var mTable: String = "tblProduct"
        /**
         * _price takes ActionPrice when it is set and UnitPrice otherwise. The $FormatMoneyN and
         * $DATEFMT$ markers stay literal in the SQL text, and each optional part of _text3 drops
         * out when its value is NULL. The order join also requires the same client.
         */
        override val mQuery: String = """select d.sqlite_rowid as _id, o.sqlite_rowid as _id_detail, d.IDOrder as $ARGS_IDOrder, 
coalesce(d.ActionPrice,d.UnitPrice) as _price, c.Name as _text0, c.Street as _text1,
o.IDOrder as _text2,
d.IDProduct || ': ' || d.OrderPcs || coalesce(' '||d.Packaging,'') || ' x ${'$'}FormatMoneyN(_price)' || ifnull('${'\n'}Šarže: '||d.IDItem,'')||ifnull('${'\n'}Exp: '||strftime(${'$'}DATEFMT${'$'},d.Expiration),'') || coalesce('${'\n'}sleva:' || coalesce(di.Name,d.IDDiscount),'') || coalesce('${'\n'}' || d.Comment,'') AS _text3
from tblOrderDetail d 
inner join tblOrder o on o.IDOrder=d.IDOrder and o.IDClient=d.IDClient
left join tblClient c on c.IDClient=d.IDClient
left join tblPriceList di on di.IDPriceList=d.IDDiscount and di.IDType='D'
where d.IDProduct in ${'$'}SET1${'$'}"""
        override var mSearchByDescriptor    = """Zákazník:c.Name;Ulice:c.Street;Město:c.City;Typ dokladu:o.IDOrderType;"""
        override val mOrderByDescriptor     = """Datum Dokladu:o.IssueDate:strftime('%Y.%m',o.IssueDate):strftime(${'$'}MONTHYEARFMT${'$'},o.IssueDate):desc;Typ Dokladu:o.IDOrderType,o.IssueDate:o.IDOrderType:o.IDOrderType;Město:c.City:c.City:c.City;"""
        override suspend fun doInBackground(): MATaskState {
            val idProduct       = mArgs.argsIDProduct
            // If the product is not found or its packagings come back null, the list holds only
            // the product's own ID after ifnull.
            val products = DaoProduct.forIdProduct(idProduct)?.getPackagings()?.projectionNN { it.idProduct }
                ?: arrayListOf(idProduct.ifnull())
            return executeQuery(arrayOf(products))
        }
    }
}
