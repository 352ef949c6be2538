/*
 * Reads, on each call, the Options string under the RoundingParams rounding key of the order
 * detail form.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.data.Options

internal object DaoOrderDefRoundParams : () -> String? {
    override fun invoke() = Options.getString("Forms\\form_order_detail\\Rounding\\RoundingParams")
}
