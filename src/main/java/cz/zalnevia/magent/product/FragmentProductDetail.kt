/*
 * Shows one product record as a scrollable set of tabs and provides entry points that open it in a
 * host activity. The companion methods turn a product into a positive sqlid before starting the
 * activity. DS loads the product from tblProduct and also keeps its picture file. The nested
 * layout fragments describe their editable fields as spec strings. onAddTabs builds the tab list
 * from the loaded DAO and hands the same argument bundle to most tabs.
 */
package cz.zalnevia.magent.product

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.FragmentClientDetail
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentDetailPicture
import cz.zalnevia.magent.fragment.FragmentDetailUserFields
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.FragmentViewPager.TabInfo
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.argsKey1
import cz.zalnevia.magent.argsRecordId1
import cz.zalnevia.magent.argsRecordId2
import cz.zalnevia.magent.argsTblNickName
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.visit.DaoPhotoInterface
import java.io.File
import kotlin.reflect.KProperty0

class FragmentProductDetail : FragmentViewPager.ScrollableTabLayout<FragmentProductDetail.DS>() {
    override var mFormOptionsKey: String? = "ProductOptions;Forms\\form_product_detail\\Options"

    companion object {
        fun startActivityForSqlid(activity: AppCompatActivity, sqlid: Long?) {
            // Null, zero and negative ids are dropped without any notice, so sqlid 0 starts
            // nothing; only a positive value reaches ActivityFragmentHost.
            sqlid?.takeIf { s -> s>0 }?.let { ActivityFragmentHost.startActivity(activity,FragmentProductDetail::class.java,it) }
        }
        fun startActivityForIdProduct(activity: AppCompatActivity, idProduct: String?) {
            // When forIdProduct yields no DAO nothing is started; otherwise the DAO's mSqlid goes
            // through the same positive check.
            DaoProduct.forIdProduct(idProduct)?.let { dao ->
                startActivityForSqlid(activity,dao.mSqlid)
            }
        }
    }

    /**
     * Data set bound to tblProduct rows as DaoProduct; its DaoPhotoInterface part stores the
     * picture as a bare file name under TS.PICTURES_PATH.
     */
    class DS : MADataSet<DaoProduct>(), DaoPhotoInterface {
        override val mDaoClass: Class<DaoProduct> = DaoProduct::class.java
        override var mTable: String = "tblProduct"
        override fun getDestinationPath(): File = TS.PICTURES_PATH
        /**
         * Follows isnull on the stored picture name, which is null when no DAO is loaded.
         */
        override fun getOldPhotoExists(): Boolean = getDao()?.mPicture.isnull().not()
        override suspend fun onPictureInserted(pictureFile: File) {
            MAgentApp.nop()
            // The old file is deleted first because once mPicture takes the new name the previous
            // file can no longer be found; a name for which isnull is true skips the delete.
            getDao()?.mPicture?.takeIf { it.isnull().not() }?.let { File(getDestinationPath(),it).delete() }
            // Only the file name is stored, not its path, and replace writes the row back; with no
            // DAO loaded the new file stays on disk unrecorded.
            getDao()?.let {
                it.mPicture = pictureFile.name
                it.replace()
            }
        }
    }

    override var mDataClass: Class<DS>? = DS::class.java
    override fun onToolbarUpdate() = onProductToolbarUpdate()

    /**
     * Specs are separated by semicolons and their parts by colons; the listfn choices are built
     * from eProductKind values, each followed by a space and a label, and joined with commas.
     */
    class FragmentDetail : FragmentDetailLayout<FragmentClientDetail.DS>(
            "editro:ID:IDProduct;"
            + "listfn:Typ:Flags:Typ zboží:" +
                DaoProductInterface.eProductKind.Product.value + " Produkt," +
                DaoProductInterface.eProductKind.Batch.value + " Šarže," +
                DaoProductInterface.eProductKind.BatchIgnoreStock.value + " Šarže + ignorovat sklad," +
                DaoProductInterface.eProductKind.BatchExpirationIgnoreStock.value + " Šarže + expirace + ignorovat sklad," +
                DaoProductInterface.eProductKind.BatchExpiration.value + " Šarže + expirace," +
                DaoProductInterface.eProductKind.Category.value + " Kategorie," +
                DaoProductInterface.eProductKind.SerialNr.value + " Sériová čísla," +
                DaoProductInterface.eProductKind.SerialNrIgnoreStock.value + " Sériová čísla + ignorovat sklad," +
                DaoProductInterface.eProductKind.Service.value + " Služba," +
                DaoProductInterface.eProductKind.Set.value + " Set," +
                DaoProductInterface.eProductKind.MacroCard.value + " Makrokarta," +
                DaoProductInterface.eProductKind.Related.value + " Související zboží;"
            + "edit:Název:Name::lines 3;"
            + "edit:Zkratka:Nickname;"
            + "ean:Ean:Code:Čárový kód:barcode_ean_filter;"
            + "edit:MJ:Packaging;"
            + "editf3:Hmotnost#WeightUnit:WeightPerUnit;"
            + "chklookupn:Jednotka:IDUnit::select Name as Name from tblProduct where IDProduct=?:ProductList;"
            + "editf:Balení:PcsPerUnit;"
            + "editf:Povolené\nnásobky:PcsPerOrder;"
            + "editf:Přidávat po:AddOrderPcs;"
            + "listf:Zaokrouhlit:RoundPcs:Zaokrouhlit:A Automaticky,W Varovat,N Nepovolit;"
    ) {
        // The weight label 'Hmotnost#WeightUnit' carries the same '#WeightUnit' key that
        // mProperties maps to this property.
        val weightUnit = "(kg)"
        override val mProperties: Array<Pair<String, KProperty0<String>>> = arrayOf("#WeightUnit" to ::weightUnit)
    }

    /**
     * Each list query returns an _id and a Name column; the group lists read tblProductGroup1 to
     * tblProductGroup4, the tables FragmentProductGroups shows.
     */
    class FragmentClassification : FragmentDetailLayout<FragmentClientDetail.DS>(
            "list:DPH:IDVAT:Vyberte sazbu:select IDVAT as _id, PercentVAT||'%' as Name from tblVat;"
            + "list:Skupina1:Group1:Skupina 1:select IDGroup as _id, Name from tblProductGroup1;"
            + "list:Skupina2:Group2:Skupina 2:select IDGroup as _id, Name from tblProductGroup2;"
            + "list:Skupina3:Group3:Skupina 3:select IDGroup as _id, Name from tblProductGroup3;"
            + "list:Skupina4:Group4:Skupina 4:select IDGroup as _id, Name from tblProductGroup4;"
            + "editf:Koncová cena:EUPrice;"
            + "editf:Minimální cena:MinPrice;"
            + "check:Nepovolit slevu:NoDiscount;"
            + "check:Ceníkové ceny:PriceListOnly;"
            + "chkdate:Platí od:DateStart:Počátek platnosti;"
            + "chkdate:Platí do:DateEnd:Konec platnosti;"
    )

    class FragmentCargo : FragmentDetailLayout<FragmentClientDetail.DS>(
            "ean:Volná1:Cargo1:Volná pozice 1:barcode_cargo_filter;"
            + "ean:Volná2:Cargo2:Volná pozice 2:barcode_cargo_filter;"
            + "ean:Volná3:Cargo3:Volná pozice 3:barcode_cargo_filter;"
            + "ean:Volná4:Cargo4:Volná pozice 4:barcode_cargo_filter;"
            + "ean:Volná5:Cargo5:Volná pozice 5:barcode_cargo_filter;"
    )

    /**
     * Four packaging name and piece count pairs; this tab is added only when tblProduct has a
     * Packaging2 column.
     */
    class FragmentPackaging : FragmentDetailLayout<FragmentClientDetail.DS>(
            "edit:Balení1:Packaging;"
            + "editf:Počet1:PcsPerUnit;"
            + "edit:Balení2:Packaging2;"
            + "editf:Počet2:PcsPerUnit2;"
            + "edit:Balení3:Packaging3;"
            + "editf:Počet3:PcsPerUnit3;"
            + "edit:Balení4:Packaging4;"
            + "editf:Počet4:PcsPerUnit4;"
    )

    /**
     * Tabs are built only once the DAO is loaded, and without one the adapter is left untouched.
     * ARGS_IDProduct is taken from the DAO only when the caller did not pass it, so an explicit
     * value wins.
     */
    override fun onAddTabs() {
        mData.getDao()?.also { dao ->
            if (mArgs.containsKey("ARGS_IDProduct").not()) mArgs.argsIDProduct = dao.mIDProduct
            val tabs = arrayListOf(
                TabInfo("Detail", FragmentDetail::class.java, mArgs),
                TabInfo("Ceny", FragmentProductPrices::class.java, mArgs),
                TabInfo("Zásoby", FragmentProductStock::class.java, mArgs),
                TabInfo("Prodej", FragmentProductOrders::class.java, mArgs),
                TabInfo("Související\npoložky", FragmentProductRelated::class.java, mArgs),
                TabInfo("Klasifikace", FragmentClassification::class.java, mArgs)
            )
            // Checked against the table schema, so databases without the extra packaging columns
            // get no Balení tab.
            if (Metadata.existsColumn("Packaging2","tblProduct")) tabs += TabInfo("Balení", FragmentPackaging::class.java, mArgs)
            tabs += TabInfo("Obrázek",FragmentDetailPicture::class.java, mArgs)
            tabs += TabInfo("Poznámka", FragmentComment::class.java, mArgs)
            if (FragmentDetailUserFields.hasFields("PROD",null)) {
                // Works on a copy of mArgs so the record ids, nickname and key set here do not
                // reach the bundle shared by the other tabs.
                val mArgsUF = Bundle(mArgs)
                mArgsUF.argsRecordId1 = dao.mIDProduct
                // Unit and Group1 are written only when non-null; otherwise those keys keep
                // whatever the copied bundle held.
                dao.mIDUnit?.let { mArgsUF.argsRecordId2 = it }
                mArgsUF.argsTblNickName = "PROD"
                dao.mGroup1?.let { mArgsUF.argsKey1 = it }
                tabs += TabInfo("Uživatelské položky", cz.zalnevia.magent.fragment.FragmentDetailUserFields::class.java, mArgsUF)
            }
            mAdapter.setTabs(tabs)
        }
    }
}
