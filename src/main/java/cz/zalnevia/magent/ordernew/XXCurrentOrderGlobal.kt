/*
 * ViewModel holding one optional DaoOrder, null until assigned.
 */
package cz.zalnevia.magent.ordernew

import androidx.lifecycle.ViewModel

class XXCurrentOrderGlobal : ViewModel() {
    var order : DaoOrder? = null
}
