/*
 * Builds the stock icon menu from five modules. Each module pairs an icon and a label with the
 * ModuleConfig exported by the target fragment's companion, and the array order is the order
 * handed to FragmentIconMenu.
 */
package cz.zalnevia.magent.stock

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.fragment.FragmentIconMenu
import cz.zalnevia.magent.fragment.FragmentListIconBase

class FragmentStockModules : FragmentIconMenu(arrayOf(
        FragmentListIconBase.Module(R.drawable.stock, "Sklady",
            FragmentStockList.stockListSettings),
        FragmentListIconBase.Module(R.drawable.inventory, "Inventura",
            FragmentStockInventory.inventorySettings),
        FragmentListIconBase.Module(R.drawable.stock_out, "Vyskladnění",
            FragmentStockOut.stockOutSettings),
        FragmentListIconBase.Module(R.drawable.stock_in, "Naskladnění",
            FragmentStockIn.stockInSettings),
        FragmentListIconBase.Module(R.drawable.stock, "Zásoby a ceny dle EAN",
            FragmentStockAmountEanLookup.eanLookupSettings)

)) {
    companion object {
        /**
         * Backslashes in the key are doubled because a single backslash would start a Kotlin
         * escape sequence.
         */
        val stockConfig= ModuleConfig(FragmentStockModules::class.java, "Forms\\main_frame\\FormAccess12")
    }
    override var mTitle: String? = "Sklady"
}
