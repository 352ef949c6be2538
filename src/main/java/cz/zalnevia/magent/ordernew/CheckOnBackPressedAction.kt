/*
 * Defers the detail fragment's back-press check, along with its finalizer, into a no-argument
 * action.
 */
package cz.zalnevia.magent.ordernew

private class CheckOnBackPressedAction(
    private val detail: FragmentOrderDetail,
    private val finalizer: (Boolean) -> Unit)
    : () -> Unit
{
    override fun invoke() {
        detail.checkOnBackPressed(finalizer)
    }
}
