/*
 * A stock movement list fixed to the inbound operation type, titled Naskladnění.
 */
package cz.zalnevia.magent.stocknew

import cz.zalnevia.magent.stock.DaoStockBase

class FragmentStockInNew : FragmentStockIOListNew(DaoStockBase.STOCK_OPERATION_IN, "Naskladnění")
