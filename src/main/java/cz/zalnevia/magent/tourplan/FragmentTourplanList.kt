/*
 * Lists the rows of tblVisitPlan through the query controller QC, which supplies the SQL, the
 * search and sort descriptors and the DAO class that the FragmentListView base works with. For
 * text slots 2 and 3, getText builds the text from the RPattern, Start and ROptions columns
 * through DaoVisitPlan. The companion offers a picker that opens this list and hands the chosen
 * ARGS_IDVisitPlan to a callback.
 */
package cz.zalnevia.magent.tourplan

import android.content.Intent
import android.database.Cursor

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.getString
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.SQLiteDateTime

class FragmentTourplanList: FragmentListView<FragmentTourplanList.QC>() {

    companion object {

        fun selectTourplan(appCompatActivity: AppCompatActivity, onResult: (String)->Unit) {
            // The result code is ignored, and onResult runs only when the returned intent exists
            // and carries a non-null ARGS_IDVisitPlan extra.
            FragmentRecyclerView.startPicker(appCompatActivity, FragmentTourplanList::class.java, "Vyberte Okruh", "ARGS_IDVisitPlan", "tourplan_select_picker", null, null) { _: Int, data: Intent? ->
                data?.getStringExtra("ARGS_IDVisitPlan")?.let{ IDVisitPlan -> onResult(IDVisitPlan) }
            }
        }

    }

    override var mPersistentKey: String? = "fragment_tourplan_list"
    override var mDataClass: Class<QC>? = QC::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentTourplanDetail::class.java

    class QC : MAQueryController<DaoLiveData>() {

        override var mTable = "tblVisitPlan"
        /**
         * Length is the text of ROptions before its first ';'. Position is the text between the
         * first and second ';', or all the text after the first ';' when there is no second one.
         * For example, "2;3;x" gives Length "2" and Position "3", and "2;3" gives Position "3".
         */
        override val mQuery: String = """with cteVisitPlan as (select sqlite_rowid as _id, ROWID as ARGS_IDVisitPlan,
Name,
RPattern,
ROptions,
Start,
case RPattern when 'D' then 'Denně' when 'W' then 'Týdně' when 'M' then 'Měsíčně' when 'O' then 'Měsíčně v týdnech' else 'Neopakovat' end as RecurrenceName,
substr(ROptions, 1, instr(ROptions, ';') - 1) as Length
,CASE WHEN instr(substr(ROptions, instr(ROptions, ';') + 1), ';') > 0
       THEN substr( ROptions, instr(ROptions, ';') + 1, instr(substr(ROptions, instr(ROptions, ';') + 1), ';') - 1 )
       ELSE substr(ROptions, instr(ROptions, ';') + 1)
END as Position
,Name as _text0,
Description as _text1,
''as _text2,
'' as _text3
from tblVisitPlan)
select * from cteVisitPlan"""

        /**
         * Each entry separated by ';' pairs a shown label with the column searched, so
         * RecurrenceName can be searched even though it is computed in the query.
         */
        override val mSearchByDescriptor = "Název:Name;Typ:RecurrenceName;Popis:_text1"
        /**
         * Length is sorted as cast(Length as Integer), so "10" sorts after "9" rather than before
         * it; \$ keeps Kotlin from interpolating the $MONTHYEARFMT$ marker.
         */
        override val mOrderByDescriptor = "Název:Name:upper(substr(Name,1,1)):upper(substr(Name,1,1)):asc;Typ Opakování:RecurrenceName:RecurrenceName:RecurrenceName;Délka:cast(Length as Integer):Length:Length;Začátek:Start:strftime('%Y.%m',Start):strftime(\$MONTHYEARFMT\$,Start);"

        override val mDaoClass = DaoVisitPlan::class.java
    }

    /**
     * Slots 2 and 3 are computed from the cursor here, and every other index falls through to the
     * base implementation.
     */
    override fun getText(cursor: Cursor, index: Int): String {
        when(index) {
            2 -> {
                val pattern = cursor.getString("RPattern")
                val type = DaoVisitPlan.getTypeDescription(pattern).first
                val startTime = cursor.getString("Start")
                // The start date is appended only when Start is set and the pattern is neither
                // null nor "N", for example "<type> od <formatted start>"; otherwise only the type
                // text is returned.
                return if (startTime != null && pattern != null &&  pattern != "N")
                    "$type od ${SQLiteDateTime(startTime).dateFormat}"
                else type
            }
            3 -> return DaoVisitPlan.getRecurrenceDescription(cursor.getString("RPattern"), cursor.getString("ROptions"))
        }
        return super.getText(cursor, index)
    }

}
