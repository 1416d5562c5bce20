package com.fenvanor.dashride

import android.content.Context
import java.net.URLDecoder

/**
 * The bike's wifi credentials, read from the unit's binding QR (url-encoded text with
 * Wifi=NAME#PASS#MAC, MachineID and ProductID fields). The mac is also the hotspot bssid;
 * the unit is at 192.168.4.1.
 */
data class BikeConfig(
    val ssid: String,            // hotspot name, e.g. SmartWF-...
    val password: String,        // the QR's wifi password
    val bssid: String,           // the QR's wifi mac, formatted AA:BB:..
    val deviceCode: String,      // MachineID
    val model: String,           // ProductID
    val host: String = "192.168.4.1",
    val port: Int = 8200,
) {
    fun forget(ctx: Context) =
        Prefs.of(ctx).edit().remove("ssid").remove("pass").remove("bssid").remove("code").remove("model").apply()

    /**
     * These keys must stay in step with load and forget.
     */
    fun save(ctx: Context) {
        Prefs.of(ctx).edit()
            .putString("ssid", ssid).putString("pass", password).putString("bssid", bssid)
            .putString("code", deviceCode).putString("model", model)
            .apply()
    }
    companion object {
        /** Fixed test bike credentials for connection testing. */
        val DEV_TEST_BIKE = BikeConfig(
            ssid = "SmartWF-DA1FB1", password = "12345678", bssid = "A0:F2:62:DA:1F:B1",
            deviceCode = "A0F262DA1FB1", model = "0025")

        fun load(ctx: Context): BikeConfig? {
            val p = Prefs.of(ctx)
            // A stored ssid marks a saved bike; the other keys fall back to "", so the !! cannot
            // throw. Host and port take their defaults unless the dash address ("host:port") was
            // overridden in Settings.
            val ssid = p.getString("ssid", null) ?: return null
            return BikeConfig(ssid, p.getString("pass", "")!!, p.getString("bssid", "")!!,
                p.getString("code", "")!!, p.getString("model", "")!!)
                .let { c ->
                    val over = p.getString("host_override", null) ?: return@let c
                    c.copy(host = over.substringBefore(':'),
                        port = over.substringAfter(':', "").toIntOrNull() ?: c.port)
                }
        }

        /**
         * Parse the manual's binding QR text, e.g.:
         *   MACHINE_ACCESSING_INFO={Name=Treadmill,Wifi=NAME#PASS#AA:BB:CC:DD:EE:FF#0,
         *   MachineID=XXXX,ProductID=NNNN,Token=...,Range=10,Lang=en}
         * The mac (wifi field 3) is the hotspot bssid.
         */
        fun fromQr(raw: String): BikeConfig? {
            // Literal plus signs are escaped first so URLDecoder keeps them as "+" rather than
            // turning them into spaces, which matters for passwords.
            val text = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
            if (!text.contains("Wifi=")) return null
            // Fields after Wifi= are split on "&"; body[0] is the wifi value itself, and split
            // always yields at least one element.
            val body = text.substringAfter("Wifi=").split("&")
            val wifi = body[0].split("#") // NAME#PASS#MAC#flag
            // Name, password and mac are required; the trailing flag may be absent.
            if (wifi.size < 3) return null
            // A missing MachineID or ProductID becomes an empty string, not a failure.
            fun field(prefix: String) = body.firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix) ?: ""
            return BikeConfig(
                wifi[0], wifi[1], formatMac(wifi[2]),
                field("MachineID="), field("ProductID="),
            )
        }

        /**
         * Only a bare 12-character mac gets colons, e.g. A0F262DA1FB1 becomes A0:F2:62:DA:1F:B1;
         * anything else passes through unchanged.
         */
        private fun formatMac(mac: String): String =
            if (mac.length == 12) mac.chunked(2).joinToString(":") else mac
    }
}
