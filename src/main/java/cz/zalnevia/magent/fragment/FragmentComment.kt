/*
 * A fragment whose whole view is one full-size EditText bound to a single column of the observed
 * data set, Comment by default. Incoming text is parsed as HTML. Text that carries spans is shown
 * styled when the field is not editable, and otherwise the raw string is shown. Each edit is
 * written back into the cell's live data, and a voice command inserts dictated text at the cursor.
 */
package cz.zalnevia.magent.fragment

import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.replaceSelectionWith
import cz.zalnevia.magent.sql.MADataSet

open class FragmentComment<DS: MADataSet<out DaoLiveData>> constructor(col: String = "Comment"): FragmentObserverBase<DS>(col), TextWatcher
{
    lateinit var mEditText: EditText
    // Number of HTML spans found in the last data passed to setData, where any value above zero
    // means the text is styled.
    @JvmField var mSpanCount: Int = 0
    val isSpanned get() = mSpanCount > 0

    @JvmField val prompt = "Zadejte poznámku"

    init {
        commands(CommandVoiceRecognizer("Nadiktovat text", { prompt }, {
            result -> mEditText.replaceSelectionWith(result[0])
            // The first recognition result replaces the current selection, and when this fragment
            // is not editable the DAO's replace is also invoked.
            if (!isEditable) { val dao = mData.getDao(); if (dao != null) dao.replace() }
        }))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        mEditText = EditText(appCompatActivity)
        with (mEditText) {
            layoutParams  = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            gravity       = Gravity.TOP
            setTextColor(MAgentApp.editColorStateList)
            addTextChangedListener(this@FragmentComment)
            this@FragmentComment.isEditable = mfEnabled && mfEditable
        }
        return mEditText
    }

    override fun isActionEnabled(actionId: Int): Boolean {
        when (actionId) {
            MAgentApp.CMD_VOICE_RECOGNIZER -> {
                // Inside a tab without form options, dictation follows the parent FragmentData's
                // edit permission, and true == turns a missing or non-FragmentData parent into
                // false.
                if (mFormOptionsKey == null && isInTab)
                    return true == (parentFragment as? FragmentData<*>)?.isActionEnabled(MAgentApp.CMD_EDIT)
                val dao = mData.getDao()
                return (dao != null) && dao.isEditable && super.isActionEnabled(MAgentApp.CMD_EDIT)
            }
            else -> return super.isActionEnabled(actionId)
        }
    }

    override fun setData(data: String?) {

        val spanned: Spanned? = if (data != null) Html.fromHtml(data) else null
        // Counts every span of any type over the whole text, and null data gives 0.
        mSpanCount = spanned?.getSpans(0, spanned.length, Any::class.java)?.size ?: 0

        if (isSpanned && !isEditable)
            mEditText.setText(spanned)
        else
            mEditText.setText(data)
    }

    override var isEditable: Boolean
        get() {
        return super.isEditable
    }

    set(editable) {
        // Observers are detached before the change and bound again afterwards, but only when the
        // shown text is styled.
        if (isSpanned)
            removeObservers(this)

        super.isEditable = editable
        mEditText.isEnabled = editable

        if (isSpanned)
            bindObservers(this)
    }

    //TextWatcher
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        if (!mfIgnoreCallback) {
            mfIgnoreCallback = true // ochrana proti neprime rekurzi
            mCellData?.value = s.toString()
            mfIgnoreCallback = false
        }
    }
}
