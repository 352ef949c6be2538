/*
 * Shows every payment-type ID from tblPaymentType, sorted by ID, in a modal single-choice dialog
 * and passes the confirmed ID to the callback. There is no filtering. Preselection works as for
 * order types: the given ID's position, or else the index in Opts.lastPaymentTypeSelected clamped
 * to the list. Confirming stores the chosen index there.
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.EntityQuery
import kotlin.math.min

class FragmentPaymentListNew {
    companion object {
        fun selectPaymentType(activity: AppCompatActivity, idPaymentTypeToPreselect:String?, block: (idPaymentType:String)->Unit ) {
            val listPaymentType = EntityQuery.from("tblPaymentType").orderBy("IDPaymentType").selectStringList("IDPaymentType")
            // For example, with 4 payment types and a stored index of 1, min(3, 1) preselects
            // index 1. A preselect ID not in the list yields -1, which leaves nothing checked.
            val iLastSelected = if ( idPaymentTypeToPreselect != null ) listPaymentType.indexOf(idPaymentTypeToPreselect) else min(listPaymentType.size - 1,Opts.lastPaymentTypeSelected)

            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Vyberte typ platby")
                    .setSingleChoiceItems( listPaymentType.toTypedArray(), iLastSelected,null)
                    .setCancelable(false)
                    .setNegativeButton("Zrušit",null)
                    .setPositiveButton("Vybrat", { dialog, _ ->
                        val iSelectedPT = (dialog as AlertDialog).listView.checkedItemPosition
                        // The range check rejects -1 (nothing checked) and any position outside
                        // the list, so the lookup below cannot go out of bounds.
                        if ( iSelectedPT !in listPaymentType.indices ) return@setPositiveButton
                        Opts.lastPaymentTypeSelected = iSelectedPT
                        val idPaymentType = listPaymentType[iSelectedPT]
                        block.invoke(idPaymentType)
                    })
                    .create().show()
        }
    }
}
