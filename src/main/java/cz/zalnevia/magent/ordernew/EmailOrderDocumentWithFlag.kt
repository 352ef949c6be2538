/*
 * Emails the order document through its DAO with the flag argument true; does nothing when the DAO
 * is null.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.fragment.getAppCompatActivity
import kotlinx.coroutines.CoroutineScope

suspend fun emailOrderDocumentWithFlag(detail: FragmentOrderDetail, scope: CoroutineScope) {
    detail.mData.dao?.emailDocument(detail.getAppCompatActivity(), scope, true, null, null)
}
