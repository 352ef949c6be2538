/*
 * Reads pricing coefficient rows from tblProductList, each tied to an optional client and to a
 * product or product group chosen by its Number level.
 */
package cz.zalnevia.magent.product

import android.content.ContentValues

import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.iif

import java.util.ArrayList

class DaoProductList(cv: ContentValues? = null) : DaoLiveData("tblProductList", cv) {

    var mIDClient by StringNullDelegate()
    var mIDProduct by StringDelegate()
    /**
     * Level of mIDProduct: 0 is the product itself, 1 to 4 its Group1 to Group4 code, as
     * getDiscountArray joins them.
     */
    var mNumber by IntDelegate()
    var mCoefficient by DoubleNullDelegate()

    companion object {
        const val IDClient = "IDClient"
        const val IDProduct = "IDProduct"
        const val Number = "Number"
        const val Coefficient = "Coefficient"

        fun forSqlid(sqlid:Long) = forSqlid(DaoProductList::class.java, sqlid)

        // A null Number counts as 0, as the product listing's queries read it.
        fun forIdClientIdProduct(idClient: String?, idProduct: String?, number: Int): DaoProductList? =
                getWhere(DaoProductList::class.java,"tblProductList", EntityQuery.builder(IDClient).and(IDProduct).and("coalesce($Number,0)", "=cast(? as integer)"), idClient, idProduct, number.toString())

        // Returns null when client is null; otherwise rows for this client or no client whose
        // level matches the product, with a non-null Coefficient, highest first. E.g. Number=2
        // with IDProduct equal to the product's Group2 matches.
        fun getDiscountArray(idProduct:String, client:DaoClient?) : ArrayList<DaoProductList>? =
          client?.let {
            EntityQuery.selectDaoList(DaoProductList::class.java,Db.db,
              "select plist.* from tblProduct p2\n" +
                "inner join tblProductList plist on\n" +
                "(${iif(true, "plist.IDClient='${client.mIDClient?.replace("'", "''")}'${iif(true, "or ")}")}${iif(true,"plist.IDClient is null")})\n"+
                "and ((p2.IDProduct=plist.IDProduct and plist.Number=0)or(p2.Group1=plist.IDProduct and plist.Number=1)\n"+
                "or(p2.Group2=plist.IDProduct and plist.Number=2)or(p2.Group3=plist.IDProduct and plist.Number=3)or(p2.Group4=plist.IDProduct and plist.Number=4))\n"+
                "where plist.Coefficient is not null and p2.IDProduct=?\n" +
                "order by plist.Coefficient desc", idProduct)
          }
    }
}
