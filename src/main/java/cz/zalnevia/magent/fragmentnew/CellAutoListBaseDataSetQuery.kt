/*
 * Returns a function that ignores its argument, runs data.doInBackground at once, then returns an
 * AsyncBlock running block.
 */
package cz.zalnevia.magent.fragmentnew

import cz.zalnevia.magent.core.AsyncBlock

@Suppress("FunctionName")
fun CellAutoListBaseDataSetQuery(data: FragmentDetailBaseNew.CellAutoListBaseData, block: (() -> Unit)?): ((Any) -> AsyncBlock) {
    return {
        data.doInBackground()
        object : AsyncBlock {
            override fun execute() {
                // With a null block, execute does nothing.
                block?.invoke()
            }
        }
    }
}
