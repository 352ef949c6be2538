/*
 * Index callback that resumes the suspended coroutine with the absolute path of the file at the
 * chosen index. The array is read through the ObjectRef at call time, and an index outside it
 * throws.
 */
package cz.zalnevia.magent.ordernew

import java.io.File

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

internal class DaoOrderPrintingTemplatePath(
    private val continuation: Continuation<String?>,
    private val list: Ref.ObjectRef<Array<File>>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        continuation.resumeWith(Result.success(list.element[i].absolutePath))
    }
}
