/*
 * Shows one merchandising question for a visit and, for yes/no questions, saves the answer. The
 * background QC first runs the parent's loading. It then reads the question by the sqlid argument
 * and finds the stored "V" answer for the visit, client, research and question. If none exists, it
 * builds a new unsaved one with those keys. Once loading completes, the fragment builds its view
 * from these objects. Radio buttons write and replace the answer on each click. isCompleted checks
 * whether a saved answer exists, and for a yes answer it also requires at least one "Merch" photo.
 */
package cz.zalnevia.magent.visit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.arglSqlid
import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.argsIdResearch
import cz.zalnevia.magent.argsIdVisit
import cz.zalnevia.magent.sql.MATaskState

class FragmentMerchandisingPhoto : FragmentVisitPhoto<FragmentMerchandisingPhoto.QC>(R.layout.fragment_merchandising_photo) {

    open class QC() : FragmentVisitPhoto.QC() {
        lateinit var daoQuestion: DaoQuestion
        lateinit var daoQuestionaireValue: DaoQuestionaire

        /**
         * The parent's task state is returned unchanged; this block only fills the two lateinit
         * fields after it. The !! calls throw if an argument or the question is missing.
         */
        override suspend fun doInBackground(): MATaskState = super.doInBackground().also {
            val idVisit    = mArgs.argsIdVisit!!
            val idResearch = mArgs.argsIdResearch!!
            val idClient   = mArgs.argsIdClient!!
            daoQuestion = DaoQuestion.forSqlid(mArgs.arglSqlid)!!
            val idQuestion = daoQuestion.mIDQuestion
            // Reuse the stored answer or prepare a new one for this visit
            daoQuestionaireValue = DaoQuestionaire.getFor(idVisit, idClient, idResearch, idQuestion, "V") ?: DaoQuestionaire().apply {
                mIDVisit = idVisit
                mIDResearch = idResearch
                mIDClient = idClient
                mIDQuestion = idQuestion
                mIDType = "V"
            }
        }
    }

    var mFrameContent: ViewGroup? = null
    lateinit var mFrameLayout: FrameLayout
    lateinit var mQuestion: TextView

    override var mDataClass: Class<QC>? = QC::class.java

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        (super.onCreateView(inflater, container, savedInstanceState) as ViewGroup).also {
            mFrameLayout = it.findViewById(R.id.frame)
            // The view is built only after loading, because reading daoQuestion or
            // daoQuestionaireValue earlier would throw on an uninitialized lateinit field.
            mData.setOnComplete {
                initView(inflater, it)
            }
        }

    fun initView(inflater: LayoutInflater, view: ViewGroup) {

        val daoQuestion = mData.daoQuestion
        val enabled = isEnabled

        // Only questions of type "B" get buttons; the other types show just the question text.
        if (daoQuestion.getType() == "B") {
            mFrameContent = inflater.inflate(R.layout.question_yes_no, mFrameLayout) as ViewGroup
            // Yes stores "1" and No stores "0". A button starts checked only when the stored mData
            // equals its value, so a new answer leaves both unchecked.
            mapOf(R.id.yes to "1", R.id.no to "0").forEach { (id, value) ->
                val button = view.findViewById<RadioButton>(id)
                if (button == null) MAgentApp.nop()
                button.apply {
                    isChecked = (value == mData.daoQuestionaireValue.mData)
                    isEnabled = enabled
                    // Listeners are attached only when the fragment is enabled. Each click sets
                    // the value and persists it with replace(), so the first click creates the
                    // row.
                    if (enabled) setOnClickListener {
                        val daoQuestionaireValue = mData.daoQuestionaireValue
                        daoQuestionaireValue.mData = value
                        daoQuestionaireValue.replace()
                    }
                }
            }
        }
        mQuestion = view.findViewById(R.id.question)
        mQuestion.text = daoQuestion.mDefValue
    }

    companion object {

        /**
         * Returns whether the question is done, plus a message when it is not. With no saved
         * answer the result is false. A yes answer with zero matching photos gives false. Yes with
         * at least one photo, or a no answer, gives true with null. Any other stored value gives
         * false.
         */
        fun isCompleted(idVisit: String, idResearch: String, idClient: String, idQuestion: String): Pair<Boolean, String?> {
            // getFor takes idClient before idResearch, unlike this method's own parameter order.
            DaoQuestionaire.getFor(idVisit, idClient, idResearch, idQuestion, "V")?.let { daoQuestionaire ->
                if (daoQuestionaire.isYes && EntityQuery.from("tblPhoto")
                        .where(EntityQuery.builder("IDVisit").and("IDResearch").and("IDClient").and("IDType"), idVisit, idResearch, idClient, "Merch")
                        .selectCount() <= 0) {
                    return false  to "Chybí foto"
                }
                if (daoQuestionaire.isNo || daoQuestionaire.isYes) {
                    return true to null
                } else {
                    return false  to "internal error"
                }
            } ?: return false to "Nebylo odpovězeno na otázku"
        }

    }
}
