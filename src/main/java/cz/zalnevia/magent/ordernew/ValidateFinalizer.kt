package cz.zalnevia.magent.ordernew

private class ValidateFinalizer(
    private val finalizer: (Int, Boolean) -> Unit)
    : (Int, Boolean) -> Unit
{
    // Passes index and flag unchanged to the wrapped finalizer.
    override fun invoke(index: Int, flag: Boolean) {
        finalizer(index, flag)
    }
}
