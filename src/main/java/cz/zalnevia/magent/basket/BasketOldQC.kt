/*
 * Manages a client's basket rows in tblBasket or, when an order is bound, that order's rows in
 * tblOrderDetail. Almost every query and write method branches on mOrder: when it is null, basket
 * rows are keyed by client through convertAnonymous, and when it is set, order rows are keyed by
 * the order id and the raw mIdClient. initFromFragment binds the order and copies its client,
 * stock and price list, so it has to run before the other calls for order mode to take effect.
 * getSumPrice prices rows through the cached mPriceList, and doInBackground fills the placeholders
 * of mQuery for the list query.
 */
package cz.zalnevia.magent.basket

import android.content.ContentValues
import android.database.Cursor

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.order.Order
import cz.zalnevia.magent.ordernew.DaoOrderDetailJava
import cz.zalnevia.magent.price.Price
import cz.zalnevia.magent.price.PriceList
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.stock.DaoStock

/*
  Správa košíku klienta (nebo CLIENT_ANONYMOUS), případně položek přiřazené objednávky
 */
class BasketOldQC : MAQueryController<DaoLiveData>() {

    override var mTable: String = tblBasket

    /**
     * doInBackground fills $TABLE$ with the table name and $ARG$ with either "b.IDOrder=? AND " or
     * an empty string, so the bound arguments come in that order: the order id, then the client.
     */
    override val mQuery: String = "select b.sqlite_rowid as _id, p.sqlite_rowid as product_sqlid, b.IDProduct as id,\n" +
            "p.Picture AS _picture, p.Name as _name, p.Packaging as _unit,\n" +
            "b.OrderPcs as _pcs\n" +
            "from \$TABLE\$ b\n" +
            "left join tblProduct p on b.IDProduct=p.IDProduct\n" +
            "where \$ARG\$ b.IDClient=? \$AND_EXP\$\n"

    override val mOrderByDescriptor: String? = null

    override val mSearchByDescriptor: String? = null

    var mIdClient: String? = null
    var mIdPriceList: String? = null
    var mPriceList: PriceList? = null
    var mIdStock: String? = null
    var mStock: DaoStock? = null
    var mOrder: Order? = null
    var mClient: DaoClient? = null

    /* Initialize from bundle arguments */
    fun initFromFragment(fragment : FragmentBaseNew<MATask>){
        // Bundle.getLong returns 0 when the key is absent, so only a positive id switches to order
        // mode; otherwise mOrder stays null and the basket is used.
        var sqlidOrder = fragment.mArgs.getLong("_ARGL_sqlidOrder")
        if(0L < sqlidOrder){
            mOrder = Order(sqlidOrder)
            // In order mode the client, stock and price list all come from the order, so later
            // order queries filter by the order's own client.
            mIdClient = mOrder!!.mIDClient
            setStock( mOrder!!.mStock.mIDStock)
            setPriceList(mOrder!!.mIDPriceList)
        }
    }

    fun onPause() {
        if (mOrder != null)
        // Pokud je přiřazena objednávka, přepočítají se její součty
            mOrder!!.updateTotals(true)
    }

    /*  Open cursor for data from table or order detail
    */
    fun getCursor(): Cursor? {
        // The basket branch maps a missing client to CLIENT_ANONYMOUS, while the order branch
        // passes mIdClient unchanged.
        return if (mOrder == null)
        /* Create cursor with basket items */
            EntityQuery.from(tblBasket)
                    .where("IDClient=?", convertAnonymous(mIdClient))
                    .select("*")
        else
        /* Create cursor with order items */
            EntityQuery.from("tblOrderDetail")
                    .where("IDOrder=? AND IDClient=?", mOrder!!.mIDOrder, mIdClient)
                    .select("*")
    }

    fun getBasketItems() : Double {
        return if (mOrder == null)
            // Counts rows, not pieces: two products with 3 and 5 pieces give 2 here and 8 from
            // getItemPcs.
            EntityQuery.from(tblBasket).where("IDClient=?", convertAnonymous(mIdClient)).selectDoubleNotNull("count(*)")
        else
            EntityQuery.from("tblOrderDetail").where("IDOrder=? AND IDClient=?", mOrder!!.mIDOrder, mIdClient).selectDoubleNotNull("count(*)")
    }

    fun getItemPcs() : Double {
        return if (mOrder == null)
            EntityQuery.from(tblBasket).where("IDClient=?", convertAnonymous(mIdClient)).selectDoubleNotNull("sum(OrderPcs)")
        else
            EntityQuery.from("tblOrderDetail").where("IDOrder=? AND IDClient=?", mOrder!!.mIDOrder, mIdClient).selectDoubleNotNull("sum(OrderPcs)")
    }

    /**
     * Adds price times quantity for each row, and rows without a price or without a price list add
     * nothing; for example, 2 pieces at 10.0 plus 1 unpriced piece gives 20.0.
     */
    fun getSumPrice()  : Double {
        var sum = 0.0
        val sqlite = if (mOrder == null)
            EntityQuery.from(tblBasket).where("IDClient=?", convertAnonymous(mIdClient)).select(IDProduct, OrderPcs, IDItem)
        else
            Db.getCursor("select IDProduct,OrderPcs,IDItem from tblOrderDetail where IDOrder=? AND IDClient=?", mOrder!!.mIDOrder, mIdClient)
        if(sqlite!=null){
            // The loop reads the current row before calling moveToNext, so it expects a non-null
            // cursor that is already on its first row.
            do{
                val idProduct = sqlite.getString(0)
                val orderPcs = sqlite.getDouble(1)
                val idItem = sqlite.getString(2)
                var price : Price? = null
                if(mPriceList!=null) price = mPriceList!!.getPrice(idProduct, null, orderPcs, true, idItem, mIdClient)
                if(price!=null) sum += price.price!! * orderPcs
            }while(sqlite.moveToNext())
            sqlite.close()
        }
        return sum
    }

    /*
       return true pokud byla položka košíku vložena nebo smazána
    */
    fun setProduct(idProduct: String, orderPcs: Double?, fAdd: Boolean): Boolean {
        // Returns true only when a basket row is inserted or deleted; a plain quantity update and
        // every call in order mode return false.
        var changed = false
        if (mOrder != null) {
            // In order mode the whole change is handed to DaoOrderDetailJava, and tblBasket is not
            // touched.
            DaoOrderDetailJava.setProductItemPcs(mOrder, null, idProduct, null, null, null, Db.ifnull(orderPcs), fAdd)
        } else {
            val cv = ContentValues().apply {
                put(IDClient, convertAnonymous(mIdClient))
                put(IDProduct, idProduct)
                if(!Db.isDBFNull(mIdPriceList))
                    put(IDPriceList, mIdPriceList)
            }
            // A null result means the client has no row for this product yet, which leads to the
            // insert below.
            val currPcs = EntityQuery.from(tblBasket).where("IDClient=? and IDProduct=?", convertAnonymous(mIdClient), idProduct).selectDouble(OrderPcs)
            // With fAdd the amount is added to the current quantity (2 current plus 3 gives 5);
            // without it the amount replaces it (3).
            cv.put(OrderPcs, if (fAdd) Db.add(Db.ifnull(currPcs), orderPcs) else orderPcs)
            if (currPcs == null) {
                Db.insert(tblBasket, null, cv)
                changed = true
            } else if (!Db.isDBFNull(orderPcs))
                Db.update(tblBasket, cv, "IDClient=? and IDProduct=?", convertAnonymous(mIdClient), idProduct)
            else {
                Db.delete(tblBasket, "IDClient=? and IDProduct=?", convertAnonymous(mIdClient), idProduct)
                changed = true
            }
        }
        notifyBasketChanged()
        return changed
    }

    fun getPcs(idProduct: String): Double? {
        return if (mOrder == null)
            EntityQuery.from(tblBasket).where("IDProduct=? and IDClient=?", idProduct, convertAnonymous(mIdClient)).selectDoubleNotNull(OrderPcs)
        else
            EntityQuery.from("tblOrderDetail").where("IDOrder=? AND IDProduct=? and IDClient=?", mOrder!!.mIDOrder, idProduct, mIdClient).selectDoubleNotNull(OrderPcs)
    }

    /**
     * Only caches the id and the PriceList object; the database is not changed here.
     */
    fun setPriceList(idPriceList: String?) {
        mIdPriceList = idPriceList
        mPriceList = if(idPriceList!=null) PriceList(idPriceList, null) else null
    }

    fun changePriceList(idPriceList: String) {
        // Does nothing when the id is unchanged, so repeated calls do not rewrite rows.
        if(!Db.equals(mIdPriceList, idPriceList)) {
            setPriceList(idPriceList)
            if (mOrder != null)
                mOrder!!.changePriceList(idPriceList, true)
            else {
                val cv3 = ContentValues()
                cv3.put(IDPriceList, idPriceList)
                // Every basket row of the client gets the new list id and has UnitPrice set to
                // null.
                cv3.putNull(UnitPrice)
                Db.update(tblBasket, cv3, "IDClient=?", convertAnonymous(mIdClient))
            }
            notifyBasketChanged()
        }
    }

    fun setStock(idStock: String?) {
        mIdStock = idStock
        mStock = if(idStock!=null) DaoStock.forIdStockTypeClient(idStock, null, null) else null
    }

    fun changeStock(idStock: String) {
        if(!Db.equals(mIdStock, idStock)) {
            // In order mode neither the cached stock nor any row is changed; only the notification
            // runs.
            if (mOrder == null) {
                setStock(idStock)
                val cv = ContentValues()
                cv.put(IDStock, idStock)
                Db.update(tblBasket, cv, "IDClient=?", convertAnonymous(mIdClient))
            }
            notifyBasketChanged()
        }
    }

    fun clearBasket(activity: AppCompatActivity) {
        // After confirmation it deletes the client's tblBasket rows, whether or not an order is
        // bound.
        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                .setTitle("Smazat košík")
                .setMessage("Opravdu chcete vymazat položky z košíku?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes) { dialog, which ->
                    Db.mDb.delete(tblBasket, "IDClient=?", EntityQuery.getStringArray(convertAnonymous(mIdClient)))
                    notifyBasketChanged()
                }.create().show()
    }

    /* Load order items if an order is assigned, otherwise the basket items */
    override suspend fun doInBackground() {
        val order = mOrder
        if (order != null) {
            // Order rows are read through the same projection as basket rows, with the extra order
            // condition placed before b.IDClient.
            val map = MAQueryController.getMap(MAQueryController.TABLE, "tblOrderDetail", MAQueryController.ARG, "b.IDOrder=? AND ")
            executeQuery(map, order.mIDOrder, mIdClient)
        } else {
            val map = MAQueryController.getMap(MAQueryController.TABLE, tblBasket, MAQueryController.ARG, "")
            // Basket mode binds only the client argument, mapped to CLIENT_ANONYMOUS when missing.
            executeQuery(map, convertAnonymous(mIdClient))
        }
    }

    fun notifyBasketChanged() {
    }

    fun createDocument(activity: AppCompatActivity) {
    }

    companion object {

        val IDClient = "IDClient"
        val IDProduct = "IDProduct"
        val IDItem = "IDItem"
        val IDPriceList = "IDPriceList"
        val IDDiscount = "IDDiscount"
        val IDStock = "IDStock"
        val OrderPcs = "OrderPcs"
        val UnitPrice = "UnitPrice"

        val tblBasket = "tblBasket"

        /**
         * Stored as IDClient for basket rows that have no real client, so anonymous items can
         * still be looked up by equality.
         */
        val CLIENT_ANONYMOUS = "basket_client_anonymous"

        /**
         * Event codes run from 101 for adding to the basket through 108 for a view change, each
         * offset from this base.
         */
        val EVENT_BASKET_FIRST = 100                        // První event košíku
        val EVENT_ADD_TO_BASKET = EVENT_BASKET_FIRST + 1    // Přidání do košíku
        val EVENT_SET_BASKET_PCS = EVENT_BASKET_FIRST + 2   // Nastavení množství v košíku
        val EVENT_CLEAR_BASKET = EVENT_BASKET_FIRST + 3     // Vymazání košíku
        val EVENT_CREATE_DOCUMENT = EVENT_BASKET_FIRST + 4  // Vytvoření dokladu z aktuálního košíku
        val EVENT_STOCK_CHANGED = EVENT_BASKET_FIRST + 5    // Změnil se sklad v košíku

        val EVENT_PRICELIST_CHANGED = EVENT_BASKET_FIRST + 6       // Změnil se ceník v košíku

        val EVENT_BASKET_PCS_CHANGED = EVENT_BASKET_FIRST + 7        // Změnilo se množství v košíku
        val EVENT_BASKET_VIEW_CHANGED = EVENT_BASKET_FIRST + 8        // Změna pohledu na košík

        /* Request ID */
        val REQUEST_ID_CLIENT = 400 // ID pro výběr klienta

        fun convertAnonymous(idClient : String?) : String{
            // A client id that Db.isDBFNull treats as empty becomes CLIENT_ANONYMOUS; any other
            // id, such as "C1", is returned unchanged.
            return if(Db.isDBFNull(idClient)) CLIENT_ANONYMOUS else idClient!!
        }

        fun createTables(){
            // sqlite_rowid is the autoincrement key that mQuery exposes as _id, and the columns
            // named by the constants above hold the basket data.
            Db.mDb.execSQL(
                    "create table if not exists "+tblBasket+"("+
                            "sqlite_rowid integer primary key autoincrement not null,"+
                            "ROWID uniqueidentifier not null,"+
                            "SYNCSTAT char(1) default 'N' not null,"+
                            "ROWSTAT char(1) default 'N' not null,"+
                            "AID\tchar(6) not null,"+
                            "UID\tchar(6) not null,"+
                            ("DC\t\tdatetime default(datetime('now')) not null,")+
                            ("DM\t\tdatetime default(datetime('now')) not null,")+
                            (IDClient+" char(40),")+
                            (IDProduct+" char(30) not null,")+
                            (IDItem+" char(30),")+
                            (IDPriceList+" char(15),")+
                            (IDDiscount+"  char(15),")+
                            (IDStock+" char(15),")+
                            (OrderPcs+" decimal(10,3),")+
                            (UnitPrice+"\tmoney)"))
            // Registers the table's metadata with Metadata only after the create statement has
            // run.
            Metadata.addDefinitionForTable(tblBasket, Db.mDb)
        }
    }

}
