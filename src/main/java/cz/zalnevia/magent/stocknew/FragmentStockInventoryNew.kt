/*
 * A stock movement list fixed to the inventory type, whose new documents show their generated ID.
 */
package cz.zalnevia.magent.stocknew

import cz.zalnevia.magent.stock.DaoStockBase

class FragmentStockInventoryNew : FragmentStockIOListNew(DaoStockBase.STOCK_OPERATION_INVENTORY, "Inventura")
