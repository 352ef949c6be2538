/*
 * Shows a date picker that edits an SQLiteDateTime in place and passes button clicks on to an
 * optional listener. init must run before the dialog is created unless saved state supplies the
 * date, since mDate is lateinit; the date survives recreation as an ISO string. The picker counts
 * months from zero while mDate counts from one, so a stored month 3 opens at index 2, and picking
 * index 11 stores 12. With no title the theme stays 0; otherwise the app's light setting picks the
 * theme.
 */
package cz.zalnevia.magent.widget

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker

import androidx.fragment.app.DialogFragment

import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.sql.SQLiteDateTime

class DialogDatePickerFragment : DialogFragment() {

    lateinit var mDate: SQLiteDateTime
    lateinit var mListener: DialogInterface.OnClickListener
    var mTitle: String? = null

    fun init(date: SQLiteDateTime, listener: DialogInterface.OnClickListener) : DialogDatePickerFragment {
        mDate = date
        mListener = listener
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        savedInstanceState?.run {
            getString("DialogDatePickerFragment_date")?.also {
                mDate = SQLiteDateTime()
                mDate.valueOf(it)
            }
        }

        val themeId = when {
            mTitle == null -> 0
            MAgentApp.isThemeLight -> AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
            else -> AlertDialog.THEME_DEVICE_DEFAULT_DARK
        }

        val dp = object : DatePickerDialog(requireContext(), themeId,
            DatePickerDialog.OnDateSetListener { _: DatePicker?, year: Int, month: Int, dayOfMonth: Int ->
                mDate.mYear = year
                mDate.mMonth = month+1
                mDate.mDay = dayOfMonth
            },
            mDate.mYear,
            mDate.mMonth-1,
            mDate.mDay
        ) {
            override fun onClick(dialog: DialogInterface, which: Int) {
                super.onClick(dialog, which);
                // A fragment rebuilt from saved state never had init called, so mListener may be
                // unset; the check keeps the click from throwing.
                if (this@DialogDatePickerFragment::mListener.isInitialized) {
                    mListener.onClick(dialog, which)
                }
            }
        }
        mTitle?.run { dp.setTitle(this) }
        return dp
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("DialogDatePickerFragment_date", mDate.toISOString())
    }
}
