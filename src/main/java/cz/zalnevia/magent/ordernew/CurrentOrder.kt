/*
 * ViewModel holding the order currently being worked on, initially null.
 */
package cz.zalnevia.magent.ordernew

import androidx.lifecycle.ViewModel

class CurrentOrder : ViewModel() {
    var order: DaoOrder? = null
}
