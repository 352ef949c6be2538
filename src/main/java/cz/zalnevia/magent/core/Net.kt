/*
 * Validates an email address string against Android's built-in email pattern.
 */
package cz.zalnevia.magent.core

import android.util.Patterns
import cz.zalnevia.magent.ifnull

fun isCorrectEmail(address: String?): Boolean =
    Patterns.EMAIL_ADDRESS.matcher(ifnull (address)).matches()
