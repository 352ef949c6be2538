/*
 * Adds a check for an empty discount list or an entry without a coefficient.
 */
@file:JvmName("DaoDiscountKt")

package cz.zalnevia.magent.price

import cz.zalnevia.magent.isnull

val ArrayList<DaoDiscount>.hasZeroDiscount : Boolean
        get() = this.firstOrNull { it.mCoefficient.isnull() } != null || this.isEmpty()
