/*
 * Drives screen mirroring end to end under Robolectric: the dash is linked and put into map mode,
 * capture consent is granted with a proxied media projection, the resulting service start is run
 * by hand, and the test checks the dash mode commands, the button text, the badge and the named
 * virtual display. Stopping must restore map mode, call the projection's stop and remove the
 * display. The shadow encoder and the EGL handles set before each test let the mirror's encoder
 * and GL setup run without native code. The second test covers refusal without a link and a
 * cancelled consent.
 */
package com.fenvanor.dashride.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.hardware.display.DisplayManager
import android.os.Binder
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.fenvanor.dashride.BikeRig
import com.fenvanor.dashride.BikeRig.until
import com.fenvanor.dashride.Prefs
import com.fenvanor.dashride.R
import com.fenvanor.dashride.link.BikeService
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Before
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.dash.DashUnit

/** Screen mirroring: consent, the foreground service, ScreenMirror's H.264 to the dash, stop. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirrorTest.EncoderWithSurface::class])
class MirrorTest {
    /**
     * The host's part: a device's video encoder hands out its input Surface, which Robolectric's
     * MediaCodec does not (its createInputSurface is native and gives null). Everything else is
     * Robolectric's own MediaCodec.
     */
    @Implements(MediaCodec::class)
    class EncoderWithSurface : ShadowMediaCodec() {
        /**
         * Wrapping a SurfaceTexture gives a non-null Surface, so mirror code that draws into the
         * encoder's input can go on instead of failing on null.
         */
        @Implementation fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
    }

    /** EGL14's "no display/context/surface" handles, which the framework's native init sets on a device. */
    @Before fun eglNoHandles() {
        // Each EGL handle type is built through its private Long constructor with handle 0, since
        // nothing native fills these constants under Robolectric.
        fun <T> none(c: Class<T>): T = c.getDeclaredConstructor(Long::class.javaPrimitiveType).apply { isAccessible = true }.newInstance(0L)
        EGL14.EGL_NO_DISPLAY = none(EGLDisplay::class.java)
        EGL14.EGL_NO_CONTEXT = none(EGLContext::class.java)
        EGL14.EGL_NO_SURFACE = none(EGLSurface::class.java)
    }

    private var dash: DashUnit? = null
    @After fun reset() = BikeRig.reset(dash)

    /**
     * Set only by the projection proxy's stop call; the first test asserts it after the mirror is
     * stopped.
     */
    private var projectionStopped = false

    /** What the system's capture consent hands back: the projection token (the host's part). */
    private fun consent(): Intent {
        val token = Binder()
        // Method calls on the proxy are answered by name first and then by return type: stop is
        // recorded, asBinder gives the token, applyVirtualDisplayFlags returns its flags
        // unchanged, boolean methods answer true, int methods -1 and anything else null.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
            when {
                m.name == "stop" -> { projectionStopped = true; null }
                m.name == "asBinder" -> token
                m.name == "applyVirtualDisplayFlags" -> args[0]
                m.returnType == Boolean::class.javaPrimitiveType -> true
                m.returnType == Int::class.javaPrimitiveType -> -1
                else -> null
            }
        } as IMediaProjection
        // Attaching the proxy as the token's local interface lets the framework's asInterface on
        // this binder return the proxy directly, with no IPC.
        token.attachInterface(projection, IMediaProjection::class.java.name)
        // The token travels as the projection extra, the same place MediaProjectionManager reads
        // it from the result data.
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Keeps, in the order received, the first payload byte of every 0xA0 command, so a test can
     * compare the whole sequence of modes the dash was sent.
     */
    private fun DashUnit.modes() = received().filter { it.cmd == 0xA0 }.map { it.payload[0].toInt() }

    /**
     * Robolectric's MediaCodec gives no output for a surface-fed encoder and nothing draws into a
     * virtual display here, so no H.264 reaches the stand-in; the mirror runs up to the encoder.
     */
    @Test fun mirroringTakesTheDashFromTheMapAndGivesItBackWhenStopped() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        val app = BikeRig.ctx as Application
        BikeRig.connect(main)
        main.findViewById<View>(R.id.btMirrorFit).performClick()
        main.findViewById<View>(R.id.btZoom150).performClick()
        // The fit and 150% zoom buttons must persist mode 1 and zoom 1.5 before mirroring starts.
        assertEquals(1 to 1.5f, Prefs.mirrorMode(app) to Prefs.mirrorZoom(app))
        main.findViewById<View>(R.id.swMap).performClick()
        until("map mode") { dash.mode() == 6 }

        main.findViewById<View>(R.id.btnMirror).performClick()
        // The mirror button asks for consent with startActivityForResult; the shadow hands back
        // that request so the result can be delivered to it.
        val ask = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, consent())
        // Android runs the service start the consent led to.
        val start = generateSequence { shadowOf(app).nextStartedService }.last()
        // Flags 0 and start id 2 are passed to onStartCommand; create runs first, as the system
        // would.
        Robolectric.buildService(BikeService::class.java, start).create().startCommand(0, 2)
        // Starting from map mode 6, mirroring must send exactly 2, 5 and 7 after it, in that
        // order.
        until("mirror mode") { dash.modes() == listOf(6, 2, 5, 7) }
        until("mirroring shown") { main.text(R.id.btnMirror) == "Detener transmisión" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mirrorBadge).visibility)
        val displays = app.getSystemService(DisplayManager::class.java)
        // The mirror's virtual display is found by its name among all displays the DisplayManager
        // lists.
        assertTrue(displays.displays.any { it.name == "dashride-mirror" })

        main.findViewById<View>(R.id.btnMirror).performClick()
        // Stopping appends 3, 5 and 6, so the dash ends back in map mode 6.
        until("mirror mode left, map mode back") { dash.modes() == listOf(6, 2, 5, 7, 3, 5, 6) }
        until("mirroring off") { main.text(R.id.btnMirror) == "Transmitir pantalla" }
        assertEquals(View.GONE, main.findViewById<View>(R.id.mirrorBadge).visibility)
        assertTrue(projectionStopped)
        assertFalse(displays.displays.any { it.name == "dashride-mirror" })
    }

    /**
     * Without a link the button only toasts; with a link, a cancelled consent toasts and leaves
     * the button label unchanged.
     */
    @Test fun mirroringNeedsTheLinkAndTheConsent() {
        dash = BikeRig.dashWithBike()
        val main = BikeRig.main()
        BikeRig.tab(main, R.id.tab_dash)
        main.findViewById<View>(R.id.btnMirror).performClick()
        assertEquals("Primero conecta con la moto", ShadowToast.getTextOfLatestToast())
        BikeRig.connect(main)
        main.findViewById<View>(R.id.btnMirror).performClick()
        // A null data intent with RESULT_CANCELED is what the activity gets when the user declines
        // capture.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Transmisión cancelada", ShadowToast.getTextOfLatestToast())
        assertEquals("Transmitir pantalla", main.text(R.id.btnMirror))
    }
}
