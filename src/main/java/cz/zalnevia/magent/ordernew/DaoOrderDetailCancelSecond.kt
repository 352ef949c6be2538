/*
 * No-argument callback that calls cancel(false) on the captured Validator each time it runs.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.data.Validator

internal class DaoOrderDetailCancelSecond(private val validator: Validator) : () -> Unit {
    override fun invoke() {
        validator.cancel(false)
    }
}
