package cz.zalnevia.magent

import android.view.MenuItem
import android.view.SubMenu

import java.util.ArrayList

/**
 * Naplní sub-menu seznamem možností.
 * @param menuGroup ID skupiny
 * @param checkedItem Zatržená hodnota
 * @param array Seznam dvojic {hodnota,text}
 * @return Pozice označeného prvku seznamu
 */
fun SubMenu.addCheckedList(menuGroup: Int, checkedItem: String?, array: ArrayList<Array<String>>?): Int
{
    // Returns the zero-based position of the checked option, or -1 if nothing matches or array is
    // null. Each option needs a value at [0] and a title at [1].
    var idx = -1;
    if (array != null)
    {
        var id = 1;
        for (option in array)
        {
            val item: MenuItem = add(menuGroup, id, 1, option[1]);
            item.setCheckable(true);
            if (option[0] == checkedItem)
            {
                item.setChecked(true);
                // Item ids start at 1, hence the -1; if several options match, the last one wins.
                idx = id - 1;
            }
            id++;
        }
    }
    return idx;
}
