package cz.zalnevia.magent

import android.location.Address
import android.location.Geocoder
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.MarkerOptions
import cz.zalnevia.magent.VisitScreens.all
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.maps.FragmentClientMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import java.lang.reflect.Proxy
import java.util.Locale

/**
 * The platform's geocoding service for the map's command 101. Robolectric's ShadowGeocoder serves only the listener
 * form of getFromLocationName; the app calls getFromLocationName(name, max), which this shadow answers from [places].
 */
@Implements(Geocoder::class)
class GeocoderByName {
    companion object { val places = mutableMapOf<String, Pair<Double, Double>>() }

    @Implementation
    fun getFromLocationName(name: String, maxResults: Int): List<Address> =
        places.filterKeys { it in name }.values.take(maxResults).map { (lat, lon) -> Address(Locale("cs", "CZ")).apply { latitude = lat; longitude = lon } }
}

/** Clients on the map (maps/FragmentClientMap) and "Přiřadit polohu dle adres" (command 101). */
@Config(shadows = [GeocoderByName::class])
class MapTest : SeededTest() {
    @After
    fun forgetPlaces() = GeocoderByName.places.clear()

    /** The markers the screen puts on the map: a GoogleMap whose delegate (Play services' map, absent here) records them. */
    private fun mapOn(screen: FragmentClientMap<*>): List<MarkerOptions> {
        val markers = mutableListOf<MarkerOptions>()
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IGoogleMapDelegate::class.java)) { _, method, args ->
            when {
                method.name == "addMarker" -> { markers += args[0] as MarkerOptions; null }
                method.name == "clear" -> { markers.clear(); null }
                method.returnType == java.lang.Boolean.TYPE -> false
                method.returnType == java.lang.Float.TYPE -> 0f
                method.returnType == Integer.TYPE -> 0
                else -> null
            }
        } as IGoogleMapDelegate
        screen.mMap = GoogleMap(delegate)
        return markers
    }

    @Test
    fun theMapPlacesTheClientsWithAPositionAndGeocodingPlacesTheOthers() {
        fun position(idClient: String) = listOf("GPS_LAT", "GPS_LON").map { Db.fetchInt("select $it from tblClient where IDClient=?", idClient) }
        assertEquals(listOf(null, null), position("1003"))
        assertEquals(listOf(null, null), position("1004"))
        GeocoderByName.places["Masarykova 8 , Brno"] = 49.19522 to 16.60796
        GeocoderByName.places["Náměstí Míru 3 , Praha 2"] = 50.07550 to 14.43780
        val host = open(FragmentClientMap::class.java)
        val screen = host.all<FragmentClientMap<*>>().first()
        val markers = mapOn(screen)
        screen.reloadContent(null)
        waitFor("markers") { markers.isNotEmpty() }
        assertEquals(mapOf("Potraviny U Nováků s.r.o." to (50.0752 to 14.4381), "Prodejna Nováků Vinohrady" to (50.0748 to 14.4426), "Lékárna U Zlatého hada" to (50.086 to 14.417)),
            markers.associate { it.title to (it.position.latitude to it.position.longitude) })
        assertEquals("Praha 1, Karlova 3", markers.first { it.title == "Lékárna U Zlatého hada" }.snippet)

        // "Přiřadit polohu dle adres": confirmed, the addresses' positions are stored (1e-5 degrees, cut by the app) and the map shows them
        screen.onOptionsItemSelected(RoboMenuItem(101))
        idle()
        answer()
        waitFor("positions") { position("1003")[0] != null && position("1004")[0] != null }
        assertEquals(listOf(4919522, 1660795), position("1003"))
        assertEquals(listOf(5007550, 1443780), position("1004"))
        assertEquals(listOf(5007520, 1443810), position("1001"))   // an address without a result keeps its position
        waitFor("the new markers") { markers.size == 5 }
        assertEquals(49.19522 to 16.60795, markers.first { it.title == "Drogerie Květa" }.position.let { it.latitude to it.longitude })
    }
}
