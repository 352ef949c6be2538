/*
 * Lists the order lines of one product and of its available packagings. QC.doInBackground reads
 * IDProduct from the arguments, collects the related packaging IDs, and passes that list as the
 * only query argument, which the SQL's IDProduct in \$SET1\$ filter is written for. Each row shows
 * the client, the order ID and a detail line, and FragmentOrderDetailNew is the detail editor.
 */
package cz.zalnevia.magent.product

import android.database.Cursor

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew
import cz.zalnevia.magent.projection
import cz.zalnevia.magent.sql.MAQueryController

class FragmentProductOrdersNew : FragmentListNew<FragmentProductOrdersNew.QC>() {
    override var mDataClass = QC::class.java
    override var mCtxDetailEditor: Class<*> = FragmentOrderDetailNew::class.java

    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblProduct"
        /**
         * The shown price is ActionPrice when set, else UnitPrice. The inner join matches on both
         * IDOrder and IDClient, so detail rows without a matching order are dropped. The batch and
         * expiry lines are included only if app_use_batches was true when QC was built.
         */
        override val mQuery: String = "select d.sqlite_rowid as _id, o.sqlite_rowid as _id_detail, d.IDOrder as _ARGS_IDOrder, \n" +
        "coalesce(d.ActionPrice,d.UnitPrice) as _price, c.Name as _text0, c.Street as _text1,\n" +
        "o.IDOrder as _text2,\n" +
        "d.IDProduct || ': ' || d.OrderPcs || COALESCE(' '||d.Packaging,'') || ' x \$FormatMoneyN(_price)' || " +
        (if (Cfg.getBoolean("app_use_batches")) "ifnull('\nŠarže: '||d.IDItem,'')||ifnull('\nExp: '||strftime(\$DATEFMT\$,d.Expiration),'')||" else "") +
        "COALESCE('\nsleva:' || COALESCE(di.Name,d.IDDiscount),'') || " +
        "COALESCE('\n' || d.Comment,'') " +
        "AS _text3\n" +
        "from tblOrderDetail d \n" +
        "inner join tblOrder o on o.IDOrder=d.IDOrder and o.IDClient=d.IDClient\n" +
        "left join tblClient c on c.IDClient=d.IDClient\n" +
        "left join tblPriceList di on di.IDPriceList=d.IDDiscount and di.IDType='D'\n" +
        "where d.IDProduct in \$SET1\$"
        override val mSearchByDescriptor: String = "Zákazník:c.Name;Ulice:c.Street;Město:c.City;Typ dokladu:o.IDOrderType;"
        /**
         * Dates are grouped by year and month, newest first.
         */
        override val mOrderByDescriptor: String = "Datum Dokladu:o.IssueDate:strftime('%Y.%m',o.IssueDate):strftime(\$MONTHYEARFMT\$,o.IssueDate):desc;Typ Dokladu:o.IDOrderType,o.IssueDate:o.IDOrderType:o.IDOrderType;Město:c.City:c.City:c.City;"
        override suspend fun doInBackground() {
            val idProduct = mArgs.getArgsIDProduct()
            // A null at any step, such as an unknown product, makes availPackaging a one-element
            // list built from idProduct.
            val packaging = DaoProduct.forIdProduct(idProduct)?.getAvailablePackagings(null)
            val availPackaging = packaging?.projection("IDProduct") ?: arrayListOf(ifnull(idProduct))
            executeQuery(arrayOf(availPackaging))
        }

        override suspend fun executeQueryWithMap(map: Map<String, Any>, vararg args: String): Cursor {
            return super.executeQueryWithMap(map, *args)
        }
    }
}
