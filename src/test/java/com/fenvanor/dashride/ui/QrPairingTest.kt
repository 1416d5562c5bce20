/*
 * Tests pairing from the dash's QR code: the scan button starts the scanner activity and the test
 * returns the scanned text as its result. A QR that is not the dash's is refused and nothing is
 * saved. A dash QR is sent to the licence service as a PATCH; when that answers 401, the stored
 * bike and its name on screen stay as they were.
 */
package com.fenvanor.dashride.ui

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.fenvanor.dashride.BikeConfig
import com.fenvanor.dashride.BikeRig
import com.fenvanor.dashride.BikeRig.until
import com.fenvanor.dashride.R
import com.fenvanor.dashride.TestLicence
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.web.HostRouter

/** Pairing by the dash's QR: the scanner's answer goes through BikeConfig.fromQr and the licence. */
@RunWith(RobolectricTestRunner::class)
class QrPairingTest {
    @After fun reset() = BikeRig.reset(null)

    /** The scanner Android started answers with [text], as its activity result. */
    private fun scanned(main: MainActivity, text: String) {
        val started = shadowOf(main).nextStartedActivityForResult
        // The scan must start the scanner's CaptureActivity; the test fails here if another
        // activity was launched.
        assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        // Lets the main looper run the result handling before the caller asserts.
        BikeRig.idle()
    }

    @Test fun withNoBikeTheDriveBarScansAndAnotherQrIsRefused() {
        val main = BikeRig.main()
        val connect = main.findViewById<TextView>(R.id.bikeBarConnect)
        assertEquals("Escanear QR", connect.text.toString())
        connect.performClick()
        scanned(main, "https://example.org/menu")
        assertEquals("Ese QR no es el del tablero", ShadowToast.getTextOfLatestToast())
        // A null load means no bike config was written.
        assertNull(BikeConfig.load(main))
    }

    @Test fun theDashQrIsRegisteredWithTheLicenceWhichRefusesSoNothingIsSaved() {
        // A saved bike whose values differ from the QR's, so the later asserts show whether
        // anything was overwritten.
        BikeConfig("SmartWF-0LD", "pw", "A0:F2:62:00:00:01", "A0F262000001", "0025").save(BikeRig.ctx)
        val web = HostRouter.server().apply { clearLog() }
        val main = BikeRig.main()
        // The licence re-check on resume ends in the offline grace before the database is back.
        until("the licence re-check") { web.requests("license-db.example").isNotEmpty() }
        // Gives the re-check time to reach its offline grace before the licence service is made
        // reachable again.
        Thread.sleep(300)
        BikeRig.idle()
        TestLicence.reachable()

        BikeRig.tab(main, R.id.tab_dash)
        main.findViewById<TextView>(R.id.btnScan).performClick()
        scanned(main, BikeRig.QR)
        until("the refusal") { ShadowToast.getTextOfLatestToast() == "No se pudo registrar la moto (401)" }
        // The last request to the licence host must be the PATCH that registers the scanned bike's
        // id.
        val patch = web.requests("license-db.example").last()
        assertEquals("PATCH", patch.method())
        assertTrue(patch.body(), patch.body().contains("\"idMoto\":\"A0F262DA1FB1\""))
        // The refusal leaves the earlier bike both in storage and in the name shown.
        assertEquals("SmartWF-0LD", BikeConfig.load(main)!!.ssid)
        assertEquals("SmartWF-0LD  ·  modelo 0025", main.findViewById<TextView>(R.id.bikeName).text.toString())
    }
}
