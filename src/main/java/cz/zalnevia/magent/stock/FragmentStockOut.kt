/*
 * Stock-out list, reusing FragmentStockIOList with the OUT operation code.
 */
package cz.zalnevia.magent.stock

import cz.zalnevia.magent.activity.ModuleConfig

class FragmentStockOut : FragmentStockIOList(DaoStockBase.CompStockBase.STOCK_OPERATION_OUT, "Vyskladnění") {
    companion object {
        val stockOutSettings = ModuleConfig(FragmentStockOut::class.java, "StockOutPriority")
    }
}
