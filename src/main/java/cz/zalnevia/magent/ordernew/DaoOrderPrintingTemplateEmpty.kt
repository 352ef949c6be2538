/*
 * Index callback that ignores the chosen index and resumes the suspended coroutine with a null
 * result.
 */
package cz.zalnevia.magent.ordernew

import kotlin.coroutines.Continuation

internal class DaoOrderPrintingTemplateEmpty(private val continuation: Continuation<String?>) : (Int) -> Unit {
    override fun invoke(i: Int) {
        continuation.resumeWith(Result.success(null))
    }
}
