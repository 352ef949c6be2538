/*
 * Stateless function object that, given an activity and a Validator, returns
 * validator.validateQRCodeSetup(activity).
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.data.Validator

internal object DaoOrderPrintValidator : (AppCompatActivity, Validator) -> Boolean {
    override fun invoke(activity: AppCompatActivity, validator: Validator) = validator.validateQRCodeSetup(activity)
}
