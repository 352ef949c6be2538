/*
 * Shows the products of one price list and lets the user add or remove products from it in a
 * checkable mode. QC builds the query by joining products to tblPriceListDetail rows for the price
 * list in the ARGS_IDPriceList argument, and the kind of join depends on the check state. getText
 * and bindTo fill each row from that cursor. When a product is checked or unchecked,
 * onCheckedItemChanged inserts or deletes its detail row. Tapping a row opens FragmentPriceDetail,
 * and the commands in init toggle images and open the settings.
 */
package cz.zalnevia.magent.price

import android.database.Cursor
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import cz.zalnevia.magent.R
import cz.zalnevia.magent.get
import cz.zalnevia.magent.getDouble
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentDetailPicture
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.argsIDProduct
import cz.zalnevia.magent.product.FragmentProductDetail
import cz.zalnevia.magent.product.FragmentProductListBase
import cz.zalnevia.magent.product.FragmentProductSelect
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MAQueryController3StateActionMode
import cz.zalnevia.magent.vat.DaoVat
import cz.zalnevia.magent.vat.getPriceText

class FragmentPriceListPrices : FragmentListView<FragmentPriceListPrices.QC>() {
    override var mCommands: IntArray? = stdCommandsSearchLabelsNewDelete
    override var mPersistentKey: String? = "price_list_products"
    override var mDataClass: Class<QC>? = QC::class.java
    override var meEditMode = FragmentData.eEditMode.NEVER

    override var mCtxAppendEditor: Class<*>? = FragmentProductSelect::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentPriceDetail::class.java

    protected override var mRowLayoutRes = R.layout.product_list_item_constr_barrier
    /**
     * The row layout has nine text slots; getText answers indexes 0, 1, 3 and 4 itself and sends
     * every other index to FragmentPriceListSettings.getGroupName.
     */
    init { mRowLayoutTexts = 9 }

    override var mFormOptionsKey: String? = "PriceListOptions;Forms\\form_price_list\\Options"

    /**
     * Index 3 is null when displayItem is off, so that slot gets no batch text.
     */
    override fun getText(cursor: Cursor, index: Int) = ifnull(when (index) {
        0 -> cursor["Name"]
        1 -> "ID: ${cursor["ARGS_IDProduct"]}"
        3 -> if (FragmentPriceListSettings.displayItem) "Šarže: ${ifnull(cursor[DaoPriceListDetail.IDItem])}" else null
        // IDVAT comes from the query's coalesce, so a VAT set on the price list row wins over the
        // product's own VAT.
        4 -> DaoVat.forId(cursor.getString(DaoPriceListDetail.IDVAT)).getPriceText(
                null, cursor.getDouble(DaoPriceListDetail.PriceUnit), false, null)
        else -> FragmentPriceListSettings.getGroupName(cursor, index)
    })

    /**
     * The drawable is cleared before the async bind so a recycled holder does not briefly show the
     * previous row's picture. When images are off the view is GONE rather than empty.
     */
    protected override fun bindTo(viewHolder: FragmentListView<QC>.ListViewHolder, cursor: Cursor) {
        viewHolder.mImage?.run {
            if (FragmentPriceListSettings.displayImage) {
                setImageDrawable(null)
                viewHolder.bindHelperAsync(cursor, FragmentProductListBase.image_descriptor, this)
                visibility = View.VISIBLE
            } else
                visibility = View.GONE
        }
    }

    /**
     * A tap on the image opens the product detail with its picture tab selected. Any other tap
     * goes to the base class, which uses mCtxDetailEditor.
     */
    override fun onItemClick(viewHolder: FragmentRecyclerView<QC>.RecyclerViewHolder, view: View) {
        if (view.id == R.id.img) {
            mData.mCursor?.run {
                // The shared cursor is moved to this holder's row first; if that position no
                // longer exists, the tap is ignored.
                if (moveToPosition(viewHolder.mPosition).not()) return
                val sqlId = getLong("sqlid_product")
                // sqlid_product is the product rowid from mQuery; a null value means there is
                // nothing to open.
                if (isnull(sqlId).not())
                    ActivityFragmentHost.startActivity(appCompatActivity,
                            FragmentProductDetail::class.java,
                            FragmentViewPager.getArgsAndSelectTab(sqlId!!, FragmentDetailPicture::class.java))
            }
        } else
            super.onItemClick(viewHolder, view)
    }

    /**
     * A negative position starts check mode instead of opening an editor, so adding products goes
     * through checking rows.
     */
    override fun onItemSelect(position: Int, args: Bundle?, editor: Class<*>?): Boolean = if (position < 0) {
        startCheckMode(null, false)
        true
    } else
        super.onItemSelect(position, args, editor)

    //region Detail
    class FragmentPriceDetail : FragmentDetailLayout<FragmentPriceDetail.DS>(
            "editro:ID:IDProduct" +
            ";editro:Název:product.Name" +
            ";editf:Cena:PriceUnit" +
            ";check:Včetně DPH:InclVAT;") {

        // The constructor descriptor shows the ID and name as editro fields, the unit price as
        // editf, and InclVAT as a check box. Leaving edit mode closes the detail.
        override var closeOnExitEditMode = true
        override var mTitle: String? = "Detail ceny"
        override var mDataClass: Class<DS>? = DS::class.java

        override var mFormOptionsKey: String? = "PriceListOptions;Forms\\form_price_list\\Options"

        // Binds the detail form to a single tblPriceListDetail row through DaoPriceListDetail.
        class DS : MADataSet<DaoPriceListDetail>() {
            override var mTable = "tblPriceListDetail"
            override val mDaoClass = DaoPriceListDetail::class.java
        }
    }
    //endregion

    class QC : MAQueryController3StateActionMode<DaoPriceListDetail>() {
        override val mDaoClass = DaoPriceListDetail::class.java

        override var mTable = "tblPriceListDetail"
        /**
         * Entries are label:column pairs separated by semicolons, and each column uses the d and p
         * aliases of mQuery.
         */
        override var mSearchByDescriptor =
                "IDProduktu:d.IDProduct" +
                ";EAN kód:p.Code" +
                ";Název:p.Name" +
                ";Zkratka:p.NickName" +
                ";Poznámka:p.Comment"

        /**
         * The !! throws if the fragment was opened without ARGS_IDPriceList.
         */
        val argsIdPriceList: String get() = mArgs.getString("ARGS_IDPriceList")!!

        /**
         * Resolved once per controller. If no price list matches, it stays null and check changes
         * are ignored.
         */
        val priceList : DaoPriceList? by lazy { DaoPriceList.forIdPriceList(argsIdPriceList) }

        /**
         * _id is the product rowid, so checks are keyed by product. _check is 1 only when a detail
         * row joined. Each group name walks up to three parents through IDParent. For example, g1
         * "Nuts" with parent "Food" and no grandparent gives '' || '' || 'Food/' || 'Nuts' =
         * "Food/Nuts". If the group row is missing, the raw p.Group1 value is used.
         */
        override val mQuery: String
            get() = "select p.sqlite_rowid as _id, d.sqlite_rowid as _id_detail, IDItem, PriceUnit, p.Picture, p.sqlite_rowid as sqlid_product," +
                "\np.IDProduct as ARGS_IDProduct, cast(p.IDProduct as Integer) as IDProductNr," +
                "\ncase when d.IDPriceList is null then 0 else 1 end as _check," +
                "\np.Name as Name, coalesce(d.IDVAT,p.IDVAT) as IDVAT," +
                "\ncoalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) as Group1Name," +
                "\ncoalesce(pppg2.name||'/','') || coalesce(ppg2.name||'/','') || coalesce(pg2.name||'/','') || coalesce(g2.Name,p.Group2) as Group2Name," +
                "\ncoalesce(pppg3.name||'/','') || coalesce(ppg3.name||'/','') || coalesce(pg3.name||'/','') || coalesce(g3.Name,p.Group3) as Group3Name," +
                "\ncoalesce(pppg4.name||'/','') || coalesce(ppg4.name||'/','') || coalesce(pg4.name||'/','') || coalesce(g4.Name,p.Group4) as Group4Name" +
                "\nfrom tblProduct p\n" +
                EntityQuery.innerIf(meCheckableState == MAQueryController.eCheckableState.INACTIVE) +
                "join tblPriceListDetail d on d.IDProduct = p.IDProduct" +
                " and d.IDPriceList=\$ARGS_IDPriceList\$ " +
                "\nleft join tblProductGroup1 g1 on g1.IDGroup=p.Group1" +
                "\nleft join tblProductGroup1 pg1 on pg1.IDGroup=g1.IDParent" +
                "\nleft join tblProductGroup1 ppg1 on ppg1.IDGroup=pg1.IDParent" +
                "\nleft join tblProductGroup1 pppg1 on pppg1.IDGroup=ppg1.IDParent" +
                "\nleft join tblProductGroup2 g2 on g2.IDGroup=p.Group2" +
                "\nleft join tblProductGroup2 pg2 on pg2.IDGroup=g2.IDParent" +
                "\nleft join tblProductGroup2 ppg2 on ppg2.IDGroup=pg2.IDParent" +
                "\nleft join tblProductGroup2 pppg2 on pppg2.IDGroup=ppg2.IDParent" +
                "\nleft join tblProductGroup3 g3 on g3.IDGroup=p.Group3" +
                "\nleft join tblProductGroup3 pg3 on pg3.IDGroup=g3.IDParent" +
                "\nleft join tblProductGroup3 ppg3 on ppg3.IDGroup=pg3.IDParent" +
                "\nleft join tblProductGroup3 pppg3 on pppg3.IDGroup=ppg3.IDParent" +
                "\nleft join tblProductGroup4 g4 on g4.IDGroup=p.Group4" +
                "\nleft join tblProductGroup4 pg4 on pg4.IDGroup=g4.IDParent" +
                "\nleft join tblProductGroup4 ppg4 on ppg4.IDGroup=pg4.IDParent" +
                "\nleft join tblProductGroup4 pppg4 on pppg4.IDGroup=ppg4.IDParent"

        /**
         * With fNumericIDProduct set, sorting uses the integer cast IDProductNr, so "9" comes
         * before "10". Text sorting on p.IDProduct puts "10" first.
         */
        override val mOrderByDescriptor: String
            get() = ("Název:Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
                    if (ActivitySettings.PreferenceFragmentApp.fNumericIDProduct)
                        "ID Produktu:IDProductNr,Name:IDProductNr:IDProductNr:::noDefaultGroup;"
                    else
                        "ID Produktu:p.IDProduct,Name:p.IDProduct:p.IDProduct:::noDefaultGroup;") +
                    "Skupina 1:Group1Name,Name:Group1Name:Group1Name::inner;" +
                    "Skupina 2:Group2Name,Name:Group2Name:Group2Name::inner;" +
                    "Skupina 3:Group3Name,Name:Group3Name:Group3Name::inner;" +
                    "Skupina 4:Group4Name,Name:Group4Name:Group4Name::inner;"

        /**
         * A check creates a detail row only when none exists yet, so rechecking never duplicates a
         * row. The price comes from the price list's getPrice for the product. If getPrice returns
         * null, nothing is inserted. An uncheck deletes the row if there is one. Nothing happens
         * without both a price list and an argsIDProduct in args.
         */
        override fun onCheckedItemChanged(sqlid: Long, state: MAQueryController.CheckedState, args: Bundle?, more: Boolean) {
            // The lazy property is copied to a local val so the null check below smart-casts it.
            val priceList = priceList
            val argsIDProduct = args?.argsIDProduct

            if (priceList != null && argsIDProduct != null) {
                DaoPriceListDetail.forIDPriceListIDProduct(priceList.mIDPriceList, argsIDProduct).run {
                    if (state.checked) {
                        if (this == null) {
                            val price = priceList.getPrice(null, null, DaoProduct.forIdProduct(argsIDProduct), null, null, null)
                            if (price != null) {
                                val detail = DaoPriceListDetail()
                                detail.mIDPriceList = priceList.mIDPriceList
                                detail.mIDProduct = argsIDProduct
                                // price.price carries the unit price as first and the VAT
                                // inclusion flag as second.
                                detail.mPriceUnit = price.price.first
                                detail.mInclVAT = price.price.second
                                detail.mIDVAT = price.mIDVat
                                detail.insert()
                            }
                        }
                    } else
                        this?.delete()
                }
            }
        }
    }

    /**
     * Command 105's prepare keeps its checkmark in step with displayImage. Its action passes that
     * property to toddle and then notifies the visible items, so bindTo runs again and shows or
     * hides the images. The settings command opens FragmentPriceListSettings, whose values getText
     * and bindTo read.
     */
    init {
        commands(CommandCheckable(105, "Obrázky", MenuItem.SHOW_AS_ACTION_NEVER,
                prepare = { item -> item.isChecked = FragmentPriceListSettings.displayImage
                },
                action = { _, _ ->
                    toddle(FragmentPriceListSettings::displayImage)
                    notifyVisibleItemsChanged()
                    true
                }),
                Command(MAgentApp.CMD_SETTINGS,"Nastavení...",
                action = { _, _ ->
                    ActivityFragmentHost.startActivity(appCompatActivity, FragmentPriceListSettings::class.java)
                    true
                })
        )
    }
}
