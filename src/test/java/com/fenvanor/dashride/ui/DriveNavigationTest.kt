/*
 * Tests the Drive tab's route preview and turn-by-turn guidance by opening MainActivity through
 * Drive.open, which leaves the bike at Drive.HERE, and reading both the views and Bike.state.
 * Routes come from an OSRM host served by the test web stubs, and a test can make that host fail.
 * Routing runs in the background, so tests poll with Drive.waitUntil. Map input is delivered by
 * calling listeners read by reflection from MapLibreMap's private fields, and GPS fixes are moved
 * with Drive.gps.
 */
package com.fenvanor.dashride.ui

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.fenvanor.dashride.R
import com.fenvanor.dashride.link.Bike
import com.fenvanor.dashride.nav.Geo
import com.fenvanor.dashride.nav.LatLng
import com.fenvanor.dashride.nav.Maneuver
import com.fenvanor.dashride.ui.Drive.listeners
import com.fenvanor.dashride.ui.Drive.map
import com.fenvanor.dashride.ui.Drive.pickRow
import com.fenvanor.dashride.ui.Drive.shown
import com.fenvanor.dashride.ui.Drive.text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.maplibre.android.geometry.LatLng as MapLatLng

/** Route preview and turn-by-turn navigation on the Drive tab, against the OSRM stand-in. */
@RunWith(RobolectricTestRunner::class)
class DriveNavigationTest {
    /**
     * Bike is one object shared by all tests, so navigation, the preview and failing hosts are
     * cleared after each test.
     */
    @After fun tearDown() = Drive.reset()

    // Primax on Carrera 30: the stand-in's L goes 0.8 km north on Carrera 13, then 1.6 km west by Calle 53.
    private val primax = LatLng(4.636816, -74.089500)

    /** "HH:mm" [seconds] from now, read before and after the screen was, so a minute turning over passes. */
    private fun arrivals(seconds: Double, read: () -> String): Pair<String, Set<String>> {
        val f = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Wall clock plus the route duration, with seconds turned into whole milliseconds, e.g.
        // 300.7 s becomes 300700 ms.
        val at = { f.format(Date(System.currentTimeMillis() + (seconds * 1000).toLong())) }
        // One expected time is taken before the screen is read and one after, so a minute turning
        // over between them still matches, e.g. the set holds both "10:59" and "11:00".
        val before = at(); val shown = read()
        return shown to setOf(before, at())
    }

    /**
     * Looks up the message view inside the dash view only, not any other view with the same id.
     */
    private fun MainActivity.dashMessage() = findViewById<View>(R.id.dash).findViewById<android.widget.TextView>(R.id.message).text.toString()

    private fun MainActivity.longPress(p: LatLng, computed: Boolean = true) {
        // single() fails unless exactly one long-click listener is registered; it is called
        // directly with the point converted to MapLibre's LatLng.
        map().listeners<MapLibreMap.OnMapLongClickListener>("longClickListeners").single()
            .onMapLongClick(MapLatLng(p.lat, p.lon))
        ShadowLooper.idleMainLooper()
        // Start becomes enabled only once a route has been computed, and stays disabled when
        // routing fails, so callers expecting failure pass computed = false.
        if (computed) Drive.waitUntil { findViewById<View>(R.id.previewStart).isEnabled }
    }

    @Test fun aPickedPlaceIsPreviewedWithTimeDistanceArrivalAndTheRouteFramedAndCloseCancels() {
        val main = Drive.open()
        val input = main.findViewById<EditText>(R.id.searchInput)
        input.setText("primax")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Drive.waitUntil { main.shown(R.id.suggestionsCard) }
        main.pickRow("Estación de Servicio Primax Carrera 30")
        assertTrue(main.shown(R.id.previewSheet))
        Drive.waitUntil { main.findViewById<View>(R.id.previewStart).isEnabled }
        assertEquals("Estación de Servicio Primax Carrera 30", main.text(R.id.previewName))
        assertEquals("Carrera 30 53-20, Bogotá", main.text(R.id.previewAddress))
        val route = Bike.state.value.preview!!
        // About 0.8 km north plus 1.6 km west gives roughly 2.4 km; a 5 m tolerance is allowed.
        assertEquals(2405.0, route.distance, 5.0)
        assertEquals("5 min", main.text(R.id.previewTime))
        val (info, expected) = arrivals(route.duration) { main.text(R.id.previewInfo) }
        // Passing info as the message shows the actual text if no expected time matches.
        assertTrue(info, expected.any { info == "2.4 km · llegada $it" })
        // The camera frames the whole route and stops following; the recenter button shows.
        val cam = main.map().cameraPosition
        // The camera target is the midpoint of start and destination: latitude (4.629600 +
        // 4.636816) / 2 = 4.633208.
        assertEquals((Drive.HERE.lat + primax.lat) / 2, cam.target!!.latitude, 1e-6)
        assertEquals((Drive.HERE.lon + primax.lon) / 2, cam.target!!.longitude, 1e-6)
        assertTrue(main.shown(R.id.recenter))

        main.findViewById<View>(R.id.previewClose).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(main.shown(R.id.previewSheet))
        assertNull(Bike.state.value.previewPlace)
        // Closing the preview clears both the picked place and the search text.
        assertEquals("", main.text(R.id.searchInput))
    }

    @Test fun withOsrmFailingThePreviewSaysWhyAndCannotStart() {
        val main = Drive.open()
        Drive.web.setFailing("router.project-osrm.org", true)
        main.longPress(primax, computed = false)
        Drive.waitUntil { main.dashMessage().startsWith("No se pudo calcular la ruta: HTTP 500") }
        // The time field keeps its placeholder because no route ever arrived.
        assertEquals("Calculando ruta…", main.text(R.id.previewTime))
        assertFalse(main.shown(R.id.routing) || main.findViewById<View>(R.id.previewStart).isEnabled)
        main.findViewById<View>(R.id.previewStart).performClick()
        // Clicking Start anyway must not set a destination.
        assertNull(Bike.state.value.destination)
    }

    @Test fun navigationShowsTheTurnTheEtaFollowsRecentersArrivesAndExits() {
        val main = Drive.open()
        main.longPress(primax)
        main.findViewById<View>(R.id.previewStart).performClick()
        Drive.waitUntil { main.text(R.id.navDistance).isNotEmpty() }
        assertTrue(main.shown(R.id.navBanner) && main.shown(R.id.navBar))
        assertFalse(main.shown(R.id.searchCard) || main.shown(R.id.bottomNav) || main.shown(R.id.previewSheet))
        // 800 m is the first leg north on Carrera 13 up to the turn.
        assertEquals("800 m", main.text(R.id.navDistance))
        assertEquals("Calle 53", main.text(R.id.navStreet))
        val icon = main.findViewById<ManeuverView>(R.id.navIcon)
        // The icon's maneuver is read from its private field, since the view exposes no getter.
        val maneuver = ManeuverView::class.java.getDeclaredField("maneuver").apply { isAccessible = true }
        assertEquals(Maneuver.LEFT, maneuver.get(icon))
        assertEquals("5 min", main.text(R.id.navEta))
        val (remaining, expected) = arrivals(Bike.state.value.nav!!.remainingTime) { main.text(R.id.navRemaining) }
        assertTrue(remaining, expected.any { remaining == "2.4 km · llegada $it" })
        val map = main.map()
        assertEquals(Drive.HERE.lat, map.cameraPosition.target!!.latitude, 1e-6)

        // Standing still, recenter brings back the camera that a pan took away.
        map.listeners<MapLibreMap.OnCameraMoveStartedListener>("moveStartedListeners").forEach { it.onCameraMoveStarted(1) }
        // Move-started listeners are notified as the map would notify them, then the camera is
        // moved 0.01° north of the bike.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(MapLatLng(Drive.HERE.lat + 0.01, Drive.HERE.lon)).build()))
        main.findViewById<View>(R.id.recenter).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Drive.HERE.lat, map.cameraPosition.target!!.latitude, 1e-6)

        // A gesture on the map stops the camera following; recenter brings it back to the bike.
        val north = Geo.offset(Drive.HERE, 300.0, 0.0)
        map.listeners<MapLibreMap.OnCameraMoveStartedListener>("moveStartedListeners").forEach { it.onCameraMoveStarted(1) }
        ShadowLooper.idleMainLooper()
        assertTrue(main.shown(R.id.recenter))
        Drive.gps(north)
        // 300 m north of the start leaves 800 − 300 = 500 m to the turn.
        Drive.waitUntil { main.text(R.id.navDistance) == "500 m" }
        // The camera stays where it was, because it stopped following after the gesture.
        assertEquals(Drive.HERE.lat, map.cameraPosition.target!!.latitude, 1e-6)
        main.findViewById<View>(R.id.recenter).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(main.shown(R.id.recenter))
        assertEquals(north.lat, map.cameraPosition.target!!.latitude, 1e-5)

        // Past the turn the banner moves on to the arrival on Calle 53.
        Drive.gps(Geo.offset(LatLng(primax.lat, Drive.HERE.lon), 100.0, 270.0))
        Drive.waitUntil { maneuver.get(icon) == Maneuver.ARRIVE }
        // The fix is 100 m west of the turn corner, so about 1.6 km − 0.1 km = 1.5 km remain to
        // the destination.
        assertEquals("1.5 km", main.text(R.id.navDistance))
        assertEquals("Calle 53", main.text(R.id.navStreet))

        Drive.gps(primax)
        Drive.waitUntil { main.text(R.id.navDistance) == "Has llegado" }
        // The destination came from a long press on the map, not from a named place.
        assertEquals("Punto en el mapa", main.text(R.id.navStreet))
        assertEquals("Has llegado a tu destino", main.dashMessage())

        main.findViewById<View>(R.id.navExit).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(Bike.state.value.destination)
        assertFalse(main.shown(R.id.navBanner) || main.shown(R.id.navBar))
        // Exiting restores the search card and bottom navigation and clears the destination.
        assertTrue(main.shown(R.id.searchCard) && main.shown(R.id.bottomNav))
    }
}
