/*
 * Configures the catalog module, giving ModuleConfig the FragmentCatalog class, the string
 * "catalogPriority" and OrderModelGlobal as view model class.
 */
package cz.zalnevia.magent.catalog

import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.order.OrderModelGlobal

class CatalogConfig : ModuleConfig(
    FragmentCatalog::class.java,
    "catalogPriority"
) {

    /**
     * Exposed to Java as a plain field without accessors; starts null.
     */
    @JvmField
    var mIdAccount: String? = null

    override val classViewModel: Class<OrderModelGlobal> = OrderModelGlobal::class.java
}
