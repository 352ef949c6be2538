/*
 * Loads order-type IDs from tblOrderType, filtered by the client's address type and client type,
 * and shows them in a modal single-choice dialog that passes the confirmed ID to the callback. A
 * filter column matches when it is null or equal to the client's value, and each filter applies
 * only when that client value is non-null. The dialog preselects the given ID, or else the index
 * remembered in Opts.lastOrderTypeSelected. Confirming stores the chosen index there, so the next
 * call can start from it.
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.EntityQuery
import kotlin.math.min

class FragmentOrderTypeNew {
    companion object {
        /**
         * With a null daoClient, or one whose two values are both null, no condition is appended
         * to whereTerm.
         */
        fun selectOrderType(activity : AppCompatActivity, idOrderTypeToPreselect:String?, daoClient: DaoClient?, block: (idOrderType:String)->Unit ) {
            val mAddressType = daoClient?.mAddressType
            val mType = daoClient?.mType
            val whereTerm = StringBuilder(256)
            // quotes are doubled so the values stay SQL literals
            if ( mAddressType!= null) {
                whereTerm.append("(IDAddressType is null or IDAddressType='${mAddressType.replace("'", "''")}')")
                // The joiner has no spaces, but both conditions are in parentheses, so the result
                // reads "(...)and(...)".
                if ( mType!= null) whereTerm.append("and")
            }
            if ( mType!= null) {
                whereTerm.append("(IDClientType is null or IDClientType='${mType.replace("'", "''")}')")
            }

            // The list is sorted by IDOrderType, so the remembered index points into this
            // ordering.
            val listOrderType = EntityQuery.from("tblOrderType").where(whereTerm.toString()).orderBy("IDOrderType").selectStringList("IDOrderType")
            // A preselect ID that is missing from the list gives indexOf -1, so no item is
            // checked. Otherwise the remembered index is clamped: with 3 types and a stored 5,
            // min(2, 5) picks index 2. An empty list gives -1.
            val iLastSelected = if ( idOrderTypeToPreselect != null ) listOrderType.indexOf(idOrderTypeToPreselect) else min(listOrderType.size - 1,Opts.lastOrderTypeSelected)

            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Vyberte typ dokladu")
                    .setSingleChoiceItems( listOrderType.toTypedArray(), iLastSelected,null)
                    .setCancelable(false)
                    .setNegativeButton("Zrušit",null)
                    .setPositiveButton("Vybrat", { dialog, _ ->
                        val iSelectedOrderType = (dialog as AlertDialog).listView.checkedItemPosition
                        // With nothing checked, the position is -1: the dialog closes and block is
                        // not called.
                        if ( iSelectedOrderType < 0 ) return@setPositiveButton
                        // The index is saved before the callback, so it is remembered even if the
                        // callback throws.
                        Opts.lastOrderTypeSelected = iSelectedOrderType
                        val idOrderType = listOrderType[iSelectedOrderType]
                        block.invoke(idOrderType)
                    })
                    .create().show()
        }
    }
}
