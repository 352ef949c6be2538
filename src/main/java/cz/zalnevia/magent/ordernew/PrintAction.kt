/*
 * Suspends while calling the supplied action once with a null argument, and returns Unit when that
 * action finishes.
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew.DSOrderDetail
import kotlinx.coroutines.CoroutineScope

/**
 * Because this extends CoroutineScope, callers must already be inside a scope and a suspending
 * context.
 */
internal suspend fun CoroutineScope.printAction(detail: DSOrderDetail,
                                               activity: AppCompatActivity,
                                               fragmentOwner: FragmentDataNew,
                                               action: suspend (Any?) -> Unit) : Unit =
    action(null)
