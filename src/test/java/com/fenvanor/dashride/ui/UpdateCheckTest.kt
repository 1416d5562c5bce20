/*
 * Robolectric tests for the update offer MainActivity makes on start and for the download and
 * install that follow. start writes a JSON feed file that WebStandIns serves under the FEED host
 * and writes a licence. It then clears HostRouter's request log, builds the activity, waits until
 * the feed has been requested and then, briefly, for an AlertDialog. The tests cover an optional
 * offer, a mandatory one, no offer for a version that is not newer, install only when the
 * archive's package and signer match the app, and how Updates.latest reads the feed. reset clears
 * the feed after each test and makes the licence reachable again.
 */
package com.fenvanor.dashride.ui

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.fenvanor.dashride.TestLicence
import com.fenvanor.dashride.core.Updates
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast
import stubs.web.HostRouter
import stubs.web.WebStandIns

/** The update offer on start (MainActivity.checkUpdate → Updates.latest) and the download and install. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The host HostRouter logs and fails requests under; start waits on its log and the last test
     * makes it fail.
     */
    private val FEED = "your-project-id-default-rtdb.firebaseio.com"

    @After fun reset() { WebStandIns.setUpdateFeed(null); TestLicence.reachable() }

    /**
     * The feed goes into a temporary file, deleted when the JVM exits, which WebStandIns serves as
     * the feed's body.
     */
    private fun feed(json: String) =
        WebStandIns.setUpdateFeed(Files.createTempFile("app", ".json").also { Files.writeString(it, json); it.toFile().deleteOnExit() })

    /**
     * Null when no AlertDialog has been shown, which is how noNewerVersionShowsNothing sees that
     * no offer was made.
     */
    private fun alert() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull()

    /**
     * Polls every 20 ms with the main looper idled until done or ms pass; a timeout is silent and
     * left for the caller's assertions.
     */
    private fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    }

    /** MainActivity behind the gate with [json] as the published feed; the dialog it shows, if any. */
    private fun start(json: String): Pair<ActivityController<MainActivity>, AlertDialog?> {
        feed(json)
        TestLicence.write()
        // Clearing the log first means the wait below is satisfied only by this start's own feed
        // request.
        HostRouter.server().clearLog()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { HostRouter.server().requests(FEED).isNotEmpty() }
        // Only a short wait here, as no dialog may ever come: it waits one second, not ten, when
        // there is no update.
        waitFor(1_000) { alert() != null }
        return c to alert()
    }

    /**
     * SigningInfo has no public constructor, so a shadow instance is made and given one signature
     * through ShadowSigningInfo.
     */
    private fun signed(pkg: String, sig: String) = PackageInfo().apply {
        packageName = pkg
        signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
            .also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(sig))) }
    }

    @Test fun aNewerVersionIsOfferedWithItsNotesAndCanBeLeftForLater() {
        val (_, d) = start("""{"versionCode":16,"versionName":"2.0","url":"https://example.org/d.apk","notas":"Mapas nuevos"}""")
        // Fails the test at once if no offer was shown.
        d!!
        assertEquals("Nueva versión 2.0", d.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Mapas nuevos", d.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        assertTrue(shadowOf(d).isCancelable)
        assertEquals("Más tarde", d.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); ShadowLooper.idleMainLooper()
        assertFalse(d.isShowing)
    }

    @Test fun aMandatoryUpdateHasNoLaterCannotBeDismissedAndComesBackUntilInstalled() {
        // minima 16 makes the update mandatory, while minima 15 does not (see
        // feedVersionAndMandatoryRules). The empty notas yield a default text followed by the
        // mandatory sentence.
        val (c, d) = start("""{"versionCode":20,"versionName":"3.0","url":"https://example.org/d.apk","notas":"","minima":16}""")
        val main = c.get(); d!!
        assertEquals("Mejoras y correcciones.\n\nEsta actualización es obligatoria para seguir usando DashRide.",
            d.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // Mandatory: the "Más tarde" button is hidden, the dialog can't be cancelled and a back
        // press leaves it showing.
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(d).isCancelable)
        d.onBackPressed(); ShadowLooper.idleMainLooper()
        assertTrue(d.isShowing)
        while (shadowOf(main).nextStartedActivity != null) Unit          // the permission request on start
        // Without the "install unknown apps" grant, Android's page for it opens first.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        // With no install-unknown-apps grant set in this test, "Actualizar" first opens Android's
        // page for it, addressed to this package.
        val ask = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        assertEquals("package:${app.packageName}", ask.dataString)
        // Back from Android's page, the mandatory update is offered again.
        c.pause().resume()
        // Resuming runs the check again, which shows a new dialog; the wait ends when alert() is
        // no longer the first one.
        waitFor { alert() != d }
        assertEquals("Nueva versión 3.0", alert()!!.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }

    @Test fun noNewerVersionShowsNothing() {
        // versionCode 15 is not newer than the running build, so no dialog appears.
        assertNull(start("""{"versionCode":15,"versionName":"1.0","url":"https://example.org/d.apk"}""").second)
    }

    @Test fun updateDownloadsTheApkAndInstallsItOnlyWhenPackageAndSignerMatch() {
        val pm = shadowOf(app.packageManager)
        // With the install grant set, "Actualizar" goes straight to the download instead of
        // Android's settings page.
        pm.setCanRequestPackageInstalls(true)
        // The installed app's signer; each downloaded archive is compared against it.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signed(app.packageName, "cafe").signingInfo
        val (c, d) = start("""{"versionCode":16,"versionName":"2.0","url":"https://example.org/d.apk","notas":"x"}""")
        val main = c.get()
        while (shadowOf(main).nextStartedActivity != null) Unit          // the permission request on start
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The same fields as the feed, so later rounds can call downloadAndInstall directly and
        // expect the same request.
        val info = Updates.Info(16, "2.0", "https://example.org/d.apk", "x", false)
        // Three archives: same package and signer installs; a different signer or a different
        // package is refused.
        for ((archive, installs) in listOf(signed(app.packageName, "cafe") to true,
                signed(app.packageName, "beef") to false, signed("org.other", "cafe") to false)) {
            // The first download through the offer's "Actualizar", the others as it calls it again.
            if (dm.requestCount == 0) { d!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }
            else Updates.downloadAndInstall(main, info)
            // The newest request's id, as the shadow download manager numbers requests from 0 in
            // order.
            val id = dm.requestCount - 1L
            val req = shadowOf(dm.getRequest(id))
            assertEquals("https://example.org/d.apk", req.uri.toString())
            assertEquals("DashRide 2.0", req.title)
            val apk = File(req.destination.path!!)
            assertEquals("DashRide-2.0.apk", apk.name)
            // The download manager finishes: the file is there and the broadcast names the download.
            apk.writeBytes(byteArrayOf(1, 2, 3)); req.status = DownloadManager.STATUS_SUCCESSFUL
            pm.setPackageArchiveInfo(apk.path, archive)
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            ShadowLooper.idleMainLooper()
            // The install activity is recorded on the application, not on MainActivity, so it is
            // read from shadowOf(app).
            val started = shadowOf(app).nextStartedActivity
            if (!installs) {
                assertNull(started)
                // A refused archive starts nothing and shows the same toast as a failed download.
                assertEquals("No se pudo descargar la actualización", ShadowToast.getTextOfLatestToast())
            } else {
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals("application/vnd.android.package-archive", started.type)
                // The APK is handed over as a content URI under the packageName.files authority,
                // with the read grant set so the installer can open it.
                assertEquals("content://${app.packageName}.files/downloads/DashRide-2.0.apk", started.dataString)
                assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            }
        }
    }

    @Test fun feedVersionAndMandatoryRules() {
        HostRouter.install()
        fun latest(json: String?): Updates.Info? {
            if (json == null) WebStandIns.setUpdateFeed(null) else feed(json)
            return Updates.latest()
        }
        assertNull(latest(null))                                            // the node is missing: "null"
        assertEquals(Updates.Info(16, "2.0", "u", "n", false),              // minima at this build: not mandatory
            latest("""{"versionCode":16,"versionName":"2.0","url":"u","notas":"n","minima":15}"""))
        HostRouter.server().setFailing(FEED, true)
        // A failing request yields null, just as no update does; finally turns the failure off
        // again even if the assertion fails.
        try { assertNull(latest("""{"versionCode":16}""")) }                // a failed request: as "no update"
        finally { HostRouter.server().setFailing(FEED, false) }
    }
}
