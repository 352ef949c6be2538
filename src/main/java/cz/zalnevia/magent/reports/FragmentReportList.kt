/*
 * Shows a searchable list of report rows and, when a subclass supplies print traits, adds commands
 * to print, email or save those rows. The fragment names QC as its query controller class. QC
 * reads its table, query and search descriptor from the argument bundle. When the base controller
 * offers no DAO, QC falls back to a read-only DaoReport over that table. Each added command passes
 * the list data to handlePrint, whose callback gets a set and an all-selected flag and forwards
 * them to mPrintTraits.
 */
package cz.zalnevia.magent.reports

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.printnew.PrintTraits
import cz.zalnevia.magent.printnew.handlePrint
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState

open class FragmentReportList : FragmentListView<FragmentReportList.QC>() {
    companion object {
        /**
         * These are argument keys for callers that build the bundle. This class reads none of them
         * itself: QC reads the literal keys table, query and search instead.
         */
        const val ARGS_DateStart = "ARGS_DateStart"
        const val ARGS_DateEnd = "ARGS_DateEnd"

        const val ARGS_IDClient = "ARGS_IDClient"
        const val ARGS_Arg1 = "ARGS_Arg1"
        const val ARGS_Arg2 = "ARGS_Arg2"
        const val ARGS_Arg3 = "ARGS_Arg3"
        const val ARGS_Arg4 = "ARGS_Arg4"
        const val ARGS_Aid = "ARGS_Aid"
        const val ARGS_AidList = "ARGS_AidList"

        const val IDFormat = "IDFormat"

        const val IDBlock = "IDBlock"
    }

    class QC : MAQueryController<DaoLiveData>() {

        override lateinit var mTable: String
        override lateinit var mQuery: String
        override lateinit var mSearchByDescriptor: String

        /**
         * The three fields are assigned before super.initFromArgs is called, so they are set when
         * the base initialization continues. A lateinit property read before assignment throws.
         * Values for missing keys go through ifnull() rather than being stored directly.
         */
        override fun initFromArgs(args: Bundle) {
            mTable = args.getString("table").ifnull()
            mQuery = args.getString("query").ifnull()
            mSearchByDescriptor = args.getString("search").ifnull()

            super.initFromArgs(args)
        }

        /**
         * The base implementation does the work, and its task state is returned unchanged.
         */
        override suspend fun doInBackground(): MATaskState {
            MAgentApp.nop()
            return super.doInBackground()
        }

        // Falls back to a report DAO over the configured table
        override fun getDao(): DaoLiveData = super.getDao() ?: DaoReport(mTable)
    }

    class DaoReport(
            table: String
    ) : DaoLiveData(table) {
        /**
         * This field is private and never reassigned here, so isEditable is always false for any
         * DaoReport.
         */
        private var editable = false
        override val isEditable: Boolean get() = editable
    }

    /**
     * Subclasses override it. When it is null at view creation, the fragment shows only the
     * standard search commands.
     */
    open val mPrintTraits: PrintTraits? = null

    /**
     * The list starts with the standard search commands. onViewCreated registers further commands
     * through commands() only when mPrintTraits is non-null.
     */
    override var mCommands: IntArray? = stdCommandsSearch

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // mPrintTraits is checked once here, but the callbacks still use the safe call because the
        // open property is read again when the user picks a command. Email and save come in PDF
        // and HTML variants, which differ only in the eEmailKind passed. The email variants pass
        // null for their last two arguments.
        if (mPrintTraits != null) {
            // Each callback returns true once handlePrint has been called.
            commands(
                    Command("Tisk",
                            MenuItem.SHOW_AS_ACTION_ALWAYS,
                            R.drawable.printer_48, R.drawable.printer_48,
                            action = { _, _ ->
                                mData.handlePrint(
                                        this,
                                        { sset, allSelected ->
                                            mPrintTraits?.printDocument(
                                                    appCompatActivity,
                                                    sset,
                                                    allSelected
                                            )
                                        })
                                true
                            }),
                    Command(MAgentApp.CMD_EMAIL_AS_PDF, "Odeslat e-mailem jako PDF",
                            action = { _, _ ->
                                mData.handlePrint(
                                        this,
                                        { sset, allSelected ->
                                            mPrintTraits
                                                    ?.emailDocument(
                                                            appCompatActivity,
                                                            sset,
                                                            PrintTraits.eEmailKind.PDF,
                                                            allSelected,
                                                            null,
                                                            null
                                                    )
                                        })
                                true
                            }
                    ),
                    Command(MAgentApp.CMD_EMAIL_AS_HTML, "Odeslat e-mailem jako HTML",
                            action = { _, _ ->
                                mData.handlePrint(
                                        this,
                                        { sset, allSelected ->
                                            mPrintTraits?.emailDocument(appCompatActivity, sset, PrintTraits.eEmailKind.Html, allSelected, null, null)
                                        })
                                true
                            }
                    ),
                    Command(
                            MAgentApp.CMD_SAVE_TO_PDF,
                            "Uložit jako PDF",
                            action = { _, _ ->
                                mData.handlePrint(this,
                                        { sset, allSelected -> mPrintTraits?.saveDocument(appCompatActivity, sset, PrintTraits.eEmailKind.PDF, allSelected) })
                                true
                            }
                    ),
                    Command(
                            MAgentApp.CMD_SAVE_TO_HTML,
                            "Uložit jako HTML",
                            action = { _, _ ->
                                mData.handlePrint(this,
                                        { sset, allSelected -> mPrintTraits?.saveDocument(appCompatActivity, sset, PrintTraits.eEmailKind.Html, allSelected) })
                                true
                            }
                    )

            )
        }

        // This call runs after commands(), so the extra commands are registered before the base
        // class sets up the view.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * This names QC as the controller class for the list data, matching the type parameter given
     * to FragmentListView.
     */
    override var mDataClass: Class<QC>? = QC::class.java
}
