/*
 * Shows one client's monthly order totals as a bar chart. onCreateView inflates the layout and
 * keeps the chart view. onResume rebuilds the chart each time, using the client id from the
 * arguments and the sales-history length from the settings. setupBarChart queries orders grouped
 * by month, builds labels and bar values in matching order, and passes them to MPAndroidChart.
 */
package cz.zalnevia.magent.barchart

import android.content.ContentValues
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.argsIdClient

class FragmentBarChart: FragmentBase<MATask>() {

    override var mDataClass: Class<MATask>? = MATask::class.java

    private lateinit var barChart: BarChart

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.chart_monthly_sales, container, false)
        barChart = view.findViewById(R.id.barChart)
        return view
    }

    override fun onResume() {
        super.onResume()
        // The client id comes from the arguments; without one no client's sales are shown.
        setupBarChart(mArgs.argsIdClient,
            ActivitySettings.PreferenceFragmentApp.salesHistory)
    }

    private fun setupBarChart(idClient: String?, histCount: Int) {
        val client = DaoClient.forIdClient(idClient)
        val captionView = view?.findViewById<TextView>(R.id.textCaption)
        // Inside a tab the caption is hidden; otherwise it shows the client's full name.
        if (isInTab) {
            captionView?.visibility = View.GONE
        } else {
            captionView?.text = ifnull(client?.fullName)
            captionView?.visibility = View.VISIBLE

        }
        // Sums TotalDetail for each calendar month of the client's orders over the last histCount
        // months, oldest first. The year is reduced to two digits, so 2024 % 100 gives 24.
        // histCount is written into the SQL text, while idClient is bound as a parameter.
        val selectStmt = "select round(sum(TotalDetail)) as totals,strftime (\"%m\", IssueDate) as month, " +
                "strftime(\"%Y\",IssueDate)%100 as year from tblOrder\n" +
                "where IDClient = ? and IssueDate >= datetime('now', '-$histCount month')\n" +
                "group by strftime(\"%m\",IssueDate),strftime(\"%Y\",IssueDate) order by IssueDate asc"
        val rows = EntityQuery.selectContentValuesArrayList(selectStmt, idClient)

        // Fills keys 0 to histCount-1 with zero. Rows overwrite keys in order, and later keys stay
        // zero. For example, histCount 6 with 3 rows gives keys 0–2 as totals and 3–5 as zero.
        val aReportOfSales = mutableMapOf<Int, Float?>().apply { (0..<histCount).forEach { x -> set(x, 0f) } }
        val aXLabels = arrayListOf<String>().apply {
            val aMonths = listOf("Led", "Úno", "Bře", "Dub", "Kvě", "Čer", "Čvn", "Srp", "Zář", "Říj", "Lis", "Pro")
            rows.withIndex().forEach { (index, row) ->
                val value: Float? = row.getAsFloat("totals")
                val month: Int? = row.getAsInteger("month")
                val year: String? = row.getAsString("year")
                // month comes from %m and runs from 1 to 12, so month 3 with year 24 gives the
                // label "Bře/24".
                add("${aMonths[month!! - 1]}/$year")
                aReportOfSales[index] = value
            }
        }

        val entries = ArrayList<BarEntry>(aReportOfSales.size).apply {
            aReportOfSales.entries.withIndex().forEach { (index, element) ->
                add(BarEntry(index.toFloat(), element.value!!))
            }
        }

        val dataSet = BarDataSet(entries, "Prodej dle měsíců").apply {
            color = Color.BLUE
            valueTextSize = 17f
        }

        barChart.data = BarData(dataSet)

        barChart.xAxis.apply {
            // Each integer x position shows the label at that index, so zero-filled bars with no
            // matching row have no label.
            valueFormatter = IndexAxisValueFormatter(aXLabels)
            // A granularity of 1 keeps at most one label per bar position.
            granularity = 1f
            position = XAxis.XAxisPosition.BOTTOM
            setDrawGridLines(true)
        }

        // Starts the value axis at zero so bars are not cut off at the bottom.
        barChart.axisLeft.axisMinimum = 0f
        barChart.axisRight.isEnabled = false

        barChart.description.isEnabled = false
        barChart.setFitBars(true)
        // Redraws the chart with the new data and axis settings.
        barChart.invalidate()
    }

    companion object {
        val barChartConfig = ModuleConfig(FragmentBarChart::class.java, "Forms\\main_frame\\FormAccess13")
    }
}
