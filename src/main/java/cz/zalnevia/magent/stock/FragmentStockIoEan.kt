/*
 * Shows and edits one stock-document detail row (a product and its piece count) for the stock and
 * document ids taken from the fragment arguments. A barcode scan or a pick from the product list
 * sets the lookup fields in DS and runs execAsync. Its prepareDataSet resolves the product, then
 * finds or creates the matching detail row, and on a scan adds one piece. updateUI copies the
 * result into the views. The plus and minus buttons and the count field change mStockPcs and save
 * the row at once through replace(). mfIgnoreCallback stops the count field's own watcher from
 * saving again when updateUI fills it in.
 */
package cz.zalnevia.magent.stock

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import cz.zalnevia.magent.R
import cz.zalnevia.magent.arglSqlid
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.FragmentProductListBase
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MADataSet

class FragmentStockIoEan : FragmentData<FragmentStockIoEan.DS>(R.layout.fragment_stock_io_ean),
      View.OnClickListener
                         {

//----------------------------------- implementation ---------------------------------------------//

   class DS : MADataSet<DaoStockIoDetail>() {
      //members
      override var  mTable    = "tblStockIODetail"
      /**
       * Together with mIDDoc this keys every detail row that is looked up or created; both are set
       * only from the arguments.
       */
      var mIDStock: String? = null
      var mIDDoc  : String? = null
      var mEan    : String? = null
      var mIDProduct: String? = null
      var product : DaoProduct? = null

      override fun initFromArgs (args: Bundle) {
         super.initFromArgs(args)
         mIDStock          = args.argsIDStock
         mIDDoc            = args.argsIDDoc
      }

      fun setEanAndExec(ean: String?) {
         // Clearing mIDProduct makes prepareDataSet resolve the product from the EAN, which is the
         // path that adds a piece.
         mIDProduct = null
         mEan       = ean
         execAsync()
      }

      //set by selecting a product in the product list
      fun setIdProductAndExec(idProduct: String?) {
         mIDProduct = idProduct
         // Clearing mEan means prepareDataSet adds no piece and updateUI never reports "not found"
         // for a list selection.
         mEan       = null
         execAsync()
      }

      /**
       * Sources are tried in order: an sqlid in the arguments (opening an existing row) first,
       * then mEan, then mIDProduct. mRowMap ends up holding the current detail row, or null when
       * no product was resolved.
       */
      override fun prepareDataSet() {
         // hledani z detailu (klikem v seznamu)
         if (mArgs.arglSqlid > 0) {
            val detail = DaoStockIoDetail.forSqlid(mArgs.arglSqlid)
            if (detail != null) {
               val product = DaoProduct.forIdProduct(detail.mIDProduct)
               if (product != null) {
                  mIDProduct = detail.mIDProduct;
                  mEan       = product.mCode
                  this.product = product
                  mRowMap    = mutableMapOf(MADataSet.CURRENT_ROW to detail)
                  // Resetting the sqlid makes later scans and lookups take the EAN or product path
                  // instead of reopening this same row.
                  mArgs.arglSqlid = 0L
                  return
               }
            }
         }

         // hledani z ean
         if (mEan != null) {
            // An unknown EAN leaves both product and mIDProduct null, so mRowMap becomes null and
            // updateUI reports the code as not found.
            product    = DaoProduct.forEan(mEan)
            mIDProduct = product?.mIDProduct
         }
         else if (mIDProduct != null) {
            this.product = DaoProduct.forIdProduct(mIDProduct);
         }

         if (mIDProduct != null && this.product != null) {
            // musime zjistit ci PZ existuje, pokud nie, zalozime
            var detail =
               DaoStockIoDetail.forIdStockIdDocIdProduct(mIDStock, mIDDoc, mIDProduct) ?:
               DaoStockIoDetail().apply {
                  mIDStock    = this@DS.mIDStock
                  mIDDoc      = this@DS.mIDDoc
                  mIDProduct  = this@DS.mIDProduct
                  // The new row is saved with its default count before it becomes the current row,
                  // so the increments below update an existing record.
                  replace()
               }

            mRowMap = mutableMapOf(MADataSet.CURRENT_ROW to detail)

            // Only the scan path adds a piece: a product at 2 pcs goes to 3 on each scan, while a
            // list selection shows the row unchanged.
            if (mEan != null) {
               // automaticky pridame (inkrementujeme) produkt na prijemke
               increment()
               MAgentApp.playSound(MAgentApp.snd_scan_ok)
            }
         }
         else mRowMap = null
      }

      fun increment() {
         // With no current row (getDao() null) nothing happens.
         getDao()?.also {
            it.mStockPcs ++
            it.replace()
         }
      }

      fun decrement() {
         getDao()?.also {
            // Values below 1.0 are left as they are, so the count never goes negative; for example
            // 0.5 stays 0.5. The row is saved either way.
            if (it.mStockPcs >= 1.0) it.mStockPcs-- ;

            it.replace()
         }
      }

      fun setPcs(s: Editable?) {
         if (s == null) return;
         getDao()?.also {
            // Text that Str.getDouble cannot parse (it returns null) leaves the stored count and
            // the row untouched.
            val pcs = Str.getDouble(s.toString())
            if (pcs != null) {
               it.mStockPcs = pcs
               it.replace()
            }
         }
      }


   }

   //use barcode scanner
   init {
      // Scanner results arrive through onScannerData.
      useBarcodeScanner()
   }

   //members
   override var mDataClass   = DS::class.java
   override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty
   override var meEditMode   = FragmentData.eEditMode.NEVER

   lateinit var mTextIdProduct: TextView
   lateinit var mTextName: TextView
   lateinit var mEditPcs : EditText
   lateinit var mBtnMinus: ImageButton
   lateinit var mBtnPlus : ImageButton
   lateinit var mBtnEan  : ImageButton
   lateinit var mBtnLookup: ImageButton
   // Raised while updateUI writes the count into mEditPcs, so afterTextChanged does not call
   // setPcs and save the row again.
   var mfIgnoreCallback: Boolean = false

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      val v = super.onCreateView(inflater, container, savedInstanceState)
      if (v != null) {
         mTextIdProduct = v.findViewById(R.id.productIdWide)
         mTextName      = v.findViewById(R.id.productName)

         // Property references let one loop fill each lateinit button field and attach this
         // fragment as its listener; onClick then dispatches by view id.
         mapOf(
            R.id.btnMinus    to ::mBtnMinus,
            R.id.btnPlus     to ::mBtnPlus,
            R.id.btn_go_scan to ::mBtnEan,
            R.id.btn_lookup  to ::mBtnLookup
         ).forEach {
            val button = v.findViewById<ImageButton>(it.key)
            it.value.set(button)
            button.setOnClickListener(this)
         }

         mEditPcs = v.findViewById(R.id.editPcs)
         mEditPcs.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
               // This runs on every keystroke, so each parsable value along the way is saved.
               if (!mfIgnoreCallback) mData.setPcs(s)
            }
         })
      }

      return v;
   }

   override fun updateUI(enabled: Boolean) {
      mTitle = mData.mEan
      super.updateUI(enabled)

      if (enabled) {
         val s  = mData.mEan
         val product = mData.product

         // "Not found" is reported only when an EAN was given. With no EAN, a missing product
         // falls through to the else branch and the fields are blanked.
         if (product == null && s != null) {
            //mark as error
            MAgentApp.playSound(MAgentApp.snd_scan_not_found)
            Toast.makeText(activity, "Čárový kód $s nenalezen.", Toast.LENGTH_SHORT).show()

            if (ActivitySettings.PreferenceFragmentBarcode.barcodeShowNotFoundCodes)
               this.appCompatActivity.messageOk("EAN nenalezen", "ean($s)")
         }
         else  {
            mTextIdProduct.text = product?.mIDProduct ?: ""
            mTextName.text      = product?.mName ?: ""

            // setText fires afterTextChanged immediately, so the flag must be raised first.
            mfIgnoreCallback = true
            mEditPcs.setText(Str.fmtDoubleUI(mData.getDao()?.mStockPcs))

            handler.post { // re-enable the text watcher once this programmatic update is done
               mfIgnoreCallback = false
            }
         }
      }
   }
   override fun onClick(v: View?) {
      when (v?.id) {
         R.id.btn_go_scan -> mScanner?.onScan()
         R.id.btn_lookup  -> lookupProduct()
         // The count changes and is saved directly, then the views refresh without running a new
         // execAsync.
         R.id.btnMinus    -> { mData.decrement(); updateUI(true) }
         R.id.btnPlus     -> { mData.increment(); updateUI(true) }
      }
   }


   override fun onScannerData(ean: String, type: String?) {
      // Each scan starts a new async exec, so scanning the same EAN again adds one more piece.
      mData.setEanAndExec(ean)
   }

   fun lookupProduct() {
      FragmentProductListBase.selectProduct(this.appCompatActivity) { idProductSelected ->
         mData.setIdProductAndExec(idProductSelected)
      }
   }
}
