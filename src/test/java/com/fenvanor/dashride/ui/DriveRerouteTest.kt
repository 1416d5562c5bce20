package com.fenvanor.dashride.ui

import android.view.View
import android.widget.TextView
import com.fenvanor.dashride.R
import com.fenvanor.dashride.link.Bike
import com.fenvanor.dashride.nav.Geo
import com.fenvanor.dashride.nav.LatLng
import com.fenvanor.dashride.nav.Place
import com.fenvanor.dashride.ui.Drive.osrmRequests
import com.fenvanor.dashride.ui.Drive.shown
import com.fenvanor.dashride.ui.Drive.text
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Off-route recalculation while navigating (Bike.maybeReroute), against the OSRM stand-in. */
@RunWith(RobolectricTestRunner::class)
class DriveRerouteTest {
    @After fun tearDown() = Drive.reset()

    private val primax = Place("Primax", LatLng(4.636816, -74.089500))

    private fun navigate(main: MainActivity) {
        Bike.previewRoute(primax)
        Drive.waitUntil { Bike.state.value.preview != null }
        Bike.startNavigation()
        Drive.waitUntil { main.text(R.id.navDistance).isNotEmpty() }
    }

    /** Fixes [m] east of the first leg (Carrera 13): three fresh ones put the engine off route. */
    private fun offRoute(m: Double) = (0..2).forEach { Drive.gps(Geo.offset(Drive.HERE, m + it, 90.0)); Drive.settle(300) }

    private fun routedFrom(p: LatLng) = osrmRequests().count {
        it.path.endsWith(String.format(Locale.US, "/%.6f,%.6f;%.6f,%.6f", p.lon, p.lat, primax.location.lon, primax.location.lat))
    }

    @Test fun offTheRouteRecalculatingShowsAndANewRouteComesFromWhereTheBikeIs() {
        val main = Drive.open()
        navigate(main)
        val started = System.nanoTime()
        offRoute(100.0)
        Drive.waitUntil { main.shown(R.id.rerouting) }
        assertEquals("Recalculando ruta…", main.text(R.id.rerouting))
        val off = Bike.state.value.position!!
        // Not before 12 s from the route's start, however long the bike has been off it.
        Drive.settle(10_000 - (System.nanoTime() - started) / 1_000_000)
        assertEquals(0, routedFrom(off))
        Drive.waitUntil { !main.shown(R.id.rerouting) }
        assertEquals(1, routedFrom(off))
        assertTrue(main.shown(R.id.navBanner))
        assertEquals("Calle 53", main.text(R.id.navStreet))
    }

    @Test fun aRerouteNeedsThreeSecondsOffInARowAndAFailedOneWaitsTwelveSecondsForTheNext() {
        val main = Drive.open()
        navigate(main)
        Drive.settle(12_500)
        // 2 s off, back on, 2 s off again: the time off route starts over, so no new route yet.
        offRoute(100.0)
        Drive.settle(1_500)
        Drive.gps(Geo.offset(Drive.HERE, 10.0, 0.0)); Drive.settle(300)
        assertTrue(!main.shown(R.id.rerouting))
        offRoute(200.0)
        Drive.settle(1_500)
        assertEquals(1, osrmRequests().size)
        // Past 3 s the route is asked again; with OSRM failing the message says so and guidance goes on.
        Drive.web.setFailing("router.project-osrm.org", true)
        Drive.waitUntil { osrmRequests().size == 2 }
        val failedAt = System.nanoTime()
        val dash = main.findViewById<View>(R.id.dash).findViewById<TextView>(R.id.message)
        Drive.waitUntil { dash.text.startsWith("No se pudo calcular la ruta: HTTP 500") }
        assertTrue(main.shown(R.id.navBanner) && main.shown(R.id.rerouting))
        Drive.web.setFailing("router.project-osrm.org", false)
        Drive.waitUntil(timeoutMs = 15_000) { osrmRequests().size == 3 }
        assertTrue((System.nanoTime() - failedAt) / 1_000_000 > 11_000)
        Drive.waitUntil { !main.shown(R.id.rerouting) }
    }
}
