/*
 * Lists and edits the component rows of one product set: the tblProductSet rows whose IDSet equals
 * the ARGS_IDProduct argument. QC builds the list query, search and sort descriptors, and also
 * serves as the product-select interface. Its init puts it into the shared ProductSelectViewModel,
 * so FragmentProductSelect, the append editor, reads and writes per-product quantities through
 * psiGetValue and psiSetValue. FragmentDetail edits one row from a descriptor string bound to its
 * DS data set, fills the packaging picker from the linked product, and adds a command that opens
 * that product's own detail.
 */
package cz.zalnevia.magent.product

import android.text.InputType
import android.view.MenuItem
import androidx.lifecycle.LifecycleOwner
import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.projectionNN
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import kotlin.reflect.KProperty0

class FragmentProductRelated : FragmentListView<FragmentProductRelated.QC>() {
    class QC : MAQueryController<DaoProductSet>(), FragmentProductSelect.ProductSelectInterface {
        /**
         * The escaped dollars keep Kotlin from interpolating, so the literal $ARGS_IDProduct$
         * placeholder stays in the join text and each selectable product p is matched to its row
         * in the current set.
         */
        override val psiForeignTableJoin
            get() = "join tblProductSet ext on ext.IDProduct=p.IDProduct AND ext.IDSet=\$ARGS_IDProduct$"

        /**
         * The signed flag lets the picker accept negative quantities as well as positive ones.
         */
        override var psiInputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        override var psiTitle: String? = "Související položky"
        override var psiShowButtons = true

        init {
            // This assignment overwrites ifc, so the most recently constructed QC is the one the
            // select screen talks to.
            FragmentBase.globalViewModelProvider[FragmentProductSelect.ProductSelectViewModel::class.java].ifc = this
        }

        /**
         * This is read from mArgs on every access and is null when the argument is missing.
         */
        val idSet: String?
            get() = mArgs.getString("ARGS_IDProduct")

        override fun psiSetValue(idProduct: String, value: Double) {
            // The getter is copied into a local so it is read once, and so the null check below
            // can refer to a stable value.
            val idSet = idSet
            (DaoProductSet.forIdSetIdProduct(idSet, idProduct) ?: DaoProductSet.createNewFor(
                (if (idSet != null) idSet else
                    throw MAgentException("DaoProductSet", "IDSet cannot be null!")
                    ), idProduct)).run {
                // An existing row is reused; a new one is created only when the lookup finds
                // nothing, and only that path throws if there is no set ID.
                mPcs = value
                replace()
            }
        }

        /**
         * The safe call yields null when no row exists for this product in the set, and that null
         * goes to ifnull.
         */
        override fun psiGetValue(idProduct: String) =
            DaoProductSet.forIdSetIdProduct(idSet, idProduct).run {
                ifnull(this?.mPcs)
            }

        override val mDaoClass: Class<DaoProductSet> = DaoProductSet::class.java

        override var mTable = "tblProductSet"

        /**
         * Each GroupNName prefixes up to three ancestor names, each followed by '/'. A null level
         * gives '', so grandparent null, parent Food and group Milk give Food/Milk. An unmatched
         * group falls back to the raw p.GroupN code. The line breaks inside the quotes become part
         * of _text1 and _text3. ${'$'} writes a literal dollar in this raw string.
         */
        override val mQuery = """select s.sqlite_rowid as _id,
g1.Value AS Color1, g2.Value AS Color2, p.Flags,
coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) AS Group1Name,
coalesce(pppg2.name||'/','') || coalesce(ppg2.name||'/','') || coalesce(pg2.name||'/','') || coalesce(g2.Name,p.Group2) AS Group2Name,
coalesce(pppg3.name||'/','') || coalesce(ppg3.name||'/','') || coalesce(pg3.name||'/','') || coalesce(g3.Name,p.Group3) AS Group3Name,
coalesce(pppg4.name||'/','') || coalesce(ppg4.name||'/','') || coalesce(pg4.name||'/','') || coalesce(g4.Name,p.Group4) AS Group4Name,
p.Name as _text0,
coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) ||
coalesce('
Velikost balení ' || p.PcsPerUnit,'')  as _text1,
'ID: ' || p.IDProduct as _text2,
coalesce('Počet: '|| s.Pcs,'') || coalesce(' ' || p.Packaging,'') || coalesce('
Násobek ceny: ' || s.PriceCoefficient,'') as _text3
from tblProductSet s inner join tblProduct p on p.IDProduct=s.IDProduct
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
where s.IDSet=${'$'}ARGS_IDProduct${'$'}"""
        /**
         * Each ';'-separated entry pairs a shown label with the column it searches.
         */
        override val mSearchByDescriptor =
            "ID Produktu:p.IDProduct;" +
                    "Název:p.Name;" +
                    "Poznámka:p.Comment;" +
                    "Zkratka:p.NickName;" +
                    "EAN:p.Code"

        /**
         * The numeric or text ID ordering is chosen from the setting when QC is constructed. With
         * the cast, 10 sorts after 9, while as text it sorts before it.
         */
        override val mOrderByDescriptor =
            "Název:p.Name,p.IDProduct:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
                    (if (ActivitySettings.PreferenceFragmentApp.fNumericIDProduct)
                        "ID Produktu:cast(p.IDProduct as Integer),p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;"
                    else
                        "ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;") +
                    "Skupina 1:Group1Name,Name:Group1Name:Group1Name::inner;" +
                    "Skupina 2:Group2Name,Name:Group2Name:Group2Name::inner;" +
                    "Skupina 3:Group3Name,Name:Group3Name:Group3Name::inner;" +
                    "Skupina 4:Group4Name,Name:Group4Name:Group4Name::inner;"
    }

    /**
     * Each ';'-separated entry names a cell type, a label and a bound field. The check entries
     * bind single bits of Flags given by the DaoProductSet constants, and the info entries pull
     * text through the #-tokens listed in mProperties.
     */
    class FragmentDetail : FragmentDetailLayout<FragmentDetail.DS>(
        "editro:ID:IDProduct;" +
                "editro:Název:product.Name;" +
                "edit:Počet:Pcs;" +
                "listf_Packaging:MJ:Packaging:Vyberte balení;" +
                "edit:Násobek ceny:PriceCoefficient;" +

                "check:Umožnit úpravu\npočtu kusů:Flags::${DaoProductSet.ENABLE_PCS_EDIT};" +
                "check:Nezahrnovat\ndo ceny:Flags::${DaoProductSet.NOT_ADD_TO_TOTALS};" +
                "check:Skrýt na\ndokladu:Flags::${DaoProductSet.HIDDEN};" +
                "check:Zkrácený\nformát tisku:Flags::${DaoProductSet.SHORT_PRINT_MODE};" +
                "check:Sloučený\nformát tisku:Flags::${DaoProductSet.AGGREGATE_PRINT_MODE};" +
                "check:Tisk ceny s DPH:Flags::${DaoProductSet.SHORT_PRINT_MODE_WITH_VAT};" +

                "info:Skupina1:IDProduct:#group1Hierarchy;" +
                "info:Skupina2:IDProduct:#group2Hierarchy;"
    ) {
        /**
         * These resolve through the current row's product. The tokens #group1Hierarchy and
         * #group2Hierarchy in the descriptor reach them via mProperties.
         */
        val group1Hierarchy: String
            get() = ifnull(mData.getDao()?.product?.group1Hierarchy)
        val group2Hierarchy: String
            get() = ifnull(mData.getDao()?.product?.group2Hierarchy)
        val product
            get() = mData.getDao()?.product

        class DS : MADataSet<DaoProductSet>() {
            override var mTable = "tblProductSet"
            override val mDaoClass: Class<DaoProductSet> = DaoProductSet::class.java
        }

        init {
            // When no product is loaded, a null sqlid is passed. The handler returns true after
            // starting the activity.
            commands(
                Command(100, "Zákazník", MenuItem.SHOW_AS_ACTION_ALWAYS, R.drawable.product, R.drawable.product) { _, _ ->
                    FragmentProductDetail.startActivityForSqlid(getAppCompatActivity(this), product?.mSqlid)
                    true
                })
        }

        override var mDataClass: Class<DS>? = DS::class.java

        /**
         * This maps the #-tokens usable in the descriptor to the getters that supply their text.
         */
        override val mProperties: Array<Pair<String, KProperty0<String>>> = arrayOf(
            "#packaging" to ::packaging,
            "#group1Hierarchy" to ::group1Hierarchy,
            "#group2Hierarchy" to ::group2Hierarchy
        )

        override fun onToolbarUpdate() {
            onProductToolbarUpdate()
        }

        override fun bindObservers(owner: LifecycleOwner) {
            super.bindObservers(owner)
            // The packaging list is fetched once, when observers bind, and the same list serves
            // both the change handler and the item setup.
            getCell("listf_Packaging")?.let { cellList ->
                product?.getPackagings().also { packagings ->
                    cellList.afterChanged { cell, value ->
                        mData.getDao()?.run {
                            value?.let {
                                // A chosen value is matched back to its packaging object by text,
                                // and the row is saved only when setProductPackaging reports
                                // success.
                                if (setProductPackaging(packagings?.find { item -> item.packaging == value }))
                                    replace()
                            }
                        }
                        false
                    }
                    packagings?.run {
                        (cellList as CellListFixed).setItems(
                            projectionNN { item -> item.packaging } as ArrayList<String?>,
                            projectionNN { item -> "${item.packaging} (${item.pcsPerUnit})" })
                    }
                }
            }
        }

        val packaging: String
            get() {
                val p = mData.getDao()?.product?.mPackaging
                // This gives the product's packaging in parentheses, or an empty string when
                // isnull holds.
                return if (!isnull(p)) "($p)" else ""
            }
    }

    override var mDataClass: Class<QC>? = QC::class.java
    /**
     * FragmentProductSelect adds rows through QC's psi members, and FragmentDetail edits a single
     * existing row.
     */
    override var mCtxAppendEditor: Class<*>? = FragmentProductSelect::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentDetail::class.java

    override var mFormOptionsKey: String? = "ProductOptions;Forms\\form_product_detail\\Options"
}
