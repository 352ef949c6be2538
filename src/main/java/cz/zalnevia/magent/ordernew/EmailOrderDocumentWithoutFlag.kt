/*
 * Emails the order document through its DAO with the flag argument false; does nothing when the
 * DAO is null.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.fragment.getAppCompatActivity
import kotlinx.coroutines.CoroutineScope

suspend fun emailOrderDocumentWithoutFlag(detail: FragmentOrderDetail, scope: CoroutineScope) {
    detail.mData.dao?.emailDocument(detail.getAppCompatActivity(), scope, false, null, null)
}
