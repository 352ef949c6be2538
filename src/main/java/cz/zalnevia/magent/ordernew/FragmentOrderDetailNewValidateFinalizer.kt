package cz.zalnevia.magent.ordernew

class FragmentOrderDetailNewValidate2(private val finalizer: (Int,Boolean)->Unit) : (Int,Boolean) -> Unit {
    /**
     * Passes both arguments to finalizer unchanged and in the same order.
     */
    override fun invoke(status: Int, toOrder: Boolean) {
        finalizer.invoke(status,toOrder)
    }
}
