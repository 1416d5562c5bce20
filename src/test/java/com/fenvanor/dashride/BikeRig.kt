package com.fenvanor.dashride

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.SystemClock
import android.view.View
import app.bike.BikeConnection
import app.download.CrashReporter
import app.trip.TripRecorder
import com.fenvanor.dashride.link.Bike
import com.fenvanor.dashride.link.BikeState
import com.fenvanor.dashride.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import stubs.dash.DashUnit

/**
 * Test code only. The dash-unit stand-in on 127.0.0.1, a paired bike saved with the dash address
 * pointed at it, and the host's part of joining the bike's Wi-Fi: the run answers the app's
 * network request as Android would, so the app's own callback carries on.
 */
object BikeRig {
    const val QR = "MACHINE_ACCESSING_INFO={Name=Moto,Wifi=SmartWF-DA1FB1#12345678#A0F262DA1FB1#0&" +
        "MachineID=A0F262DA1FB1&ProductID=0025&Token=x}"

    val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-in and saves a paired bike whose dash address is the stand-in's. */
    fun dashWithBike(): DashUnit {
        val dash = DashUnit().start()
        BikeConfig.fromQr(QR)!!.save(ctx)
        Prefs.of(ctx).edit().putString("host_override", "127.0.0.1:${dash.port()}").commit()
        return dash
    }

    /** The launcher activity behind the licence gate, with Bike started afresh by it. */
    fun main(): MainActivity {
        TestLicence.write()
        forgetApp()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    fun idle() = ShadowLooper.idleMainLooper()

    fun tab(main: MainActivity, id: Int) {
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id
        idle()
    }

    /** Moto tab, Conectar, the Wi-Fi granted, until both engines' dash links are up. */
    fun connect(main: MainActivity): Pair<Network, String> {
        tab(main, R.id.tab_dash)
        main.findViewById<View>(R.id.btnConnect).performClick()
        val net = grantWifi()
        until("connected") { Bike.state.value.connected && BikeConnection.state.value.connected }
        return net
    }

    /** Polls [cond] on the test thread, running the main looper meanwhile. */
    fun until(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** The phone's GPS reports a fix (the app listens for it once it starts its location updates). */
    fun gpsAt(lat: Double, lon: Double) {
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /**
     * Android grants the Wi-Fi network the app asked for: the request's own callback hears it.
     * Returns the network and the SSID the request's WifiNetworkSpecifier names.
     */
    fun grantWifi(id: Int = 100, requests: Int = 2): Pair<Network, String> {
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        // Both engines ask for the bike's network: link/Bike and app.bike.BikeConnection.
        until("the network requests") { cm.networkCallbacks.size == requests }
        val registered = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks")
            .apply { isAccessible = true }.get(null) as Map<*, *>
        val ssids = cm.networkCallbacks.map { cb ->
            val request = registered[cb]!!.javaClass.getDeclaredField("request")
                .apply { isAccessible = true }.get(registered[cb]) as NetworkRequest
            (request.networkSpecifier as WifiNetworkSpecifier).ssidPatternMatcher.path
        }.distinct()
        val net = ShadowNetwork.newInstance(id)
        cm.networkCallbacks.toList().forEach { it.onAvailable(net) }
        return net to ssids.single()
    }

    /** Ends the test's dash session, closes the stand-in and clears Bike (see [forgetApp]). */
    fun reset(dash: DashUnit?) {
        if (appField.get(null) != null) Bike.disconnect()
        dash?.let { until("the link closed") { it.openConnections() == 0 }; it.stop() }
        forgetApp()
        // Reports the other engine filed about the link (a dash not answering, a failed connect)
        // are sent before the next test counts requests.
        CrashReporter.executor.submit {}.get()
        TestLicence.reachable()
    }

    private val appField = Bike::class.java.getDeclaredField("app").apply { isAccessible = true }

    /**
     * Bike is one object per JVM while each test has a new application: its state and context
     * are cleared, so the test's own app starts it afresh through its own Bike.init.
     */
    @Suppress("UNCHECKED_CAST")
    private fun forgetApp() {
        if (appField.get(null) != null) Bike.disconnect()
        Bike.previewVisible = false
        appField.set(null, null)
        (Bike.state as MutableStateFlow<BikeState>).value = BikeState()
        // The other engine likewise: its context and state, and the ride its link started.
        TripRecorder.stopTask.run()
        TripRecorder.lastSnapshotTime = 0L
        BikeConnection.stateRef.value = app.bike.BikeState("Desconectado", false, false, false, null, null, null, null,
            false, null, 0f, null, null, null, false, null, null, false, null)
        BikeConnection.appContext = null
        BikeConnection.initialize(ctx)
    }
}
