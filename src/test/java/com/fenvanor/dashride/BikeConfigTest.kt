/*
 * Checks how BikeConfig reads the dash QR, turns away other text, and saves, loads and forgets a
 * bike, with and without the host_override preference. Robolectric supplies the application for
 * the preferences.
 */
package com.fenvanor.dashride

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BikeConfigTest {
    /**
     * The password field has a plus sign and a percent-escaped space, so the test shows which one
     * is unescaped.
     */
    private val qr = "MACHINE_ACCESSING_INFO={Name=Moto,Wifi=SmartWF-DA1FB1#pa+ss%20word#A0F262DA1FB1#0&" +
        "MachineID=A0F262DA1FB1&ProductID=0025&Token=x}"

    @Test fun qrGivesWifiCredentialsAndIds() {
        val c = BikeConfig.fromQr(qr)!!
        assertEquals("SmartWF-DA1FB1", c.ssid)
        // %20 becomes a space while + stays as it is.
        assertEquals("pa+ss word", c.password)
        // The twelve hex digits of the Wifi field become a BSSID with colons.
        assertEquals("A0:F2:62:DA:1F:B1", c.bssid)
        assertEquals("A0F262DA1FB1", c.deviceCode)
        assertEquals("0025", c.model)
    }

    @Test fun textThatIsNotTheDashQrIsRefused() {
        assertNull(BikeConfig.fromQr("https://example.org/menu"))
        // Neither a plain link nor a bare Wifi field with two parts parses.
        assertNull(BikeConfig.fromQr("Wifi=only#two"))
    }

    @Test fun savedBikeLoadsWithTheSavedDashAddress() {
        val ctx = RuntimeEnvironment.getApplication()
        BikeConfig.fromQr(qr)!!.save(ctx)
        assertEquals("192.168.4.1" to 8200, BikeConfig.load(ctx)!!.let { it.host to it.port })
        // host_override, written as host:port, replaces the default dash address on the next load.
        Prefs.of(ctx).edit().putString("host_override", "127.0.0.1:5555").commit()
        assertEquals("127.0.0.1" to 5555, BikeConfig.load(ctx)!!.let { it.host to it.port })
        // After forget, load finds no saved bike.
        BikeConfig.load(ctx)!!.forget(ctx)
        assertNull(BikeConfig.load(ctx))
    }
}
