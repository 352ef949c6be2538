/*
 * Shows the product list, whose rows come from the nested query controller QC. The SQL produces
 * the display columns _text0 to _text3 and four group path columns, and the search and sort
 * choices are written as delimited descriptor strings. bindTo colours each row from the cursor,
 * and scanned barcodes are passed to the shared product scanner handler. The companion object
 * opens the same list as a picker, and selectProduct hands the chosen product ID to a callback.
 */
package cz.zalnevia.magent.product

import android.content.Intent
import android.database.Cursor

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.activity.ActivityResultReceiver
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerView
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerViewBase
import cz.zalnevia.magent.sql.MAQueryController

class FragmentProductListNew : FragmentListNew<FragmentProductListNew.QC>() {
    /**
     * The spread copies the shared standard command array into a new array and appends command 30
     * after it.
     */
    override var mCommands = intArrayOf(*FragmentRecyclerViewBase.stdCommandsSearchLabelsNewDelete, 30)
    override var mFormOptionsKey = "Forms\\form_product_list\\Options"
    override var mPersistentKey = "product_list_position"
    override var mTitle = "Produkty"
    override var mfItemContextMenu = true
    override var mDataClass = QC::class.java
    override var mCtxDetailEditor: Class<*> = FragmentProductDetailNew::class.java

    /**
     * Only the first text view and the row layout are coloured, from the row the cursor currently
     * points at.
     */
    override fun bindTo(viewHolder: ListViewHolder, cursor: Cursor) {
        DaoProduct.setViewColor(viewHolder.mTextViews[0], viewHolder.mLayout, cursor, false)
    }

    override fun onScannerData(ean: String, type: String?) {
        handleOnScannerDataForProduct(this, ean, type)
    }

    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblProduct"
        /**
         * Each group path climbs at most three parent levels. A missing ancestor turns its
         * name||'/' into NULL, and COALESCE then drops it, so a group "Nápoje" under parent
         * "Potraviny" gives "Potraviny/Nápoje". An unknown group falls back to the raw p.Group
         * code. Products whose DefOrder extension value is 0 are excluded, while products with no
         * such row are kept. _text1 and _text3 gain their extra lines only when PcsPerUnit or
         * EUPrice is not null. The \$ escapes keep $AND_EXP$ and $FormatMoneyN(...) as literal SQL
         * text rather than Kotlin templates.
         */
        override val mQuery: String = "select p.sqlite_rowid as _id,p.IDProduct as id, p.IDProduct AS _ARGS_IDProduct," +
                "p.Name,\n g1.Value AS Color1, g2.Value AS Color2, p.Flags, " +
                "COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') || COALESCE(pg1.name||'/','') || COALESCE(g1.Name,p.Group1) AS Group1Name, " +
                "COALESCE(pppg2.name||'/','') || COALESCE(ppg2.name||'/','') || COALESCE(pg2.name||'/','') || COALESCE(g2.Name,p.Group2) AS Group2Name, " +
                "COALESCE(pppg3.name||'/','') || COALESCE(ppg3.name||'/','') || COALESCE(pg3.name||'/','') || COALESCE(g3.Name,p.Group3) AS Group3Name, " +
                "COALESCE(pppg4.name||'/','') || COALESCE(ppg4.name||'/','') || COALESCE(pg4.name||'/','') || COALESCE(g4.Name,p.Group4) AS Group4Name, " +
                "p.Name as _text0," +
                "'ID: ' || p.IDProduct as _text2," +
                "COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') || COALESCE(pg1.name||'/','') || COALESCE(g1.Name,p.Group1) || COALESCE('\nVelikost balení ' || p.PcsPerUnit,'') as _text1,\n" +
                "EUPrice,\n" +
                "case when p.EUPrice is not null then 'Koncová cena: \$FormatMoneyN(EUPrice)' else '' end as _text3\n" +
                "from tblProduct p\n" +
                "left join extProduct e on p.IDProduct=e.RecordID and IDField='DefOrder'\n" +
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
                "WHERE (e.Data is null or e.Data<>0) \$AND_EXP\$"
        override val mAliasMap = mapOf("p" to "tblProduct")
        /**
         * Entries are separated by semicolons, and each pairs a visible label with the column
         * searched, using the p alias.
         */
        override val mSearchByDescriptor: String = "ID Produktu:p.IDProduct;Název:p.Name;Poznámka:p.Comment;Zkratka:p.NickName;EAN:p.Code"
        /**
         * The Cfg flag is read once, when the QC instance is built. With app_idproduct_numeric on,
         * IDs 2 and 10 sort as numbers (2 before 10); as text, '10' sorts before '2'.
         */
        override val mOrderByDescriptor: String = "Název:p.Name,p.IDProduct:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
                (if (Cfg.getBoolean("app_idproduct_numeric"))
                    "ID Produktu:cast(p.IDProduct as Integer),p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;"
                else
                    "ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;") +
                "Skupina 1:Group1Name,Name:Group1Name:Group1Name::inner;" +
                "Skupina 2:Group2Name,Name:Group2Name:Group2Name::inner;" +
                "Skupina 3:Group3Name,Name:Group3Name:Group3Name::inner;" +
                "Skupina 4:Group4Name,Name:Group4Name:Group4Name::inner;"
    }

    companion object {
        /**
         * The two nulls fill optional picker arguments, and the title is the prompt shown above
         * the list.
         */
        fun startPicker(activity: AppCompatActivity, persistentKey: String, receiverId: Int, receiver: ActivityResultReceiver) {
            FragmentRecyclerView.startPicker(FragmentProductListNew::class.java, "Vyberte produkt",
                    activity, receiverId, persistentKey, null, null, receiver
            )
        }

        /**
         * The receiver id 1 and key "product_select_picker" are fixed. The block runs only when
         * the result Intent exists and carries a non-null "id" extra, so a cancelled pick calls
         * nothing.
         */
        fun selectProduct(activity: AppCompatActivity, block: (idProduct: String) -> Unit) {
            startPicker(activity, "product_select_picker", 1, object : ActivityResultReceiver {
                override fun onResult(requestCode: Int, resultCode: Int, data: Intent?, activateFragment: () -> Unit) {
                    data?.getStringExtra("id")?.let { block(it) }
                }
            })
        }
    }
}
