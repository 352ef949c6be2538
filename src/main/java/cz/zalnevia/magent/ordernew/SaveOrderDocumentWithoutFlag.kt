/*
 * Saves the order document through its DAO with the flag argument false; skipped when the DAO is
 * null.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.fragment.getAppCompatActivity
import kotlinx.coroutines.CoroutineScope

suspend fun saveOrderDocumentWithoutFlag(detail: FragmentOrderDetail, scope: CoroutineScope) {
    detail.mData.dao?.saveDocument(detail.getAppCompatActivity(), scope, false)
}
