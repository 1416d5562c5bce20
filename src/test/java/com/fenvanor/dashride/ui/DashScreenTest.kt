/*
 * Drives MainActivity's dash tab through BikeRig against a simulated DashUnit, checking the
 * connect button's label, the status text and the status dot colour at each step of connecting,
 * reconnecting after a drop, map streaming and sending a test notice. Each test creates its dash
 * with dashWithBike and stores it in the `dash` field, and the @After hook passes it to
 * BikeRig.reset. The link work finishes after a click returns, so most checks poll with until
 * rather than asserting once.
 */
package com.fenvanor.dashride.ui

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenvanor.dashride.BikeRig
import com.fenvanor.dashride.BikeRig.until
import com.fenvanor.dashride.R
import com.fenvanor.dashride.link.BikeService
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.dash.DashUnit

/** The Moto tab against the dash-unit stand-in. */
@RunWith(RobolectricTestRunner::class)
class DashScreenTest {
    private var dash: DashUnit? = null
    @After fun reset() = BikeRig.reset(dash)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Compares the resolved colour resource with the default colour of the dot's background tint;
     * the !! throws if the dot has no tint list.
     */
    private fun MainActivity.dotIs(color: Int) =
        assertEquals(getColor(color), findViewById<View>(R.id.statusDot).backgroundTintList!!.defaultColor)

    @Test fun conectarJoinsTheBikeWifiLinksToTheDashAndDesconectarEndsIt() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        val app = BikeRig.ctx as Application
        BikeRig.tab(main, R.id.tab_dash)
        assertEquals("SmartWF-DA1FB1  ·  modelo 0025", main.text(R.id.bikeName))
        assertEquals("Conectar", main.text(R.id.btnConnect))
        main.dotIs(R.color.muted)

        main.findViewById<View>(R.id.btnConnect).performClick()
        // Once the click's work has run, the status already reads joining and the button already
        // offers disconnecting, even though no Wi-Fi network has been granted yet.
        BikeRig.idle()
        assertEquals("Uniéndose a SmartWF-DA1FB1…", main.text(R.id.connStatus))
        assertEquals("Desconectar", main.text(R.id.btnConnect))
        main.dotIs(R.color.warning)
        // The joined network's SSID must be the bike name shown before connecting, without the
        // model suffix.
        val (net, ssid) = BikeRig.grantWifi()
        assertEquals("SmartWF-DA1FB1", ssid)
        until("connected") { main.text(R.id.connStatus) == "Conectado a SmartWF-DA1FB1" }
        main.dotIs(R.color.success)
        // The links' sockets (one per engine) came from the joined network's socket factory.
        until("both engines' sockets") { shadowOf(net).boundSocketCount() == 2 }
        until("the welcome notice") { dash.notifications().isNotEmpty() }
        // Only the first notice is checked here; the test-notice test below shows that a welcome
        // notice arrives for each engine.
        assertEquals(DashUnit.Notice(0xA5, "com.fenvanor.dashride", "DashRide", "Licencia de Ana"), dash.notifications()[0])

        // Android runs the foreground service the link asked for.
        val started = shadowOf(app).nextStartedService
        // Replays the Intent the link started through Robolectric's service controller; create
        // followed by startCommand(0, 1) must post the foreground notification that the next line
        // reads.
        val service = Robolectric.buildService(BikeService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("DashRide activo", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // single() fails if the notification manager holds no notification or more than one.
        assertEquals("Conectado al tablero de la moto", shadowOf(app.getSystemService(NotificationManager::class.java))
            .allNotifications.single().extras.getString(Notification.EXTRA_TEXT))

        main.findViewById<View>(R.id.btnConnect).performClick()
        // Waits for both the dash to report no open connections and the screen to show the
        // disconnected status.
        until("the link closed") { dash.openConnections() == 0 && main.text(R.id.connStatus) == "Desconectado" }
        assertEquals("Conectar", main.text(R.id.btnConnect))
        main.dotIs(R.color.muted)
        assertEquals(BikeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // No network callback may still be registered, so the Wi-Fi request made on connect has
        // been released.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }

    @Test fun desconectarInMapModeTakesTheDashOutOfIt() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        BikeRig.connect(main)
        main.findViewById<View>(R.id.swMap).performClick()
        until("map mode") { dash.mode() == 6 }
        main.findViewById<View>(R.id.btnConnect).performClick()
        until("map mode left, then the link closed") {
            // The 0xA0 commands' first payload bytes must be exactly 6, 2, 5 in this order, so 2
            // and 5 follow the switch into map mode; the map-switch test below expects the same
            // sequence when map mode is turned off without disconnecting.
            dash.openConnections() == 0 && dash.received().filter { it.cmd == 0xA0 }.map { it.payload[0].toInt() } == listOf(6, 2, 5)
        }
    }

    @Test fun aDroppedLinkReconnects() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        BikeRig.connect(main)
        dash.dropConnections()
        until("reconnecting") { main.text(R.id.connStatus) == "Reconectando…" }
        main.dotIs(R.color.warning)
        // With one link per engine, a count of 4 means the first two links plus one new link for
        // each engine after the drop.
        until("linked again") { dash.connectionCount() == 4 && main.text(R.id.connStatus) == "Conectado a SmartWF-DA1FB1" }
        main.dotIs(R.color.success)
    }

    /**
     * Native graphics mode makes Robolectric render real pixels, so the frames' JPEG bytes decode
     * to an image whose colours can be checked.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mapOnDashSendsJpegFramesThatThePhonePreviews() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        BikeRig.connect(main)
        BikeRig.gpsAt(40.4168, -3.7038)
        main.findViewById<View>(R.id.swMap).performClick()
        until("map mode") { dash.mode() == 6 }
        // Waits for at least three frames, so frames keep coming after the first one.
        until("JPEG frames", 20_000) { dash.jpegFrameCount() >= 3 }
        val jpeg = ImageIO.read(ByteArrayInputStream(dash.lastJpeg()))
        assertEquals(800 to 352, jpeg.width to jpeg.height)
        // The position arrow (blue) is drawn where the GPS fix puts the bike.
        assertTrue((0 until 800 * 352).any { jpeg.getRGB(it % 800, it / 800).let { c -> c and 0xFF > 200 && c shr 16 and 0xFF < 80 } })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.liveBadge).visibility)
        // A view counts as showing a frame only when its drawable is a BitmapDrawable 800 pixels
        // wide; any other drawable or none gives false.
        fun shown(id: Int) = (main.findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap?.width == 800
        until("the Moto preview") { shown(R.id.preview) }
        BikeRig.tab(main, R.id.tab_settings)
        until("the Settings map preview") { shown(R.id.mapPreview) }

        BikeRig.tab(main, R.id.tab_dash)
        main.findViewById<View>(R.id.swMap).performClick()
        // Turning the switch off sends the same 6, 2, 5 sequence that disconnecting in map mode
        // sends.
        until("map mode left") { dash.received().filter { it.cmd == 0xA0 }.map { it.payload[0].toInt() } == listOf(6, 2, 5) }
        assertEquals(View.GONE, main.findViewById<View>(R.id.liveBadge).visibility)
    }

    @Test fun testNotificationReachesTheDashOnceLinked() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        BikeRig.tab(main, R.id.tab_dash)
        main.findViewById<View>(R.id.btnTestNotif).performClick()
        // Before a link exists the test notice is refused with a toast.
        assertEquals("Primero conecta con la moto", ShadowToast.getTextOfLatestToast())
        BikeRig.connect(main)
        main.findViewById<View>(R.id.btnTestNotif).performClick()
        assertEquals("Enviada al tablero", ShadowToast.getTextOfLatestToast())
        until("the test notice") { dash.notifications().size == 3 }   // after each engine's welcome notice
        // single with a predicate fails unless exactly one received notice has that package.
        assertEquals(DashUnit.Notice(0xA5, "com.whatsapp", "DashRide", "Notificación de prueba"),
            dash.notifications().single { it.pkg == "com.whatsapp" })
    }
}
