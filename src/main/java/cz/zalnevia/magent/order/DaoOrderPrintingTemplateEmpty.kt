/*
 * A click callback that ignores the chosen index and resumes the suspended caller with null.
 */
package cz.zalnevia.magent.order

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class DaoOrderPrintingTemplateEmpty(
    private val continuation: Continuation<String?>,
) : Function1<Int, Unit> {
    override fun invoke(which: Int) {
        continuation.resume(null)
    }
}
