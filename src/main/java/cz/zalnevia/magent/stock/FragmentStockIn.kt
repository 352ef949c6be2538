/*
 * Inbound stock list: it fixes FragmentStockIOList to the IN operation type with its title, and
 * exposes a ModuleConfig linking this fragment to its priority key.
 */
package cz.zalnevia.magent.stock

import cz.zalnevia.magent.activity.ModuleConfig

//*******************************************************************************************************************************
// FragmentStockIn
//*******************************************************************************************************************************
class FragmentStockIn : FragmentStockIOList(DaoStockBase.CompStockBase.STOCK_OPERATION_IN, "Naskladnění") {

companion object {
    val stockInSettings: ModuleConfig = ModuleConfig(FragmentStockIn::class.java, "StockInPriority")

}//companion
}//class-FragmentStockIn
