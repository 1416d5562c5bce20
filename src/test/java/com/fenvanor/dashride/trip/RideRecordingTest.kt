package com.fenvanor.dashride.trip

import android.Manifest
import android.location.Location
import android.location.LocationManager
import app.bike.BikeConnection
import app.notify.ConnectionNotifier
import app.pairing.BikeDevice
import app.trip.TripRecorder
import app.trip.VehicleStore
import com.fenvanor.dashride.ui.RidesActivity
import com.fenvanor.dashride.ui.TripKit
import com.fenvanor.dashride.ui.TripKit.app
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import protocol.VehicleData
import stubs.dash.DashUnit

/**
 * Rides are recorded by TripRecorder while the other engine (app.bike.BikeConnection) is connected
 * to the dash: its connect starts the ride (ConnectionNotifier), its polling feeds the readings,
 * the GPS fixes come through LocationTracker, and five minutes after a disconnect the ride is
 * saved. The ride is recorded from BikeConnection.connect, as the Wi-Fi callback calls it once the
 * Moto tab's Conectar has started that engine's session, against the dash-unit stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class RideRecordingTest {
    private var dash: DashUnit? = null
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private var fixes = 0
    private var appBefore: android.content.Context? = null

    @Before fun setUp() {
        appBefore = BikeConnection.appContext
        BikeConnection.appContext = app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() {
        BikeConnection.connection?.let { BikeConnection.disconnect() }
        val end = System.currentTimeMillis() + 5_000
        while (BikeConnection.connection?.connected == true && System.currentTimeMillis() < end) Thread.sleep(20)
        BikeConnection.connection = null
        BikeConnection.appContext = appBefore
        dash?.stop()
        TripKit.reset()
    }

    /** A GPS fix [north] metres north of the start; the fix clock moves 3 s per fix. */
    private fun fix(north: Double, accuracy: Float = 5f, kmh: Float = 43f) {
        val n = fixes++
        gps.simulateLocation(Location("gps").apply {
            latitude = 6.2 + north / 111_320.0; longitude = -75.57; speed = kmh / 3.6f; this.accuracy = accuracy
            time = 1_000_000L + n * 3_000L; elapsedRealtimeNanos = (1_000L + n * 3L) * 1_000_000_000L
        })
        ShadowLooper.idleMainLooper()
    }

    private fun reading(odometer: Float?, fuel: Int? = null, rpm: Int? = null, kmh: Int? = null) =
        VehicleData(rpm, kmh, fuel, null, odometer, null, null, null, null, null, null, LinkedHashMap<Any, Any>())

    @Test fun aRideRecordedWhileConnectedIsListed() {
        val unit = DashUnit().start().also { dash = it }
        BikeConnection.connect(BikeDevice("DashRide-1", "clave", null, null, null, "127.0.0.1", unit.port()), null)
        ShadowLooper.idleMainLooper()
        val started = TripRecorder.tripStartTime
        assertTrue(started > 0)
        // Fixes 35 m apart, a little over a second apart in real time (the tracker drops jumps).
        for (i in 0 until 5) {
            fix(35.0 * i)
            Thread.sleep(1_100)
        }
        val end = System.currentTimeMillis() + 10_000
        while (unit.vehicleReadings() < 5 && System.currentTimeMillis() < end) Thread.sleep(50)
        BikeConnection.disconnect()
        // The board's close listener reports the disconnect too (restarting the five minutes).
        while (BikeConnection.state.value.connection != "Desconectado" && System.currentTimeMillis() < end + 5_000) Thread.sleep(20)
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES)
        assertTrue(VehicleStore.loadTripRecords(app).isEmpty())   // still within the 5 minutes
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)

        val ride = VehicleStore.loadTripRecords(app).single()
        assertEquals(started, ride.id)
        // Distance from the dash odometer (12345.0 km, +0.3 km a reading), fuel bars and rpm from it too.
        assertEquals(12345.0f, ride.odoIni)
        assertEquals(ride.odoFin!! - ride.odoIni!!, ride.km, 1e-3f)
        assertTrue(ride.km >= 1.2f)
        assertEquals(8, ride.gasIni)
        assertTrue(ride.rpmMax!! >= 2000 && ride.vmax >= 43f)
        assertTrue(ride.movingSeconds in 3..6)
        val track = JSONArray(File(VehicleStore.getRecordsDir(app), "$started.json").readText())
        assertEquals(5, track.length())
        assertEquals(43, track.getJSONArray(1).getInt(2))

        val rides = Robolectric.buildActivity(RidesActivity::class.java).setup().get()
        val shown = TripKit.texts(rides.window.decorView)
        assertTrue(shown.contains(String.format("%.1f km", ride.km).replace('.', ',')))
        assertTrue(shown.contains("${ride.vmax.toInt()} km/h"))
    }

    @Test fun aReconnectWithinFiveMinutesKeepsTheRideAndAShortRideIsNotSaved() {
        ConnectionNotifier.INSTANCE.onConnected(app)
        val started = TripRecorder.tripStartTime
        TripRecorder.INSTANCE.onSample(app, reading(100.0f, fuel = 6))
        ConnectionNotifier.INSTANCE.onDisconnected()
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES)
        ConnectionNotifier.INSTANCE.onConnected(app)
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        assertEquals(started, TripRecorder.tripStartTime)

        fix(0.0); Thread.sleep(300); fix(40.0)
        TripRecorder.INSTANCE.onSample(app, reading(100.8f, fuel = 5))
        ConnectionNotifier.INSTANCE.onDisconnected()
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        assertEquals(0L, TripRecorder.tripStartTime)
        assertTrue(VehicleStore.loadTripRecords(app).isEmpty())   // 0.8 km
        // The last state is kept for the fuel and maintenance screens either way.
        assertEquals(100.0f, VehicleStore.loadSnapshot(app)!!.odometer)
    }

    @Test fun inaccurateFixesStillPlaceTheBikeButOnlyAccurateOnesMakeTheTrack() {
        ConnectionNotifier.INSTANCE.onConnected(app)
        ShadowLooper.idleMainLooper()
        fix(0.0, accuracy = 50f)
        assertEquals(0, TripRecorder.points.size)
        assertEquals(6.2, TripRecorder.lastAccurateLocation!!.latitude, 1e-9)
        fix(10.0); Thread.sleep(200)
        fix(4_010.0); Thread.sleep(200)   // 4 km in 0.2 s: a jump
        fix(14.0)                         // 4 m: standing still
        assertEquals(1, TripRecorder.points.size)
        Thread.sleep(1_000)
        fix(40.0)
        assertEquals(2, TripRecorder.points.size)
        assertEquals(0.03, TripRecorder.distanceKm, 0.002)
    }
}
