/*
 * Shows the date of the latest DU closure record and offers four buttons that send fixed command
 * strings to a printer through PrintCtl. DATA loads that date in the background from tblClosure,
 * and onChanged renders it, or a reason when it is missing. Each button asks for confirmation,
 * then a do… method picks a command variant based on the fiscal flag read in onResume. After a
 * successful print the user confirms the slip, a closure record of the matching type is inserted,
 * and the content reloads, which refreshes the shown date.
 */
package cz.zalnevia.magent.closure

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.print.OnPrintComplete
import cz.zalnevia.magent.print.PrintChannel
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.sql.SQLiteDateTime

class FragmentCloseDay : FragmentBaseNew<FragmentCloseDay.DATA>() {
    override var mDataClass: Class<DATA>? = DATA::class.java

    init {
        mTitle = "Uzavřít den"
        mfEnabled = false
    }

    /**
     * Background result holding the newest DU closure date, or a flag set when the table is
     * missing so that later inserts are skipped.
     */
    class DATA: MATask() {
        var mDUDate: SQLiteDateTime? = null
        var mfTableNotExists = false

        /**
         * Sorting ClosureDate descending makes the first selected date the newest DU closure; the
         * task returns null as its state and passes its result through the fields.
         */
        override suspend fun doInBackground(): MATaskState? {
            if (Metadata.existsTable("tblClosure")) {
                mDUDate = EntityQuery.from("tblClosure")
                    .where(EntityQuery.builder("IDType"), "DU")
                    .orderBy("ClosureDate", "DESC")
                    .selectDate("ClosureDate")
            } else {
                mfTableNotExists = true
            }
            return null
        }
    }

    lateinit var mRootView: ViewGroup
    lateinit var mText: TextView
    /**
     * Read again on every resume from the print_bluetooth_fiscal setting, so a changed setting
     * takes effect without rebuilding the view; it decides which command variant each do… method
     * sends.
     */
    var mfeKasa = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        mRootView = inflater.inflate(R.layout.fragment_close_day, container, false) as ViewGroup
        mText =  mRootView.findViewById(R.id.text)
        // All four buttons follow the same pattern: a confirmation dialog whose Yes runs the
        // matching action, while No only closes it.
        mRootView.findViewById<Button>(R.id.btn_denni_uzaverka).setOnClickListener { view ->
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                .setTitle("Provést denní uzávěrku?")
                .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                    doDeadline()
                })
                .setNegativeButton(android.R.string.no, null)
                .show()
        }
        mRootView.findViewById<Button>(R.id.btn_prubezna_uzaverka).setOnClickListener { view ->
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                .setTitle("Provést průběžnou uzávěrku?")
                .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                    doContinuousDeadline()
                })
                .setNegativeButton(android.R.string.no, null)
                .show()
        }
        mRootView.findViewById<Button>(R.id.btn_kopie_posledni_uzaverka).setOnClickListener { view ->
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                .setTitle("Vytisknout kopii poslední denní uzávěrky?")
                .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                    doPrintLastDeadline()
                })
                .setNegativeButton(android.R.string.no, null)
                .show()
        }
        mRootView.findViewById<Button>(R.id.btn_kopie_posledni_doklad).setOnClickListener { view ->
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                .setTitle("Vytisknout kopii posledního pokladního dokladu?")
                .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                    doPrintLastReceipt()
                })
                .setNegativeButton(android.R.string.no, null)
                .show()
        }
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        mfeKasa = Cfg.getBoolean("print_bluetooth_fiscal")

        // All four buttons get the same enabled state from pv, and when it is false a toast
        // explains that no fiscal printer is set.
        val pv = Config.isTextPrintingSet()

        enableControls(pv, mRootView,
            R.id.btn_denni_uzaverka,
            R.id.btn_prubezna_uzaverka,
            R.id.btn_kopie_posledni_uzaverka,
            R.id.btn_kopie_posledni_doklad)

        if (!pv) {
            Toast.makeText(appCompatActivity, "Fiskální tiskárna není nastavena", Toast.LENGTH_LONG).show()
        }
    }

    override fun onChanged(data: DATA) {
        // The text covers three cases: a valid date shows date and time, while a null or invalid
        // date shows either the missing-table message or the not-found message.
        val dUDate = mData.mDUDate
        if (dUDate == null || !dUDate.isDateValid) {
            mText.text = if (mData.mfTableNotExists) "Tabulka tblClosure neexistuje" else "Datum poslední závěrky nenalezeno"
        } else {
            val dateTime = dUDate.dateFormat + " " + dUDate.timeFormat
            mText.text = "Datum poslední uzávěrky: " + dateTime
        }
    }

    /**
     * A new PrintCtl is built on each call. In eKasa mode the command is padded with 4 spaces and
     * followed by an extra escape sequence; otherwise it is padded with 64 spaces. Success is
     * recorded as DU, the type that DATA reads the last date from.
     */
    fun doDeadline() {
        PrintCtl(appCompatActivity, PrintChannel.getChannels(appCompatActivity, true)).also {
            // the third callback argument carries the print error, null on success
            if (mfeKasa) {
                it.print(Str.repeat(" ", 4) + "\u001bd\u001be\r\n",
                    OnPrintComplete { _, _, error -> askIfPrintedAndInsertRecord("DU", error)})
            } else {
                it.print(Str.repeat(" ", 64) + "\u001bd\r\n",
                    OnPrintComplete { _, _, error -> askIfPrintedAndInsertRecord("DU", error)})
            }
        }

    }

    /**
     * Follows the same pattern as doDeadline with a different command letter, and success is
     * recorded as PU.
     */
    fun doContinuousDeadline() {
        PrintCtl(appCompatActivity, PrintChannel.getChannels(appCompatActivity, true)).also {
            if (mfeKasa) {
                it.print(Str.repeat(" ", 4) + "\u001bx\u001be\r\n",
                    OnPrintComplete { _, _, error -> askIfPrintedAndInsertRecord("PU", error)})
            } else {
                it.print(Str.repeat(" ", 64) + "\u001bx\r\n",
                    OnPrintComplete { _, _, error -> askIfPrintedAndInsertRecord("PU", error)})
            }
        }
    }

    /**
     * Has no eKasa variant: in that mode only a toast appears and nothing prints, although a
     * PrintCtl is still built. Otherwise success is recorded as KU.
     */
    fun doPrintLastDeadline() {
        PrintCtl(appCompatActivity, PrintChannel.getChannels(appCompatActivity, true)).also {
            if (mfeKasa) {
                Toast.makeText(appCompatActivity, "Tato funkce u eKasy není podporována", Toast.LENGTH_LONG).show()
            } else {
                it.print(Str.repeat(" ", 64) + "\u001bD\r\n",
                    OnPrintComplete { _, _, error -> askIfPrintedAndInsertRecord("KU", error)})
            }
        }
    }

    /**
     * Uses the same two-variant pattern, and success is recorded as KD.
     */
    fun doPrintLastReceipt() {
        PrintCtl(appCompatActivity, PrintChannel.getChannels(appCompatActivity, true)).also {
            if (mfeKasa) {
                it.print(Str.repeat(" ", 4) + "\u001bc\u001be\r\n",
                    OnPrintComplete { _, _, error ->  askIfPrintedAndInsertRecord("KD", error)})
            } else {
                it.print(Str.repeat(" ", 64) + "\u001bc\r\n",
                    OnPrintComplete { _, _, error ->  askIfPrintedAndInsertRecord("KD", error)})
            }
        }
    }

    /**
     * Shared completion path. Even on a null error the user must confirm the slip before anything
     * is stored; a non-null error is only shown as a toast.
     */
    private fun askIfPrintedAndInsertRecord(type: String, error: String?) {
        if (error == null) {
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                .setTitle("Vytiskl se doklad správně?")
                .setNegativeButton("Ne", null)
                .setPositiveButton("Ano",
                    DialogInterface.OnClickListener { dialog, which ->
                        if (!mData.mfTableNotExists) {
                            DaoClosure.insertType(type)
                        }
                        reloadContent()
                    })
                .show()
        } else {
            Toast.makeText(appCompatActivity, error, Toast.LENGTH_LONG).show()
        }
    }
}
