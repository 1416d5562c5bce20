package com.fenvanor.dashride.link

import android.content.Context
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import com.fenvanor.dashride.BikeConfig

/**
 * Asks Android to join the bike's Wi-Fi hotspot (SSID, password and BSSID from the QR) and hands
 * the joined network on, so the link's socket goes over it. [release] gives the network back.
 */
class WifiJoiner(ctx: Context) {
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun join(cfg: BikeConfig, onAvailable: (Network) -> Unit, onLost: () -> Unit) {
        release()
        val spec = WifiNetworkSpecifier.Builder()
            .setSsid(cfg.ssid)
            .setWpa2Passphrase(cfg.password)
            .apply { runCatching { setBssid(MacAddress.fromString(cfg.bssid)) } }
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // The hotspot has no internet; without this Android would not offer it.
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onAvailable(network)
            override fun onLost(network: Network) = onLost()
            override fun onUnavailable() = onLost()
        }
        callback = cb
        cm.requestNetwork(request, cb)
    }

    fun release() {
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
    }
}
