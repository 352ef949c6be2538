/*
 * Counts the checked items of a Menu by walking its items by index.
 */
package cz.zalnevia.magent.extensions

import android.view.Menu

val Menu.checkedCount: Int get() {
	var res = 0
	val num = this.size()
	var i = 0
	while (i < num) {
		val menuItem = this.getItem(i)
		if (menuItem.isChecked) res++
		i++
	}
	return res
}
