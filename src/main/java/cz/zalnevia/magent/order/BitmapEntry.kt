/*
 * Wraps a bitmap with an age stamp drawn from one counter shared by all entries.
 */
package cz.zalnevia.magent.order

import android.graphics.Bitmap

data class BitmapEntry(val bitmap: Bitmap) {
    companion object {
        var mLRU : Long = 0
        fun clearLru() { mLRU = 0 }
    }

    var lru: Long = mLRU++
        get() = field
        set(value) { field = value }

    fun incLru() : Long = lru++
}
