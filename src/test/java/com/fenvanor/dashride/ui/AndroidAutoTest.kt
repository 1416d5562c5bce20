package com.fenvanor.dashride.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.bike.BikeConnection
import com.fenvanor.dashride.BikeRig
import com.fenvanor.dashride.BikeRig.until
import com.fenvanor.dashride.VideoHost
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import stubs.aa.AutoServer
import stubs.dash.DashUnit
import stubs.web.HostRouter

/**
 * The Android Auto screen, started by intent, against the phone's Android Auto (stand-in on
 * 127.0.0.1:5277) and the dash (stand-in at the saved dash address), with the phone's video
 * hardware played by [VideoHost].
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoHost.Codec::class, VideoHost.Egl::class, VideoHost.Gles::class])
class AndroidAutoTest {
    private var dash: DashUnit? = null
    private var auto: AutoServer? = null

    /**
     * Android Auto is ended first. The server is stopped only once it has closed or has no
     * connections left, and only then are the holder, the rig and the video shadows cleared.
     */
    @After fun reset() {
        BikeConnection.endAndroidAuto()
        auto?.let { until("Android Auto let go") { it.closed() || it.connections() == 0 }; it.stop() }
        BikeConnection.holder = null
        BikeRig.reset(dash)
        VideoHost.reset()
    }

    private val prefs get() = BikeRig.ctx.getSharedPreferences("dashride", 0)

    /**
     * Flattens a view tree depth-first, parent before children, so text lookups reach every nested
     * widget.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Takes the first Button whose text matches exactly. If none matches, first throws
     * NoSuchElementException.
     */
    private fun View.button(text: String): Button = views(this).filterIsInstance<Button>().first { it.text.toString() == text }
    private fun AndroidAutoActivity.button(text: String) = window.decorView.button(text)
    private fun AndroidAutoActivity.switch(text: String) =
        views(window.decorView).filterIsInstance<CompoundButton>().first { it.text.toString() == text }
    /**
     * Each tap idles BikeRig afterwards, so the click's work is done before the next assertion.
     */
    private fun AndroidAutoActivity.tap(text: String) { button(text).performClick(); BikeRig.idle() }
    private val AndroidAutoActivity.shown get() = status.text.toString()
    private val AndroidAutoActivity.result get() = testResult.text.toString()
    private fun AndroidAutoActivity.started() = shadowOf(this).nextStartedActivity

    /**
     * dialog() is the last AlertDialog shown so far, which may already have been dismissed.
     */
    private fun dialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
    private fun dialog() = dialogs().last()
    private fun AlertDialog.texts() = views(window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); BikeRig.idle() }

    /**
     * Registers the package as installed. With [launcher], a MAIN/LAUNCHER intent for it also
     * resolves to an activity named after the package, so the screen can start it.
     */
    private fun installed(pkg: String, launcher: Boolean = false) {
        val pm = shadowOf(BikeRig.ctx.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        if (launcher) pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
    }

    /** The screen as Android starts it: created, shown and given the window's focus. */
    private fun screen() =
        Robolectric.buildActivity(AndroidAutoActivity::class.java).setup().windowFocusChanged(true).get().also { BikeRig.idle() }

    /**
     * The dash linked from the Moto tab, Android Auto installed (and, with [used], already shown on
     * the dash once before), its server on or off, then the Android Auto screen.
     */
    private fun linked(used: Boolean = true, serverOn: Boolean = true): AndroidAutoActivity {
        dash = BikeRig.dashWithBike()
        if (serverOn) auto = AutoServer().start()
        VideoHost.install()
        installed(GEARHEAD)
        // aa_ok records that Android Auto has been opened before. Without it, the first open shows
        // the setup steps.
        if (used) prefs.edit().putBoolean("aa_ok", true).commit()
        // The bike is connected before the screen is built, so the screen starts with the dash
        // already linked.
        BikeRig.connect(BikeRig.main())
        return screen()
    }

    private fun AndroidAutoActivity.openOnDash() {
        tap("Abrir Android Auto en el tablero")
        until("Android Auto on the dash", 20_000) { shown == "Android Auto en el tablero" }
    }

    /**
     * Decodes the image that starts at the last PNG marker in the bytes the dash received, which
     * is the last picture in that stream.
     */
    private fun lastDashPicture() = dash!!.let { d ->
        val stream = d.h264()
        ImageIO.read(ByteArrayInputStream(stream, stream.lastIndexOf(PNG), stream.size - stream.lastIndexOf(PNG)))
    }

    @Test fun openAndRemoveAndroidAutoOnTheDash() {
        val screen = linked(used = false)
        val dash = dash!!
        val auto = auto!!
        // Before anything opens, a linked screen reports that it is ready.
        assertEquals("Listo para empezar", screen.shown)
        // The first time the setup steps come first; «Ya lo hice» opens it.
        screen.tap("Abrir Android Auto en el tablero")
        assertEquals("Dejemos listo Android Auto", dialog().texts().first())
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        until("Android Auto on the dash", 20_000) { screen.shown == "Android Auto en el tablero" }
        assertEquals("Quitar Android Auto del tablero", screen.mainButton.text.toString())
        // aa_ok is now set, so later opens skip the setup steps.
        assertTrue(screen.mainButton.isEnabled && prefs.getBoolean("aa_ok", false))
        // The phone's Android Auto met the app's head unit: its certificate and what it says it is.
        assertTrue(auto.clientSubject(), auto.clientSubject().contains("DashRide head unit hu1"))
        assertEquals("ADX TG 175", auto.model())
        // The dash's 352 rows sit in an 800x480 video, which leaves a margin of 480 − 352 = 128.
        assertEquals(listOf(800, 480, 128), listOf(auto.videoWidth(), auto.videoHeight(), auto.marginY()))
        // The dash is in mirror mode and shows Android Auto's picture, cut to its 800x352.
        until("the dash in mirror mode") { dash.mode() == 7 }
        until("video frames on the dash", 20_000) { dash.h264FrameCount() >= 3 }
        val shown = lastDashPicture()
        assertEquals(800 to 352, shown.width to shown.height)
        // Row 340 lies inside the 352 kept rows and shows the home colour, so no bar is drawn when
        // aa_bar is off.
        assertEquals(HOME_BG, shown.getRGB(400, 340) and 0xFFFFFF)

        screen.tap("Quitar Android Auto del tablero")
        until("Android Auto closed") { auto.closed() }
        assertEquals("Listo para empezar", screen.shown)
        assertEquals("Abrir Android Auto en el tablero", screen.mainButton.text.toString())
        val frames = dash.h264FrameCount()
        Thread.sleep(600)
        // A frame count unchanged after 600 ms shows that video to the dash stopped once Android
        // Auto was removed.
        assertEquals(frames, dash.h264FrameCount())
    }

    @Test fun androidAutoDroppedByThePhoneIsOpenedAgain() {
        val screen = linked()
        val auto = auto!!
        screen.openOnDash()
        auto.dropClient()
        val dropped = System.currentTimeMillis()
        until("closed on the phone") { screen.mainButton.text.toString() == "Abrir Android Auto en el tablero" }
        until("open again", 20_000) { auto.connections() == 2 && screen.shown == "Android Auto en el tablero" }
        // The reopen comes on a second connection, at least 3 s after the drop.
        assertTrue(System.currentTimeMillis() - dropped >= 3000)
        // The retry counter stays at zero through the automatic reopen.
        assertEquals(0, BikeConnection.retryCount)
    }

    @Test fun sharpPictureAndDataBarAreSavedAndTakeEffectTheNextTime() {
        val screen = linked()
        val auto = auto!!
        val hd = screen.switch("Imagen nítida (más calor en celulares sencillos)")
        val bar = screen.switch("Barra con odómetro, batería, RPM y avisos")
        assertFalse(hd.isChecked || bar.isChecked)
        hd.performClick()
        bar.performClick()
        // Each switch saves its preference at once, and the result line stays empty while nothing
        // is running.
        assertTrue(prefs.getBoolean("aa_hd", false) && prefs.getBoolean("aa_bar", false))
        assertEquals("", screen.result)
        // A freshly created screen reads the saved preference back and shows the switch checked.
        assertTrue(screen().switch("Imagen nítida (más calor en celulares sencillos)").isChecked)

        screen.openOnDash()
        // 720p at 224 dpi; the bar takes 36 of the dash's 352 rows, so Android Auto gets 316 of them.
        assertEquals(listOf(1280, 720, 2, 224), listOf(auto.videoWidth(), auto.videoHeight(), auto.resolution(), auto.density()))
        // 316 rows scaled by 16/10 (the ratio of 1280 to 800) give 505 after integer division.
        // Halving and doubling makes that 504, so the margin is 720 − 504 = 216.
        assertEquals(720 - 316 * 16 / 10 / 2 * 2, auto.marginY())
        until("pictures on the dash", 20_000) { dash!!.h264FrameCount() >= 2 }
        val shown = lastDashPicture()
        assertEquals(HOME_BG, shown.getRGB(400, 300) and 0xFFFFFF)
        // Row 340 falls in the bar's 36 bottom rows, which are black here.
        assertEquals(0, shown.getRGB(400, 340) and 0xFFFFFF)   // the bar's rows

        // Changed while it runs: saved, and said to apply next time.
        hd.performClick()
        assertFalse(prefs.getBoolean("aa_hd", true))
        assertEquals("Se aplica la próxima vez que abras Android Auto.", screen.result)
        // Width and connection count are unchanged, so the change does not restart the running
        // session.
        assertEquals(1280 to 1, auto.videoWidth() to auto.connections())
    }

    @Test fun wazeAndMapsOpenOnThePhoneAndAreTappedOnTheDash() {
        val screen = linked()
        val auto = auto!!
        installed(WAZE, launcher = true)
        installed(MAPS, launcher = true)
        screen.openOnDash()

        screen.button("Waze").performClick()
        // The hint tells the user to choose the route on the phone; the tap on the dash follows by
        // itself.
        assertEquals("Elige tu destino en Waze y toca «Ir»: la ruta aparece sola en el tablero.", screen.shown)
        val waze = screen.started()
        assertEquals(WAZE, waze.`package`)
        assertTrue(waze.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // On the dash: the app list is opened from its corner button and the Waze icon tapped.
        until("Waze tapped on the dash", 20_000) { auto.opened() == listOf(AutoServer.WAZE) && !screen.pending }
        // The colour expected at the dash picture's centre once Waze is on the dash.
        until("Waze on the dash") { lastDashPicture().getRGB(400, 176) and 0xFFFFFF == 0x283046 }

        screen.tap("Google Maps")
        assertEquals(MAPS, screen.started().`package`)
        // Google Maps is found by the icon templates of the app's assets.
        until("Maps tapped on the dash", 20_000) { auto.opened() == listOf(AutoServer.WAZE, AutoServer.MAPS) && !screen.pending }
    }

    @Test fun aNavigationAppIsOnlyOpenedOnThePhoneWithoutAndroidAutoAndAMissingOneIsOfferedFromTheStore() {
        installed(WAZE, launcher = true)
        val screen = screen()
        screen.tap("Waze")
        assertEquals("Se abrió Waze. Para verlo en el tablero, primero toca «Abrir Android Auto en el tablero».", screen.shown)
        assertEquals(WAZE, screen.started().`package`)
        // pending stays false because, with no Android Auto session, there is nothing to tap on
        // the dash.
        assertFalse(screen.pending)

        screen.tap("Google Maps")
        // Maps has no launcher entry, so the screen offers the store instead of starting it.
        assertEquals(listOf("No tienes Google Maps instalado"), dialog().texts().take(1))
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=$MAPS", screen.started().dataString)
        // Without the store app the store's web page opens.
        shadowOf(BikeRig.ctx as android.app.Application).checkActivities(true)
        shadowOf(BikeRig.ctx.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=$MAPS")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "browser.Main" } })
        screen.tap("Google Maps")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://play.google.com/store/apps/details?id=$MAPS", screen.started().dataString)
    }

    @Test fun thePreviewShowsAndroidAutoAndIsItsTouchScreen() {
        prefs.edit().putBoolean("aa_bar", true).commit()
        val screen = linked()
        val auto = auto!!
        val pad = screen.previewPad
        // Shaped like the dash.
        assertEquals(pad.width * 352 / 800, pad.layoutParams.height)
        pad.layout(0, 0, 800, 400)
        // The texture Android gives the preview's TextureView once it is drawn.
        val texture = SurfaceTexture(0)
        screen.textureView.setSurfaceTexture(texture)
        screen.textureView.layout(0, 0, 800, 400)
        fun touch(action: Int, x: Float, y: Float) =
            pad.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
        // Before Android Auto opens, the pad does not consume touches.
        assertFalse("not taken before Android Auto opens", touch(MotionEvent.ACTION_DOWN, 400f, 200f))

        screen.openOnDash()
        // It shows what the dash shows: Android Auto above, the bar's rows below.
        until("Android Auto in the preview") { VideoHost.shownOn(texture)?.getRGB(400, 200)?.and(0xFFFFFF) == HOME_BG }
        // Row 395 of 400 maps into the bar's rows, which the preview shows black.
        assertEquals(0, VideoHost.shownOn(texture)!!.getRGB(400, 395) and 0xFFFFFF)
        // The bar takes 36/352 of the pad; Android Auto's 316 rows are above it.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 400f, 396f))   // over the bar: ignored
        // y = 0.4 × 400 × 316 / 352 ≈ 143.6 pad pixels. Scaled by 352/400 that is about 126.4,
        // sent as row 126. x is unchanged because the pad is 800 wide, like the dash.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 200f, 0.4f * 400 * 316 / 352))
        touch(MotionEvent.ACTION_MOVE, 300f, 0.4f * 400 * 316 / 352)
        touch(MotionEvent.ACTION_UP, 300f, 399f)                 // ends on the bar: at its edge
        until("the touches") { auto.touches().size == 3 }
        // Actions 0, 2 and 1 are MotionEvent's down, move and up. The up at y 399 would be row 351
        // of 352, so it is held to 315, the last Android Auto row.
        assertEquals(listOf(AutoServer.Touch(200, 126, 0), AutoServer.Touch(300, 126, 2), AutoServer.Touch(300, 315, 1)),
            auto.touches())
    }

    @Test fun backHomeAndMediaKeysGoToAndroidAuto() {
        val screen = linked()
        val auto = auto!!
        // This tap reaches nothing: the key list checked below holds only the presses made after
        // opening.
        screen.tap("Atrás")   // nothing to press before Android Auto opens
        screen.openOnDash()
        screen.tap("Inicio / Apps")
        until("the app list") { auto.screen() == AutoServer.APPS }
        // Inicio / Apps is sent as a press and a release at one point, not as a key.
        assertEquals(listOf(AutoServer.Touch(764, 311, 0), AutoServer.Touch(764, 311, 1)), auto.touches())
        listOf("Atrás", "⏮", "⏯", "⏭").forEachIndexed { i, key ->
            screen.tap(key)
            // Each key adds a press and a release, so after key i the list holds 2i + 2 entries.
            until("key $key") { auto.keys().size == 2 * i + 2 }
        }
        assertEquals(listOf(4, 88, 85, 87).flatMap { listOf(AutoServer.Key(it, true), AutoServer.Key(it, false)) }, auto.keys())
        // Android Auto is back on HOME after the back key left the app list.
        assertEquals(AutoServer.HOME, auto.screen())
    }

    @Test fun theSetupCardGuidesOpensTheSettingsAndReportsAFailure() {
        HostRouter.install()
        installed(GEARHEAD)
        val screen = screen()
        screen.tap("Ver la guía paso a paso")
        val guide = dialog().texts()
        assertEquals("Dejemos listo Android Auto", guide[0])
        assertTrue(guide.contains("Antes de la primera vez hay que dejar listo Android Auto. Son 2 pasos y solo toma un minuto."))
        // This guide has no step 3, unlike the server-off dialog shown under a Xiaomi build below.
        assertFalse(guide.contains("Paso 3 · Que no se corte al bloquear"))
        dialog().window!!.decorView.button("Abrir Android Auto").performClick()
        assertEquals("com.google.android.projection.gearhead.SETTINGS", screen.started().action)

        screen.tap("Abrir ajustes de Android Auto")
        val settings = screen.started()
        assertEquals("com.google.android.projection.gearhead.SETTINGS", settings.action)
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        screen.tap("Batería de Android Auto")
        val battery = screen.started()
        // The battery button opens the app-details settings page for the Android Auto package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:$GEARHEAD", battery.action to battery.dataString)

        screen.tap("Reportar falla")
        assertEquals("Listo, el reporte llegó a soporte. Si quieres, cuéntanos por WhatsApp (300 555 0100) qué pasó.", screen.result)
        app.download.CrashReporter.executor.submit {}.get()
        val report = HostRouter.server().crashReports().map(::JSONObject).single { it.getString("area") == "Soporte" }
        assertEquals("Reporte enviado por el cliente", report.getString("msg"))
        // The report's trace carries the screen's details: both switches off and no dash
        // connection.
        assertTrue(report.getString("traza"), report.getString("traza").contains(
            "== Detalle ==\nAndroid Auto: apagado · nítida=false · barra=false\nConexión con el tablero: no hay"))
    }

    @Test fun withoutAndroidAutoOrTheBikeTheScreenSaysWhatIsMissingAndOpensNothing() {
        // Activity checking makes starting an unhandled intent fail, so only intents given a
        // resolver below can open.
        shadowOf(BikeRig.ctx as android.app.Application).checkActivities(true)
        val screen = screen()
        fun test(): String {
            screen.button("Probar conexión").performClick()
            assertEquals("Probando…", screen.result)
            // The answer replaces «Probando…» asynchronously, so the helper waits for the change.
            until("the answer") { screen.result != "Probando…" }
            return screen.result
        }
        assertEquals("Android Auto no está instalado. Instálalo desde Play Store y vuelve aquí.", test())
        // Its settings can't be opened either.
        screen.tap("Abrir ajustes de Android Auto")
        assertEquals("No encontré Android Auto en este celular.", screen.result)
        screen.tap("Ver la guía paso a paso")
        assertEquals(listOf("Dejemos listo Android Auto", "Este celular no tiene la app Android Auto. Instálala gratis desde Play Store y vuelve aquí."),
            dialog().texts().take(2))
        // Without the package, the guide shows no visible «Ya lo hice» button.
        assertNull("no «Ya lo hice» without it", dialog().getButton(DialogInterface.BUTTON_POSITIVE).takeIf { it.visibility == View.VISIBLE })
        shadowOf(BikeRig.ctx.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=$GEARHEAD")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.Main" } })
        // The market link resolves only because a store activity was registered just above.
        dialog().window!!.decorView.button("Instalar Android Auto").performClick()
        assertEquals("market://details?id=$GEARHEAD", screen.started().dataString)

        installed(GEARHEAD)
        assertEquals("Android Auto está listo. Ahora conecta la moto y toca «Abrir Android Auto en el tablero».", test())
        // Without the bike nothing opens, not even from the guide's «Ya lo hice».
        assertEquals("Primero conecta la moto", screen.shown)
        // With no bike linked, the main button stays disabled even though Android Auto is
        // installed.
        assertFalse(screen.mainButton.isEnabled)
        screen.tap("Ver la guía paso a paso")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        // «Ya lo hice» from the guide starts no Android Auto session while the bike is missing.
        assertNull(BikeConnection.androidAuto)
        assertFalse(screen.mainButton.isEnabled)
    }

    @Test fun theServerOffMessageOpensTheSetupDialogOnce() {
        // The build reports Xiaomi as its manufacturer for this test. The server-off dialog below
        // shows step 3.
        ShadowBuild.setManufacturer("Xiaomi")
        val screen = linked(serverOn = false)
        val dash = dash!!
        screen.tap("Probar conexión")
        until("the answer") { screen.result != "Probando…" }
        assertEquals("Android Auto está instalado y la moto conectada. Toca «Abrir Android Auto en el tablero»: si el servidor está apagado, te lo digo.", screen.result)

        screen.tap("Abrir Android Auto en el tablero")
        until("the server-off dialog") { dialogs().any { it.isShowing } }
        val first = dialog()
        val steps = first.texts()
        assertEquals("Falta prender Android Auto", steps[0])
        assertTrue(steps.contains("El servidor de Android Auto se apagó. Pasa cada vez que reinicias el celular o cuando el celular cierra Android Auto. Haz solo el paso 2."))
        assertTrue(steps.contains("Paso 3 · Que no se corte al bloquear"))
        assertEquals("Android Auto se desconectó: El servidor de Android Auto está apagado. Abre Android Auto, toca los tres puntos ⋮ y elige «Iniciar servidor unidad principal».", screen.result)
        // After the failure the main button is enabled again, so the user can retry from the
        // screen.
        assertTrue(screen.mainButton.isEnabled)

        // «Ya lo hice» with the server still off tries again; the same message opens no second dialog.
        first.press(DialogInterface.BUTTON_POSITIVE)
        // A second encoder being made shows the open was attempted again.
        until("tried again") { VideoHost.encodersMade() == 2 }
        val readings = dash.vehicleReadings()
        // Two more bike readings show the dash link keeps polling after the failed attempts.
        until("two more readings of the bike") { dash.vehicleReadings() >= readings + 2 }
        // The dialog list still ends with the first dialog, now closed, so the repeated message
        // opened no new dialog.
        assertTrue(dialogs().last() === first && !first.isShowing)

        // With the server on, it opens.
        auto = AutoServer().start()
        // Once the server runs, the same screen opens Android Auto on the dash.
        screen.openOnDash()
    }

    companion object {
        const val GEARHEAD = "com.google.android.projection.gearhead"
        const val WAZE = "com.waze"
        const val MAPS = "com.google.android.apps.maps"
        /**
         * The colour expected at sampled pixels of Android Auto's home screen, compared after
         * masking off alpha.
         */
        const val HOME_BG = 0x1E603C
        /**
         * The marker searched for in the dash's received bytes to find where a picture starts.
         */
        private val PNG = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
    }
}

/**
 * Scans backwards from the last start position that fits and returns the highest index where every
 * byte of [part] matches. If nothing matches, or [part] is longer than the array, first throws
 * NoSuchElementException.
 */
private fun ByteArray.lastIndexOf(part: ByteArray): Int =
    (size - part.size downTo 0).first { i -> part.indices.all { this[i + it] == part[it] } }
