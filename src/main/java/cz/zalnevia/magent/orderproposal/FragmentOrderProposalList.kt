/*
 * Shows the order-proposal rows of one client as a list and lets the user edit their quantities
 * through the product-selection screen. QC builds the SQL for the list and also serves as the
 * product-selection interface, reading and writing DaoOrderProposal rows by client and product.
 * The client ID comes from the "ARGS_IDClient" argument, read from mArgs. Each time the
 * global-items command is toggled, the flag on QC changes and the content is reloaded, so the
 * query is rebuilt with a different WHERE clause.
 */
package cz.zalnevia.magent.orderproposal

import android.text.InputType
import android.view.MenuItem
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.FragmentProductSelect
import cz.zalnevia.magent.sql.MAQueryController

/**
 * The list's data class is QC. Adding a row opens FragmentProductSelect and opening a row opens
 * FragmentOrderProposalDetail.
 */
class FragmentOrderProposalList : FragmentListView<FragmentOrderProposalList.QC>() {

    companion object {
        /**
         * Command IDs passed to Command and CommandCheckable in init.
         */
        const val	CMD_ADD_TO_ORDER	    = 100
        const val	CMD_SHOW_GLOBAL_ITEMS   = 101
    }

    override var	mCommands:IntArray?				= FragmentRecyclerViewBase.stdCommandsSearchNew
    override var	mDataClass:Class<QC>            = QC::class.java
    override var	mPersistentKey:String?          = "order_proposal_product_list"
    override var	mTitle:String?                  = "Návrh dokladu"
    override var	meEditMode:FragmentData.eEditMode = FragmentData.eEditMode.NEVER
    override var	mCtxAppendEditor: Class<*>?     = FragmentProductSelect::class.java
    override var	mCtxDetailEditor: Class<*>?     = FragmentOrderProposalDetail::class.java

    /**
     * Supplies the list query and answers the product selector's get and set calls. Both calls use
     * the client taken from mArgs.
     */
    class	QC : MAQueryController<DaoLiveData>(), FragmentProductSelect.ProductSelectInterface {
        /**
         * Read by mQuery each time it is built. When true, rows whose IDClient is null are listed
         * too.
         */
        var	mfShowGlobalItems = false

        override var	psiTitle:String?					= "Nastavte položky"
        override var	psiShowButtons:Boolean				= true
        /**
         * The number input allows a sign, so negative quantities can be entered.
         */
        override var	psiInputType:Int					= InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        override var	mTable:String						= "tblOrderProposal"
        /**
         * Pairs of label and column, split by ';', each pair written as label:column.
         */
        override val	mSearchByDescriptor:String			= "IDProduktu:p.IDProduct;EAN kód:p.Code;Název:p.Name;Zkratka:p.NickName;Poznámka:p.Comment"
        /**
         * The ${"$"} template puts a literal dollar sign in the string, so the SQL text holds the
         * placeholder $ARGS_IDClient$ rather than a Kotlin value.
         */
        override val	psiForeignTableJoin:String			= "join tblOrderProposal ext on ext.IDProduct=p.IDProduct AND ext.IDClient=${"$"}ARGS_IDClient${"$"}"
        /**
         * The getter runs on every read, so the WHERE clause always matches the current
         * mfShowGlobalItems. With the flag on, the clause reads "(IDClient is null OR
         * IDClient=$ARGS_IDClient$)", and with it off it reads "( IDClient=$ARGS_IDClient$)". Rows
         * without a client get colour '#FFA500'. Each group name joins up to three ancestor names
         * with '/' before the group's own name. For example, 5 pieces with Packaging 'ks', no
         * price and no discount give _text3 "5 ks".
         */
        override val	mQuery:String   get()               =
            "SELECT op.sqlite_rowid AS _id, op.IDProduct AS ARGS_IDProduct, op.UnitPrice,\n" +
                "CASE\n" +
                "\tWHEN op.IDClient is null THEN '#FFA500'\n" +
                "\tELSE NULL\n" +
                "END AS _color,\n" +
                "p.Name AS _text0,\n" +
                "coalesce(op.Comment,coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1)) AS _text1,\n" +
                "op.IDProduct AS _text2,\n" +
                "op.OrderPcs || coalesce(' '||p.Packaging,'') ||\n" +
                "\tCASE WHEN op.UnitPrice IS NOT NULL THEN ' @ ${"$"}FormatMoneyN(UnitPrice)' ELSE '' END ||\n" +
                "\tcoalesce(' -' || coalesce(di.Name,op.IDDiscount),'') AS _text3,\n" +
                "coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) AS Group1Name,\n" +
                "coalesce(pppg2.name||'/','') || coalesce(ppg2.name||'/','') || coalesce(pg2.name||'/','') || coalesce(g2.Name,p.Group2) AS Group2Name,\n" +
                "coalesce(pppg3.name||'/','') || coalesce(ppg3.name||'/','') || coalesce(pg3.name||'/','') || coalesce(g3.Name,p.Group3) AS Group3Name,\n" +
                "coalesce(pppg4.name||'/','') || coalesce(ppg4.name||'/','') || coalesce(pg4.name||'/','') || coalesce(g4.Name,p.Group4) AS Group4Name\n" +
                "FROM tblOrderProposal op\n" +
                "left JOIN tblProduct p ON op.IDProduct=p.IDProduct\n" +
                "left join tblProductGroup1 g1 on g1.IDGroup=p.Group1\n" +
                "left join tblProductGroup1 pg1 on pg1.IDGroup=g1.IDParent\n" +
                "left join tblProductGroup1 ppg1 on ppg1.IDGroup=pg1.IDParent\n" +
                "left join tblProductGroup1 pppg1 on pppg1.IDGroup=ppg1.IDParent\n" +
                "left join tblProductGroup2 g2 on g2.IDGroup=p.Group2\n" +
                "LEFT JOIN tblProductGroup2 pg2 ON pg2.IDGroup=g2.IDParent\n" +
                "LEFT JOIN tblProductGroup2 ppg2 ON ppg2.IDGroup=pg2.IDParent\n" +
                "LEFT JOIN tblProductGroup2 pppg2 ON pppg2.IDGroup=ppg2.IDParent\n" +
                "LEFT JOIN tblProductGroup3 g3 ON g3.IDGroup=p.Group3\n" +
                "LEFT JOIN tblProductGroup3 pg3 ON pg3.IDGroup=g3.IDParent\n" +
                "LEFT JOIN tblProductGroup3 ppg3 ON ppg3.IDGroup=pg3.IDParent\n" +
                "LEFT JOIN tblProductGroup3 pppg3 ON pppg3.IDGroup=ppg3.IDParent\n" +
                "LEFT JOIN tblProductGroup4 g4 ON g4.IDGroup=p.Group4\n" +
                "LEFT JOIN tblProductGroup4 pg4 ON pg4.IDGroup=g4.IDParent\n" +
                "LEFT JOIN tblProductGroup4 ppg4 ON ppg4.IDGroup=pg4.IDParent\n" +
                "LEFT JOIN tblProductGroup4 pppg4 ON pppg4.IDGroup=ppg4.IDParent\n" +
                "LEFT JOIN tblPriceList di ON di.IDPriceList=op.IDDiscount AND di.IDType='D'\n" +
                "WHERE " + (if(mfShowGlobalItems) "(IDClient is null OR " else "(") + " IDClient=${"$"}ARGS_IDClient${"$"}) ${"$"}FILTER${"$"} ${"$"}AND_EXP${"$"}"


        override fun psiSetValue(idProduct:String, value:Double) {
            // The client ID is read from mArgs once, so the lookup and the new row use the same
            // value.
            val idClient = idClient
            var od = DaoOrderProposal.forId(idClient, idProduct)

            // Only an existing row is deleted. When value.isnull() and no row exists, nothing
            // is written.
            if (value.isnull()) {
                od?.delete()
                return
            }

            // A new row is created only when the lookup found none.
            od = od ?: DaoOrderProposal(idClient, idProduct)

            od.mOrderPcs = value
            // Writes the row whether it already existed or was just created.
            od.replace()
        }


        /**
         * Returns 0.0 when no row exists, so a missing row and a zero quantity read the same.
         */
        override fun psiGetValue(idProduct:String):Double = DaoOrderProposal.forId(idClient, idProduct)?.mOrderPcs ?: 0.0

        /**
         * Null when the argument is absent.
         */
        val idClient:String?				get()	= mArgs.getString("ARGS_IDClient")

        /**
         * Returns an empty string when the product is not found or has no packaging.
         */
        override fun psiGetPcsUnit(idProduct:String):String = DaoProduct.forIdProduct(idProduct)?.mPackaging ?: ""

        /**
         * Each QC that is constructed overwrites ifc, so the most recently created instance is the
         * one that receives the selector's calls.
         */
        init {
            // Registrace tohoto ovladače jako rozhraní globálního modelu výběru produktů
            FragmentBase.globalViewModelProvider.get(FragmentProductSelect.ProductSelectViewModel::class.java).ifc = this
        }
    }

    init {
        // The checkable command's prepare sets the check mark from the flag. Its click passes the
        // property reference to toddle and then reloads, so mQuery is rebuilt.
        commands(Command(CMD_ADD_TO_ORDER, "Převzít vše do dokladu", MenuItem.SHOW_AS_ACTION_ALWAYS, R.drawable.ic_send_black_32dp, R.drawable.ic_send_white_32dp) { _, _ -> addToOrder(); true }
        ,	CommandCheckable(CMD_SHOW_GLOBAL_ITEMS, "Zobrazit globální položky", MenuItem.SHOW_AS_ACTION_NEVER, prepare = { item -> item.isChecked = mData.mfShowGlobalItems }) { _, _ -> toddle(mData::mfShowGlobalItems); reloadContent(null); true }
        )
    }


    /**
     * The two buttons differ only in the boolean they pass to createOrder: the positive button
     * passes false and the neutral button passes true. Cancel passes a null listener, so it only
     * closes the dialog.
     */
    fun	addToOrder() {
        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
            .setTitle("Převzít položky do dokladu")
            .setMessage("Tato funkce převezme položky z návrhu do dokladu")
            .setPositiveButton ("Převzít") { dlgif,i -> DaoOrderProposal.createOrder(appCompatActivity, mData.idClient, false) }
            .setNeutralButton  ("Převzít a vymazat návrh") { dlgif,i -> DaoOrderProposal.createOrder(appCompatActivity, mData.idClient,  true) }
            .setNegativeButton ("Zrušit", null)
            .create().show()
    }
}
