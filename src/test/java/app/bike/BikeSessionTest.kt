/*
 * Presses the Moto tab's Conectar through BikeRig against a DashUnit and checks BikeConnection's
 * state. The tests cover linking with vehicle data, ending the link, retrying after a dropped
 * link, and dropping a dash that stops answering. Each wait uses until, which runs the main looper
 * between polls. reset closes the session and the DashUnit after every test.
 */
package app.bike

import android.net.ConnectivityManager
import android.view.View
import app.trip.TripRecorder
import app.trip.VehicleStore
import com.fenvanor.dashride.BikeRig
import com.fenvanor.dashride.BikeRig.until
import com.fenvanor.dashride.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.dash.DashUnit

/** The other engine's session, which the Java screens read, follows the Moto tab's Conectar and Desconectar. */
@RunWith(RobolectricTestRunner::class)
class BikeSessionTest {
    /**
     * Each test sets this so the After hook can close its DashUnit. It stays null when a test
     * starts none.
     */
    private var dash: DashUnit? = null
    @After fun reset() = BikeRig.reset(dash)

    /**
     * This is read on every access, so each assertion sees the latest state value.
     */
    private val session get() = BikeConnection.state.value

    @Test fun conectarLinksTheOtherEngineWithVehicleDataAndDesconectarEndsIt() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        BikeRig.tab(main, R.id.tab_dash)
        main.findViewById<View>(R.id.btnConnect).performClick()
        BikeRig.idle()
        assertTrue(session.wanted)
        // Wi-Fi has not been granted yet, so the state still shows the joining text while the
        // request is pending.
        assertEquals("Uniéndose a SmartWF-DA1FB1…", session.connection)
        // Granting the network lets the app's own network callback go on with linking.
        BikeRig.grantWifi()
        until("the other engine linked") { session.connected }
        assertEquals("Conectado a SmartWF-DA1FB1", session.connection)
        // The saved dash address reached its link.
        assertEquals("127.0.0.1" to dash.port(), BikeConnection.connection.let { it.host to it.port })
        // Vehicle data and device info come from the link's polling, so the test waits for both
        // before reading them.
        until("its vehicle data") { session.vehicle != null && session.deviceInfo != null }
        assertEquals(12345.0f, session.vehicle.odometerKm)
        assertEquals(40, session.vehicle.speedKmh)
        assertEquals(mapOf("Modelo" to 37, "Hardware" to 3, "MCU" to 258, "Firmware" to 66567), session.deviceInfo)
        // Its polling feeds the ride and the saved odometer.
        until("the ride's first odometer") { TripRecorder.fuelStart != null }
        assertTrue(TripRecorder.tripStartTime > 0)
        assertEquals(12345.0f, TripRecorder.fuelStart)
        assertEquals(12345.0f, VehicleStore.loadSnapshot(BikeRig.ctx).odometer)

        // A second press of the same button disconnects.
        main.findViewById<View>(R.id.btnConnect).performClick()
        until("both links closed") { dash.openConnections() == 0 && session.connection == "Desconectado" }
        assertFalse(session.wanted || session.connected)
        assertNull(BikeConnection.connection)
        // No network callback stays registered, so the joined network was given back.
        assertTrue(shadowOf(BikeRig.ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }

    @Test fun aDroppedLinkIsLinkedAgainOnTheJoinedNetworkAfterThreeSeconds() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        val (net, _) = BikeRig.connect(main)
        val first = BikeConnection.connection
        // The DashUnit closes its open links while the session still wants to be connected.
        dash.dropConnections()
        until("reconnecting") { session.connection == "Reconectando…" }
        assertTrue(session.wanted && !session.connected)
        val dropped = System.currentTimeMillis()
        until("linked again") { session.connected }
        // At least 2500 ms passed between the drop and the new link. retryDelayMs is checked as
        // 3000 below.
        assertTrue(System.currentTimeMillis() - dropped >= 2500)
        // A new link leaves a different connection object.
        assertNotSame(first, BikeConnection.connection)
        // Each engine's retry reused the network already joined; nothing asked for it again.
        assertEquals(4, shadowOf(net).boundSocketCount())
        assertEquals(3000L, BikeConnection.retryDelayMs)
    }

    @Test fun aDashThatStopsAnsweringIsDroppedAfterFourMissedReadingsAndLinkedAgain() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        BikeRig.connect(main)
        until("a reading") { session.vehicle != null }
        val first = BikeConnection.connection
        dash.setSilent(true)
        val silent = System.currentTimeMillis()
        // The timeout is 20 s because the drop is expected only after more than 10 s of silence.
        until("the link dropped", 20_000) { session.connection == "Reconectando…" }
        // Four readings of 2 s each went unanswered, a second apart.
        assertTrue(System.currentTimeMillis() - silent >= 10_000)
        // The identity check shows that a new connection replaced the silenced one.
        until("linked again") { session.connected && BikeConnection.connection !== first }
    }
}
