/*
 * No-argument callback that calls validator.next(activity, false), holding both the Validator and
 * the activity so the step can run later.
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.data.Validator

internal class DaoOrderDetailNextFirst(
    private val validator: Validator,
    private val activity: AppCompatActivity,
) : () -> Unit {
    override fun invoke() {
        validator.next(activity, false)
    }
}
