/*
 * Stock-out list, given the outbound operation code and its title.
 */
package cz.zalnevia.magent.stocknew

import cz.zalnevia.magent.stock.DaoStockBase

class FragmentStockOutNew : FragmentStockIOListNew(DaoStockBase.STOCK_OPERATION_OUT, "Vyskladnění") {
}
