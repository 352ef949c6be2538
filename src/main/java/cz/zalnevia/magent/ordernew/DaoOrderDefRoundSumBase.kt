/*
 * Reads, on each call, the Options double under the SumBaseValue rounding key of the order detail
 * form.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.data.Options

internal object DaoOrderDefRoundSumBase : () -> Double? {
    override fun invoke() = Options.getDouble("Forms\\form_order_detail\\Rounding\\SumBaseValue")
}
