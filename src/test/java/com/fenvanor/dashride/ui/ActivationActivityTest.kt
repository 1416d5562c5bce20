package com.fenvanor.dashride.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenvanor.dashride.R
import com.fenvanor.dashride.core.Activation
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.web.HostRouter
import stubs.web.WebStandIns

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {

    @Before fun routeHostsToStandIns() = HostRouter.install()

    private fun start(): ActivationActivity =
        Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    private fun ActivationActivity.fill(name: String, token: String) {
        findViewById<TextView>(R.id.inputName).text = name
        findViewById<TextView>(R.id.inputToken).text = token
        // Terms are ticked every time, so only the name and the token decide which error appears.
        findViewById<CheckBox>(R.id.acceptTerms).isChecked = true
    }

    private fun ActivationActivity.press(id: Int): String {
        findViewById<View>(id).performClick()
        // The request runs on Dispatchers.IO; the screen hides the progress when it is back.
        val progress = findViewById<View>(R.id.progress)
        // Polls for up to 20 s. If the progress view is still visible at the deadline, the GONE
        // check below fails the test.
        val end = System.currentTimeMillis() + 20_000
        do {
            ShadowLooper.idleMainLooper()
            if (progress.visibility != View.VISIBLE) break
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        assertEquals(View.GONE, progress.visibility)
        val error = findViewById<TextView>(R.id.error)
        // Every press must end with a visible error, so a successful activation would fail the
        // test here.
        assertEquals(View.VISIBLE, error.visibility)
        return error.text.toString()
    }

    @Test fun activationWithoutNameOrTokenShowsItsError() {
        val a = start()
        a.fill("", "DR-1234-ABCD-5678")
        // The name is checked before the token: an empty name with a well-formed token still gives
        // the name error.
        assertEquals("Escribe tu nombre", a.press(R.id.btnActivate))
        a.fill("Ana", "")
        assertEquals("Escribe tu token", a.press(R.id.btnActivate))
    }

    @Test fun tokenIsRefusedAndTheRefusalShown() {
        val a = start()
        val asked = licenceRequests()
        a.fill("Ana", "dr 1234-abcd-5678")
        assertEquals(MODIFIED_COPY, a.press(R.id.btnActivate))
        // An unchanged count shows the refusal came before anything reached the licence hosts.
        assertEquals(asked, licenceRequests())
        // The button is enabled again after the refusal, so the user can retry.
        assertTrue(a.findViewById<View>(R.id.btnActivate).isEnabled)
        assertFalse(Activation.isActivated(a))
    }

    @Test fun trialMeetsTheRefusalToo() {
        val a = start()
        val asked = licenceRequests()
        a.fill("Ana", "")
        assertEquals(MODIFIED_COPY, a.press(R.id.btnTrial))
        assertEquals(asked, licenceRequests())
        assertTrue(a.findViewById<View>(R.id.btnTrial).isEnabled)
        assertFalse(Activation.isActivated(a))
        // A refused trial stores nothing under the prueba key.
        assertFalse(a.getSharedPreferences("dashride_lic", Context.MODE_PRIVATE).contains("prueba"))
    }

    @Test fun updateOfferedHereIsHandedToThePackageInstallerWhenDownloaded() {
        val app = RuntimeEnvironment.getApplication()
        // The temporary file serves as the update feed until finally clears it, so later tests get
        // no offer.
        WebStandIns.setUpdateFeed(Files.createTempFile("app", ".json").also {
            Files.writeString(it, """{"versionCode":50,"versionName":"2.0","url":"https://example.org/d.apk","notas":"x"}""")
        })
        try {
            // Allowing package installs lets the accepted offer go on to the installer.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            start()
            val end = System.currentTimeMillis() + 10_000
            fun offer() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }
            while (offer() == null && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
            offer()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
            val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
            // The request just made is the last one, so its id is the request count minus one.
            val id = dm.requestCount - 1L
            val req = shadowOf(dm.getRequest(id))
            assertEquals("https://example.org/d.apk", req.uri.toString())
            // Writing the file and marking the request successful stand in for the download
            // finishing, before the completion broadcast is sent.
            File(req.destination.path!!).writeBytes(byteArrayOf(1, 2, 3)); req.status = DownloadManager.STATUS_SUCCESSFUL
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            ShadowLooper.idleMainLooper()
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The installer gets a FileProvider content URI for the downloaded apk, named after
            // versionName 2.0.
            assertEquals("content://${app.packageName}.fileprovider/downloads/DashRide-2.0.apk", install.dataString)
        } finally {
            WebStandIns.setUpdateFeed(null)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(false)   // a static of Robolectric's
        }
    }

    private companion object {
        /**
         * The build check (AppUpdater.verifySignature) runs before any licence request, and a
         * build not signed with the official certificate fails it, so this is the refusal shown.
         */
        const val MODIFIED_COPY = "Esta copia de DashRide fue modificada. Descarga la original en descargas.example"

        // Sign-in is left out: the crash reporter signs in too when it sends the refusal's report.
        val LICENCE_HOSTS = setOf(
            "license-db.example", "licencias-db.example", "your_project_id-default-rtdb.firebaseio.com",
        )

        /** Requests that reached the licence and trial database (the update feed aside),
         *  counted once the re-checks that earlier tests' screens left running have gone quiet. */
        fun licenceRequests(): Int {
            // Counts recorded requests to the licence hosts, leaving out the update-feed path
            // /app.json.
            fun count() = HostRouter.server().requests().count {
                it.host().lowercase() in LICENCE_HOSTS && it.path() != "/app.json"
            }
            val end = System.currentTimeMillis() + 20_000
            var n = count()
            var quietSince = System.currentTimeMillis()
            // Returns once the count has held still for 1 s, or after 20 s. For example, a change
            // at 0.3 s restarts the quiet window, so the earliest return is then at 1.3 s.
            while (System.currentTimeMillis() - quietSince < 1_000 && System.currentTimeMillis() < end) {
                Thread.sleep(100)
                val m = count()
                if (m != n) { n = m; quietSince = System.currentTimeMillis() }
            }
            return n
        }
    }
}
