package cz.zalnevia.magent.order

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Loads and creates the lines of an order ([OrderInterface.orderDetailFactory]); implemented by
 * the companions of the line classes (tblOrderDetail, tblBasket).
 */
interface OrderDetailFactory {
    fun forSqlid(sqlid: Long): OrderDetailInterface
    fun forRowid(rowid: String): OrderDetailInterface
    fun createNew(ifcOrder: OrderInterface, idOrderDetailType: String?, idProduct: String, packaging: String?, idItem: String?): OrderDetailInterface
    fun getListForOrder(ifcOrder: OrderInterface): CopyOnWriteArrayList<out OrderDetailInterface>
}
