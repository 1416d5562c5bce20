/*
 * Runs three simulated rides over one short route and checks that each arrives and prints its
 * summary line on the dash's message view. For each scenario the test sends a GPS fix at
 * Drive.HERE and long-presses the map at the destination. It waits for the route preview, then
 * long-presses navSimulate and picks the scenario from the dialog's three-item list. During the
 * ride a real GPS fix far away is sent, and the bike's position must keep following the simulator.
 * Between scenarios navExit ends navigation and a pause and resume of the activity controller
 * brings the GPS back.
 */
package com.fenvanor.dashride.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenvanor.dashride.R
import com.fenvanor.dashride.link.Bike
import com.fenvanor.dashride.nav.Geo
import com.fenvanor.dashride.ui.Drive.listeners
import com.fenvanor.dashride.ui.Drive.map
import com.fenvanor.dashride.ui.Drive.shown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.maplibre.android.geometry.LatLng as MapLatLng

/** The simulated rides a long press on navSimulate starts from a route preview. */
@RunWith(RobolectricTestRunner::class)
class DriveSimulationTest {
    /**
     * Drive.reset runs after the test even if a scenario fails halfway.
     */
    @After fun tearDown() = Drive.reset()

    @Test fun eachOfTheThreeSimulatedRidesFollowsTheRouteArrivesAndShowsItsSummary() {
        val main = Drive.open()
        // 20 m north, a left turn, 20 m west.
        val dest = Geo.offset(Geo.offset(Drive.HERE, 20.0, 0.0), 20.0, 270.0)
        val message = main.findViewById<View>(R.id.dash).findViewById<TextView>(R.id.message)
        for (scenario in 0..2) {
            // Leaving navigation without a bike stops the GPS; coming back to the app starts it again.
            if (scenario > 0) Drive.controller.pause().resume()
            Drive.gps(Drive.HERE)
            main.map().listeners<MapLibreMap.OnMapLongClickListener>("longClickListeners").single()
                .onMapLongClick(MapLatLng(dest.lat, dest.lon))
            // previewStart only becomes enabled once a route to the long-pressed point exists.
            Drive.waitUntil { main.findViewById<View>(R.id.previewStart).isEnabled }
            // Both must hold: navSimulate is visible and performLongClick reports that the long
            // press was handled.
            assertTrue(main.shown(R.id.navSimulate) && main.findViewById<View>(R.id.navSimulate).performLongClick())
            ShadowLooper.idleMainLooper()
            // The newest dialog is the scenario picker opened by the long press.
            val items = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            assertEquals(3, items.adapter.count)
            // Clicks the list item at position scenario, using the adapter's own view for it.
            items.performItemClick(items.adapter.getView(scenario, null, items), scenario, 0)
            ShadowLooper.idleMainLooper()
            assertTrue(main.shown(R.id.navBanner))
            // Real GPS is set aside while the simulator feeds its own fixes.
            Drive.gps(Geo.offset(Drive.HERE, 1000.0, 90.0), await = false)
            // Records whether the arrival message was seen on any poll before the summary replaced
            // it.
            val arrivedFirst = mutableListOf<Boolean>()
            // The simulator's clock is Android's: keep it moving with real time.
            Drive.waitUntil(timeoutMs = 30_000, stepMs = 20) {
                if (message.text == "Has llegado a tu destino") arrivedFirst += true
                // The route's farthest point is about 28 m from HERE (20 m north, 20 m west), so
                // 60 m leaves room for simulated drift but not for the 1 km fix.
                assertTrue(Geo.distance(Bike.state.value.position!!, Drive.HERE) < 60)
                message.text.startsWith("Simulación:")
            }
            assertTrue(arrivedFirst.isNotEmpty())
            // The message text is passed as the failure text; the pattern requires 40 m of route
            // and zero recalculations.
            assertTrue(message.text.toString(), message.text.matches(Regex(
                "Simulación: \\d+ ticks en 40 m de ruta · desfase medio [0-9.]+ m \\(máx [0-9.]+ m\\) · " +
                    "fuera de ruta \\d+ · recálculos 0 \\(0 con rumbo\\)")))
            // The ride must end within 25 m of the destination.
            assertTrue(Geo.distance(Bike.state.value.position!!, dest) < 25)
            Drive.settle(300)
            // The summary must still be there 300 ms later, not replaced by another message.
            assertTrue(message.text.startsWith("Simulación:"))
            // Leaving navigation here lets the next scenario start from a fresh preview.
            main.findViewById<View>(R.id.navExit).performClick()
            ShadowLooper.idleMainLooper()
        }
    }
}
