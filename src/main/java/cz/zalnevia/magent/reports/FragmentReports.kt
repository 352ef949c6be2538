/*
 * Builds the reports icon menu from three entries: consumptions, document closure and receivables.
 * Each entry pairs an icon and a label with the config exposed by that report's companion object.
 */
package cz.zalnevia.magent.reports

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.fragment.FragmentIconMenu
import cz.zalnevia.magent.fragment.FragmentListIconBase

class FragmentReports : FragmentIconMenu(arrayOf(
    FragmentListIconBase.Module(R.drawable.research, "Odběry", FragmentConsumptions.consumptionsConfig),
    FragmentListIconBase.Module(R.drawable.research, "Soupiska dokladů",
        FragmentClosure.closureConfig),
    FragmentListIconBase.Module(R.drawable.receivable,"Pohledávky",
        FragmentReportReceivables.receivablesConfig)
)) {

    override var mTitle: String? = "Reporty"

    //*********************************************************************************************
    companion object {

        val reportsConfig = ModuleConfig(FragmentReports::class.java,
            "Forms\\main_frame\\FormAccess2")
    }
}
