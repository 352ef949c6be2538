/*
 * A click callback that resumes the suspended caller with the absolute path of the file at the
 * chosen index; the array is read through the shared ref only at click time.
 */
package cz.zalnevia.magent.order

import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

private class DaoOrderPrintingTemplatePath(
    private val continuation: Continuation<String?>,
    private val list: Ref.ObjectRef<Array<File>>,
) : Function1<Int, Unit> {
    override fun invoke(which: Int) {
        continuation.resume(list.element[which].absolutePath)
    }
}
