/*
 * Receives the item each time an action item's mID is set or cleared.
 */
package cz.zalnevia.magent.widget

interface ActionItemInterface {

    fun onActionItemChanged(item: ActionItemBase)

}
