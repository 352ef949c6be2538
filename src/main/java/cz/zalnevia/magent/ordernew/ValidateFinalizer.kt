package cz.zalnevia.magent.ordernew

private class ValidateFinalizer(
    private val finalizer: (Int, Boolean) -> Unit)
    : (Int, Boolean) -> Unit
{
    // Passes cmdId and valid unchanged to the wrapped finalizer.
    override fun invoke(cmdId: Int, valid: Boolean) {
        finalizer(cmdId, valid)
    }
}
