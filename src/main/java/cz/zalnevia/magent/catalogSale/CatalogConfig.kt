/*
 * Registers FragmentCatalog under the "catalogPriority" key, with OrderModelGlobal as its view
 * model and a settable account id.
 */
package cz.zalnevia.magent.catalogSale

import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.order.OrderModelGlobal

class CatalogConfig : ModuleConfig(FragmentCatalog::class.java, "catalogPriority")
{
    var mIdAccount: String? = null

    override val classViewModel: Class<OrderModelGlobal> = OrderModelGlobal::class.java
}
