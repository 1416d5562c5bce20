package com.fenvanor.dashride.connector

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.connector.AdbKeyManager
import app.dashride.util.DashRideUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowToast
import stubs.adbd.Adbd
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConnectorSetupActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The screen's preference file. The tests read and write "vinculado", "puerto" and
     * "permiso_depuracion" in it.
     */
    private val prefs get() = app.getSharedPreferences("conector", 0)
    private lateinit var adbd: Adbd

    @Before fun phoneWithWirelessDebugging() {
        adbd = Adbd(CODE).start()
        // A fresh process: no manager, no pairing port seen yet (the app keeps them in statics).
        AdbKeyManager.instance?.let { runCatching { it.disconnect() } }
        AdbKeyManager.instance = null
        DashRideUtils.pairingPort = 0
        DashRideUtils.store = null
    }

    @After fun stopPhone() = adbd.stop()

    @Test fun stepOneOpensThePhoneInfoWithTheBrandsWording() {
        ShadowBuild.setManufacturer("Xiaomi")
        val a = start()
        // The step wording depends on the manufacturer, which must be set before the activity
        // starts.
        assertTrue(a.texts().any { "7 veces seguidas «Versión de MIUI»" in it })
        assertTrue(a.texts().any { "«Depuración USB (ajustes de seguridad)»" in it })
        a.button("Abrir «Acerca del teléfono»").performClick()
        assertEquals("android.settings.DEVICE_INFO_SETTINGS", shadowOf(a).nextStartedActivity.action)
    }

    @Test fun refreshLoopTicksTheStepsAndStepTwoOpensDeveloperOptions() {
        val a = start()
        val two = a.button("Abrir «Opciones de desarrollador»")
        assertFalse(two.isEnabled)
        phone(developer = 1, wireless = 0)
        // Advancing main-looper time by one second lets the screen's refresh loop re-read the
        // settings and update the steps.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(a.texts().contains("✅ 1. Activar «Opciones de desarrollador»"))
        assertEquals(View.GONE, a.button("Abrir «Acerca del teléfono»").visibility)
        assertTrue(two.isEnabled)
        assertFalse(a.button("Vincular ahora").isEnabled)
        assertEquals(View.GONE, a.doneLayout.visibility)
        two.performClick()
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(a).nextStartedActivity.action)
    }

    @Test fun codeTypedInTheNotificationPairsAndGrantsThePermission() {
        prefs.edit().putBoolean("permiso_depuracion", true).apply()
        val a = pairingStarted()
        reply("482 913")
        val done = "¡Listo! DashRide quedó vinculado. Vuelve a DashRide para terminar."
        until(announcing = "_adb-tls-connect._tcp") { pairingText() == done }
        assertTrue(adbd.isPaired())
        // Asked by the connection the pairing opens, then by the pairing itself.
        assertEquals(List(2) { "com.fenvanor.dashride android.permission.WRITE_SECURE_SETTINGS" }, adbd.granted)
        assertTrue(prefs.getBoolean("vinculado", false))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(a.texts().contains("✅ 3. Vincular DashRide con un código"))
        assertEquals(View.VISIBLE, a.doneLayout.visibility)
    }

    @Test fun aWrongCodeIsRefused() {
        pairingStarted()
        reply("111111")
        until { pairingText()?.startsWith("No se pudo vincular.") == true }
        assertEquals(1, adbd.refusedCodes)
        assertFalse(adbd.isPaired())
        assertFalse(prefs.getBoolean("vinculado", false))
    }

    @Test fun theReplyNeedsSixDigitsAndASeenPairingPort() {
        start().button("Vincular ahora").performClick()
        reply("12345")
        // The length check comes first. "123456" then fails only because setup reset the pairing
        // port to 0 and no pairing service has been announced.
        assertEquals("El código debe tener 6 números. Inténtalo otra vez.", pairingText())
        reply("123456")
        assertEquals("Aún no veo la ventana de vinculación. Toca «Vincular dispositivo con código» y escribe el código.", pairingText())
    }

    @Test fun connectionTestPassesOncePairedAndExplainsWhenDebuggingIsOff() {
        AdbKeyManager.holder.getManager(app).pair("127.0.0.1", adbd.pairingPort(), CODE)
        prefs.edit().putBoolean("vinculado", true).putBoolean("permiso_depuracion", true).apply()
        phone(developer = 1, wireless = 1)
        val a = start()
        val test = a.button("Probar la conexión")
        test.performClick()
        // While the test runs, the button shows progress text and stays disabled; until waits for
        // it to be enabled again.
        assertEquals("Probando…", test.text)
        until(announcing = "_adb-tls-connect._tcp") { test.isEnabled }
        assertEquals("Conexión correcta ✅", ShadowToast.getTextOfLatestToast())
        // Linked through the announced port, the app still asks for its permission.
        assertEquals(listOf("com.fenvanor.dashride android.permission.WRITE_SECURE_SETTINGS"), adbd.granted)
        AdbKeyManager.instance!!.disconnect()
        // With the connection closed, the flag cleared and wireless debugging off, the second run
        // ends in the explanatory dialog instead of a toast.
        prefs.edit().putBoolean("permiso_depuracion", false).apply()
        phone(developer = 1, wireless = 0)
        test.performClick()
        until { test.isEnabled }
        assertEquals("«Depuración inalámbrica» está apagada", dialogTitle())
    }

    @Test fun pairAgainForgetsThePairing() {
        prefs.edit().putBoolean("vinculado", true).putInt("puerto", adbd.connectPort()).apply()
        phone(developer = 1, wireless = 1)
        val a = start()
        assertEquals(View.VISIBLE, a.doneLayout.visibility)
        a.button("Volver a vincular").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Listo. Ahora haz el paso 3 otra vez.", ShadowToast.getTextOfLatestToast())
        // Both keys must be removed, not merely set to false or 0.
        assertFalse(prefs.contains("vinculado") || prefs.contains("puerto"))
        assertEquals(View.GONE, a.doneLayout.visibility)
        assertTrue(a.button("Vincular ahora").isEnabled)
    }

    @Test fun aRebindVisitGoesStraightToPairing() {
        phone(developer = 1, wireless = 1)
        val intent = Intent(app, ConnectorSetupActivity::class.java).putExtra("volver_a_vincular", true)
        val a = Robolectric.buildActivity(ConnectorSetupActivity::class.java, intent).setup().get()
        assertTrue(a.texts().any { it.startsWith("Solo falta el código de 6 números") })
        // 1.2 seconds of looper time lets the delayed discovery start and the jump to settings
        // run.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS)
        assertEquals(1, nsd().getDiscoveryListeners("_adb-tls-pairing._tcp")!!.size)
        // The settings intent carries a fragment argument key naming the wireless toggle.
        assertEquals("toggle_adb_wireless", shadowOf(a).nextStartedActivity.getStringExtra(":settings:fragment_args_key"))
    }

    private fun start(): ConnectorSetupActivity = Robolectric.buildActivity(ConnectorSetupActivity::class.java).setup().get()

    private fun phone(developer: Int, wireless: Int) {
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, developer)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", wireless)
    }

    /** Steps 1 and 2 done, "Vincular ahora" tapped and the phone's pairing service announced. */
    private fun pairingStarted(): ConnectorSetupActivity {
        phone(developer = 1, wireless = 1)
        val a = start()
        a.button("Vincular ahora").performClick()
        assertEquals("Esperando el código… Toca «Vincular dispositivo con código» en Depuración inalámbrica.", pairingText())
        assertTrue(announce("_adb-tls-pairing._tcp", adbd.pairingPort()))
        assertEquals("Escribe aquí el código de 6 números que muestra Android.", pairingText())
        return a
    }

    private fun nsd() = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))

    private val answered = mutableSetOf<NsdManager.DiscoveryListener>()

    /** The host's mDNS: answers a running discovery of the type with the stand-in's port. */
    private fun announce(type: String, port: Int): Boolean {
        // Each discovery listener is answered at most once, tracked in answered. Returns false
        // when no unanswered listener of the type is running, and until ignores that result.
        val listener = nsd().getDiscoveryListeners(type)?.firstOrNull { it !in answered } ?: return false
        answered += listener
        val found = NsdServiceInfo().apply { serviceName = "adb-standin"; serviceType = type }
        listener.onServiceFound(found)
        nsd().getResolveListeners(found)!!.last().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "adb-standin"; serviceType = type; host = InetAddress.getLoopbackAddress(); this.port = port
        })
        return true
    }

    private fun pairingNotification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .lastOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "DashRide: vincular conector" }

    private fun pairingText() = pairingNotification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Types the text in the notification's «Escribir código» reply and sends it. */
    private fun reply(text: String) {
        val action = pairingNotification()!!.actions.single { it.title == "Escribir código" }
        // Works on a copy of the intent saved in the PendingIntent, so adding results leaves the
        // notification's own intent unchanged.
        val intent = Intent(shadowOf(action.actionIntent).savedIntent)
        // The typed text is stored under "codigo" among the remote-input results, then broadcast
        // as the reply would be.
        RemoteInput.addResultsToIntent(action.remoteInputs, intent, Bundle().apply { putCharSequence("codigo", text) })
        app.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
    }

    private fun dialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    /**
     * Polls every 20 ms, and calls fail when the deadline passes without the condition holding.
     */
    private fun until(timeoutMs: Long = 30_000, announcing: String? = null, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (announcing != null) announce(announcing, adbd.connectPort())
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun Activity.views(): Sequence<View> {
        fun walk(v: View): Sequence<View> = sequenceOf(v) +
            if (v is ViewGroup) (0 until v.childCount).asSequence().flatMap { walk(v.getChildAt(it)) } else emptySequence()
        return walk(window.decorView)
    }

    /**
     * Buttons are excluded because Button extends TextView and its label would mix with the
     * screen's texts.
     */
    private fun Activity.texts() = views().filterIsInstance<TextView>().filter { it !is Button }.map { it.text.toString() }.toList()

    /**
     * single throws when no button or more than one button has this exact text.
     */
    private fun Activity.button(text: String) = views().filterIsInstance<Button>().single { it.text == text }

    private companion object {
        const val CODE = "482913"
    }
}
