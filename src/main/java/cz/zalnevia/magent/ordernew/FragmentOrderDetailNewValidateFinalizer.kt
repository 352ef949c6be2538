/*
 * Wraps a (cmdId, valid) callback, forwarding every call to it unchanged.
 */
package cz.zalnevia.magent.ordernew

class FragmentOrderDetailNewValidateFinalizer(private val finalizer: (Int,Boolean)->Unit) : (Int,Boolean) -> Unit {
    override fun invoke(cmdId: Int, valid: Boolean) {
        finalizer.invoke(cmdId,valid)
    }
}
