@file:JvmName("FragmentProductListSettingsKt")

package cz.zalnevia.magent.product

import android.database.Cursor
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.isnull
import kotlin.reflect.KMutableProperty0

// Indexes 5..8 map to product groups 1..4; a group is shown only when enabled in settings.
fun getGroupName(groups: Array<KMutableProperty0<Boolean>>, cursor: Cursor, index: Int): String?
{
    // For example, index 6 gives group 2, checks groups[1] and reads column "Group2Name".
    val groupNr = index - 4
    // The range check runs first, so indexes outside 5..8 never read past the array.
    if(groupNr in 1..4 && groups[index-5].get())
    {
        val name = cursor.getString("Group${groupNr}Name")
        if(!name.isnull()) return "Sk${groupNr}:${name}"
    }
    return null
}
