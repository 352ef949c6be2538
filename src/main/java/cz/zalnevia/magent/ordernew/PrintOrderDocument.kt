/*
 * Prints the order document through its DAO using the host activity; skipped when the DAO is null.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.fragment.getAppCompatActivity
import kotlinx.coroutines.CoroutineScope

suspend fun printOrderDocument(detail: FragmentOrderDetail, scope: CoroutineScope) {
    detail.mData.dao?.printDocument(detail.getAppCompatActivity(), scope)
}
