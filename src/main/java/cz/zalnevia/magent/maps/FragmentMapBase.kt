/*
 * Shows the rows of a query cursor as markers on a Google map held in a child SupportMapFragment.
 * The map arrives asynchronously in onCreateView; that callback stores mMap, registers this
 * fragment as click listener and only then requests location permission, whose result switches on
 * the my-location layer. reloadContent and updateUI call initializeMarkers, which waits for the
 * map, rebuilds all markers and stores their extent in mBounds for centerMap. A long press opens a
 * dialog that switches map type and the traffic layer.
 */
package cz.zalnevia.magent.maps

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.LayoutRes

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
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.sql.MAQueryController

import kotlinx.coroutines.Job

open class FragmentMapBase<DATA: MAQueryController<DaoLiveData>>(@LayoutRes layoutRes: Int = R.layout.fragment_google_map)
	: FragmentData<DATA>(layoutRes), GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener
{
	// Column names the cursor is read by; GPS_LAT and GPS_LON hold coordinates as integers scaled
	// by 100 000, the underscore columns style each marker.
	abstract class QCMapBase: MAQueryController<DaoLiveData>() {
		companion object {
			val GPS_LAT = "GPS_LAT"
			val GPS_LON = "GPS_LON"
			val _color = "_color"
			val _title = "_title"
			val _snippet = "_snippet"
		}
	}
	override var mCommands: IntArray? = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_CENTER_MAP)
	override var mDataClass: Class<DATA>? = MAQueryController::class.java as Class<DATA>

	var permissionRequest: ActivityResultLauncher<Array<String>>? = null

	lateinit var mMapFragment: SupportMapFragment
	lateinit var mMap: GoogleMap
	// Stays null until a load builds bounds; centerMap does nothing while it is null.
	var mBounds: LatLngBounds? = null
	open var mfIncludeLocationToBounds = false
	// True so only the first load that builds bounds moves the camera; it is cleared afterwards so
	// later reloads keep the user's view.
	open var mfCenterMap = true
	// A row whose _id equals this value gets its info window opened when its marker is added.
	var mSelectedSqlid: Long = 0

	
	override fun onCreate(savedInstanceState: Bundle?) {
		// The callback touches mMap safely because the request is launched only from the map-ready
		// callback; any granted permission enables the location layer.
		permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
			permissions.entries.forEach { entry ->	if (entry.value) mMap.isMyLocationEnabled = entry.value }
		}

		super.onCreate(savedInstanceState)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = super.onCreateView(inflater, container, savedInstanceState)
		// The cast throws if the layout has no SupportMapFragment under this id.
		mMapFragment = childFragmentManager.findFragmentById(R.id.support_map_fragment) as SupportMapFragment
		mMapFragment.getMapAsync { googleMap->
			mMap = googleMap
			googleMap.setOnInfoWindowClickListener(this)
			googleMap.setOnMarkerClickListener(this)
			googleMap.setOnMapClickListener(this)
			googleMap.setOnMapLongClickListener(this)

			permissionRequest?.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
		}

		return view
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if ((item.groupId == 0) && (item.itemId == MAgentApp.CMD_CENTER_MAP)) {
			centerMap()
			return true
		}

		return super.onOptionsItemSelected(item)
	}

	override fun reloadContent(finalizer: (() -> Unit)?): Job {
		// Markers are rebuilt only after the parent reload completes, and before the caller's
		// finalizer runs.
		return super.reloadContent {
			initializeMarkers()
			finalizer?.invoke()
		}
	}

	// With the default 11 it retries every 420 ms up to 11 more times, about 4.6 s, then gives up
	// without a message.
	fun initializeMarkers(recurseCnt: Int = 11) {
		if (! ::mMap.isInitialized) {
			// The map is ready asynchronously, so retry a limited number of times
			recurseCnt
					.takeIf { it > 0 }
					?.let{ handler.postDelayed({ initializeMarkers(it - 1) }, 420) }
			return
		}

		// A null or empty cursor leaves the existing markers and mBounds untouched.
		mData.mCursor
				?.takeIf{ it.count > 0 }
				?.takeIf{ it.moveToFirst() }
				?.run {
					val extentBuilder = LatLngBounds.Builder()
					mMap.clear()

					// getColumnIndex returns -1 for a missing column.
					val iLON = getColumnIndex(QCMapBase.GPS_LON)
					val iLAT = getColumnIndex(QCMapBase.GPS_LAT)

					val iColor = getColumnIndex(QCMapBase._color)
					val iTitle = getColumnIndex(QCMapBase._title)
					val iSnippet = getColumnIndex(QCMapBase._snippet)

					var isFirstMarker = true
					do {
						// A stored value of 4963562 becomes 49.63562 degrees.
						LatLng(getLong(iLAT) / 100_000.0, getLong(iLON) / 100_000.0)
								.let{ latLng->
									MarkerOptions()
											.position(latLng)
											.let{ marker->
												if (iColor >= 0) {
													// Markers are added only when the cursor has a
													// _color column.
													val color = getString(iColor)
													if (!color.isnull()) {
														try {
															// An unparsable string throws and the marker keeps
															// the default icon; only the hue is kept, so
															// "#FF0000" gives hue 0, a red marker.
															val parsedColor = Color.parseColor(color)
															val hsv = FloatArray(3)
															Color.colorToHSV(parsedColor, hsv)
															marker.icon(BitmapDescriptorFactory.defaultMarker(hsv[0]))
														}
														catch (nfe: Exception) {
															// No friendly HUE color fetched
														}
													}

													val title = getString(iTitle)
													if (!title.isnull()) marker.title(title)

													val snippet = getString(iSnippet)
													if (!snippet.isnull()) marker.snippet(snippet)

													mMap.addMarker(marker)?.let { mapMarker ->
														mapMarker.tag = position
														if (mSelectedSqlid == getLong("_id")) mapMarker.showInfoWindow()
													}

													extentBuilder.include(latLng)

													// Marks that at least one marker was added.
													isFirstMarker = false
												}
											}
								}
					}
					while (moveToNext())

					if (mfIncludeLocationToBounds) {
						val location = MAgentApp.getLocation()
						if (location != null) {
							LatLng(location.latitude, location.longitude)
									.also { extentBuilder.include(it) }
									.also { localLatLng -> mMap.moveCamera(CameraUpdateFactory.newLatLng(localLatLng)) }
									.takeIf { isFirstMarker }  // No items fetched
									?.run {
										// Without markers, padding of one degree each way keeps
										// the bounds from collapsing to a single point.
										LatLng(latitude - 1.0, longitude - 1.0).also { extentBuilder.include(it) }
										LatLng(latitude + 1.0, longitude + 1.0).also { extentBuilder.include(it) }
									}
						}
						else if (isFirstMarker) {
							// With neither markers nor a location, a fixed point padded by two
							// degrees each way gives the bounds.
							LatLng(49.63562, 15.594214).apply {
								extentBuilder.include(LatLng(latitude - 2.0, longitude - 2.0))
								extentBuilder.include(LatLng(latitude + 2.0, longitude + 2.0))
							}
						}
					}

					// With no marker and no location included there are no bounds to build.
					if (isFirstMarker && !mfIncludeLocationToBounds) { mBounds = null; return@run }
					// build() needs at least one included point; every path reaching it has
					// included a marker, the location or the fixed point.
					mBounds = extentBuilder.build()
					if (mfCenterMap) { centerMap(); mfCenterMap = false }
				}
	}

	override fun updateUI(enabled: Boolean) {
		super.updateUI(enabled)
		if (enabled) initializeMarkers()
	}

	fun centerMap() {
		// Padding is 25 px; newLatLngBounds fails if the map view has no size yet, which is caught
		// and logged.
		try						{ mBounds?.let { mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(it, 25)) } }
		catch (e: Exception)	{ LOG.e(this, e) }
	}

	override fun onMapClick(latLng: LatLng) {
	}

	override fun onMapLongClick(latLng: LatLng) {
		// Checked states follow the label order; indexes 0 to 3 set mapType to which + 1, matching
		// NORMAL 1, SATELLITE 2, TERRAIN 3, HYBRID 4, and index 4 toggles traffic.
		booleanArrayOf(
				mMap.mapType == GoogleMap.MAP_TYPE_NORMAL,
				mMap.mapType == GoogleMap.MAP_TYPE_SATELLITE,
				mMap.mapType == GoogleMap.MAP_TYPE_TERRAIN,
				mMap.mapType == GoogleMap.MAP_TYPE_HYBRID,
				mMap.isTrafficEnabled)
				.also { mapTypes ->
					ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity(this))
							.setTitle("Typ mapy")
							.setMultiChoiceItems(
									"Normální;Satelitní;Terénní;Hybridní;Doprava".split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray(),
									mapTypes) { dialog, which, isChecked ->
								if (which	< 4) mMap.mapType = which + 1
								else if (which == 4) mMap.isTrafficEnabled = isChecked
								// The dialog closes after any tap, so each opening applies one
								// change.
								dialog.dismiss()
							}
							.show()
				}
	}

	override fun onInfoWindowClick(marker: Marker) {
	}

	override fun onMarkerClick(marker: Marker): Boolean {
		// Returning false keeps the map's default handling, which centres on the marker and opens
		// its info window.
		return false
	}

}
