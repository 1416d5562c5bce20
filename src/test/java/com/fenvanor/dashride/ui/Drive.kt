package com.fenvanor.dashride.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvanor.dashride.R
import com.fenvanor.dashride.TestLicence
import com.fenvanor.dashride.link.Bike
import com.fenvanor.dashride.nav.LatLng
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.web.HostRouter
import stubs.web.WebStandIns

/**
 * Test code only: MainActivity behind the licence gate with a GPS position given through Robolectric's
 * location manager, and the small waits the Drive tab's background work needs.
 */
object Drive {
    /** Calle 45 with Carrera 13 in the stand-ins' street grid. */
    val HERE = LatLng(4.629600, -74.075050)

    val web: WebStandIns get() = HostRouter.server()

    // Each fix is 11 s after the one before, so Bike's LocationFilter takes it as it is (no jump gate,
    // no smoothing) and never sees a stale time from an earlier test.
    private var fixNanos = System.nanoTime()

    /** Bike keeps the context of its first init for the whole JVM; GPS must reach that one. */
    private fun bikeContext(): Context {
        Bike.init(RuntimeEnvironment.getApplication())
        return Bike::class.java.getDeclaredField("app").apply { isAccessible = true }.get(Bike) as Context
    }

    private fun locationManager() = bikeContext().getSystemService(LocationManager::class.java)

    lateinit var controller: ActivityController<MainActivity>

    /** Opens MainActivity behind the gate, at [at], on the Drive tab. */
    fun open(at: LatLng = HERE): MainActivity {
        TestLicence.write()
        web.clearLog()
        listOf(RuntimeEnvironment.getApplication(), bikeContext() as Application).forEach {
            shadowOf(it).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        ShadowLooper.idleMainLooper()
        gps(at)
        return main
    }

    /** One GPS fix at [p], handed to the listener Bike registered; [await] waits until Bike shows it. */
    fun gps(p: LatLng, speed: Float? = null, bearing: Float? = null, await: Boolean = true) {
        fixNanos += 11_000_000_000L
        shadowOf(locationManager()).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p.lat; longitude = p.lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = fixNanos
            speed?.let { this.speed = it }; bearing?.let { this.bearing = it }
        })
        ShadowLooper.idleMainLooper()
        if (await) waitUntil { Bike.state.value.position == p }
    }

    /** Polls [ok], running the main looper (and moving its clock by [stepMs]) in between. */
    fun waitUntil(timeoutMs: Long = 10_000, stepMs: Long = 0, ok: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            if (ok()) return
            if (System.nanoTime() > end) fail("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Lets real time pass for Bike's background loop while the main looper keeps running. */
    fun settle(ms: Long = 400) {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun MainActivity.shown(id: Int) = findViewById<View>(id).isShown

    /** The rows of the suggestion list: name, detail and distance of each. */
    fun MainActivity.rows(): List<List<String>> {
        val list = findViewById<RecyclerView>(R.id.suggestions)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            listOf(R.id.placeName, R.id.placeDetail, R.id.placeDistance).map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    fun MainActivity.pickRow(name: String) {
        val list = findViewById<RecyclerView>(R.id.suggestions)
        rows()
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.placeName).text == name }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The map of the Drive tab (the MapLibre stand-in). */
    fun MainActivity.map(): MapLibreMap {
        var m: MapLibreMap? = null
        findViewById<MapView>(R.id.map).getMapAsync { m = it }
        ShadowLooper.idleMainLooper()
        return m!!
    }

    /** A listener list the MapLibre stand-in keeps in a private field. */
    fun <T> MapLibreMap.listeners(field: String): List<T> {
        @Suppress("UNCHECKED_CAST")
        return MapLibreMap::class.java.getDeclaredField(field).apply { isAccessible = true }.get(this) as List<T>
    }

    fun osrmRequests() = web.requests("router.project-osrm.org")

    /** Puts Bike back the way a test found it. */
    fun reset() {
        Bike.stopNavigation(); Bike.cancelPreview()
        HostRouter.HOSTS.forEach { web.setFailing(it, false) }
        TestLicence.reachable()
    }
}
