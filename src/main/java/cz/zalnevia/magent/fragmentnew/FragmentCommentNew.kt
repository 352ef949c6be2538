/*
 * Edits a single text column, Comment by default, in a full-screen EditText. Typing flows through
 * afterTextChanged into mCellData, and values coming the other way arrive through setData. The
 * isEditable setter keeps the EditText's enabled state in step with the base flag. A voice command
 * inserts recognized text at the cursor.
 */
package cz.zalnevia.magent.fragmentnew

import android.os.Bundle
import android.text.Editable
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

open class FragmentCommentNew<DS: MADataSet<out DaoLiveData>> constructor(col: String = "Comment", commands: IntArray? = null)
   : FragmentObserverBaseNew<DS> (col, commands), TextWatcher {
   lateinit var mEditText : EditText
   val prompt = "Zadejte poznámku"

   init {
      // Only the first recognition result is inserted, and when the fragment is not editable the
      // dao's replace() is called straight away.
      commands (CommandVoiceRecognizer("Záznam", { prompt } ,{ s: ArrayList<String> ->
         replaceSelectionWith(mEditText, s[0])
         if (!isEditable) mData.dao?.replace()
      }))

   }

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      super.onCreateView(inflater, container, savedInstanceState)

      mEditText = EditText(appCompatActivity)
      mEditText.layoutParams = ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      mEditText.gravity = Gravity.TOP
      mEditText.setTextColor(MAgentApp.editColorStateList)
      mEditText.addTextChangedListener(this)
      // Set only after mEditText is assigned, because the overridden isEditable setter touches the
      // lateinit field.
      isEditable = mfEnabled && mfEditable
      return mEditText
   }

   override fun setData (data: String?) {
      mEditText.setText(data)
   }

   override var isEditable: Boolean get() = super.isEditable
      set (value) {
         super.isEditable = value
         mEditText.isEnabled = value
      }

   // TextWatcher
                  override fun afterTextChanged(s: Editable) {
                     // The flag is raised during the write, so a value echoed back through setData
                     // while it is up does not get written again.
                     if (!mfIgnoreCallback) {
                        mfIgnoreCallback = true
                        mCellData?.value = s.toString()
                        mfIgnoreCallback = false
                     }
                  }
                  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
