/*
 * Lists the rows of tblPaymentType in the shared list view and offers a one-off dialog for
 * choosing a payment type by its IDPaymentType. The nested QC controller holds the table name, the
 * search and order descriptors, and the SQL that builds the display columns _text0 to _text3. The
 * fragment points at QC and at FragmentPaymentType as its detail editor. selectPaymentType does
 * not use QC; it queries the table itself and reports the chosen id through a callback.
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.order.FragmentPaymentType
import cz.zalnevia.magent.projection
import cz.zalnevia.magent.sql.MAQueryController

import kotlin.math.min

class FragmentPaymentTypeList : FragmentListView<FragmentPaymentTypeList.QC>() {
    class QC: MAQueryController<DaoOrderType>() {
        override var mTable = "tblPaymentType"
        override var mSearchByDescriptor = "Název:pt.Name;ID:pt.IDPaymentType;Měna:pt.IDCurrency;"
        /**
         * Entries are separated by ';' and their parts by ':'; the Name entry also carries the
         * uppercased first letter of pt.Name as extra parts.
         */
        override val mOrderByDescriptor = "Název:pt.Name:pt.Name:upper(substr(pt.Name,1,1)):upper(substr(pt.Name,1,1));"+
            "ID:pt.IDPaymentType:pt.IDPaymentType:pt.IDPaymentType;Měna:pt.IDCurrency:pt.IDCurrency:pt.IDCurrency;"+
            "Pořadí:pt.Priority:pt.Priority:pt.Priority;"
        /**
         * For IDCurrency 'CZK' and Flags 'EC', _text1 becomes 'CZK EET Cash '; instr gives 0 for a
         * missing letter, so that case adds nothing, and a null currency adds an empty string.
         */
        override val mQuery = "select sqlite_rowid as _id,\n" +
            "Name as _text0,\n" +
            "coalesce(IDCurrency||' ','')||\n" +
            "case when instr(Flags,'E') then 'EET ' else '' end ||\n" +
            "case when instr(Flags,'C') then 'Cash ' else '' end||\n" +
            "case when instr(Flags,'F') then 'Fiscal' else '' end as _text1,\n" +
            "coalesce('ID: '||IDPaymentType,'') as _text2,\n" +
            "coalesce('Priorita: '||Priority,'')||coalesce(' Splatnost: '||DueDays,'') as _text3\n" +
            "from tblPaymentType pt"
    }
    override var mDataClass = QC::class.java
    override var mTitle = "Typy Plateb"
    override var mCtxDetailEditor: Class<*> = FragmentPaymentType::class.java
    override var mPersistentKey = "payment_type_list_position"
    /**
     * Every instance uses the same companion ModuleConfig, the one FragmentSettingModules also
     * lists.
     */
    init {
        settings = paymentTypeSettings
    }
    companion object {
        val paymentTypeSettings = ModuleConfig(FragmentPaymentTypeList::class.java)
        /**
         * ids and names share positions because both come from one query sorted by IDPaymentType,
         * so a checked row index maps straight to its id.
         */
        fun selectPaymentType(activity: AppCompatActivity, idPaymentTypeToPreselect: String?, block: (idPaymentType: String)->Unit) {
            val q = EntityQuery.from("tblPaymentType").orderBy("IDPaymentType").selectStringArrays("IDPaymentType", "Name")
            val ids = q.projection(0)
            val names = q.projection(1)
            val selectedPosition: Int
            if (idPaymentTypeToPreselect != null)
                // indexOf gives -1 for an unknown id, which leaves no row checked.
                selectedPosition = ids.indexOf(idPaymentTypeToPreselect)
            else
                selectedPosition = min(ids.size - 1, FragmentOrderListSettings.lastPaymentTypeSelected)
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Vyberte typ platby")
                    .setSingleChoiceItems(names.toTypedArray(), selectedPosition, null)
                    .setCancelable(false)
                    .setNegativeButton("Zrušit", null)
                    .setPositiveButton("Vybrat") { dialog, _ ->
                        val pos = (dialog as AlertDialog).listView.checkedItemPosition
                        // The position is saved before the null check, so a -1 from an unchecked
                        // list is saved as well.
                        FragmentOrderListSettings.lastPaymentTypeSelected = pos
                        // nothing is checked when the preselected id was not found
                        block.invoke(ids.getOrNull(pos) ?: return@setPositiveButton)
                    }.create().show()
        }
    }
}
