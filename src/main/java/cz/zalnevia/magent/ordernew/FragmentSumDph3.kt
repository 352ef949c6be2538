/*
 * Supplies the sum fragment's dph3 string, reading the property on each call.
 */
package cz.zalnevia.magent.ordernew

private class FragmentSumDph3(private val sum: FragmentOrderDetail.FragmentSum) : () -> String {
    override fun invoke(): String {
        return sum.dph3
    }
}
