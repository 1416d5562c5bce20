/*
 * Runs the whole app under Robolectric against a DashUnit to check how dash-link failures show on
 * screen: a silent dash, corrupt frames, a refused connection and a lost bike Wi-Fi. Each test
 * builds the unit and MainActivity through BikeRig, connects, and then polls with until until the
 * screen or the unit's logs reach the expected state. The dash field holds the current unit so
 * that BikeRig.reset can take it after each test.
 */
package com.fenvanor.dashride.link

import android.net.ConnectivityManager
import android.widget.TextView
import app.bike.NetworkWatcher
import com.fenvanor.dashride.BikeRig
import com.fenvanor.dashride.BikeRig.until
import com.fenvanor.dashride.R
import com.fenvanor.dashride.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.dash.DashUnit

/** The dash link's error paths, seen from the app's screens. */
@RunWith(RobolectricTestRunner::class)
class LinkErrorsTest {
    private var dash: DashUnit? = null
    /**
     * dash is still null here if a test never assigned it, as in the retry test before its second
     * unit starts.
     */
    @After fun reset() = BikeRig.reset(dash)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun aDashThatDoesNotAnswerLeavesTheLiveTabReadingUntilItDoes() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        dash.setSilent(true)
        val main = BikeRig.main()
        BikeRig.connect(main)
        BikeRig.tab(main, R.id.tab_live)
        // Two unanswered 0x06 requests show the app keeps asking while the dash is silent, before
        // the screen is checked.
        until("unanswered readings") { dash.received().count { it.cmd() == 0x06 } >= 2 }
        assertEquals("Leyendo…", main.text(R.id.liveStatus))
        assertEquals("Conectada · leyendo datos del tablero", main.text(R.id.bikeSummary))
        assertEquals("", main.text(R.id.stateDevice))
        dash.setSilent(false)
        until("live data") { main.text(R.id.liveStatus) == "En vivo" }
        // The count is still two after the silence ends, so the silence caused no reconnect.
        assertEquals(2, dash.connectionCount())   // one link per engine
    }

    @Test fun malformedFramesAreSkippedAndTheLinkCarriesOn() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        BikeRig.connect(main)
        BikeRig.tab(main, R.id.tab_live)
        until("live data") { main.text(R.id.liveStatus) == "En vivo" }
        val readings = dash.vehicleReadings()
        // Three stray bytes come before any sync, then each broken piece follows. All of them must
        // be skipped without dropping the link, which the connection count of 2 below confirms.
        dash.sendRaw(byteArrayOf(1, 2, 3) +
            byteArrayOf(-2, -2, -2, -2, 0x32, 0, 5, 0x7F) +          // sync with a wrong header check
            DashUnit.frame(0xA0, byteArrayOf(0, 1)) +                  // counter frame too short
            DashUnit.frame(0x77, byteArrayOf(9)).also { it[it.size - 1]++ })   // payload check wrong
        val speed = main.text(R.id.speedValue)
        // Needs at least two more readings sent and a changed speed on screen, so the display is
        // shown to update from frames that follow the garbage.
        until("later readings shown") { dash.vehicleReadings() >= readings + 2 && main.text(R.id.speedValue) != speed }
        assertEquals(2, dash.connectionCount())   // one link per engine
        assertEquals("Conectado a SmartWF-DA1FB1", Bike.state.value.connection)
    }

    @Test fun aDashThatIsNotThereIsRetriedUntilItIs() {
        val first = BikeRig.dashWithBike()
        val port = first.port()
        // Stopping the first unit frees its port, so the first connect is refused. The same port
        // is reused below, so a retry reaches the new unit.
        first.stop()
        val main = BikeRig.main()
        BikeRig.tab(main, R.id.tab_dash)
        main.findViewById<TextView>(R.id.btnConnect).performClick()
        BikeRig.grantWifi()
        // startsWith, because the status carries more text after the exception message.
        until("the failure shown") { main.text(R.id.connStatus).startsWith("No conecta: Connection refused") }
        // Assigned to the field so reset stops this unit.
        dash = DashUnit(port).start()
        until("linked on a retry") { main.text(R.id.connStatus) == "Conectado a SmartWF-DA1FB1" }
    }

    @Test fun aLostBikeWifiIsAskedForAgainWhenTheLinkDrops() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        val (net, _) = BikeRig.connect(main)
        val cm = shadowOf(BikeRig.ctx.getSystemService(ConnectivityManager::class.java))
        // link/Bike's request (app.bike.BikeConnection's own is a NetworkWatcher and keeps its network)
        fun bikes() = cm.networkCallbacks.filter { it !is NetworkWatcher }
        // single() also asserts that exactly one bike network request is registered before the
        // loss.
        val first = bikes().single()
        // Reporting the network lost only changes the status text here. The request is expected
        // again only after the link drops below.
        first.onLost(net)
        until("the loss shown") { main.text(R.id.connStatus) == "Wi-Fi de la moto perdido" }
        dash.dropConnections()
        // The single remaining request must be a new callback, not the first one, so the old
        // request was replaced.
        until("the Wi-Fi asked for again") { bikes().singleOrNull().let { it != null && it !== first } }
        BikeRig.grantWifi(101)
        // Four connections: two engines linked before the drop and two again after the new grant.
        until("linked again") { dash.connectionCount() == 4 && main.text(R.id.connStatus) == "Conectado a SmartWF-DA1FB1" }
    }
}
