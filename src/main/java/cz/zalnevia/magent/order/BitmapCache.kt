/*
 * Keeps bitmaps keyed by a row id and trims them by age. Each method locks the map itself, and age
 * comes from the counter each BitmapEntry takes when created, so trimming drops the entries
 * created earliest.
 */
package cz.zalnevia.magent.order

import android.graphics.Bitmap
import cz.zalnevia.magent.core.MAgentApp
import java.util.TreeMap

class BitmapCache : HashMap<Long, BitmapEntry>() {
    fun putBitmap(sqlid: Long, bitmap: Bitmap) : BitmapEntry = synchronized(this) {
        val bmp = BitmapEntry(bitmap)
        put(sqlid, bmp)
        return bmp
    }

    fun getBitmap(sqlid: Long): Bitmap? {
        synchronized(this) {
            val bmp = get(sqlid)
            return bmp?.bitmap
        }
    }

    /**
     * percent is the share of entries to drop: 100 or more empties the map and resets the shared
     * counter, and 0 or less does nothing.
     */
    fun clearCache(percent: Int) {
        synchronized(this) {
            try {
                if (percent >= 100) {
                    clear()
                    BitmapEntry.clearLru()
                    return
                }

                if (percent <= 0)
                    return

                // sort by LRU counter, oldest entries first
                val map = TreeMap<Long, Long>()
                entries.forEach { map.put(it.value.lru, it.key) }
                // Integer division: 10 entries at 25 percent gives 2, so the two lowest counters
                // are removed.
                val count = size * percent / 100

                var i = 0
                val it = map.entries.iterator()
                while (it.hasNext()) {
                    val entry = it.next()
                    if (i++ < count)
                        remove(entry.value)
                }
            }
            catch (_: Exception) {
                MAgentApp.nop()
            }
        }
    }
}
