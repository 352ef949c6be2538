/*
 * Lists payment types and offers selectPaymentType, a modal single-choice dialog that passes the
 * chosen IDPaymentType to a callback. The dialog loads IDs and names ordered by IDPaymentType. It
 * preselects either a given ID or the last index remembered in FragmentOrderSettings, and stores
 * the checked index back on confirm. The list fragment takes its module config in init and opens
 * FragmentPaymentType to edit rows, while QC supplies the list SQL with its sort and search
 * descriptors.
 */
package cz.zalnevia.magent.order

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.projectionArrayListNullable
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.sql.MAQueryController
import kotlin.math.min

class FragmentPaymentTypeList : FragmentListView<FragmentPaymentTypeList.QC>() {

	companion object {

        val paymentTypeSettings = ModuleConfig(FragmentPaymentTypeList::class.java)

        fun selectPaymentType(activity: AppCompatActivity, idPaymentTypeToPreselect: String?, block: (String?) -> Unit) {
            val resultSet = EntityQuery.from("tblPaymentType").orderBy("IDPaymentType")
                .selectStringArrays("IDPaymentType", "Name")
            // With no payment types the callback gets null right away and no dialog is shown.
            if (resultSet.size <= 0) {
                block(null)
                return
            }
            val ids = resultSet.projectionArrayListNullable(0)
            val descs = resultSet.projectionArrayListNullable(1)

            // Example with ids [A, B, C]: preselect "B" gives 1 and an unknown ID gives -1
            // (nothing checked); with no preselect, a stored 5 gives min(2, 5) = 2 and a stored -1
            // stays -1.
            val prevSelected =
                if (idPaymentTypeToPreselect!=null) ids.indexOf(idPaymentTypeToPreselect)
                else min(ids.size - 1, FragmentOrderSettings.lastPaymentTypeSelected)

            // Back and outside touches cannot close the dialog, and "Zrušit" dismisses it without
            // calling block, so the callback runs only on "Vybrat" with a valid row.
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                .setTitle("Vyberte typ platby")
                .setSingleChoiceItems(descs.toTypedArray(), prevSelected, null)
                .setCancelable(false)
                .setNegativeButton("Zrušit", null)
                .setPositiveButton("Vybrat") { di, _ ->
                    val checked = (di as AlertDialog).listView.checkedItemPosition
                    // A position is stored, not an ID, so it only makes sense against this query's
                    // IDPaymentType ordering. A -1 is stored when nothing is checked.
                    FragmentOrderSettings.lastPaymentTypeSelected = checked
                    // no item may be checked (-1) or the stored index may be out of range
                    val idPaymentType = ids.getOrNull(checked)
                    if (idPaymentType != null) {
                        block.invoke(idPaymentType)
                    }
                }
                .create().show()
        }
    }

	init {
		// Runs at construction, so settings is set before any lifecycle callback of the base list
		// reads it.
		settings = paymentTypeSettings
    }

	override var mDataClass            = QC::class.java
	override var mCtxDetailEditor: Class<*>? = FragmentPaymentType::class.java
	override var mPersistentKey: String? = "payment_type_list_position"
	override var mTitle: String?		   = "Typy Plateb"

    class QC : MAQueryController<DaoOrderType>() {
	    override var mTable                   = "tblPaymentType"
	    /**
	     * _text1 joins the currency with flag labels. Example: IDCurrency "CZK" and Flags "CE"
	     * give "CZK EET Cash ". A null currency adds nothing, and instr returning 0 skips that
	     * label.
	     */
	    override val mQuery			: String  = """
            select sqlite_rowid as _id,
            Name as _text0,
            coalesce(IDCurrency||' ','')||
            case when instr(Flags,'E') then 'EET ' else '' end ||
            case when instr(Flags,'C') then 'Cash ' else '' end||
            case when instr(Flags,'F') then 'Fiscal' else '' end as _text1,
            coalesce('ID: '||IDPaymentType,'') as _text2,
            coalesce('Priorita: '||Priority,'')||coalesce(' Splatnost: '||DueDays,'') as _text3
            from tblPaymentType pt""".trimIndent()
	    override val mOrderByDescriptor            = "Název:pt.Name:pt.Name:upper(substr(pt.Name,1,1)):upper(substr(pt.Name,1,1));ID:pt.IDPaymentType:pt.IDPaymentType:pt.IDPaymentType;Měna:pt.IDCurrency:pt.IDCurrency:pt.IDCurrency;Pořadí:pt.Priority:pt.Priority:pt.Priority;"
        override var mSearchByDescriptor           = "Název:pt.Name;ID:pt.IDPaymentType;Měna:pt.IDCurrency;"
    }
}
