/*
 * Checks MainActivity's licence gate and its bottom navigation. Without a licence the activity
 * finishes and starts ActivationActivity. With one, the test selects each of the Live, Dash and
 * Settings tabs and checks that only that tab's screen is visible, then presses back and expects
 * the Drive tab with all three screens hidden.
 */
package com.fenvanor.dashride.ui

import android.view.View
import com.fenvanor.dashride.R
import com.fenvanor.dashride.TestLicence
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * After each test, the licence database is made reachable again.
     */
    @After fun licenceDatabaseBack() = TestLicence.reachable()

    @Test fun withoutLicenceTheActivationScreenOpens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no licence written, setup ends with the activity finishing and ActivationActivity
        // as the next started activity.
        assertTrue(main.isFinishing)
        assertEquals(ActivationActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun behindTheGateTheFourTabsShowAndBackReturnsToDriving() {
        TestLicence.write()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        ShadowLooper.idleMainLooper()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        // Maps each tab to its screen; the Drive tab has no entry, and it is expected to be
        // selected at start and after back.
        val screens = mapOf(R.id.tab_live to R.id.live, R.id.tab_dash to R.id.dash, R.id.tab_settings to R.id.settings)
        assertEquals(R.id.tab_drive, nav.selectedItemId)
        for ((tab, screen) in screens) {
            nav.selectedItemId = tab
            ShadowLooper.idleMainLooper()
            for ((_, other) in screens)
                // Exactly one of the three screens is visible, the selected one, and the other two
                // are GONE.
                assertEquals(if (other == screen) View.VISIBLE else View.GONE, main.findViewById<View>(other).visibility)
        }
        // Back from another tab returns to Drive instead of leaving the app.
        main.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.tab_drive, nav.selectedItemId)
        for ((_, other) in screens) assertEquals(View.GONE, main.findViewById<View>(other).visibility)
    }
}
