/*
 * Shows products as a searchable, sortable list and as a picker that returns a product ID. QC
 * supplies the SQL, search columns and sort/group options. bindTo and getText read row columns by
 * the aliases that query defines, so renaming an alias means changing the descriptor, bindTo and
 * getText together. Menu commands toggle thumbnails and open the list settings. Row text, prices
 * and group names follow the FragmentProductListSettings flags read at bind time.
 */
package cz.zalnevia.magent.product

import android.database.Cursor
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.fragment.FragmentDetailPicture
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValue
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.vat.DaoVat
import cz.zalnevia.magent.vat.getPriceText
import cz.zalnevia.magent.get
import cz.zalnevia.magent.getDouble
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull

open class FragmentProductListBase : FragmentListView<FragmentProductListBase.QC>() {
    companion object {
        /**
         * The descriptor names the columns Picture, ARGS_IDProduct and Code, so the QC query must
         * keep returning those aliases.
         */
        val image_descriptor = "thumbnail:Picture:ARGS_IDProduct:Code".prepareDescriptor()

        val useEanAsPictureName by GlobalSettingsPreferenceValue("UseEanAsPictureName", false)

        /**
         * The title falls back to "Vyberte produkt" when null. block runs only when the picker
         * result carries an ARGS_IDProduct extra, so a cancelled pick calls nothing.
         */
        fun selectProduct(activity: AppCompatActivity, title: String? = null, persistentKey: String? = null, block: (idProduct: String) -> Unit) {
            FragmentRecyclerView.startPicker(activity, FragmentProductListBase::class.java, ifnull(title, "Vyberte produkt"), "ARGS_IDProduct", arrayOf(persistentKey, "product_select_picker_position").ifnull(), null, null) { _, arg ->
                arg?.getStringExtra("ARGS_IDProduct")?.let { block(it) }
            }
        }
    }
    protected override var mRowLayoutRes = R.layout.product_list_item_constr_barrier
    /**
     * Nine text slots: getText handles indexes 0 to 4 itself and hands every higher index to
     * FragmentProductListSettings.getGroupName.
     */
    init { mRowLayoutTexts = 9 }
    override var mCommands: IntArray? = intArrayOf(*FragmentRecyclerViewBase.stdCommandsSearchLabelsNewDelete, MAgentApp.CMD_SCAN, 101)
    /**
     * The key is built from the shared productOptions prefix and the product list form path.
     */
    override var mFormOptionsKey: String? = "${productOptions};Forms\\form_product_list\\Options"
    override var mTitle: String? = "Produkty"
    override var mDataClass: Class<QC>? = cz.zalnevia.magent.product.FragmentProductListBase.QC::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentProductDetail::class.java

    init {
        commands(
                CommandCheckable(105, "Obrázky", MenuItem.SHOW_AS_ACTION_NEVER, prepare = { c: MenuItem -> c.setChecked(FragmentProductListSettings.displayImage) }) { _, _ ->
                    toddle(FragmentProductListSettings::displayImage)
                    // Rebinding every row lets bindTo pick up the new displayImage value at once.
                    notifyAllItemsChanged()
                    true
                },
                Command(MAgentApp.CMD_SETTINGS, "Nastavení...") { _, _ ->
                    ActivityFragmentHost.startActivity(getAppCompatActivity(this), FragmentProductListSettings::class.java)
                    true
                }
        )
    }

    class QC : MAQueryController<DaoLiveData>() {
        override var mTable: String = "tblProduct"
        /**
         * Each group column is built from up to three ancestor joins, giving a path such as
         * "ppg/pg/g" for a group with a parent and a grandparent. Levels above three ancestors are
         * dropped. A missing group row falls back to the raw p.GroupN value. The where clause
         * hides products whose DefOrder extension Data is 0, while products with no such row still
         * pass. The ${'$'} escapes put the literal token $AND_EXP$ into the text.
         */
        override val mQuery = """select p.sqlite_rowid as _id, p.IDProduct AS ARGS_IDProduct,p.Code, p.Name,
g1.Value AS Color1, g2.Value AS Color2, p.Flags, IDVAT,p.Picture,
p.PcsPerUnit as PcsPerUnit,
p.AddOrderPcs as AddOrderPcs,
p.EUPrice as EUPrice,
p.MinPrice as MinPrice,
coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) AS Group1Name,
coalesce(pppg2.name||'/','') || coalesce(ppg2.name||'/','') || coalesce(pg2.name||'/','') || coalesce(g2.Name,p.Group2) AS Group2Name,
coalesce(pppg3.name||'/','') || coalesce(ppg3.name||'/','') || coalesce(pg3.name||'/','') || coalesce(g3.Name,p.Group3) AS Group3Name,
coalesce(pppg4.name||'/','') || coalesce(ppg4.name||'/','') || coalesce(pg4.name||'/','') || coalesce(g4.Name,p.Group4) AS Group4Name 
from tblProduct p
left join extProduct e on p.IDProduct=e.RecordID and IDField='DefOrder'
left join tblProductGroup1 g1 on g1.IDGroup=p.Group1
left join tblProductGroup1 pg1 on pg1.IDGroup=g1.IDParent
left join tblProductGroup1 ppg1 on ppg1.IDGroup=pg1.IDParent
left join tblProductGroup1 pppg1 on pppg1.IDGroup=ppg1.IDParent
left join tblProductGroup2 g2 on g2.IDGroup=p.Group2
left join tblProductGroup2 pg2 ON pg2.IDGroup=g2.IDParent
left join tblProductGroup2 ppg2 ON ppg2.IDGroup=pg2.IDParent
left join tblProductGroup2 pppg2 ON pppg2.IDGroup=ppg2.IDParent
left join tblProductGroup3 g3 ON g3.IDGroup=p.Group3
left join tblProductGroup3 pg3 ON pg3.IDGroup=g3.IDParent
left join tblProductGroup3 ppg3 ON ppg3.IDGroup=pg3.IDParent
left join tblProductGroup3 pppg3 ON pppg3.IDGroup=ppg3.IDParent
left join tblProductGroup4 g4 ON g4.IDGroup=p.Group4
left join tblProductGroup4 pg4 ON pg4.IDGroup=g4.IDParent
left join tblProductGroup4 ppg4 ON ppg4.IDGroup=pg4.IDParent
left join tblProductGroup4 pppg4 ON pppg4.IDGroup=ppg4.IDParent
where (e.Data is null or e.Data<>0) ${'$'}AND_EXP${'$'}"""
        override val mAliasMap: Map<String?, String>? = mapOf("p" to "tblProduct")
        /**
         * Each entry is label:column, separated by semicolons, matching the aliases declared in
         * the query.
         */
        override val mSearchByDescriptor = "ID Produktu:p.IDProduct;Název:p.Name;Poznámka:p.Comment;Zkratka:p.NickName;EAN:p.Code"
        /**
         * By default rows sort by name, then ID, grouped under the upper-cased first letter. With
         * fNumericIDProduct the ID sort casts to Integer, so "9" comes before "10" rather than
         * after it. The setting is read when QC is created.
         */
        override val mOrderByDescriptor = "Název:p.Name,p.IDProduct:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;"+
                ("ID Produktu:cast(p.IDProduct as Integer),p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;".takeIf { ActivitySettings.PreferenceFragmentApp.fNumericIDProduct }
                        ?: "ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;") +
                "Skupina 1:Group1Name,Name:Group1Name:Group1Name::inner;" +
                "Skupina 2:Group2Name,Name:Group2Name:Group2Name::inner;" +
                "Skupina 3:Group3Name,Name:Group3Name:Group3Name::inner;" +
                "Skupina 4:Group4Name,Name:Group4Name:Group4Name::inner;"
    }

    protected override fun bindTo(viewHolder: ListViewHolder, cursor: Cursor) {
        viewHolder.mImage?.apply {
            if (FragmentProductListSettings.displayImage) {
                // Clearing first stops a recycled row from showing the previous product's picture
                // while the async load runs.
                setImageDrawable(null)
                viewHolder.bindHelperAsync(cursor, image_descriptor, this)
                visibility = View.VISIBLE
            } else
                visibility = View.GONE
        }
        // Colors the name line and the row layout from the current cursor row.
        DaoProduct.setViewColor(viewHolder.mTextViews[0], viewHolder.mLayout, cursor, false)
    }

    override fun onItemClick(viewHolder: RecyclerViewHolder, view: View) {
        // A tap on the thumbnail opens the product detail with the picture tab selected. Any other
        // tap uses the default handling.
        if (view.id == R.id.img)
            ActivityFragmentHost.startActivity(getAppCompatActivity(this), FragmentProductDetail::class.java, FragmentViewPager.getArgsAndSelectTab(viewHolder.mId, FragmentDetailPicture::class.java))
        else
            super.onItemClick(viewHolder, view)
    }

    /**
     * Both parts are optional. With both flags set, AddOrderPcs 6 and PcsPerUnit 12 give "Přidávat
     * po: 6 Balení: 12", numbers as formatted by formatNumberUI. The separating space is added
     * only when the add-order part exists. Non-breaking spaces keep each label with its number.
     */
    private fun getText2(cursor: Cursor): String? {
        val packagingText = if (FragmentProductListSettings.displayPackaging) "Balení:\u00a0" + Utils.formatNumberUI(cursor.getDouble("PcsPerUnit")) else null
        var addOrderText: String? = null
        if (FragmentProductListSettings.displayAddOrderPcs) {
            val pcs: Double? = cursor.getDouble("AddOrderPcs")
            if (!isnull(pcs)) {
                addOrderText = "Přidávat\u00a0po:\u00a0" + Utils.formatNumberUI(pcs)
            }
        }
        return addOrderText.ifnull() + (if (!isnull(addOrderText)) " " else "") + packagingText.ifnull()
    }

    override fun getText(cursor: Cursor, index: Int): String {
        val value = when (index) {
            0 -> cursor["Name"]
            // When fIdProductAsEan is set, the "ID:" line shows the Code column instead of the
            // product ID.
            1 -> "ID: ${cursor[if (ActivitySettings.PreferenceFragmentApp.fIdProductAsEan) "Code" else "ARGS_IDProduct"]}"
            2 -> getText2(cursor)
            3 -> if (FragmentProductListSettings.displayMinPrice)
                // The price is formatted through the VAT record for the row's IDVAT.
                DaoVat.forId(cursor.getString("IDVAT")).getPriceText("Minimální", cursor.getDouble("MinPrice"), false, null)
            else {
                null
            }
            4 -> if (FragmentProductListSettings.displayEUPrice)
                DaoVat.forId(cursor.getString("IDVAT")).getPriceText("Koncová", cursor.getDouble("EUPrice"), false, null)
            else {
                null
            }
            else -> FragmentProductListSettings.getGroupName(cursor, index)
        }
        // Slots that are switched off yield null, which passes through ifnull before being
        // returned.
        return value.ifnull()
    }

    override fun onScannerData(ean: String, type: String?) {
        // Scanned codes go to the shared product scan handler rather than filling the search.
        handleOnScannerDataForProduct(ean)
    }
}
