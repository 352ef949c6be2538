package cz.zalnevia.magent.widget

import android.text.InputFilter
import android.text.Spanned

import cz.zalnevia.magent.fragment.FragmentDetailBase

class InputFilterMinMax (val mType: FragmentDetailBase.eCellEditInputType,
                         val mMin: String?,
                         val mMax: String?) : InputFilter {
    /**
     * Returning null accepts the edit and "" rejects it; the check uses the old text with the new
     * characters appended, so "1" plus "5" is checked as "15".
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        try {
            if (isInRange("$dest$source"))
                return null
        } catch (nfe: NumberFormatException) { }
        return ""
    }

    private fun isInRange(value: String): Boolean {
        when (mType) {
            FragmentDetailBase.eCellEditInputType.MONEY, FragmentDetailBase.eCellEditInputType.FLOAT -> {
                val x = value.toDouble()
                // A null bound leaves that side open.
                if (mMin != null && x < mMin.toDouble()) return false
                if (mMax != null && x > mMax.toDouble()) return false
                return true
            }
            FragmentDetailBase.eCellEditInputType.SIGNED, FragmentDetailBase.eCellEditInputType.UNSIGNED -> {
                val x = value.toInt()
                if (mMin != null && x < mMin.toInt()) return false
                if (mMax != null && x > mMax.toInt()) return false
                return true
            }
            else -> return true
        }
    }

}
