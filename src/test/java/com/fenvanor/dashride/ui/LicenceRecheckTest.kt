/*
 * Checks the licence flow: the re-check MainActivity runs on resume, and the Activation rules it
 * relies on. TestLicence writes a licence and decides whether the licence database answers, and
 * HostRouter's request log shows which hosts were asked. Most tests build MainActivity, then poll
 * with waitFor until a request or the activity's finishing shows the check ran. They then read the
 * intent it started and the "dashride_lic" preferences. Bike is process-wide, so @After ends any
 * navigation or map mode a test left behind.
 */
package com.fenvanor.dashride.ui

import android.content.Intent
import com.fenvanor.dashride.TestLicence
import com.fenvanor.dashride.core.Activation
import com.fenvanor.dashride.link.Bike
import com.fenvanor.dashride.nav.LatLng
import com.fenvanor.dashride.nav.Place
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
import org.robolectric.shadows.ShadowLooper
import stubs.web.HostRouter

/** The licence re-check on resume (MainActivity.checkLicense → Activation.check) and the rules under it. */
@RunWith(RobolectricTestRunner::class)
class LicenceRecheckTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the preferences afresh after the code under test has written
     * them.
     */
    private val lic get() = app.getSharedPreferences("dashride_lic", 0)
    private val DB = "license-db.example"

    @After fun reset() {
        // Makes the licence database reachable again for the next test.
        TestLicence.reachable()
        // Bike is process-wide: a navigation or map mode left by a failed run is ended.
        if (Bike.state.value.let { it.destination != null || it.mapOnDash }) { Bike.stopNavigation(); Bike.setMapOnDash(false); Bike.disconnect() }
    }

    /**
     * Polls up to 10 s, sleeping 20 ms and draining the main looper each time, so work finished
     * off the main thread can post its result. On timeout it returns quietly and the asserts that
     * follow fail instead.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    }

    /** The activation screen's intent among those the activity started, if any. */
    private fun activation(main: MainActivity): Intent? = generateSequence { shadowOf(main).nextStartedActivity }
        .firstOrNull { it.component?.className == ActivationActivity::class.java.name }

    @Test fun aRefusedLicenceDisconnectsStopsNavigationAndOpensTheActivationScreen() {
        TestLicence.write(); TestLicence.reachable()            // the licence database answers, and refuses
        // Only created, so map-on-dash and a navigation can be set before resume triggers the
        // check that must undo them.
        val c = Robolectric.buildActivity(MainActivity::class.java).create()
        Bike.setMapOnDash(true)
        Bike.navigateTo(Place("Plaza", LatLng(19.43, -99.13)))
        c.start().resume().visible()
        val main = c.get()
        // Finishing is the sign that the refusal closed the activity.
        waitFor { main.isFinishing }
        assertEquals("Tu sesión ya no es válida", activation(main)!!.getStringExtra("msg"))
        // The refusal clears the wish to connect, leaves map mode and drops the destination.
        Bike.state.value.let { assertFalse(it.wanted); assertFalse(it.mapOnDash); assertNull(it.destination) }
        assertFalse(Activation.isActivated(app))
    }

    @Test fun theLicenceIsCheckedAgainOnResumeOnlyAfter15Minutes() {
        TestLicence.write()
        // Clears the log so the request counts below start with this activity.
        HostRouter.server().clearLog()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { HostRouter.server().requests(DB).isNotEmpty() }
        // An immediate pause and resume should not ask again.
        c.pause().resume()
        Thread.sleep(500); ShadowLooper.idleMainLooper()
        // Still one request after half a second.
        assertEquals(1, HostRouter.server().requests(DB).size)
        // 15 minutes later (the activity's clock of its last check, moved back).
        MainActivity::class.java.getDeclaredField("lastCheck").apply { isAccessible = true }
            .let { it.setLong(c.get(), it.getLong(c.get()) - 15 * 60_000L) }
        c.pause().resume()
        waitFor { HostRouter.server().requests(DB).size == 2 }
        assertEquals(2, HostRouter.server().requests(DB).size)
    }

    @Test fun withoutNetworkTheAppStaysOpenForSevenDaysThenAsksToConnect() {
        TestLicence.write()                                      // last validated now, database out of reach
        val open = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { HostRouter.server().requests(DB).isNotEmpty() }
        Thread.sleep(300); ShadowLooper.idleMainLooper()
        assertFalse(open.isFinishing)
        assertNull(activation(open))

        // Sets the last validation to seven days and one minute ago, just past the offline
        // allowance.
        lic.edit().putLong("ok", System.currentTimeMillis() - 7 * 86_400_000L - 60_000L).commit()
        val late = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { late.isFinishing }
        assertEquals("Conéctate a internet para validar tu licencia", activation(late)!!.getStringExtra("msg"))
        assertTrue(Activation.isActivated(app))                 // the token stays: connecting again validates it
    }

    @Test fun checkWithoutTokenAsksForItAndLaterChecksKeepTheSameAnonymousAccount() {
        HostRouter.install(); HostRouter.server().clearLog()
        // Without a token the check fails at once and asks for it.
        assertEquals(Activation.Result.Error("Introduce tu token"), Activation.check(app))
        // No host is asked when there is no token.
        assertTrue(HostRouter.server().requests().isEmpty())
        TestLicence.write()
        Activation.check(app)                                     // the first check signs up
        // The account id the sign-up stored.
        val uid = lic.getString("uid", null)!!
        HostRouter.server().clearLog()
        Activation.check(app)                                     // the next one refreshes that account
        // The refresh asks the token service first and then the licence database, in that order.
        assertEquals(listOf("securetoken.googleapis.com", DB), HostRouter.server().requests().map { it.host() })
        // The refresh keeps the same account id, so no new sign-up happened.
        assertEquals(uid, lic.getString("uid", null))
    }

    @Test fun activationRefusesAMalformedTokenAtOnceAndIsRefusedByTheDatabase() {
        HostRouter.install(); HostRouter.server().clearLog()
        // The token beginning "XX-" is refused without any request.
        assertEquals(Activation.Result.Error("El token no es válido"), Activation.activate(app, "Ana", "XX-1234-5678-ABCD"))
        assertTrue(HostRouter.server().requests().isEmpty())
        // The "DR-" token does reach the database, whose 401 answer comes back in the message.
        assertEquals(Activation.Result.Error("No se pudo validar el token (401)"), Activation.activate(app, "Ana", "DR-1234-5678-ABCD"))
        // The database is asked for the token's own JSON path.
        assertEquals("/licencias/DR-1234-5678-ABCD.json", HostRouter.server().requests(DB).single().path())
        // A refused activation leaves the app not activated.
        assertFalse(Activation.isActivated(app))
    }

    @Test fun aDueDateCountsThroughItsWholeDay() {
        // Only a database that grants licences reaches this rule, and the stand-in grants none.
        val expired = Activation::class.java.getDeclaredMethod("expired", String::class.java).apply { isAccessible = true }
        // Formats today plus offset days as yyyy-MM-dd, in the default time zone.
        fun day(offset: Int) = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .format(java.util.Date(System.currentTimeMillis() + offset * 86_400_000L))
        // An empty text and a text that is not a date count as not expired. Today's date is still
        // valid through the whole day, and only yesterday's counts as expired.
        assertEquals(listOf(false, false, false, true),
            listOf("", "pronto", day(0), day(-1)).map { expired.invoke(Activation, it) })
    }
}
