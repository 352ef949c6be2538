/*
 * Product list that sets its own persistent key and a ModuleConfig naming a form access path.
 */
package cz.zalnevia.magent.product

import cz.zalnevia.magent.activity.ModuleConfig

class FragmentProductList : FragmentProductListBase() {
    override var mPersistentKey: String? = "product_list_position"

    companion object {
        val productConfig = ModuleConfig(FragmentProductList::class.java,"Forms\\main_frame\\FormAccess11")
    }
}
