package cz.zalnevia.magent.widget

import android.text.InputFilter
import android.text.Spanned

import cz.zalnevia.magent.fragment.FragmentDetailBase

class InputFilterMinMax (val mType: FragmentDetailBase.eCellEditInputType,
                         val mMin: String?,
                         val mMax: String?) : InputFilter {
    /**
     * Returning null accepts the edit and "" rejects it; the check uses the text as it would be
     * after the edit, and a text still being typed ("", "-", ".") passes.
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = "${dest.subSequence(0, dstart)}${source.subSequence(start, end)}${dest.subSequence(dend, dest.length)}"
        if (result in arrayOf("", "-", ".", "-."))
            return null
        try {
            if (isInRange(result))
                return null
        } catch (nfe: NumberFormatException) { }
        return ""
    }

    private fun isInRange(value: String): Boolean {
        when (mType) {
            FragmentDetailBase.eCellEditInputType.MONEY, FragmentDetailBase.eCellEditInputType.FLOAT -> {
                val x = value.toDouble()
                // A null bound leaves that side open. A text being typed only grows away from 0, so
                // a positive min or a negative max can not be judged yet.
                if (mMin != null && x < 0 && x < mMin.toDouble()) return false
                if (mMax != null && x >= 0 && x > mMax.toDouble()) return false
                return true
            }
            FragmentDetailBase.eCellEditInputType.SIGNED, FragmentDetailBase.eCellEditInputType.UNSIGNED -> {
                val x = value.toInt()
                if (mMin != null && x < 0 && x < mMin.toInt()) return false
                if (mMax != null && x >= 0 && x > mMax.toInt()) return false
                return true
            }
            else -> return true
        }
    }

}
