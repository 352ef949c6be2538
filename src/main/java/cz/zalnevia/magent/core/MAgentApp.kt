/*
 * Serves as the process-wide application object: onCreate stores itself in inst, then sets up font
 * scale, theme, database, crash handler, temp-file cleanup, sounds and the fused location client.
 * The companion object holds the shared static state, including the theme choice persisted under
 * the Cfg key "White", a drawable cache, the sound ids and menu command codes, and exposes helpers
 * that reach instance methods through inst. Location requests are asynchronous: getLocation starts
 * a last-location fetch whose result is filtered by updateLocation, but it returns the cached fix
 * at once. Geocoding runs only while a network is connected.
 */
package cz.zalnevia.magent.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.media.AudioManager
import android.media.SoundPool
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.fragment.FragmentBase

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

import kotlin.text.Charsets

class MAgentApp : Application(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    @JvmField var mLocation : Location? = null
    @JvmField var mSoundPool : SoundPool? = null
    fun getScreenResolution():String{
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        val display = wm!!.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        return "{" +metrics.widthPixels.toString() + "," + metrics.heightPixels.toString() + "}"

    }
    /**
     * Keeps mLocation as the best recent fix and ignores fixes older than one hour. A fix more
     * than two minutes newer than the cached one always wins, and one more than two minutes older
     * always loses. Within that window, accuracy (a radius, so lower is better) decides. For
     * example, take a cached fix of 10 m and a fix one minute newer of 150 m: da=140, so dp is
     * true, dpa is false, and if dpr is true the fix is accepted. At 250 m it is rejected.
     */
    fun updateLocation(l : Location?){
        if(null!=l && (System.currentTimeMillis()-l.time <= 1000*60*60)){ //hodiny
            if (null == mLocation){
                mLocation = l
                return
            }
            val d = l.time - mLocation!!.time
            val dr = d > LOCATION_UPDATE_TRESHOLD
            val dm = d < -LOCATION_UPDATE_TRESHOLD
            val dp = d > 0
            if(dm) return
            if(dr) {mLocation=l;return}
            // The difference is truncated to Int, so accuracies differing by less than 1 m count
            // as equal (da=0).
            val da = (l.accuracy-mLocation!!.accuracy).toInt()
            val dra = da > 0
            val dma = da < 0
            val dpa = da > 200
            val dpr = Db.equalsObjects(l.provider, mLocation!!.provider)
            // A more accurate fix is taken at any age inside the window. A newer fix is taken when
            // it is not less accurate, or when it is at most 200 m worse and dpr holds.
            if(dma||(dp && !dra)||(dp && !dpa && dpr)){
                mLocation = l
                return
            }
        }
    }
    /**
     * Without either location permission, this returns the cached fix and makes no request.
     * Otherwise the lastLocation listener runs later, so the value returned is the one cached
     * before this call. A new fix becomes visible only on a later call, and the first call after
     * start can return null.
     */
    fun getLocationInternal()  : Location?{
        try {
            if (ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return mLocation
            }
            mFusedLocationClient.lastLocation.addOnSuccessListener { l: Location? ->
                updateLocation(l)
            }
        } catch(e:Exception) {
            // Any exception is logged, and the cached fix is still returned.
            LOG.e(MAgentApp::class.java, e)
        }
        return mLocation
    }
    /**
     * Assigned in onCreate before getLocation runs. Using it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFusedLocationClient: FusedLocationProviderClient

    /**
     * Returns null when there is no active connected network or when the geocoder throws
     * IOException. Otherwise it returns the geocoder's list of at most maxResults addresses.
     */
    fun getAddressInternal(latitude:Double, longitude:Double, maxResults:Int):MutableList<Address>?{
        val cm : ConnectivityManager? =  getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
        val ai:NetworkInfo? = cm!!.activeNetworkInfo
        if(null!=ai && ai.isConnected) {
            val geocoder = Geocoder(this)
            try {
                return geocoder.getFromLocation(latitude, longitude, maxResults)
            } catch (ignored: IOException) {
                nop()
            }
        }
        return null
    }
    /**
     * Forward geocoding with the same network check and null results as getAddressInternal,
     * looking up a free-text address instead of coordinates.
     */
    fun getLocationInternal(address:String, maxResults:Int) :MutableList<Address>? {
        val cm : ConnectivityManager? =  getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
        val ai: NetworkInfo? = cm!!.activeNetworkInfo
        if(null!=ai && ai.isConnected) {
            val geocoder = Geocoder(this)
            try {
                return geocoder.getFromLocationName(address, maxResults)
            } catch (ignored: IOException) {
                nop()
            }
        }
        return null
    }
    fun installDefaultExceptionHandler() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Replaces the handler for every thread. It logs, calls Db.flushWAL and Db.close, then
        // ends the process with exit status 42.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            LOG.e(t, e);
            Db.flushWAL("GExc.Handler")
            Db.close()
            System.exit(42)
        }
    }
    override fun onCreate() {
        super.onCreate()
        FragmentBase.handler
        // Must come before the themeLight assignment. setThemeLight reads inst.resources, and an
        // uninitialized inst would throw inside its try block and leave editColorStateList null.
        inst = this
        updateFontScale();
        // Reads the stored "White" preference through the getter and feeds it to the setter. This
        // computes THEME for the toolbar variant and loads editColorStateList.
        themeLight=themeLight
        openDatabase();
        installDefaultExceptionHandler()
        TS.deleteTempFiles()
        initSounds()
        // Must be set before getLocation() on the next line, which reads this lateinit field
        // through inst.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        getLocation()

    }
    override fun onTerminate() {
        releaseSounds()
        Db.close()
        super.onTerminate()
    }
    /**
     * Returns the package versionCode, or 0 when the package lookup fails.
     */
    fun getApplicationVersion() :Int{
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0);
            return pInfo.versionCode ;
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d(this.javaClass.name, e.message, e)
        }
        return 0
    }

    fun openDatabase() {
        Db.open(this, TS.getFile("magent.sqlite").absolutePath);
    }
    /**
     * Reopens the database only when the delete succeeds. If it fails, the database stays closed
     * after this call.
     */
    fun dropDatabase() {
        Db.close();
        var dbFile = TS.getFile("magent.sqlite").getAbsolutePath();
        if (deleteDatabase(dbFile)) {
            openDatabase(); //reopen
        }
    }
    fun flushDatabase () {
        Db.execSQL("VACUUM") //uvolni volne stranky
        Db.close() //toto flushne i wal a vymaze shm
        openDatabase()
    }
    /**
     * Creates the pool only once, with a single stream, but reloads all four samples on every call
     * and stores the new ids in the companion fields. SoundPool loads asynchronously, so a play
     * issued right after loading can be silent.
     */
    fun initSounds(){
        if(null==mSoundPool) {
            @Suppress("DEPRECATION")
            mSoundPool = SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0)
        }
        snd_scan_ok = mSoundPool!!.load(this, R.raw.scan_ok, 1)
        snd_scan_not_found = mSoundPool!!.load(this, R.raw.scan_not_found, 1)
        snd_attention = mSoundPool!!.load(this, R.raw.attention, 1)
        snd_restrict = mSoundPool!!.load(this, R.raw.restrict, 1)
    }
    /**
     * After this, playSound throws NullPointerException until initSounds runs again.
     */
    fun releaseSounds(){
        if(null != mSoundPool){
            mSoundPool!!.release()
            mSoundPool=null
        }
    }

    /**
     * True only for the xlarge size class. isLargeTablet below also accepts large.
     */
    val isXLargeTablet: Boolean
    get() = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE //3 large //4 xlarge
    val isLargeTablet: Boolean
        get() = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE //3 large //4 xlarge
    override fun onConnected(connectionHint: Bundle?) {
    }
    override fun onConnectionSuspended(cause: Int) {
    }
    override fun onConnectionFailed(result: ConnectionResult) {
    }

    /**
     * Static state shared by the whole process. Members that go through inst may only be used
     * after MAgentApp.onCreate has run.
     */
    companion object {
        /**
         * Set only by setThemeLight. It stays 0 until the theme is first applied.
         */
        var THEME : Int = 0
        /**
         * Unbounded and never cleared, keyed by resource id. Every caller gets the same Drawable
         * instance, so a change made to it is seen everywhere. Missing drawables are not cached
         * and are looked up again on each call.
         */
        var drawableCache = HashMap<Int, Drawable>()
        fun getDrawableFromCache(context: Context, id: Int):Drawable?{
            var d = drawableCache[id]
            if (null == d) {
                d = ResourcesCompat.getDrawable(context.resources, id, null)
                if (null != d) {
                    drawableCache[id] = d
                }
                return d
            }
            return d
        }
        const val none = "(žádný)"
        var sFontScale :Float? = null
        @JvmStatic
        fun updateFontScale() {
            val f = Cfg.fontScale;
            sFontScale = if (f == 1.0f ) null else f
        }
        fun dbg(){
            // Blocks the calling thread until a debugger attaches, unless one is already
            // connected.
            if(!Debug.isDebuggerConnected())
                Debug.waitForDebugger()
        }
        /**
         * When the app bar is not in use, re-running the themeLight setter switches to the
         * NoActionBar theme and sets isAppBarUsed to true. The first such call returns true, and
         * later calls return false.
         */
        fun checkAppBarHasChanged():Boolean{
            if(true!=isAppBarUsed) { themeLight= themeLight; return true}
            return false
        }
        @JvmField var isThemeLight = true
        var isAppBarUsed = true
        var themeLight:Boolean
            get(){
                // The stored value wins. The current isThemeLight is only the default used when
                // nothing is stored.
                isThemeLight = Cfg.getInt("White",if(isThemeLight)1 else 0) == 1
                return isThemeLight
            }
            set(light) = setThemeLight(light, true)
        /**
         * Picks one of four styles from the light/dark and toolbar/action-bar flags, persists the
         * light choice as 1 or 0, and updates the flags. If loading the color list throws,
         * editColorStateList keeps its previous value.
         */
        fun setThemeLight(fLight:Boolean, fUseToolbar: Boolean){
            THEME = if(fUseToolbar){
                if(fLight) R.style.AppCompatTheme_mAgentLight_NoActionBar
                           else R.style.AppCompatTheme_mAgentDark_NoActionBar
            } else {
                if(fLight) R.style.AppCompatTheme_mAgentLight
                           else R.style.AppCompatTheme_mAgentDark
            }
            Cfg.putInt("White", if(fLight) 1 else 0)
            isThemeLight=fLight
            isAppBarUsed=fUseToolbar
            try {
                editColorStateList =
                    inst.resources.getColorStateList(if(fLight) R.color.text_color_light else R.color.text_color_dark)
            }catch (e:Exception){
            }
        }
        @JvmStatic var editColorStateList :ColorStateList? = null
        @JvmStatic fun nop(){}
        @JvmStatic fun nop(any:Any?){}
        @JvmStatic lateinit var inst : MAgentApp

        @JvmStatic var snd_scan_ok = 0
        @JvmStatic var snd_scan_not_found = 0
        @JvmStatic var snd_attention = 0
        @JvmStatic var snd_restrict = 0
        const val ROOT="ROOT"
        /**
         * Two minutes, in milliseconds (120000), used by updateLocation.
         */
        private const val LOCATION_UPDATE_TRESHOLD = 1000 * 60 * 2
        const val zero=0.0
        const val one=1.0
        const val SIZE256=256
        const val SIZE64= 64
        const val SIZE64M = 67108864 // 64 MB
        const val SIZE1M = 1048576 // 1 MB
        const val SIZE8192 = 8192 // 8 kB

        const val ACTION_ALWAYS_MASK=0x10000000

        const val MENU_GROUP_ORDER=1
        const val MENU_GROUP_SEARCH_MODE=2
        const val MENU_GROUP_USER=23
        const val DYNAMIC_ID=200
        const val USER_ID=100

        const val CMD_FILTER_SETTINGS=6
        const val CMD_FILTER_ACTIVE=5
        const val CMD_GROUPING=4
        const val CMD_SEARCH_BY=8
        const val CMD_ORDER_BY=7
        const val CMD_SEARCH=2
        const val CMD_SEARCH_MODE=9
        const val CMD_SEARCH_MODE_NUMERIC=43

        const val CMD_LABELS=3
        const val CMD_SYNC=10
        const val CMD_CANCEL=11
        const val CMD_CAMERA=26
        const val CMD_DONE=15
        const val CMD_CENTER_MAP=27
        const val CMD_LOCATION=28
        const val CMD_RUN=29
        const val CMD_EDIT=24
        const val CMD_DELETE=25
        const val CMD_SCAN=30
        const val CMD_SAVE=12
        const val CMD_SAVE_TO_PDF=44
        const val CMD_SAVE_TO_HTML=45
        const val CMD_EMAIL_AS_HTML=47
        const val CMD_EMAIL_AS_PDF=46
        const val CMD_EMAIL_AS=46
        const val CMD_EMAIL_AS_EDI=48
        const val CMD_SELECT_ALL=14
        const val CMD_NEW=21
        const val CMD_NEW_MULTIPLE=22
        const val CMD_ACTION=13
        const val CMD_PRINT=32
        const val CMD_CATALOGUE=31
        const val CMD_ONSTOCK=33
        const val CMD_ONPRICELIST=34
        const val CMD_ONPRODUCTLISTING=55
        const val CMD_ONDOCUMENT=35
        const val CMD_ONORDERPROPOSAL=36
        const val CMD_SHOWDETAIL=37
        const val CMD_COLUMN_COUNT=38
        const val CMD_COPYSTOCK=40
        const val CMD_GALLERY=39
        const val CMD_SCAN_BUTTON=23
        const val CMD_VOICE_BUTTON = 50
        const val CMD_VOICE_SEARCH=49
        const val CMD_VOICE_RECOGNIZER=41
        const val CMD_CLOSE_DOCUMENT=43
        const val CMD_CANCEL_DOCUMENT=42
        const val CMD_REPAIR_DOCUMENT=54
        const val CMD_SETTINGS=53
        const val CMD_SHOWMASTER=52
        const val CMD_CHECK =51
        const val UTF8="UTF-8"
        /**
         * Counts the names tblUser and tblTables in sqlite_master, so only a result of exactly 2
         * means both exist. Any exception yields false.
         */
        fun databaseExists():Boolean{
            return try {
                Db.fetchIntOrThrow("SELECT count(name) FROM sqlite_master WHERE name='tblUser' or name='tblTables'")==2
            }catch(e:Exception){ false} //databaze neni nebo je poskozena
        }
        val isUSCountry:Boolean
            get() = iso3Country=="USA"
        /**
         * Returns an empty string when the default locale has no three-letter country code.
         */
        val iso3Country:String get() {
            return try {
                Locale.getDefault().isO3Country
            }catch(e:Exception){
                ""
            }
        }

        /**
         * Linear scan. A null array never contains a command.
         */
        @JvmStatic fun menuCommandsContain(commands:IntArray?, command:Int):Boolean{
            if(null!=commands){
                for(c in commands){
                    if(c==command){
                        return true
                    }
                }
            }
            return false
        }
        fun handleException(a:AppCompatActivity?, e:Exception){
            // The activity must not be null, because the !! throws before any dialog is built.
            val ad=ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a!!)
                    .setTitle("Cause:"+e.cause)
                    .setMessage("Message:"+e.message +"\nTrace:"+e.stackTrace.contentToString())
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
            ad.show()
        }
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmStatic fun setTitle(f : Fragment, title:String?){
            val aa = f.activity as AppCompatActivity?
            if((aa !is ActivityFragmentHost || aa.isMaster(f)) && null!=aa) {
                val ab: ActionBar? = aa.supportActionBar
                ab?.title = title
            }
        }
        /**
         * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits, or null for null input.
         * Each byte is masked to 0..255 and zero-padded, so byte -1 gives "ff" and byte 10 gives
         * "0a".
         */
        fun getMD5(text: String?): String? {
            if (null == text) return null
            try {
                val md = MessageDigest.getInstance("MD5")
                val array = md.digest(text.toByteArray(Charsets.UTF_8))
                val sb = StringBuilder()
                for (a in array) {
                    val s = (a.toInt() and 0xff).toString(16)
                    if (1 == s.length) sb.append("0")
                    sb.append(s)
                }
                return sb.toString()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            return null
        }
        fun isLicenceValid(): Boolean{
            return true
        }
        fun getAddress(latitude:Double, longitude:Double, maxResults:Int):MutableList<Address>?{
            return inst.getAddressInternal(latitude, longitude, maxResults)
        }
        @JvmStatic fun getLocation(address:String, maxResults:Int):MutableList<Address>?{
            return inst.getLocationInternal(address, maxResults)
        }
        @SuppressLint("MissingPermission")
        @JvmStatic fun getLocation(): Location? {
            return inst.getLocationInternal()
        }
        @JvmStatic fun playSound(snd:Int){
            // Plays at full volume on both channels, priority 1, no loop and normal rate. With the
            // pool's single stream, a new sound can stop one that is still playing.
            inst.mSoundPool!!.play(snd, MAgentApp.one.toFloat(), MAgentApp.one.toFloat(), 1, 0, MAgentApp.one.toFloat())
        }
        /**
         * Class name and identity hash of obj, e.g. "SQLiteTaskUpdatable@1b6d3586"; "null" for null.
         */
        @JvmStatic fun getObjectIdentity(obj: Any?): String =
            if (obj == null) "null" else obj.javaClass.simpleName + "@" + Integer.toHexString(System.identityHashCode(obj))
        @JvmStatic fun sleep(ms: Long) {
            // InterruptedException propagates to the caller.
            Thread.sleep(ms)
        }
        /**
         * The saved state when there is one, otherwise the arguments the screen was started with.
         */
        @JvmStatic fun getArgs(activity: Activity, savedInstanceState: Bundle?): Bundle =
            savedInstanceState ?: activity.intent?.extras ?: Bundle()
        /**
         * Same precedence as the Activity overload. When both are missing, the returned Bundle is
         * new, so values put into it are not stored on the fragment.
         */
        @JvmStatic fun getArgs(fragment: Fragment, savedInstanceState: Bundle?): Bundle =
            savedInstanceState ?: fragment.arguments ?: Bundle()
    }

    /** handler of the main thread */
    @JvmField val mHandler = Handler(Looper.getMainLooper())
}
