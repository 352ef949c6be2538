/*
 * Shows the rows of the fragment's data cursor as markers on a Google Map and keeps the bounds
 * that frame them. onCreateView asks for the map asynchronously and registers this fragment as its
 * click listener. A refreshing updateUI calls initializeMarkers, which waits until the map exists
 * and then rebuilds every marker from the cursor. It also stores mBounds, which centerMap uses on
 * the first build and again when menu command 27 is chosen. A long press opens a dialog that
 * switches the map type or the traffic layer.
 */
package cz.zalnevia.magent.maps

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.sql.MAQueryController

open class FragmentMapBaseNew<DATA: MAQueryController<DaoLiveData>>(layoutRes: Int = R.layout.fragment_google_map):
    FragmentDataNew<DATA>(layoutRes),
    GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
    GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener
{
    // Column names that the cursor is read by; GPS_LAT and GPS_LON hold degrees times 100000 as
    // integers.
    abstract class QCMapBase: MAQueryController<DaoLiveData>(){
        companion object {
            val GPS_LAT = "GPS_LAT"
            val GPS_LON = "GPS_LON"
            val _color = "_color"
            val _title = "_title"
            val _snippet = "_snippet"
        }
    }

    lateinit var mMap: GoogleMap
    lateinit var mMapFragment: SupportMapFragment

    // Compared with each row's _id so that row's marker opens its info window; the default 0
    // matches only a row whose _id is 0.
    var mSelectedSqlid: Long = 0
    override var mCommands: IntArray = intArrayOf(2, 27)
    override var mDataClass: Class<DATA> = MAQueryController::class.java as Class<DATA>
    // Cleared after the first centering, so later refreshes leave the camera where the user put
    // it.
    open var mfCenterMap = true
    // When true, the current location joins the bounds, and bounds are built even when no marker
    // was added.
    open var mfIncludeLocationToBounds = false
    var mBounds: LatLngBounds? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only item 27 of group 0 is handled here; everything else goes to the superclass.
        if (item.groupId == 0) when (item.itemId) {
            27 -> {
                centerMap()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        mMapFragment = childFragmentManager.findFragmentById(R.id.support_map_fragment) as SupportMapFragment
        // The callback runs later, so mMap is not yet set when onCreateView returns. mMap is
        // assigned before the location call that can throw SecurityException.
        mMapFragment.getMapAsync {
            try {
                mMap = it
                mMap?.isMyLocationEnabled = true
                mMap?.setOnInfoWindowClickListener(this)
                mMap?.setOnMarkerClickListener(this)
                mMap?.setOnMapClickListener(this)
                mMap?.setOnMapLongClickListener(this)
            }
            catch(e: SecurityException) { LOG.e(this, e) }
        }
        return view
    }
    // Retries every 420 ms until the map is ready. With the default of 11 it makes at most 11
    // retries, the last about 4620 ms later, then gives up silently.
    fun initializeMarkers(recurseCnt: Int = 11) {
        if (!this::mMap.isInitialized) {
            if (recurseCnt <= 0) return
            MAgentApp.inst.mHandler.postDelayed({
                                                    initializeMarkers(recurseCnt - 1)
            }, 420)
        }
        else {
            var cursor = mData?.mCursor
            // A null or empty cursor changes nothing: old markers and mBounds stay.
            if (cursor != null && cursor.moveToFirst()) {
                val builder = LatLngBounds.Builder()
                mMap!!.clear()
                val iLng = cursor.getColumnIndex(QCMapBase.GPS_LON)
                val iLat = cursor.getColumnIndex(QCMapBase.GPS_LAT)
                val iCol = cursor.getColumnIndex(QCMapBase._color)
                val iTitle = cursor.getColumnIndex(QCMapBase._title)
                val iSnippet = cursor.getColumnIndex(QCMapBase._snippet)
                var fUnnamed = true
                do {
                    // Example: a stored 4963562 becomes 49.63562 degrees.
                    val lat: Double = cursor.getLong(iLat).toDouble() / 100000.0
                    val lng: Double = cursor.getLong(iLng).toDouble() / 100000.0
                    val mo = MarkerOptions()
                    val latLng = LatLng(lat, lng)
                    mo.position(latLng)
                    // Markers are added only when the cursor has a _color column; otherwise
                    // fUnnamed stays true.
                    if (iCol >= 0) {
                        var color: String? = cursor.getString(iCol)
                        // A color that fails to parse leaves the default marker. Otherwise the HSV
                        // hue picks the marker tint; for example, "#0000FF" gives hue 240, a blue
                        // marker.
                        if (!Db.isDBFNull(color)) try {
                            val color_int = Color.parseColor(color)
                            var color_hsv = FloatArray(3)
                            Color.colorToHSV(color_int, color_hsv)
                            val icon = BitmapDescriptorFactory.defaultMarker(color_hsv[0])
                            mo.icon(icon)
                        } catch (e: Exception) {
                        }
                        val title = cursor.getString(iTitle)
                        if (!Db.isDBFNull(title)) { mo.title(title) }
                        val snippet = cursor.getString(iSnippet)
                        if (!Db.isDBFNull(snippet)) mo.snippet(snippet)
                        val marker: Marker = mMap!!.addMarker(mo)
                        // The row position lets a listener map a marker back to its cursor row.
                        marker.tag = cursor.position

                        if (mSelectedSqlid == Db.getCursorLong(cursor, "_id"))
                            marker.showInfoWindow()
                        builder.include(latLng)
                        fUnnamed = false
                    }
                } while (cursor.moveToNext())
                // With a location, the camera moves there first. If there are no markers, the
                // bounds span plus or minus 1 degree around it. With no location and no markers,
                // the bounds span plus or minus 2 degrees around a fixed point.
                if (mfIncludeLocationToBounds) {
                    val location = MAgentApp.location
                    if (location != null) {
                        val latLng = LatLng(location.latitude, location.longitude)
                        builder.include(latLng)
                        mMap!!.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                        if (fUnnamed) {
                            builder.include(LatLng(latLng.latitude - 1.0, latLng.longitude - 1.0))
                            builder.include(LatLng(latLng.latitude + 1.0, latLng.longitude + 1.0))
                        }
                    }
                    else if (fUnnamed) {
                        // no markers and no location: bounds around a fixed default point
                        val latLng = LatLng(49.63562, 15.594214)
                        builder.include(LatLng(latLng.latitude - 2.0, latLng.longitude - 2.0))
                        builder.include(LatLng(latLng.latitude + 2.0, latLng.longitude + 2.0))
                    }
                }
                // Without markers and without the location option, mBounds is cleared and the
                // camera is left alone.
                if (fUnnamed && !mfIncludeLocationToBounds) {
                    mBounds = null
                    return
                }
                // Centering happens only once, while mfCenterMap is still true.
                mBounds = builder.build()
                if (mfCenterMap) {
                    centerMap()
                    mfCenterMap = false
                }
            }
        }
    }
    // Markers are rebuilt only when the list data was refreshed.
    override fun updateUI(refreshListData:Boolean) {
        super.updateUI(refreshListData)

        if (refreshListData) {
            initializeMarkers()
        }
    }
    // Fits mBounds with 25 px padding. Any exception, such as from a map that has not been laid
    // out yet, is swallowed.
    fun centerMap() {
        try { mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, 25)) } catch (e: Exception) { }
    }

    // Returning false keeps the map's default reaction to a marker click.
    override fun onMarkerClick(marker: Marker?) = false
    override fun onInfoWindowClick(marker: Marker?) { MAgentApp.nop() }
    override fun onMapClick(latLng: LatLng?) { MAgentApp.nop() }
    override fun onMapLongClick(latLng: LatLng?) {
        // Dialog items 0 to 3 map to map types 1 to 4 (normal, satellite, terrain, hybrid), the
        // same order the boxes are checked in. Item 4 toggles the traffic layer.
        val items: Array<CharSequence> = "Normální;Satelitní;Terénní;Hybridní;Doprava".split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val checkedItems = booleanArrayOf(mMap.mapType == GoogleMap.MAP_TYPE_NORMAL,
                                          mMap.mapType == GoogleMap.MAP_TYPE_SATELLITE,
                                          mMap.mapType == GoogleMap.MAP_TYPE_TERRAIN,
                                          mMap.mapType == GoogleMap.MAP_TYPE_HYBRID,
                                          mMap.isTrafficEnabled)
        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
            .setTitle("Typ mapy")
            .setMultiChoiceItems(items, checkedItems) { dialog, which, isChecked ->
                if (which < 4) mMap.mapType = which +1
                else if (which == 4) mMap.isTrafficEnabled = isChecked
                // The dialog closes after any single choice.
                dialog.dismiss()
            }
            .show()
    }
}
