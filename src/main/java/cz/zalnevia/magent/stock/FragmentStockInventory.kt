/*
 * Inventory list: it fixes FragmentStockIOList to the INVENTORY operation type, so new documents
 * get the "INV" prefix and the ID in their dialog title, and exposes a ModuleConfig for this
 * fragment.
 */
package cz.zalnevia.magent.stock

import cz.zalnevia.magent.activity.ModuleConfig

//*******************************************************************************************************************************
// FragmentStockInventory
//*******************************************************************************************************************************
class FragmentStockInventory : FragmentStockIOList(DaoStockBase.CompStockBase.STOCK_OPERATION_INVENTORY, "Inventura") {

companion object {
    /**
     * This pairs the fragment class with its own priority key, separate from the inbound screen's
     * key.
     */
    val inventorySettings: ModuleConfig = ModuleConfig(FragmentStockInventory::class.java, "InventoryPriority")
}
//-------------------------------------------------------------------------------------------------------------------------------
}//class-FragmentStockInventory
