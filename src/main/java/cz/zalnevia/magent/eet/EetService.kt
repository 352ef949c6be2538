/*
 * Sends pending sales records to the EET SOAP endpoint and stores the outcome. A started service
 * loads every tblEet row without a Fik, passes each one to signEet, reports progress to an
 * optional listener and then broadcasts completion. The companion's instance field is set in
 * onCreate and cleared in onDestroy, so other code can check whether the service runs, cancel it,
 * or avoid starting it twice. signEet builds the request from the row, fills missing BKP/PKP
 * codes, posts the SOAP message, parses the reply and writes back both the tblEet row and a
 * tblEetResponse row, optionally switching Wi-Fi off around the call. The companion also creates
 * both tables, exposes the configured EET identifiers, and prepares printing arguments and test
 * rows.
 */
package cz.zalnevia.magent.eet

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.JobIntentService
import com.google.android.gms.security.ProviderInstaller
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.Tbl
import cz.zalnevia.magent.activity.ProgressListener
import cz.zalnevia.magent.cash.DaoCashDetail
import cz.zalnevia.magent.core.CancelException
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.sync.XmlParser
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * Runs as a started service whose work arrives in onHandleWork; the running object is published
 * through the companion's instance so static helpers can reach it.
 */
class EetService : JobIntentService() {
  /**
   * Optional receiver of status and progress; when it is null the loop runs without any reporting.
   */
  var mProgressListener: ProgressListener? = null
  /**
   * Polled once per record in onHandleWork, so a cancel takes effect only before the next record,
   * never in the middle of a send.
   */
  var mfCancel = false
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    return super.onStartCommand(intent, flags, startId)
  }

  override fun onCreate() {
    super.onCreate()
    // Publishing here makes isRunning true and makes startEetService skip a second start until
    // onDestroy clears it.
    instance = this
  }

  override fun onDestroy() {
    instance = null
    super.onDestroy()
  }

  fun setListener(listener: ProgressListener?) {
    mProgressListener = listener
  }

  /**
   * Processes the whole backlog in one pass: every row whose Fik is null, in query order. A record
   * that returns an error text does not stop the loop; the error is shown, the thread pauses two
   * seconds so it can be read, and the next record follows. Only cancellation or an exception
   * escaping signEet ends the pass early, and in every case the finally block broadcasts
   * completion.
   */
  override fun onHandleWork(intent: Intent) {
    try {
      // Rows with a Fik are already confirmed, so only unconfirmed ones are loaded; a row stays in
      // this set until a reply carries a fik.
      val listEet = EntityQuery.from("tblEet")
              .where(EntityQuery.isNull("Fik"))
              .selectDaoList(DaoEet::class.java)

      mProgressListener?.let {
        it.updateStatus("Odesílám Elektronickou evidenci")
      }

      var position = 0L
      val sizeList = listEet.size.toLong()

      for (daoItEet in listEet) {
        mProgressListener?.run {
          updateStatus("DaoEet: " + daoItEet.mIDOrder)
          // Progress is reported before the count advances, so with three records the listener
          // sees 0, 1 and 2 out of 3, and the end is signalled by updateFinished.
          updateProgress(position, sizeList)
          position++
        }

        if (mfCancel) {
          throw CancelException()
        }

        // signEet writes the row back itself, so a failed record keeps its null Fik and is picked
        // up again on the next run.
        val errText = signEet(applicationContext, daoItEet)
        mProgressListener?.run {
          if (errText == null) {
            updateSubStatus(" Fik: " + ifnull(daoItEet.mFik, "nedostupne"))
          } else {
            updateStatus("Chyba: $errText")
            Thread.sleep(2000)
          }
        }
      }
      mProgressListener?.run {
        updateFinished("Hotovo")
      }
    } catch (e: CancelException) {
      mProgressListener?.run {
        updateFinished("Přerušeno uživatelem")
      }
    } catch (e: Exception) {
      mProgressListener?.run {
        updateFinished("Chyba: " + e.message)
      }
    } finally {
      // Sent on success, cancel and error alike, so a receiver waiting for the end always gets it.
      sendComplete()
    }
  }

  fun sendComplete() {
    sendBroadcast(Intent(BROADCAST_COMPLETE))
  }

  companion object {
    const val BROADCAST_COMPLETE = "eet_complete"
    var instance: EetService? = null
    private const val FIK_PATTERN = "eet:Potvrzeni fik=\""

    @JvmStatic
    fun createTables(dbSqlite: SQLiteDatabase) {
      Tbl.createTableIfNotExists(dbSqlite,
          "tblEet",
          "CREATE TABLE if not exists tblEet(\nsqlite_rowid integer primary key not null,\nROWID uniqueidentifier not null,\nSYNCSTAT char(1) default 'N' not null,\nROWSTAT char(1) default 'N' not null,\nAID char(6) not null,\nUID char(6) not null,\nDC datetime default(datetime('now')) not null,\nDM datetime default(datetime('now')) not null,\nIDOrder char(13) not null,\nCancel bit not null,\nUuidZpravy uniqueidentifier not null,\nDatOdesl datetime not null,\nPrvniZaslani bit not null,\nOvereni bit not null,\nDicPopl char(12) not null,\nDicPoverujiciho  char(12),\nIdProvoz char(12) not null,\nIdPokl char(12) not null,\nPoradCis char(12) not null,\nDatTrzby datetime not null,\nCelkTrzba money not null,\nZaklNepdlDph money,\nZaklDan1 money,\nDan1 money,\nZaklDan2 money,\nDan2 money,\nZaklDan3 money,\nDan3 money,\nCestSluz money,\nPouzitZboz1 money,\nPouzitZboz2 money,\nPouzitZboz3 money,\nUrcenoCerpZust money,\nCerpZust money,\nRezim bit not null,\nPkp char(344),\nBkp char(44),\nFik char(39),\nTest bit,\nReference char(80))")
      Tbl.registerTable(dbSqlite, "EET", "tblEet")

      Db.execSQL("CREATE TABLE if not exists tblEetResponse(\nsqlite_rowid integer primary key not null,\nROWID uniqueidentifier not null,\nSYNCSTAT char(1) default 'N' not null,\nROWSTAT char(1) default 'N' not null,\nAID char(6) not null,\nUID char(6) not null,\nDC datetime default(datetime('now')) not null,\nDM datetime default(datetime('now')) not null,\nUuidZpravy text not null,\nTime datetime,\nDatPrij datetime,\nBkp char(44),\nFik char(39),\nTest bit,\nWarnings char(64),\nErrCode char(8),\nErrText nvarchar(64),\nError nvarchar(64))")
      Tbl.registerTable(dbSqlite, "EETR", "tblEetResponse")
    }

    fun isRunning(): Boolean {
      // True from onCreate until onDestroy, that is while the service object exists, not only
      // while work is in progress.
      return EetService.instance != null
    }

    @JvmStatic
    fun startEetService(ctx: Context) {
      if (instance == null) {
        val intent = Intent(ctx, EetService::class.java)
        intent.putExtra("text", "tomis")
        ctx.startService(intent)
      }
    }

    /**
     * Has no effect when the service is not running, so a cancel requested before start does not
     * carry over to it.
     */
    fun setCancel(fCancel: Boolean) {
      if (instance != null) {
        instance!!.mfCancel = fCancel
      }
    }

    @Throws(MAgentException::class)
    fun signEet(context: Context, daoEet: DaoEet): String? {

      // The response row is created up front so every exit path, including the early returns, has
      // something to save in finally.
      val daoEetResponse = DaoEetResponse.getNewFor(daoEet)
      val bOvereni = (Cfg.getBoolean("eet_overeni", false))
      val bWifiOff = (Cfg.getBoolean("eet_wifi_off", false))
      // Delay in milliseconds, default 2000, waited after switching Wi-Fi off and again after
      // switching it back on.
      val nWifiOffDelay = Cfg.getStringAsInt("eet_wifi_off_timeout", 2000)
      var fWifiWasOn = false

      try {
        // Wi-Fi is turned off only if it was on, and that is remembered so finally re-enables it
        // only in that case.
        if (bWifiOff) {
          val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
              as WifiManager
          if (wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = false
            fWifiWasOn = true
            Thread.sleep(nWifiOffDelay.toLong())
          }
        }

        val builder = EetRequest.builder().context(context)

        // The record fills the builder with its own data; build then produces the request used for
        // both the codes and the SOAP body.
        daoEet.prepareEetRequest(builder)

        val eetRequest = builder.build()

        // 1. BKP, PKP

        if (isnull(daoEet.mBkp)) {
          // Codes are computed only when missing, so a resend reuses the stored BKP and PKP
          // instead of recomputing them.
          daoEet.mBkp = eetRequest.formatBkp()
        }
        if (isnull(daoEet.mPkp)) {
          daoEet.mPkp = eetRequest.formatPkp()
        }
        // 1. Ukončit pokud již provedeno

        if (!isnull(daoEet.mFik)) {
          return null
        }

        // 1. Podpis pro ESL

        val soapRequest = eetRequest.generateSoapRequest()

        // 1. Konektor do EET

        val fPG = Cfg.getBoolean("eet_playground", false)
        // The playground setting selects the test endpoint; otherwise the production endpoint is
        // used.
        val eetUrlString = if (fPG) {
          "https://pg.eet.cz:443/eet/services/EETServiceSOAP/v3"
        } else {
          "https://prod.eet.cz:443/eet/services/EETServiceSOAP/v3"
        }

        // 1. Odeslat

        var soapResponse: String?
        daoEet.mDatOdesl = SQLiteDateTime.nowDateTime

        try {
          soapResponse = eetRequest.sendRequest(soapRequest, URL(eetUrlString))
        } catch (e: Exception) {
          LOG.e(EetService::class.java, e)
          daoEetResponse.mError = e.message
          soapResponse = null
        }

        // Cleared after any attempt, successful or not, so every later send of this record is
        // marked as a repeat.
        daoEet.mPrvniZaslani = false

        if (soapResponse == null) {
          if (isnull(daoEetResponse.mError)) {
            daoEetResponse.mError = "SOAP response is null"
          }

          return null
        }

        // 1. Zpracovat odpověď

        val xmlParser = XmlParser()

        if (!xmlParser.parse(soapResponse)) {
          daoEetResponse.mError = "SOAP response cannot be parsed"
          return daoEetResponse.mError
        }

        // 1. Ukončit EET

        if (bOvereni) {
          // In verification mode the text of the server's error element is raised as an
          // MAgentException; it is rethrown below, and finally stores the record but not the
          // response.
          val strChyba = xmlParser.mDocument.getText("Envelope/Body/Odpoved/Chyba")
          throw MAgentException("Ověřovací mód EET", ifnull(strChyba, "null"))
        }

        val fik = xmlParser.mDocument.getAttribute("Envelope/Body/Odpoved/Potvrzeni", "fik")
        daoEetResponse.mBkp = xmlParser.mDocument.getAttribute("Envelope/Body/Odpoved/Hlavicka", "bkp")
        daoEetResponse.mDatPrij = xmlParser.mDocument.getAttribute("Envelope/Body/Odpoved/Hlavicka", "dat_prij")
        daoEetResponse.mTest = xmlParser.mDocument.getAttribute("Envelope/Body/Odpoved/Potvrzeni", "test")

        // A fik is the confirmation; storing it on the record removes the record from the pending
        // set read by onHandleWork.
        if (!isnull(fik)) {
          // ===== FIK =====
          daoEet.mFik = fik
          daoEetResponse.mFik = fik

          return null
        }

        val errCode = xmlParser.mDocument.getAttribute("Envelope/Body/Odpoved/Chyba", "kod")
        val errText = xmlParser.mDocument.getText("Envelope/Body/Odpoved/Chyba")
        daoEetResponse.mErrCode = errCode
        daoEetResponse.mErrText = errText
        // For an error with code 5 and text X the result is "Chyba EET:5-X".
        return "Chyba EET:$errCode-$errText"
      } catch (e: MAgentException) {
        throw e
      } catch (e: Exception) {
        // Message and cause message are joined with no separator, and a null message appears as
        // the text "null".
        val errText = e.message + (e.cause?.message ?: "")
        LOG.e(EetService::class.java, e.message, e.cause?.message)
        daoEetResponse.mError = errText
        return errText
      } finally {
        // !Wifi:On

        if (fWifiWasOn) {
          val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
              as WifiManager?

          wifiManager?.let {
            wifiManager.isWifiEnabled = true
            try {
              Thread.sleep(nWifiOffDelay.toLong())
            } catch (e: Exception) {
              LOG.e(EetService::class.java, e)
            }
          }
        }
        // Saving here covers every exit, so computed codes, send time and the cleared PrvniZaslani
        // flag persist even after a failure.
        daoEet.replace()
        if (!bOvereni) {
          daoEetResponse.replace()
        }
      }
    }

    @Throws(Exception::class)
    fun sendResponse(requestBody: String, serviceUrl: URL): String {
      val charset = Charset.forName("utf-8")
      val requestBodyBytes = requestBody.toByteArray(charset)
      val context = SSLContext.getInstance("TLSv1")

      context.init(null, null, null)
      HttpsURLConnection.setDefaultSSLSocketFactory(NoSSLv3Factory())

      val urlConnection = serviceUrl.openConnection() as HttpsURLConnection
      urlConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8")
      urlConnection.setRequestProperty("Content-Length", String.format("%d", requestBodyBytes.size))
      urlConnection.setRequestProperty("SOAPAction", "http://fs.mfcr.cz/eet/OdeslaniTrzby")
      urlConnection.useCaches = false
      urlConnection.doOutput = true
      urlConnection.doInput = true
      urlConnection.requestMethod = "POST"
      // Connect timeout 4 s and read timeout about 8.7 s; a timeout reaches the caller as an
      // exception.
      urlConnection.connectTimeout = 4_000
      urlConnection.readTimeout = 8_690

      urlConnection.connect()

      // The request stream is closed before reading, which completes the POST; reading inputStream
      // throws for an error status instead of returning a body.
      urlConnection.outputStream.let {
        it.write(requestBodyBytes)
        it.flush()
        it.close()
      }

      // The !! turns a null from loadStream into a NullPointerException.
      val soapResponse: ByteArray = EetRequest.loadStream(urlConnection.inputStream)!!
      return String(soapResponse, StandardCharsets.UTF_8)
    }

    @Throws(MAgentException::class)
    fun signOrder(context: Context, order: DaoOrder?, fIncome: Boolean, bCancel: Boolean): String? {
      // The third argument is fIncome xor bCancel: an income sale gives true and its cancellation
      // false, an expense gives false and its cancellation true. order!! throws when no order is
      // given.
      val daoEet = DaoEet.getForOrder(order!!, bCancel, fIncome xor bCancel)

      return signEet(context, daoEet)
    }

    @Throws(MAgentException::class)
    suspend fun signCash(context: Context, daoCashDetail: DaoCashDetail, fIncome: Boolean, bCancel: Boolean) {

      // Same xor as signOrder; the error text from signEet is discarded here, so callers learn of
      // failures only through MAgentException or the saved rows.
      val daoEet = DaoEet.getForCash(daoCashDetail, bCancel, fIncome xor bCancel)

      signEet(context, daoEet)
    }

    /**
     * These getters read the setting through Cfg on every access, with no caching, and supply the
     * values used by insertRecord and prepareEetPrintingArgs.
     */
    val eetCertificateAlias: String?
      get() = Cfg.getSettingsString("eet_cert_alias",
          Settings.APP_EET_CERTIFICATE_ALIAS)

    @JvmStatic
    val eetCertificatePassword: String?
      get() = Cfg.getSettingsString("eet_cert_password",
          Settings.APP_EET_CERTIFICATE_PASSWORD)

    @JvmStatic
    val eetDicPoplatnika: String?
      get() = Cfg.getSettingsString("EET_DIC_POPLATNIKA",
          Settings.APP_EET_DIC_POPL)

    @JvmStatic
    val eetIdProvozovny: String?
      get() = Cfg.getSettingsString("eet_id_provozovny",
          Settings.APP_EET_ID_PROVOZOVNY)

    @JvmStatic
    val eetIdPokladny: String?
      get() = Cfg.getSettingsString("eet_id_pokladny",
          Settings.APP_EET_ID_POKLADNY)

    @JvmStatic
    val eetRezim: Boolean
      get() = Cfg.getSettingsBoolean("eet_rezim",
          Settings.APP_EET_REZIM, false)

    /**
     * Calls ProviderInstaller.installIfNeeded when the SDK is at most M or the upgrade flag is not
     * yet set, and sets the flag after a successful install; on newer SDKs that flag stops later
     * calls.
     */
    fun updateAndroidSecurityProvider(callingActivity: Context) {
      if (Build.VERSION_CODES.M >= Build.VERSION.SDK_INT || !Cfg.getBoolean("eet_cipher_upgraded", false)) {
        try {
          ProviderInstaller.installIfNeeded(callingActivity)
          Cfg.putBoolean("eet_cipher_upgraded", true)
        } catch (e: Exception) {
        }
      }
    }

    @JvmStatic
    fun prepareEetPrintingArgs(idDoc: String?, fCancel: Boolean, args: Bundle): Bundle {
      val daoEet = DaoEet.getForId(idDoc, fCancel)

      if (daoEet != null) {
        args.putString("ARG_EET_Dic", eetDicPoplatnika)
        args.putString("ARG_EET_IdProvoz", eetIdProvozovny)
        args.putString("ARG_EET_IdPokl", eetIdPokladny)

        daoEet.mDatTrzby?.let {
          // Time comes before date, joined by a non-breaking space entity because the value is
          // placed into HTML.
          args.putString("ARG_EET_DatTrzby", it.timeFormat + "&nbsp;" + it.dateFormat)
        }
        args.putString("ARG_EET_Bkp", daoEet.mBkp)
        // FIK is printed only in the normal mode and once a Fik exists; otherwise the PKP is
        // printed, so an unsent record still shows a control code.
        val showFIK = !eetRezim && !isnull(daoEet.mFik)
        args.putString("ARG_EET_PkpFik", if (showFIK) "FIK: " + ifnull(daoEet.mFik)
                                         else "PKP: " + ifnull(daoEet.mPkp))

        if (eetRezim) {
          args.putString("ARG_EET_Rezim", "TRŽBA EVIDOVÁNA VE ZJEDNODUŠENÉM REŽIMU")
        } else {
          args.putString("ARG_EET_Rezim", "TRŽBA EVIDOVÁNA V BĚŽNÉM REŽIMU")
        }
        args.putString("ARG_EET_Display", "")
        return args
      } else {
        args.putString("ARG_EET_Display", "style=\"display:none;\"")
        return args
      }
    }

    /**
     * Counter for insertRecord's PoradCis; it lives only in memory, starts at 0 on each process
     * start and is not read from the table.
     */
    var nPoradCis: Int = 0

    /**
     * Inserts a row with the total split into base and 21% tax. For a total of 121, the base is 100
     * and the tax is 21.
     */
    fun insertRecord(date: String, total: Double, preneseno: Boolean) {

      val cv = ContentValues()
      cv.put("PrvniZaslani", true)
      cv.put("DatOdesl", date)
      cv.put("Overeni", false)
      cv.put("DicPopl", eetDicPoplatnika)
      cv.put("IdProvoz", eetIdProvozovny)
      cv.put("IdPokl", eetIdPokladny)
      cv.put("IDOrder", "")
      cv.put("UuidZpravy", Db.createGuid())
      cv.put("DatTrzby", date)

      cv.put("CelkTrzba", total)
      cv.put("Cancel", false)

      cv.put("ZaklDan1", total / 1.21)
      // The tax is taken as the remainder, so base plus tax equals the total up to floating-point
      // rounding.
      cv.put("Dan1", total - total / 1.21)

      // Post-increment: the first inserted row gets 0, the next 1.
      cv.put("PoradCis", nPoradCis++)
      cv.put("Rezim", false)
      if (preneseno) {
        // Rows marked preneseno get a generated GUID as Fik, so onHandleWork treats them as
        // already confirmed and never sends them.
        cv.put("Fik", Db.createGuid())
      }
      // IDOrder is an empty string and no BKP or PKP is stored; signEet computes those when such a
      // row is sent.
      Db.insert("tblEet", null, cv)

      MAgentApp.nop()
    }

    /**
     * A complete signed request envelope held as text: a security header with a certificate token
     * and a signature over the body, followed by the sales data and both control codes.
     */
    var testPGSslCert = """<?xml version="1.0" encoding="UTF-8"?>
<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
  <SOAP-ENV:Header xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/">
    <wsse:Security
          xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
          xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
          soap:mustUnderstand="1">
      <wsse:BinarySecurityToken
            EncodingType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary"
            ValueType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3"
            wsu:Id="TheCert">MIIEmDCCA4CgAwIBAgIEdHOXJzANBgkqhkiG9w0BAQsFADB3MRIwEAYKCZImiZPyLGQBGRYCQ1oxQzBBBgNVBAoMOsSMZXNrw6EgUmVwdWJsaWthIOKAkyBHZW5lcsOhbG7DrSBmaW5hbsSNbsOtIMWZZWRpdGVsc3R2w60xHDAaBgNVBAMTE0VFVCBDQSAxIFBsYXlncm91bmQwHhcNMTYwOTMwMDkwMzU5WhcNMTkwOTMwMDkwMzU5WjBDMRIwEAYKCZImiZPyLGQBGRYCQ1oxEzARBgNVBAMTCkNaMDAwMDAwMTkxGDAWBgNVBA0TD3ByYXZuaWNrYSBvc29iYTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJnNUPW8rAlLi2KAwu12W1vqLj02mWIifq/Jp0/tUjf9B8RpkDAD3GOqDdVuHSfxej92WiEouDy7X8uXzIDdZu4pXA3t3KntxM8rAlu2U6SqtF3kTR+AJCdwfkM53U3z4/qoyKqdQ8lGuMxJKs7X5uIjcY/UDSXMK9OTmXRhndjYcX1oILr5F2ONf1Z0kWyl/S9wI0cl0gQ1F91mzqgnlH80u2inMmmBp42ndR4TGS1nvjer5D73bkLg07TdeqnUg609WwjUJN96OKZMsKXzBMzt09NbhQcABWnAWbRTSVhsAdDO8vfmWx2C+gXUlkIvtO+9fbj81GS1xdNoAkpARUcCAwEAAaOCAV4wggFaMAkGA1UdEwQCMAAwHQYDVR0OBBYEFL/0b0Iw6FY33UT8iJEy1V7nZVR6MB8GA1UdIwQYMBaAFHwwdqzM1ofR7Mkf4nAILONf3gwHMA4GA1UdDwEB/wQEAwIGwDBjBgNVHSAEXDBaMFgGCmCGSAFlAwIBMAEwSjBIBggrBgEFBQcCAjA8DDpUZW50byBjZXJ0aWZpa8OhdCBieWwgdnlkw6FuIHBvdXplIHBybyB0ZXN0b3ZhY8OtIMO6xI1lbHkuMIGXBgNVHR8EgY8wgYwwgYmggYaggYOGKWh0dHA6Ly9jcmwuY2ExLXBnLmVldC5jei9lZXRjYTFwZy9hbGwuY3JshipodHRwOi8vY3JsMi5jYTEtcGcuZWV0LmN6L2VldGNhMXBnL2FsbC5jcmyGKmh0dHA6Ly9jcmwzLmNhMS1wZy5lZXQuY3ovZWV0Y2ExcGcvYWxsLmNybDANBgkqhkiG9w0BAQsFAAOCAQEAvXdWsU+Ibd1VysKnjoy6RCYVcI9+oRUSSTvQQDJLFjwn5Sm6Hebhci8ERGwAzd2R6uqPdzl1KCjmHOitypZ66e+/e9wj3BaDqgBKRZYvxZykaVUdtQgG0819JZmiXTbGgOCKiUPIXO80cnP7U1ZPkVNV7WZwh0I2k/fg1VLTI5HA/x4BeD77wiEOExa7eqePJET0jpTVK3LxSW59LLIJROh4/kfKQbTvDL5Ypw8WagAMVCPvWnGJIcUru+ApLU4pZD9bdHSa1Ib4LpFhtWrkHYM/XqKbj2bNKKjTo5T3sU0Bf2QD3QzkmcjlNVG0V+qAgimwTdPueU/mtExw+7z1/A==</wsse:BinarySecurityToken>
      <ds:Signature xmlns:ds="http://www.w3.org/2000/09/xmldsig#" Id="TheSignature">
        <ds:SignedInfo>
          <ds:CanonicalizationMethod Algorithm="http://www.w3.org/2001/10/xml-exc-c14n#">
            <ec:InclusiveNamespaces xmlns:ec="http://www.w3.org/2001/10/xml-exc-c14n#" PrefixList="soap"/>
          </ds:CanonicalizationMethod>
          <ds:SignatureMethod Algorithm="http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"/>
          <ds:Reference URI="#TheBody">
            <ds:Transforms>
              <ds:Transform Algorithm='http://www.w3.org/2001/10/xml-exc-c14n#'/>
            </ds:Transforms>
            <ds:DigestMethod Algorithm="http://www.w3.org/2001/04/xmlenc#sha256"/>
            <ds:DigestValue>idYjpRmzrsUyACN5YYpJsMczOxpi8HXvzaVvga8LyL8=</ds:DigestValue><!--computed by xmldig engine -->
          </ds:Reference>
        </ds:SignedInfo>
        <ds:SignatureValue>AxNjz3CQ170FFSovSuB4/yyDfDB7NBdDrJNBvhrRNhys964Gue2qrnVs7BUR65cK09d4oMo4mrCakDA0qdNMyomgivK6IkkmmdTPGwCErwxY9jrF53bZwobgVmylzBlPYbDVI1syIvG+L06hoVQazKoWFL7geMIYBgxmt6GBGm2JExGYIZLg2miSEgILto9ZRPG/MREL6UKDPGV6v1zcLSJO+Vnnmh5zxu6whck5IUhJQfCBQfcY8WP5QUkA5Qf3EtYVSmSQmBX1sfz7vCFjarRcRyh5v27y9co+OKHuNncfoBNxaYsQey3wIgVZmREncmNuSlOsx9XQX9olsYMOqQ==</ds:SignatureValue><!--computed by xmldig engine -->
        <ds:KeyInfo Id="TheKeyInfo">
          <wsse:SecurityTokenReference wsu:Id="TheSecurityTokenReference">
            <wsse:Reference URI="#TheCert" ValueType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3"/>
          </wsse:SecurityTokenReference>
        </ds:KeyInfo>
      </ds:Signature>
    </wsse:Security>
  </SOAP-ENV:Header>
  <soap:Body xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/" xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd" wsu:Id="TheBody" xml:id="TheBody">
    <eet:Trzba xmlns:eet="http://fs.mfcr.cz/eet/schema/v3">
      <eet:Hlavicka dat_odesl="2018-08-21T19:43:03+02:00" overeni="false" prvni_zaslani="true" uuid_zpravy="097254fd-66b1-47ed-a867-5bc11e2863d4"></eet:Hlavicka>
      <eet:Data celk_trzba="3542.00" dan1="0.00" dan2="462.00" dan3="0.00" dat_trzby="2018-08-21T19:43:03+02:00" dic_popl="CZ00000019" id_pokl="456" id_provoz="123" porad_cis="FA133280584" rezim="0" zakl_dan1="0.00" zakl_dan2="3080.00" zakl_dan3="0.00" zakl_nepodl_dph="0.00"></eet:Data>
      <eet:KontrolniKody>
        <eet:pkp cipher="RSA2048" digest="SHA256" encoding="base64">khMVC6UGod/o09QOlM2P42WOSDjQp9o9QBqaPKFQ2t08K3ou3IixStBa76J98b57UzjBOwlRIvgAmgMRZ1Ha5hO2QgG7IjuImQBlDg6b3vxThaLIW8w3JyzfIO2dodow/gjjFgKh+c4jcEyW7X4Ez8lm8d38CJtU93B42A2E2/esSJ8lIyMZG00+5Y6bLVfBVnJ/1ybfxSuKpH9BC+tVesle+B9FPZc3k/7P3CZVfAeDTdmsRcg9sfygNroqwaaOepFzmnIbk0iKsZYwwlC07rvEwzc60RPACQtnHWXNO5wlnS+657gSpE315Vb+pEghY2HNXq3G5HayZcB7OaCHvA==</eet:pkp>
        <eet:bkp digest="SHA1" encoding="base16">4CC61D85-02BDEDEF-38FE11AC-CB18F003-7F27C3FC</eet:bkp>
      </eet:KontrolniKody>
    </eet:Trzba>
  </soap:Body>
</soap:Envelope>
"""

  }
}
