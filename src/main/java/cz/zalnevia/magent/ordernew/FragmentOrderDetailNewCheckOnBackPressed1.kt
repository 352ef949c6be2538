/*
 * Back-press callback: with needsSync true, the order data asks to sync and passes the back-press
 * check as its follow-up; otherwise the check runs at once.
 */
package cz.zalnevia.magent.ordernew

class FragmentOrderDetailNewCheckOnBackPressed1(val fodn: FragmentOrderDetailNew) : (Boolean) -> Unit {
    override operator fun invoke(needsSync: Boolean) {
        if (needsSync) {
            (fodn.mData as FragmentOrderDetailNew.DSOrderDetail).askToSync (fodn.appCompatActivity) { fodn.accessCheckOnBackPressed() }
        } else {
            fodn.accessCheckOnBackPressed()
        }
    }
}
