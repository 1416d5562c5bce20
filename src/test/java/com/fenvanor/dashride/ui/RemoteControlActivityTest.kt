/*
 * Tests the remote-control activity against a dash that runs the projector server. mirroring links
 * the dash and has a phone app shown on it, so BikeConnection reports mirroring; open then starts
 * the activity. Each test checks the text commands the dash receives, matched by containsAll
 * through commands, plus decoded video, activity finishing and shared BikeConnection state.
 * Because that state is static, the @After step stops the client, waits for the projector
 * connections to close and clears the flags and listener before the rig reset.
 */
package com.fenvanor.dashride.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import app.bike.BikeConnection
import com.fenvanor.dashride.BikeRig
import com.fenvanor.dashride.BikeRig.until
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import stubs.dash.DashUnit
import stubs.web.HostRouter

/**
 * The remote-control screen, started by intent while a phone app is shown on the dash: its video
 * comes from the projector server's command channel, and its touches, text and keys go back there.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteControlActivityTest {
    private var dash: DashUnit? = null

    @After fun reset() {
        // Stopping only when a client exists avoids calling markStopped in tests that never
        // connected.
        if (BikeConnection.client != null) BikeConnection.markStopped()
        // Waiting for zero open projector connections and a null client keeps a closing channel
        // from carrying over into the next test.
        dash?.let { until("the command channel closed") { it.openProjectorConnections() == 0 && BikeConnection.client == null } }
        BikeConnection.userStopped = false
        BikeConnection.pendingRef.value = false
        BikeConnection.stateListener = null
        // Clears the decoder registered by the video test so no other test decodes with it.
        ShadowMediaCodec.clearCodecs()
        BikeRig.reset(dash)
    }

    /**
     * The dash linked from the Moto tab and a phone app shown on it: the two calls the other main
     * screen's "Elegir app para el tablero" step makes once the projector server runs (that step
     * is not in the build).
     */
    private fun mirroring(width: Int = 800, height: Int = 352): DashUnit {
        // startProjector is called before linking, so the command channel is there when the app
        // list and launch calls run.
        val dash = BikeRig.dashWithBike().startProjector().also { dash = it }
        dash.setScreenSize(width, height)
        BikeRig.connect(BikeRig.main())
        // Both calls run on a worker thread, and the test waits for that thread to end instead of
        // running them on the main looper.
        val shown = thread { BikeConnection.INSTANCE.listApps(); BikeConnection.launchRemoteApp2("LAUNCH com.waze") }
        until("the app on the dash") { !shown.isAlive }
        assertTrue(BikeConnection.isMirroring())
        return dash
    }

    private fun open() = Robolectric.buildActivity(RemoteControlActivity::class.java,
        Intent(BikeRig.ctx, RemoteControlActivity::class.java)).setup().also { BikeRig.idle() }

    /**
     * Returns the view and every descendant, depth first with the parent before its children, so
     * buttons and fields can be found by type and text anywhere under the decor view.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun RemoteControlActivity.button(text: String) = window.decorView.all().first { it is Button && it.text == text }
    private val RemoteControlActivity.field get() = window.decorView.all().first { it is EditText } as EditText

    /**
     * Passes once every expected command has been received; order and repeats are not checked.
     */
    private fun commands(vararg expected: String) =
        until("the commands ${expected.toList()}") { dash!!.projectorCommands().containsAll(expected.toList()) }

    @Test fun closesItselfWhenNoAppIsShownOnTheDash() {
        // With no app on the dash, the activity finishes right after setup.
        assertTrue(open().get().isFinishing)
    }

    @Test fun theDashVideoIsDecodedOntoTheSurfaceFittedToTheDashAspect() {
        val decoded = ByteArrayOutputStream()
        // The registered decoder copies each input buffer to its output and also records it, so
        // the test sees exactly the bytes the activity queued.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output ->
            val bytes = ByteArray(input.remaining()).also { input.get(it) }
            synchronized(decoded) { decoded.write(bytes) }
            output.put(bytes)
        })
        val dash = mirroring(1280, 480)
        val controller = open()
        val rc = controller.get()
        assertFalse(rc.isFinishing)
        val lp = rc.surface.layoutParams as FrameLayout.LayoutParams
        val box = rc.surface.parent as View
        assertEquals(Gravity.CENTER, lp.gravity)
        assertTrue(lp.width > 0 && lp.height > 0)
        // Letterboxing: one side fills the parent and the other fits inside it.
        assertTrue(lp.width == box.width && lp.height <= box.height || lp.height == box.height && lp.width <= box.width)
        // The view must keep the dash's 1280:480 shape to within rounding; for example 1280x480
        // gives 1280*480 - 480*1280 = 0, and each pixel of height error adds 1280, which the bound
        // allows only below.
        assertTrue("${lp.width}x${lp.height}", abs(lp.width * 480 - lp.height * 1280) < 1280)

        val holder = shadowOf(rc.surface).fakeSurfaceHolder
        // Surface callbacks are fired by hand; only after surfaceCreated is the decoder set up and
        // a KEY command sent.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        commands("KEY")   // a key frame asked for once the decoder is up
        val before = byteArrayOf(0, 0, 0, 1, 0x41, 9, 9)
        val config = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, 0, 0, 0, 1, 0x68, 0x2E, 0, 0, 0, 1, 0x65, 7, 7)
        val after = byteArrayOf(0, 0, 0, 1, 0x41, 5, 5)
        // Three chunks are sent: one before the configuration chunk, the configuration chunk
        // itself, and one after it.
        listOf(before, config, after).forEach(dash::sendVideo)
        // The decoder waits for the stream's configuration; the dash shows every chunk.
        until("decoded") { synchronized(decoded) { decoded.size() } == config.size + after.size }
        // The chunk sent before the configuration never reaches the decoder, while the
        // configuration and later chunks arrive in order.
        assertArrayEquals(config + after, synchronized(decoded) { decoded.toByteArray() })
        until("the dash's video") { dash.h264().size == before.size + config.size + after.size }
        assertArrayEquals(before + config + after, dash.h264())

        // Tearing the activity down must clear the connection's state listener and turn running
        // off.
        controller.pause().stop().destroy()
        assertNull(BikeConnection.stateListener)
        assertFalse(rc.running)
    }

    @Test fun aTapASwipeAndALongPressBecomeCommandsInDashPixels() {
        mirroring()
        val v = open().get().surface
        // Sends a down and an up event with the main looper advanced by heldMs between them, so
        // the activity measures the hold in looper time.
        fun touch(x0: Float, y0: Float, x1: Float, y1: Float, heldMs: Long) {
            val down = SystemClock.uptimeMillis()
            v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0))
            ShadowLooper.idleMainLooper(heldMs, TimeUnit.MILLISECONDS)
            v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0))
        }
        val w = v.width.toFloat(); val h = v.height.toFloat()
        // The dash is 800x352 by default, so the centre of the view becomes 400 176.
        touch(w / 2, h / 2, w / 2, h / 2, 100)
        // A drag from corner to corner maps to 0 0 799 351, the last pixel on each axis, with the
        // 300 ms hold as its duration.
        touch(0f, 0f, w, h, 300)
        // Held 700 ms at one point this becomes LONG, while the 100 ms hold above stays a TAP.
        touch(w / 4, h / 4, w / 4, h / 4, 700)
        // The 3000 ms drag is expected as SWIPE with 1500 as its duration.
        touch(0f, 0f, w, 0f, 3000)
        commands("TAP 400 176", "SWIPE 0 0 799 351 300", "LONG 200 88", "SWIPE 0 0 799 0 1500")
    }

    @Test fun theFieldSendsItsTextAndDeleteAndEnterSendKeyEvents() {
        mirroring()
        val rc = open().get()
        rc.field.setText("Café, ñandú")
        rc.button("Enviar").performClick()
        // Accents are stripped before sending: "Café, ñandú" goes as "Cafe, nandu", and the field
        // is then cleared.
        commands("TEXT Cafe, nandu")
        assertEquals("", rc.field.text.toString())
        rc.field.setText("Ruta 40")
        // The send action on the keyboard sends the text and then an ENTER key event.
        rc.field.onEditorAction(EditorInfo.IME_ACTION_SEND)
        rc.button("⌫").performClick()
        rc.button("Atrás").performClick()
        commands("TEXT Ruta 40", "KEYEV ENTER", "KEYEV DEL", "KEYEV BACK")
        // Nothing of an emoji is left to type, so only enter goes.
        rc.field.setText("\uD83D\uDE00")
        rc.button("↵").performClick()
        rc.field.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // The emoji sends no TEXT, but both the enter button and the keyboard's send action still
        // send ENTER, taking the count from 1 to 3.
        until("two more enters") { dash!!.projectorCommands().count { it == "KEYEV ENTER" } == 3 }
        assertEquals(listOf("TEXT Cafe, nandu", "TEXT Ruta 40"), dash!!.projectorCommands().filter { it.startsWith("TEXT") })
    }

    @Test fun theButtonsHandTheAppToThePhoneCloseAndStop() {
        val dash = mirroring()
        val toPhone = open().get()
        toPhone.button("Usar en el celular").performClick()
        commands("PHONE")
        // Handing the app to the phone sets pendingRef, toasts and finishes the screen.
        assertTrue(BikeConnection.pendingRef.value)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("La app pasó a tu celular."))
        assertTrue(toPhone.isFinishing)

        val done = open().get()
        done.button("Listo").performClick()
        assertTrue(done.isFinishing)
        // Listo only closes the screen; the app stays on the dash.
        assertTrue(BikeConnection.isMirroring())

        val stop = open().get()
        stop.button("Detener").performClick()
        assertTrue(stop.isFinishing)
        commands("STOP")
        // Detener sends STOP and waits until the client is gone and the state no longer reports
        // mirroring.
        until("the app off the dash") { BikeConnection.client == null && !BikeConnection.state.value.mirroring }
        // Stopping clears any pending hand-off flag.
        assertFalse(BikeConnection.pendingRef.value)
        // The dash leaves mirror mode (3) for the simple screen (5).
        until("the dash's mode") { dash.received().filter { it.cmd() == 0xA0 }.map { it.payload()[0].toInt() }.takeLast(2) == listOf(3, 5) }
    }

    @Test fun theSupportButtonSendsTheDetailAndOffersItByWhatsApp() {
        mirroring()
        val rc = open().get()
        rc.button("Enviar detalle a soporte").performClick()
        until("the report") {
            HostRouter.server().crashReports().map(::JSONObject).any { it.getString("msg") == "Detalle listo" }
        }
        // The last report with this message is read, so earlier reports on the server do not
        // affect the asserts.
        val report = HostRouter.server().crashReports().map(::JSONObject).last { it.getString("msg") == "Detalle listo" }
        assertEquals("Pantalla apagada", report.getString("area"))
        // The trace holds the step the user chose and the current mirroring flag.
        assertTrue(report.getString("traza").contains("Paso: la imagen no se ve en el tablero (sin corte).\nTransmitiendo: true"))
        until("the dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Entendido", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // The neutral button is the one that offers the detail through WhatsApp.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        BikeRig.idle()
        // (the main screen asked Android for the location permission before)
        val wa = generateSequence { shadowOf(rc).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertTrue(wa.data.toString().startsWith("https://wa.me/000000000000?text=Hola"))
        // The WhatsApp message text carries the same mirroring flag as the report.
        assertTrue(wa.data!!.getQueryParameter("text")!!.contains("Transmitiendo: true"))
    }
}
