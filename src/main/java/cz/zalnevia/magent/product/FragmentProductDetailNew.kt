/*
 * Shows one product record as a scrollable tab host. The DS data set loads a DaoProduct from
 * tblProduct. updateToolbar uses that dao for the title and subtitle, and onAddTabs builds the tab
 * list from it. The list depends on whether the Packaging2 column exists and on whether user
 * fields are defined for "PROD". Each nested detail fragment is configured only by a layout
 * string. The string is a semicolon-separated list of entries, and each entry is a colon-separated
 * spec that starts with a kind word such as edit, editf, list or ean. The companion functions open
 * this screen by product id or by sqlid.
 */
package cz.zalnevia.magent.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.FragmentClientDetailNew
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.fragmentnew.FragmentCommentNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailPictureNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailUserFieldsNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.setArgsKey1
import cz.zalnevia.magent.setArgsRecordId1
import cz.zalnevia.magent.setArgsRecordId2
import cz.zalnevia.magent.setArgsTblNickName
import cz.zalnevia.magent.sql.MADataSet

class FragmentProductDetailNew : FragmentViewPagerNew.ScrollableTabLayout<FragmentProductDetailNew.DS>() {
    override var mFormOptionsKey: String? = "Forms\\form_product_detail\\Options"
    override var mDataClass : Class<DS>? = DS::class.java

    class DS : MADataSet<DaoProduct>() {
        override var mTable: String = "tblProduct"
        override val mDaoClass: Class<DaoProduct> = DaoProduct::class.java
    }

    /**
     * Some entries carry extra parts after the column name. These are comma-separated
     * code-and-label pairs for listfn, a filter name for ean, and a SQL query with a "?" parameter
     * for lookupchk.
     */
    class FragmentDetail : FragmentDetailLayoutNew<FragmentClientDetailNew.DS>("editro:ID:IDProduct;listfn:Typ:Flags:Typ zboží:P Produkt,B Šarže,BI Šarže + ignorovat sklad,BIX Šarže + expirace + ignorovat sklad,BX Šarže + expirace,C Kategorie,S Sériová čísla,SI Sériová čísla + ignorovat sklad,V Služba,T Set,M Makrokarta,R Související zboží;edit:Název:Name::lines 3;edit:Zkratka:Nickname;ean:Ean:Code:Čárový kód:barcode_ean_filter;edit:Jednotka:Packaging;editf:Hmotnost:WeightPerUnit;lookupchk:Jednotka:IDUnit::select Name as Name from tblProduct where IDProduct=?:ProductList;editf:Balení:PcsPerUnit;edit:Povolené\nnásobky:PcsPerOrder;editf:Přidávat po:AddOrderPcs;listf:Zaokrouhlit:RoundPcs:Zaokrouhlit:A Automaticky,W Varovat,N Nepovolit;") {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return super.onCreateView(inflater, container, savedInstanceState)
        }
    }
    class FragmentPackaging : FragmentDetailLayoutNew<FragmentClientDetailNew.DS>("edit:Balení1:Packaging;editf:Počet1:PcsPerUnit;edit:Balení2:Packaging2;editf:Počet2:PcsPerUnit2;edit:Balení3:Packaging3;editf:Počet3:PcsPerUnit3;edit:Balení4:Packaging4;editf:Počet4:PcsPerUnit4;")
    class FragmentCargo : FragmentDetailLayoutNew<FragmentClientDetailNew.DS>("ean:Volná1:Cargo1:Volná pozice 1:barcode_cargo_filter;ean:Volná2:Cargo2:Volná pozice 2:barcode_cargo_filter;ean:Volná3:Cargo3:Volná pozice 3:barcode_cargo_filter;ean:Volná4:Cargo4:Volná pozice 4:barcode_cargo_filter;ean:Volná5:Cargo5:Volná pozice 5:barcode_cargo_filter;")
    /**
     * Each list entry ends with a query that returns _id and Name columns, which supply the
     * choices for that field.
     */
    class FragmentClassification : FragmentDetailLayoutNew<FragmentClientDetailNew.DS>("list:DPH:IDVAT:Vyberte sazbu:select IDVAT as _id, PercentVAT||'%' as Name from tblVat;" +
            "list:Skupina1:Group1:Skupina 1:select IDGroup as _id, Name from tblProductGroup1;" +
            "list:Skupina2:Group2:Skupina 2:select IDGroup as _id, Name from tblProductGroup2;" +
            "list:Skupina3:Group3:Skupina 3:select IDGroup as _id, Name from tblProductGroup3;" +
            "list:Skupina4:Group4:Skupina 4:select IDGroup as _id, Name from tblProductGroup4;" +
            "editf:Koncová cena:EUPrice;editf:Minimální cena:MinPrice;check:Bez slevy:NoDiscount;check:Ceníkové ceny:PriceListOnly;chkdate:Platí od:DateStart:Počátek platnosti;chkdate:Platí do:DateEnd:Konec platnosti;"
    )

    override fun updateToolbar() {
        mTitle = mData.dao?.let{ dao -> dao.getFullName()}
        /**
         * A dao that does not exist yet shows a fixed prompt instead of the group hierarchy, while
         * the title is simply null when no dao is loaded.
         */
        mSubTitle = mData.dao.let { dao -> if (dao != null && dao.exists) dao.getGroup1Hierarchy() else "Zadejte nový produkt" }
        super.updateToolbar()
    }

    override fun onAddTabs() {
        // No tabs are set when the data set has no dao loaded.
        mData.dao?.also { dao ->
            if (!mArgs.containsKey("_ARGS_IDProduct"))
                setArgsIDProduct(mArgs, dao.mIDProduct)

            val tabs = arrayListOf(
                TabInfo("Detail", FragmentDetail::class.java, mArgs),
                TabInfo("Ceny", FragmentProductPriceNew::class.java, mArgs),
                TabInfo("Zásoby", FragmentProductStockNew::class.java, mArgs),
                TabInfo("Prodej", FragmentProductOrdersNew::class.java, mArgs),
                TabInfo("Klasifikace", FragmentClassification::class.java, mArgs),
            )

            // The packaging tab is added only when the database has the extra Packaging2 column,
            // which the FragmentPackaging layout reads.
            if (Metadata.existsColumn("Packaging2", "tblProduct"))
                tabs.add(TabInfo("Balení", FragmentPackaging::class.java, mArgs))

            tabs.add(TabInfo("Obrázek", FragmentDetailPictureNew::class.java, mArgs))
            tabs.add(TabInfo("Poznámka", FragmentCommentNew::class.java, mArgs))

            if (FragmentDetailUserFieldsNew.hasFields("PROD", null)) {
                // The user-fields tab gets a copy of the arguments, so the record ids, table
                // nickname and key added here do not reach the other tabs, which share mArgs. The
                // second id and the key are set only when the dao has them.
                val args = Bundle(mArgs).apply {
                    setArgsRecordId1(dao.mIDProduct)
                    dao.mIDUnit?.also { setArgsRecordId2(it) }
                    setArgsTblNickName("PROD")
                    dao.mGroup1?.also { setArgsKey1(it) }
                }
                tabs.add(TabInfo("Uživatelské položky", FragmentDetailUserFieldsNew::class.java, args))
            }

            // The tab order is fixed: the five core tabs, then the optional packaging tab, then
            // picture and comment, and user fields last.
            mAdapter.setTabs(tabs)
        }
    }

    companion object {
        /**
         * Does nothing when no product matches the id. Otherwise it forwards the product's sqlid.
         */
        fun startActivityForIdProduct(activity: AppCompatActivity, idProduct: String?) { DaoProduct.forIdProduct(idProduct)?.also{ startActivityForSqlid(activity, it.mSqlid) } }
        /**
         * Only a positive sqlid starts the activity, so null, 0 or a negative value is ignored.
         */
        fun startActivityForSqlid(activity: AppCompatActivity, sqlid: Long?) { sqlid?.takeIf { it > 0 }?.also { ActivityFragmentHost.startActivity(activity, FragmentProductDetailNew::class.java, it) } }
    }
}
