package cz.zalnevia.magent

import android.location.Address
import android.location.Geocoder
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

    @Test
    fun assigningPositionsFromAddressesStoresThemForClientsWithout() {
        assertEquals(2, Db.fetchIntNotNull("select count(*) from tblClient where GPS_LAT is null"))
        GeocoderByName.places["Masarykova 8 , Brno"] = 49.19522 to 16.60796
        GeocoderByName.places["Náměstí Míru 3 , Praha 2"] = 50.07550 to 14.43780
        val host = open(FragmentClientMap::class.java)
        val map = host.all<FragmentClientMap<*>>().first()
        map.onOptionsItemSelected(RoboMenuItem(101))
        idle()
        answer()
        waitFor("positions") { Db.fetchIntNotNull("select count(*) from tblClient where GPS_LAT is null") == 0 }
        // 1e-5 degrees, cut (not rounded) by the app
        fun position(idClient: String) = listOf("GPS_LAT", "GPS_LON").map { Db.fetchIntNotNull("select $it from tblClient where IDClient=?", idClient) }
        assertEquals(listOf(4919522, 1660795), position("1003"))
        assertEquals(listOf(5007550, 1443780), position("1004"))
        assertEquals(5007520, Db.fetchIntNotNull("select GPS_LAT from tblClient where IDClient='1001'"))   // no result: the position stays
    }
}
