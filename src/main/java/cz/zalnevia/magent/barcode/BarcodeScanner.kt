/*
 * Routes barcodes from one of several scanner back ends to a BarcodeScannerListener, choosing the
 * back end from preference flags in PreferenceFragmentBarcode. The constructor builds a broadcast
 * receiver for SocketScan, DataWedge or CipherLab. onResume registers it, opens the Chainway
 * decoder or starts the Bluetooth serial reader, and onPause undoes the same step, so the two
 * calls must come in pairs; CipherLab also needs onCreate and onDestroy. onScan triggers a
 * software scan or, in simulation mode, sends a random product code from the database. Receiver,
 * decoder, ZXing and simulated results pass through sendScannerData, while the Bluetooth reader
 * kept in the companion object calls the listener directly and is shared through a usage count.
 */
package cz.zalnevia.magent.barcode

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.cipherlab.barcode.ReaderManager
import com.cipherlab.barcode.decoder.KeyboardEmulationType
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.IntentIntegratorV30
import com.rscja.barcode.BarcodeDecoder
import com.rscja.barcode.BarcodeFactory
import com.socket.scan.SocketScan
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.order.OrderModelGlobal
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.settings.ActivitySettings.PreferenceFragmentBarcode
import cz.zalnevia.magent.iif
import cz.zalnevia.magent.isnull
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * mListener receives every decoded code; mFragment supplies the activity for receivers, dialogs
 * and ZXing, and the SocketScan and DataWedge receivers dereference it with !!, so those modes
 * need a non-null fragment.
 */
class BarcodeScanner(var mListener: BarcodeScannerListener, var mFragment: Fragment?) {
    /**
     * Action that onResume registers the DataWedge receiver for, so the scanner's broadcast must
     * carry this exact action string.
     */
    val MAGENT_SCAN_INTENT_FILTER = "mAgentScan"

    val MAGENT_CHAINWAY_FILTER = "com.scanner.broadcast"

    /**
     * At most one of these three receivers is created, by the first enabled flag in the order
     * SocketScan, DataWedge, CipherLab.
     */
    private var mScannerSocketScanReceiver: BroadcastReceiver? = null
    private var mScannerDataWedgeReceiver: BroadcastReceiver? = null
    private var mCLReceiver: BroadcastReceiver? = null
    val globalViewModelProvider by lazy { ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(MAgentApp.inst)) }

    /**
     * Obtained and opened in onResume, closed and set to null in onPause, so it exists only while
     * the fragment is resumed.
     */
    private var mChainwayDecoder: BarcodeDecoder? = null
    /**
     * Created in onCreate and released in onDestroy; while it is null every ?. call on it,
     * including the soft trigger, does nothing.
     */
    private var mCipherLabReaderManager: ReaderManager? = null


    init {
        init()
        // The flags are tested in the same order that onResume and onPause use, which keeps the
        // receiver that was built, registered and unregistered the same one.
        if (PreferenceFragmentBarcode.barcodeSocketScan) {
            mScannerSocketScanReceiver = object : BroadcastReceiver() {
                // pro SocketScanner
                override fun onReceive(context: Context, intent: Intent) {
                    // Scans that arrive while the fragment is not visible to the user are dropped.
                    if (mFragment!!.userVisibleHint) {
                        if (intent.action.equals(SocketScan.NOTIFY_DATA_ARRIVAL, ignoreCase = true)) {
                            val type = intent.getStringExtra(SocketScan.EXTRA_SYMBOLOGY_NAME)
                            val data = intent.getCharArrayExtra(SocketScan.EXTRA_DECODEDDATA)
                            if (data != null) {
                                var code = String(data)
                                // Strips the three-character "]d2" symbology prefix, so "]d20104"
                                // becomes "0104" before trimming.
                                if (type.equals("Data Matrix", ignoreCase = true) && code.startsWith("]d2")) { // pro DATAMATRIX ocistit
                                    code = code.substring(3)
                                }
                                sendScannerData(code.trim(), type)
                            }
                        }
                    }
                }
            }
        }
        else if (PreferenceFragmentBarcode.barcodeDataWedge)
            mScannerDataWedgeReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (mFragment!!.userVisibleHint) {
                        val bundle = intent.extras
                        if (bundle != null) {
                            val type = bundle.getString("com.motorolasolutions.emdk.datawedge.label_type")
                            val code = bundle.getString("com.motorolasolutions.emdk.datawedge.data_string")
                            // Codes of three characters or fewer are ignored: "123" is dropped,
                            // "1234" is forwarded.
                            if (code != null && code.length > 3) {
                                sendScannerData(code, type)
                            }
                        }
                    }
                }
            }
        else if (PreferenceFragmentBarcode.barcodeCipherLab)
            mCLReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    when (intent?.action) {
                        "com.cipherlab.barcodebaseapi.SERVICE_CONNECTED" -> {
                                // When the CipherLab service connects, the reader is reset and
                                // keyboard emulation is switched off, so scans arrive only as the
                                // broadcasts handled below and not as typed keys.
                                mCipherLabReaderManager?.ResetReaderToDefault()
                                val cfg = ReaderOutputConfiguration()
                                // The current configuration is read before it is written back, so
                                // only enableKeyboardEmulation changes and every other output
                                // setting is kept.
                                mCipherLabReaderManager?.Get_ReaderOutputConfiguration(cfg)
                                cfg.enableKeyboardEmulation = KeyboardEmulationType.None
                                mCipherLabReaderManager?.Set_ReaderOutputConfiguration(cfg)
                            }
                        "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP",
                        "com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA",
                            -> {
                                // Both data actions share this branch; unlike the other receivers,
                                // this one does not check the fragment's visibility.
                                val bundle = intent?.extras
                            if (bundle != null) {
                                val sType = bundle.getString("Decoder_CodeType_String")
                                val sData = bundle.getString("Decoder_Data")?.trim()
                                // Same length rule as DataWedge, applied after trimming: a trimmed
                                // code needs at least four characters.
                                if (sData != null && sData.length > 3) {
                                    sendScannerData(sData.trim(), sType)
                                }
                            }
                        }
                    }
                }
            }
    }


    /**
     * Returns true when any scanner mode is enabled; onScan opens the scan settings when this is
     * false.
     */
    fun init(): Boolean  {
        return PreferenceFragmentBarcode.barcodeZXing
            || PreferenceFragmentBarcode.barcodeSocketScan
            || PreferenceFragmentBarcode.barcodeChainway
            || PreferenceFragmentBarcode.barcodeCipherLab
            || PreferenceFragmentBarcode.barcodeDataWedge
            || PreferenceFragmentBarcode.barcodeBtSerial
            || PreferenceFragmentBarcode.barcodeSimulate
    }


    /**
     * Must run before onResume registers the CipherLab receiver, so that SERVICE_CONNECTED finds a
     * manager to configure.
     */
    public fun onCreate() {
        if (PreferenceFragmentBarcode.barcodeCipherLab) {
          mCipherLabReaderManager = ReaderManager.InitInstance( MAgentApp.inst )
        }
    }


    public fun onDestroy() {
        if (PreferenceFragmentBarcode.barcodeCipherLab) {
            mCipherLabReaderManager?.Release()
            mCipherLabReaderManager = null
        }
    }


    /**
     * With barcodeIgnoreLastChar set, 7- and 12-character codes get "_" appended, e.g. "1234567"
     * becomes "1234567_"; other lengths such as 8 or 13 pass unchanged.
     */
    fun sendScannerData(data: String, type: String?) = if (
            (data.length==7 || data.length==12)  &&  PreferenceFragmentBarcode.barcodeIgnoreLastChar) {
            mListener.onScannerData(data+"_",type)
    } else {
        mListener.onScannerData(data,type)
    }



    fun onScan() {
        if (PreferenceFragmentBarcode.barcodeSimulate) {
            // The current price list and stock from the shared order view model limit which
            // products can be picked.
            val vmGlobal = FragmentBase.globalViewModelProvider[OrderModelGlobal::class.java]
            val midPriceList = vmGlobal.ifc.mIDPriceList
            val midStock = vmGlobal.ifc.mIDStock
            // With a stock ID set, the join keeps only products with StockPcs above zero in that
            // stock; the IDs are placed directly into the SQL text.
            val stockJoinSql = iif(!midStock.isnull(), "inner join tblStockDetail s on p.IDProduct=s.IDProduct and StockPcs>0 and s.IDStock='${midStock}'")
            val priceListJoinSql = iif(!midPriceList.isnull(), "inner join tblPriceListDetail pl on p.IDProduct=pl.IDProduct and pl.IDPriceList='${midPriceList}'")
            // Only products whose Code is longer than one character qualify; a null result means
            // there is nothing to simulate, which plays the not-found sound.
            var sel = Db.getRandomValuesFromQuery(
                    "select p.IDProduct,p.Code,p.Name from tblProduct p\n$stockJoinSql\n$priceListJoinSql\n" +
                            "where length(Code)>1", "IDProduct", "Code", "Name")
            // The simulated code goes through sendScannerData like a real scan, and an exception
            // from the listener is shown in a dialog.
            if (sel!=null) try {
                sendScannerData(sel.getAsString("Code"),"random value")
            } catch (e: Exception) { (mFragment?.activity).apply { if (this is AppCompatActivity) this.messageOk("Scan error",e.message) } }
            else {
                MAgentApp.playSound(MAgentApp.snd_scan_not_found)
                Toast.makeText( mFragment?.activity, "no EAN to simulate",Toast.LENGTH_LONG).show()
            }
            // Returning here keeps simulation from also triggering a hardware scan.
            return
        }

        // Priority is ZXing, DataWedge, CipherLab, Chainway; the Bluetooth serial and SocketScan
        // modes scan from the device's own button, so onScan does nothing for them.
        if (PreferenceFragmentBarcode.barcodeZXing)
            toddleZXingScan()
        else if (PreferenceFragmentBarcode.barcodeDataWedge)
            toddleDataWedgeScan()
        else if (PreferenceFragmentBarcode.barcodeCipherLab)
            triggerCLScan()
        else if (PreferenceFragmentBarcode.barcodeChainway)
            toddleChainwayScan()
        else if (PreferenceFragmentBarcode.barcodeBtSerial || PreferenceFragmentBarcode.barcodeSocketScan)
            { } // HW tlacitkem
        else if (mFragment!=null && !init())
           ActivitySettings.requestScanSettings(mFragment!!.requireActivity())
    }


    fun triggerCLScan() {
        mCipherLabReaderManager?.SoftScanTrigger()
    }


    /**
     * The ZXing result comes back through onActivityResult, which the fragment must forward; self
     * points to this instance until then.
     */
    fun toddleZXingScan() {
        val integn: IntentIntegrator = IntentIntegratorV30(mFragment)
        self = this
        integn.initiateScan()
    }


    /**
     * TOGGLE_SCANNING starts a scan or stops one already running; the decoded data return through
     * the DataWedge receiver.
     */
    fun toddleDataWedgeScan()  {
        val activity = mFragment?.activity as AppCompatActivity?
        if (activity!=null) {
            val i = Intent()
            i.action="com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER"
            i.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "TOGGLE_SCANNING")
            activity.sendBroadcast(i)
        }
    }


    /**
     * Does nothing unless onResume opened the decoder; results arrive through the decode callback
     * set there.
     */
    fun toddleChainwayScan(){
        if (mChainwayDecoder!=null)
            mChainwayDecoder!!.startScan() // spusti skenovani

    }



    /**
     * self is cleared first, so it is cleared on every call, including ones not handled here.
     */
    public fun onActivityResult(requestCode: Int, resultCode: Int, intent: android.content.Intent?) {
        self = null
        if (PreferenceFragmentBarcode.barcodeZXing) {
            // parseActivityResult returns null for results that do not belong to the ZXing scan,
            // and contents is null when the scan was cancelled.
            val scanRes = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
            if (scanRes != null) {
                var code = scanRes.contents
                val type = scanRes.formatName
                if (code!=null) {
                    // Same "]d2" stripping as the SocketScan receiver, here keyed on ZXing's
                    // DATA_MATRIX format name.
                    if (type!=null && type=="DATA_MATRIX" && code.startsWith("]d2"))
                        code = code.substring(3)
                    try {
                        sendScannerData(code.trim(), type)
                    } catch (e: Exception) { (mFragment?.activity).apply { if (this is AppCompatActivity) this.messageOk("Scan error",e.message) } }
                }
            }
        }
    }



    /**
     * Undoes the onResume step of the active mode; exceptions, such as unregistering a receiver
     * that was never registered, are swallowed.
     */
    fun onPause() {
        try {
            with (mFragment) {
                if (this!=null) getAppCompatActivity(this)?.apply {
                    if (PreferenceFragmentBarcode.barcodeSocketScan) {
                        unregisterReceiver(mScannerSocketScanReceiver)
                    } else if (PreferenceFragmentBarcode.barcodeDataWedge)
                        unregisterReceiver(mScannerDataWedgeReceiver)

                    else if (PreferenceFragmentBarcode.barcodeChainway) {
                        if (mChainwayDecoder!=null) {
                            mChainwayDecoder!!.close()
                            mChainwayDecoder=null
                        }
                    } else if (PreferenceFragmentBarcode.barcodeCipherLab)
                        unregisterReceiver(mCLReceiver)
                    else if (PreferenceFragmentBarcode.barcodeBtSerial)
                       // Lowers the shared usage count; the Bluetooth connection is closed only
                       // when no other user remains.
                       stopBtJob(this)
                }
            }
        } catch (e: Exception) {
            MAgentApp.nop()
        }
    }


    fun onResume() {
        with (mFragment) {
            if (this!=null) getAppCompatActivity(this)?.apply {
              if (PreferenceFragmentBarcode.barcodeSocketScan ) {
                val intentFilter = IntentFilter(SocketScan.NOTIFY_DATA_ARRIVAL)
                registerReceiver(mScannerSocketScanReceiver, intentFilter)
              } else
              if (PreferenceFragmentBarcode.barcodeDataWedge) {
                var intentFilter = IntentFilter(MAGENT_SCAN_INTENT_FILTER)
                registerReceiver(mScannerDataWedgeReceiver, intentFilter)
              }
                else
              if (PreferenceFragmentBarcode.barcodeChainway) {
                    // A decoder is obtained and opened on every resume, matching the close in
                    // onPause.
                    mChainwayDecoder = BarcodeFactory.getInstance().barcodeDecoder
                    if (mChainwayDecoder!=null) mChainwayDecoder!!.open(mFragment?.activity)
                    mChainwayDecoder?.setDecodeCallback(
                      BarcodeDecoder.DecodeCallback { ent ->
                        if (ent.resultCode == 1) {
                          val bcData = ent.barcodeData
                          val bcName = ent.barcodeName
                          sendScannerData(bcData!!.trim(), bcName)
                        }
                      }
                    )
                }
              else
                if (PreferenceFragmentBarcode.barcodeCipherLab) {
                  // SERVICE_CONNECTED is included so the receiver can turn off keyboard emulation
                  // once the service is up.
                  val filter = IntentFilter()
                  filter.addAction("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA")             // data from trigger access
                  filter.addAction("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")

                  filter.addAction("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")
                  registerReceiver(mCLReceiver, filter)
                }
              else
                if (PreferenceFragmentBarcode.barcodeBtSerial) {
                  startBtJob(this, mListener)
                }
            }
        }
    }





    companion object {
        /**
         * Set while a ZXing scan is pending and cleared in onActivityResult.
         */
        var self: BarcodeScanner? = null
        @JvmField var mScannerListener: BarcodeScannerListener?=null
        @JvmField var mInputJob: Job? = null
        /**
         * The running Bluetooth reader coroutine, or null; its completion handler clears it when
         * the reader ends.
         */
        @JvmField var mBtJob: Job? = null
        /**
         * Pending shutdown coroutine; startBtJob cancels it so that a quick pause and resume keeps
         * the existing connection.
         */
        @JvmField var mBtCancelJob: Job? = null
        /**
         * Number of resumed users of the Bluetooth reader: two resumed fragments give 2, and after
         * one pauses it is 1 and the reader keeps running.
         */
        @JvmField var mBtUsageCnt = 0
        @JvmField var mBluetoothSocket: BluetoothSocket?=null
        var bluetoothAdapter: BluetoothAdapter?=null
        /**
         * Used as the request code both for the location permission request and for the Bluetooth
         * enable request.
         */
        const val PermissionCode = 42
        val serialUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")   // standard Bluetooth SerialModuleUuid

        // zjistit a zapamatovat objekt adapteru
        fun getBTAdapter(activity: AppCompatActivity): BluetoothAdapter? {
            // The adapter is cached after the first successful lookup; if no manager is returned,
            // it stays null and the lookup is repeated on the next call.
            if (bluetoothAdapter==null) {
                val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
                if (bluetoothManager != null) bluetoothAdapter = bluetoothManager.adapter
            }
            return bluetoothAdapter
        }


        /**
         * Returns true only when the permission is granted, Bluetooth is on and a device address
         * is set; each false path first starts a request or shows a message.
         */
        fun checkBtEnabled(activity: AppCompatActivity): Boolean {
             if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) &&
                  PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity.baseContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ) {
                //Open Permissions for location here

                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),PermissionCode)
                 return false
            }

            val bluetoothAdapter: BluetoothAdapter? = getBTAdapter(activity)
            if ( bluetoothAdapter!=null )  {
                if (!bluetoothAdapter.isEnabled) {          // pozada o zapnuti bluetooth pokud neni
                    activity.startActivityForResult( Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), PermissionCode)
                    return false
                } else {
                     // Without a configured device address, the user is told, and the scan
                     // settings open once the message is confirmed.
                     if (PreferenceFragmentBarcode.barcodeBtDevice.isnull()) {
                         activity.messageOk("Chyba Bluetooth","Není nastavena čtečka čárových kódů.\nV nastavení vyberte zařízení pro BlueTooth čtečku") {
                             ActivitySettings.requestScanSettings(activity)
                         }
                         return false
                     } else return true
                 }
            } else {
                activity.messageOk("Chyba Bluetooth", "Bluetooth není dostupný")
                return false
            }
        }



        fun stopBtJob(activity: AppCompatActivity) {
            // Example: a count of 1 drops to 0 and, if a reader exists, schedules the shutdown; a
            // count of 2 drops to 1 and nothing stops.
            if (--mBtUsageCnt<=0 && mBtJob!=null) {
                mBtCancelJob = GlobalScope.launch(Dispatchers.Main) {
                    // Waits, by yielding on the main thread, until any input job is no longer
                    // active, then closes the socket.
                    mInputJob?.apply { while (isActive) yield()  }
                    mInputJob = null
                    mBluetoothSocket?.close()
                    // Setting the socket to null ends the reader loop, whose condition requires a
                    // non-null socket.
                    mBluetoothSocket = null
                    mBtJob?.cancel()
                    mBtJob = null
                }
            }
        }


        /**
         * The count is raised before any checks, even when Bluetooth turns out not to be ready, so
         * every onResume is balanced by the decrement in onPause.
         */
        fun startBtJob(activity: AppCompatActivity, listener: BarcodeScannerListener) {
            mBtUsageCnt++
            mBtCancelJob?.cancel()
            if (mBtUsageCnt > 0 && mBtJob==null) {
                if (checkBtEnabled(activity)) {
                  GlobalScope.launch(Dispatchers.Default) {
                      // Polling delay: after each idle pass it grows by 10 ms up to 500 ms, so
                      // idle waits run 10, 20, 30 ms and so on; data resets it to 10.
                      var  readTime   =10L

                      val device = getBtSerialDevice(activity)
                      if (device != null) {
                          try {
                              // Opens an RFCOMM socket to the serial service UUID; if connect
                              // fails, the job ends and its completion handler clears mBtJob.
                              mBluetoothSocket = device.createRfcommSocketToServiceRecord(serialUuid)
                              mBluetoothSocket!!.connect()
                          } catch (e: java.lang.Exception) {
                              activity.messageOk("Chyba Bluetooth", "Nelze inicializovat skener ${device.name}")
                              return@launch
                          }
                      } else {
                          activity.messageOk("Chyba Bluetooth", "Nelze inicializovat skener ${PreferenceFragmentBarcode.barcodeBtDevice}")
                          return@launch
                      }

                      try {
                          var isFirstLoop = true
                          while ((mInputJob==null || true) && mBluetoothSocket != null) {
                              val inStream = mBluetoothSocket!!.inputStream
                              val available = inStream.available()
                              // Only the first pass sleeps one second, and it still uses the
                              // available count sampled before that sleep.
                              if (isFirstLoop) delay(1000L)
                              isFirstLoop = false
                              if (available > 0) {
                                  readTime = 10
                                  // The buffer is one byte larger than available, and read may
                                  // return fewer bytes than requested.
                                  val buffer = ByteArray(available + 1)
                                  val readSize = inStream.read(buffer, 0, buffer.size)
                                  if (readSize > 0) {
                                      // Each chunk read is trimmed and delivered as one code;
                                      // blank chunks, such as a bare line ending, are dropped.
                                      val barCode = String(buffer, 0, readSize).trim()
                                      Log.d("BT_SERIAL", barCode)
                                      // Delivered on the main thread directly to the listener, so
                                      // no type is passed and the ignore-last-char marking of
                                      // sendScannerData is not applied.
                                      if (!barCode.isBlank()) withContext(Dispatchers.Main) { listener.onScannerData(barCode, null) }
                                  }
                              } else delay(readTime)
                              if ( readTime<500 ) readTime+=10
                          }
                      } catch (e: Exception) {} finally {
                          mBluetoothSocket?.apply { close() }
                          mBluetoothSocket = null
                      }
                  }.also { job -> mBtJob = job; job.invokeOnCompletion { if (mBtJob === job) mBtJob = null } }
                }
            }
        }



        /**
         * Returns the bonded device whose address equals the configured value, or null when no
         * address is set, the adapter is missing or off, or the device is not paired.
         */
        fun getBtSerialDevice(activity: AppCompatActivity): BluetoothDevice? {
            val scanner = PreferenceFragmentBarcode.barcodeBtDevice
            if (!scanner.isnull()) {
                getBTAdapter(activity).apply {
                    if (this!=null && this.isEnabled) {
                        for (device in bondedDevices) {
                            if (scanner == device.address) return device
                        }
                    }
                }
            }
            return null
        }


        fun playSndOk() { MAgentApp.playSound(MAgentApp.snd_scan_ok) }
        fun playSndNotFound() { MAgentApp.playSound(MAgentApp.snd_scan_not_found) }

        /**
         * Reads a two-digit identifier and then its value: 01 takes 14 characters with leading
         * zeros removed, 11, 12, 15 and 17 take 6, and 10 or any unknown identifier takes the rest
         * of the text. Example: "0100012345678905" followed by "10LOT7" gives gtin "12345678905"
         * and idItem "LOT7"; input too short for a fixed field throws from substring.
         */
        fun parseEan128(ean: String, type: String?): ParsedEAN128? {
            if (type!=null && type.contains("EAN128")) {
                val ean128=ParsedEAN128()

                var toParse=ean
                do {
                  val section=  toParse.substring(0,2)
                  toParse=  toParse.substring(2)
                  // Defaulting to the whole remainder makes an unknown identifier end the parsing.
                  var toCut = toParse.length  // defaultne cut konec
                  when(section) {
                    "01" -> { ean128.gtin = toParse.substring(0,14)
                        // An all-zero GTIN is stripped down to an empty string.
                        while (ean128.gtin!!.startsWith("0")) ean128.gtin = ean128.gtin!!.substring(1)
                        toCut=14
                    }
                    "10" -> { ean128.idItem = toParse
                        toCut=toParse.length
                    }
                    "11" -> { ean128.prodDate = toParse.substring(0,6)
                        toCut=6
                    }
                    "12" -> { ean128.dueDate = toParse.substring(0,6)
                        toCut=6
                    }
                    "15" -> { ean128.bestBefore = toParse.substring(0,6)
                        toCut=6
                    }
                    "17" -> { ean128.expiration = toParse.substring(0,6)
                        toCut=6
                    }
                  }
                  // Removes the consumed value, so the next pass starts at the next identifier.
                  toParse=toParse.substring(toCut)
                } while (toParse.length>0)
                return ean128
            } else return null
        }

    }

    /**
     * Fields stay null for identifiers absent from the code; the date fields hold the raw six
     * characters, unconverted.
     */
    data class ParsedEAN128(var gtin: String? = null, var idItem: String? = null,
            var prodDate: String? = null,
            var dueDate: String? = null,
            var bestBefore: String? = null,
            var expiration: String? = null)
}

/**
 * Shows the product ID, the code's length and value, and the name; for example, ean "1234567"
 * appears as "EAN7:1234567". Nothing is shown without the preference or when data is null.
 */
fun FragmentBase<*>.showScannedProduct(data: ContentValues?, ean: String) {
    if (ActivitySettings.PreferenceFragmentBarcode.barcodeShowScannedProduct && data != null) {
        Toast.makeText(activity, "ID:${data.getAsString("IDProduct")},EAN${ean.length}:$ean\n${data.getAsString("Name")}", Toast.LENGTH_SHORT).show()
    }
}
