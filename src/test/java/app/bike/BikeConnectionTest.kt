package app.bike

import app.map.grab.MapSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BikeConnectionTest {

    @Test fun initializeBuildsItsMapSettingsFromTheSavedPreferences() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("dashride", 0).edit()
            .putFloat("map_zoom", 17.5f).putInt("map_tilt", 30).putInt("map_text", 2).putInt("map_theme", 1)
            .putBoolean("map_banner_big", true).putBoolean("map_banner_right", true)
            .putBoolean("map_eta", false).putInt("map_m_l", 5).putInt("map_m_b", 10)
            .putBoolean("map_pois", false).putInt("map_gauge", 2).putBoolean("map_autozoom", false)
            .commit()
        // The engine keeps the first context it is given; the app's start already did, so the
        // test starts it afresh.
        BikeConnection.appContext = null

        BikeConnection.initialize(app)

        val s = MapSettings.current
        assertEquals(17.5f, s.zoom)
        assertEquals(30, s.tilt)
        assertEquals(2, s.textSize)
        assertEquals(1, s.theme)
        assertEquals(3, s.bannerSize)   // the older banner key stands for the big size
        assertTrue(s.bannerRight)
        assertFalse(s.showEta)
        assertEquals(5, s.marginL)
        assertEquals(10, s.marginB)
        assertFalse(s.pois)
        assertTrue(s.buildings3d)       // not saved: its default
        assertEquals(2, s.gauge)
        assertFalse(s.autoZoom)
        assertTrue(BikeConnection.mapRenderer != null)
    }
}
