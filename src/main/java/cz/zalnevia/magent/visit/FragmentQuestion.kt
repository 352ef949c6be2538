/*
 * Shows one questionnaire question and saves the answer while the user edits it. The DS data set
 * loads the question, its "V" value record, its "C" comment record and its choices in the
 * background. Once loading completes, initView builds the input widgets that suit the question
 * type. Each enabled widget writes its record straight away through replace(). validate marks the
 * answer frame or the comment field in red, and the listeners restore the saved background on the
 * next edit. initView must run only after loading, because it reads the lateinit records.
 */
package cz.zalnevia.magent.visit

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelStoreOwner
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.zalnevia.magent.R
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.concat
import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.argsIdResearch
import cz.zalnevia.magent.argsIdVisit
import cz.zalnevia.magent.onRecordAudio
import cz.zalnevia.magent.replaceSelectionWith
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MATaskState

class FragmentQuestion: FragmentData<FragmentQuestion.DS>(R.layout.fragment_question_new) {
    companion object {
        const val ARGS_IDResearch = "ARGS_IDResearch"
        const val ARGS_IDVisit = "ARGS_IDVisit"
    }
    /**
     * The fragment itself serves as the ViewModelStoreOwner for its data set.
     */
    override val lifecycleOwner: ViewModelStoreOwner get() = this
    override var mDataClass: Class<DS>? = DS::class.java
    /**
     * Data set over tblQuestion whose current DAO is the question being answered. The three
     * lateinit fields are filled only in doInBackground. Before that, only the getters guarded by
     * isInitialized can be read safely.
     */
    class DS: MADataSet<DaoQuestion>() {
        override var mTable = "tblQuestion"
        override val mDaoClass = DaoQuestion::class.java
        lateinit var daoQuestionaireValue: DaoQuestionaire
        lateinit var daoQuestionaireComment: DaoQuestionaire
        lateinit var daoQuestionSel: ArrayList<DaoQuestionSel>
        /**
         * Reports empty when the record is not loaded yet, or when its data is null or an empty
         * string.
         */
        val commentIsEmpty get() = !this::daoQuestionaireComment.isInitialized || daoQuestionaireComment.mData.let { it == null || it.isEmpty() }
        val valueIsEmpty get() = !this::daoQuestionaireValue.isInitialized || daoQuestionaireValue.mData.let { it == null || it.isEmpty() }
        /**
         * Gives null before loading, so valueIsYes and valueIsNo are both false then.
         */
        val value get() = if (this::daoQuestionaireValue.isInitialized) daoQuestionaireValue.mData else null
        /**
         * Yes and no are stored as "1" and "0", the same codes the "B" branch of initView writes.
         */
        val valueIsYes get() = value == "1"
        val valueIsNo get() = value == "0"
        /**
         * A multiple-choice "M" question passes with no selection at all. Every other type needs a
         * non-empty value.
         */
        val validateValue get() = this.getDao()?.getType() == "M" || !valueIsEmpty
        /**
         * Passes when there is no question, no mandatory flags or a filled comment. Otherwise the
         * rule depends on the type. For "B", && binds tighter than ||, so flag "c" always requires
         * a comment, while "y" or "n" require one only for that answer. Example: flags "y" with
         * value "1" fails, but flags "y" with value "0" passes.
         */
        val validateComment get() = this.getDao().let { dao ->
            when {
                dao == null -> true
                dao.getMandatoryFlags() == null -> true
                !commentIsEmpty -> true
                else -> when (dao.getType()) {
                    "B" -> dao.getMandatoryFlags()!!.let { mf ->
                        !(mf.contains("c") || mf.contains("y") && valueIsYes || mf.contains("n") && valueIsNo)
                    }
                    "C" -> value?.let { value ->
                        DaoQuestionSel.getFor(dao.mIDQuestion, value)?.let { daoQuestionSel ->
                            !daoQuestionSel.isCommentMandatory
                        } ?: true
                    } ?: true
                    "D" -> true
                    "F" -> true
                    "I" -> true
                    "M" -> this.value?.let { value ->
                        val values = value.split(";")
                        if (values.size > 0) {
                            // Fails if any selected id belongs to a choice whose comment is
                            // mandatory. Example: value "2;5" where choice 5 requires a comment
                            // gives false.
                            DaoQuestionSel.getListFor(dao.mIDQuestion).find {
                                 it.isCommentMandatory && values.contains(it.mIDItem)
                            } == null
                        }
                        else {
                            true
                        }
                    } ?: true
                    "S" -> true
                    else -> true
                }
            }
        }
        /**
         * Needs the visit, research and client arguments and a loaded question, otherwise !!
         * throws. A missing record is replaced by a new one with the same keys, so later replace()
         * calls have a record to write.
         */
        override suspend fun doInBackground(): MATaskState? {
            val taskState = super.doInBackground()
            val idVisit = mArgs.argsIdVisit!!
            val idResearch = mArgs.argsIdResearch!!
            val idClient = mArgs.argsIdClient!!
            val idQuestion = this.getDao()?.mIDQuestion!!
            val type = "C"
            daoQuestionaireComment = DaoQuestionaire.getFor(idVisit, idClient, idResearch, idQuestion, type)?: DaoQuestionaire().also { it.mIDVisit = idVisit; it.mIDResearch = idResearch; it.mIDClient = idClient; it.mIDQuestion = idQuestion; it.mIDType = type }
            daoQuestionaireValue = DaoQuestionaire.getFor(idVisit, idClient, idResearch, idQuestion, "V")?: DaoQuestionaire().also { it.mIDVisit = idVisit; it.mIDResearch = idResearch; it.mIDClient = idClient; it.mIDQuestion = idQuestion; it.mIDType = "V" }
            daoQuestionSel = DaoQuestionSel.getListFor(idQuestion)
            return taskState
        }
    }
    /**
     * Checks the value before the comment, so a single call highlights at most one of them. Only
     * when both pass is control handed to super with the finalizer.
     */
    override fun validate(cmdId: Int, finalizer: (Int, Boolean) -> Unit) {
        val ds = mData
        when {
            !ds.validateValue -> {
                // The original background is saved only on the first failure, so repeated failures
                // never store the red drawable as the one to restore.
                if (!mFrameHighlighted) { mFrameBkg=mFrameLayout.background; mFrameHighlighted = true }
                mFrameLayout.setBackgroundResource(R.drawable.background_highlight_red)
            }
            !ds.validateComment -> {
                // The elvis operator likewise keeps the first saved background across repeated
                // failures.
                mCommentBkg = mCommentBkg ?: mEditComment.background
                mEditComment.setBackgroundResource(R.drawable.background_highlight_red)
            }
            else -> super.validate(cmdId, finalizer)
        }

    }
    /**
     * Called by every answer listener. It puts back the saved background and clears the flag, so
     * the next failure saves the background again.
     */
    fun restoreFrameBkg() {
        if (mFrameLayout.background != mFrameBkg) {
            mFrameLayout.background = mFrameBkg
            mFrameBkg = null
        }
        mFrameHighlighted = false
    }
    /**
     * Does nothing unless a background was saved, so calling it on a field that was never
     * highlighted is harmless.
     */
    fun restoreCommentBkg() {
        if (mCommentBkg != null && mEditComment.background != mCommentBkg) {
            mEditComment.background = mCommentBkg
            mCommentBkg = null
        }
    }
    /**
     * The frame is looked up at once because validate needs it. The rest of the wiring waits for
     * setOnComplete, since initView reads records that exist only after loading. Returns null when
     * super gives no ViewGroup.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (super.onCreateView(inflater, container, savedInstanceState) as ViewGroup?)?.let { mtView ->
            mFrameLayout = mtView.findViewById(R.id.frame)
            mData.setOnComplete {
                initView(inflater, mtView)
            }
            return mtView
        }
        return null
    }
    lateinit var mQuestion: TextView
    lateinit var mEditComment: EditText
    var mCommentBkg: Drawable? = null
    var mFabRecordAudio: FloatingActionButton? = null
    lateinit var mFrameLayout: FrameLayout
    var mFrameContent: ViewGroup? = null
    var mFrameBkg: Drawable? = null
    private var mFrameHighlighted = false
    /**
     * Inflates a layout for the question type into the frame and shows the stored answer. When
     * enabled, it attaches listeners that save the answer and clear the highlight. It then sets up
     * the question text, the comment card and the audio button.
     */
    fun initView(inflater: LayoutInflater, mtView: ViewGroup) {
        mData.getDao()?.let { daoQuestion ->
            val activity = getAppCompatActivity(this)
            val enabled = isEnabled
            // Starts from the question's hidden flag, and the "S" branch turns it off.
            var hasComment = !daoQuestion.isCommentHidden()
            when (daoQuestion.getType()) {
                "B" -> {
                    mFrameContent = inflater.inflate(R.layout.question_yes_no, mFrameLayout) as ViewGroup
                    // Each radio button id is paired with the code it stores. A button is checked
                    // when the stored value equals its code.
                    mapOf(R.id.yes to "1", R.id.no to "0").forEach { map ->
                        val button = mtView.findViewById<RadioButton>(map.key).let { button ->
                            if (button == null) MAgentApp.nop()
                            val checked = map.value == mData.daoQuestionaireValue.mData
                            button?.isChecked = checked
                            button
                        }
                        button.isEnabled = enabled
                        if(enabled) button.setOnClickListener {
                            mData.daoQuestionaireValue.also {
                                it.mData = map.value
                                it.replace()
                            }
                            restoreFrameBkg()
                        }
                    }
                }
                "C" -> {
                    mFrameContent = inflater.inflate(R.layout.question_list_single, mFrameLayout) as ViewGroup
                    // Adds one radio button per choice. The stored value is the mIDItem of the
                    // chosen choice.
                    mtView.findViewById<RadioGroup>(R.id.radio_group).let { radioGroup -> mData.daoQuestionSel.forEach { sel ->
                        RadioButton(activity).also { button ->
                            button.layoutParams = FragmentBase.lpMP_WP
                            button.text = sel.mName
                            button.isChecked = sel.mIDItem == mData.daoQuestionaireValue.mData
                            button.isEnabled = enabled
                            if(enabled) button.setOnClickListener {
                                mData.daoQuestionaireValue.also {
                                    it.mData = sel.mIDItem
                                    it.replace()
                                }
                                restoreFrameBkg()
                            }
                            radioGroup?.addView(button)
                        }
                    } }
                }
                "D" -> TODO("NOT IMPLEMENTED")
                "F" -> TODO("NOT IMPLEMENTED")
                "I" -> TODO("NOT IMPLEMENTED")
                "M" -> {
                    mFrameContent = inflater.inflate(R.layout.question_list_multiple, mFrameLayout) as ViewGroup
                    mtView.findViewById<LinearLayout>(R.id.checkbox_group).let { linearLayout ->
                        (mData.daoQuestionaireValue.mData?.let {
                            // The stored value is a ";"-joined list of ids, so "3;7" becomes
                            // {"3","7"} and null becomes an empty set. Every checkbox listener
                            // shares this one set, so changes add up.
                            it.split(";").toMutableSet()
                        }?: mutableSetOf()).let { selected ->
                            mData.daoQuestionSel.forEach { sel ->
                                CheckBox(activity).also { button ->
                                    button.layoutParams = FragmentBase.lpMP_WP
                                    button.text = sel.mName
                                    sel.mIDItem.let { id ->
                                        button.isChecked = selected.contains(id)
                                        button.isEnabled = enabled
                                        if (enabled) button.setOnClickListener {
                                            // isChecked already holds the new state when the click
                                            // listener runs. Since mutableSetOf keeps insertion
                                            // order, stored "3;7" followed by unchecking 3 and
                                            // checking 9 saves "7;9".
                                            if (button.isChecked) {
                                                selected.add(id)
                                            } else {
                                                selected.remove(id)
                                            }
                                            mData.daoQuestionaireValue.also {
                                                it.mData = (selected.toMutableList() as ArrayList<String>).concat(";")
                                                it.replace()
                                            }
                                            // The comment highlight is cleared too, because a new
                                            // selection can change whether a comment is mandatory.
                                            restoreCommentBkg()
                                            restoreFrameBkg()
                                        }
                                    }
                                    linearLayout.addView(button)
                                }
                            }
                        }
                    }
                }
                "S" -> {
                    mFrameContent = inflater.inflate(R.layout.question_value, mFrameLayout) as ViewGroup
                    // For "S" the typed text is the answer itself, so the comment card is hidden
                    // and the question's mComment becomes the field hint.
                    hasComment = false
                    mtView.findViewById<EditText>(R.id.value).let { editText ->
                        editText.setText(mData.daoQuestionaireValue.mData)
                        editText.hint = mData.getDao()?.mComment
                        editText.isEnabled = enabled
                        // The whole text is saved after every change.
                        if (enabled) editText.addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(s: Editable?) {
                                mData.daoQuestionaireValue.also {
                                    it.mData = s.toString()
                                    it.replace()
                                }
                                restoreFrameBkg()
                            }
                            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
                        })
                    }
                }
            }
            mQuestion = mtView.findViewById(R.id.question)
            mEditComment = mtView.findViewById<EditText>(R.id.comment).also { editText ->
                mFabRecordAudio = mtView.findViewById<FloatingActionButton?>(R.id.fab)?.also { fab ->
                    if (enabled) {
                        fab.visibility = View.VISIBLE
                        // Dictation prompts with the question's mComment passed through ifnull.
                        // The first recognised result replaces the current selection in the
                        // comment field.
                        fab.onRecordAudio(activity, { daoQuestion.mComment.ifnull() }) { results -> mEditComment.replaceSelectionWith(results[0]) }
                    }
                }
            }
            // Hides the whole comment card rather than just the field when no comment is wanted.
            mtView.findViewById<CardView>(R.id.comment_holder).also { cardView -> cardView.visibility = if (hasComment) View.VISIBLE else View.GONE }
            // The question text shown comes from mDefValue.
            mQuestion.text = daoQuestion.mDefValue
            if (hasComment) {
                mEditComment.also { editText ->
                    editText.hint = daoQuestion.mComment
                    editText.isEnabled = enabled
                    val value = mData.daoQuestionaireComment.mData
                    // The stored comment is loaded before the watcher is attached, so this setText
                    // does not write the record back. The cursor is placed at the end of the text.
                    if (value != null) {
                        if (editText.text.toString() != value) {
                            editText.setText(value)
                            editText.setSelection(value.length)
                        }
                    }
                    // Saves each edit of the comment and clears the comment highlight.
                    if (enabled) editText.addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            mData.daoQuestionaireComment.also {
                                it.mData = s.toString()
                                it.replace()
                            }
                            restoreCommentBkg()
                        }
                        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
                    })
                }
            }
        }
    }
}
