/*
 * Swaps the owner's DAO to the given order; null or non-DaoOrder values are ignored.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.fragmentnew.FragmentDataNew

class DuplicateOrderSwapAction(
    private val fragmentOwner: FragmentDataNew
) {

    suspend operator fun invoke(daoOrder: Any?) {
        if (daoOrder is DaoOrder)
        fragmentOwner.swapDao(daoOrder)
    }
}
