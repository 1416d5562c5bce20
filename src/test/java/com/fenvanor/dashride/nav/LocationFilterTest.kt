/*
 * Checks LocationFilter, which takes Android Location fixes one at a time and returns a smoothed
 * fix, or null when it drops one. Each test feeds one filter instance fixes built by loc, and
 * elapsedRealtimeNanos is the clock, so the order and spacing in seconds decide the outcome. State
 * from earlier accepted fixes carries into later ones until reset: the last GPS time, the last
 * good accuracy, the Kalman estimate and the heading.
 */
package com.fenvanor.dashride.nav

import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationFilterTest {
    private val p0 = LatLng(4.6, -74.1)
    private val f = LocationFilter()

    private fun loc(p: LatLng, sec: Double, acc: Float? = 10f, speed: Float? = null,
                    bearing: Float? = null, provider: String = GPS_PROVIDER) = Location(provider).apply {
        latitude = p.lat; longitude = p.lon
        // Seconds are stored as elapsed-realtime nanoseconds, the clock the filter compares.
        elapsedRealtimeNanos = (sec * 1e9).toLong()
        acc?.let { accuracy = it }; speed?.let { this.speed = it }; bearing?.let { this.bearing = it }
    }

    @Test fun networkFixesAreDroppedForTenSecondsAfterGps() {
        assertNotNull(f.accept(loc(p0, 0.0, provider = NETWORK_PROVIDER)))
        assertNotNull(f.accept(loc(p0, 1.0)))
        // This network fix comes 5 s after the GPS one, inside the ten-second window. The next
        // one, 11 s after, is accepted.
        assertNull(f.accept(loc(p0, 6.0, provider = NETWORK_PROVIDER)))
        assertNotNull(f.accept(loc(p0, 12.0, provider = NETWORK_PROVIDER)))
    }

    @Test fun aNoisyFixAfterAGoodOneIsDroppedForFifteenSeconds() {
        f.accept(loc(p0, 0.0))
        // A 60 m fix after a 10 m one is dropped at 5 s but taken at 16 s, past fifteen seconds.
        assertNull(f.accept(loc(p0, 5.0, acc = 60f)))
        assertNotNull(f.accept(loc(p0, 16.0, acc = 60f)))
    }

    @Test fun staleTimestampsAndJumpsFasterThanPossibleAreDropped() {
        f.accept(loc(p0, 10.0))
        // A fix with the same timestamp as the last accepted one is rejected, and so is an older
        // one.
        assertNull(f.accept(loc(p0, 10.0)))
        assertNull(f.accept(loc(p0, 9.0)))
        val far = Geo.offset(p0, 200.0, 90.0)
        assertNull(f.accept(loc(far, 12.0)))                    // 45 m/s x 2 s + 10 + 10 = 110 m
        // This second fix at 12 s would be stale if the rejected one had been kept, so a dropped
        // fix leaves the last timestamp unchanged.
        assertNotNull(f.accept(loc(far, 12.0, speed = 50f)))    // (50 x 1.8 + 10) x 2 + 20 = 220 m
    }

    @Test fun fixesAreKalmanSmoothedAndReseededAfterAGap() {
        val first = f.accept(loc(p0, 0.0))!!
        assertEquals(p0, first.pos); assertEquals(10f, first.accuracy, 1e-4f)
        // variance 100 + 2² x 1 s = 104, gain 104 / 204: the fix pulls the position 10.2 m of 20.
        val second = f.accept(loc(Geo.offset(p0, 20.0, 90.0), 1.0))!!
        assertEquals(20.0 * 104 / 204, Geo.distance(p0, second.pos), 0.05)
        // The variance after the update is 104 x 100 / 204, about 51, so the reported accuracy
        // falls to about 7.14 m.
        assertEquals(Math.sqrt(104.0 * 100 / 204), second.accuracy.toDouble(), 0.01)
        val q = Geo.offset(p0, 300.0, 0.0)
        val third = f.accept(loc(q, 13.0))!!
        // After the 12 s gap the filter is reseeded: the fix is returned as given, with its own 10
        // m accuracy.
        assertEquals(q, third.pos); assertEquals(10f, third.accuracy, 1e-4f)
    }

    @Test fun accuracyHasA3mFloorAnd30mWhenMissing() {
        // A reported 1 m is raised to 3 m. reset clears the state so the next fix is judged on its
        // own.
        assertEquals(3f, f.accept(loc(p0, 0.0, acc = 1f))!!.accuracy, 1e-4f)
        f.reset()
        assertEquals(30f, f.accept(loc(p0, 1.0, acc = null))!!.accuracy, 1e-4f)
    }

    @Test fun gpsBearingSetsHeadingWhenMovingBlendedByTheSpeed() {
        assertEquals(90f, f.accept(loc(p0, 0.0, speed = 5f, bearing = 90f))!!.bearing!!, 1e-3f)
        // The heading moves from 90 toward 0 with weight 0.4: 90 - 0.4 x 90 = 54.
        assertEquals(54f, f.accept(loc(p0, 1.0, speed = 5f, bearing = 0f))!!.bearing!!, 1e-3f)
        // At 10 m/s the weight is 0.6: 54 - 0.6 x 54 = 21.6.
        assertEquals(21.6f, f.accept(loc(p0, 2.0, speed = 10f, bearing = 0f))!!.bearing!!, 1e-3f)
        // At 2 m/s the GPS bearing is ignored and the heading is kept.
        assertEquals(21.6f, f.accept(loc(p0, 3.0, speed = 2f, bearing = 180f))!!.bearing!!, 1e-3f)
    }

    @Test fun withoutGpsBearingHeadingFollowsFilteredMovementOverTenMetres() {
        f.accept(loc(p0, 0.0, acc = 5f))
        // The raw movement here is only 8 m, under ten metres, so there is no heading yet.
        assertNull(f.accept(loc(Geo.offset(p0, 8.0, 0.0), 1.0, acc = 5f))!!.bearing)
        // After a 40 m move the filtered movement passes ten metres and points north.
        assertEquals(0f, f.accept(loc(Geo.offset(p0, 40.0, 0.0), 2.0, acc = 5f))!!.bearing!!, 0.5f)
    }

    @Test fun anglesWrapAroundNorth() {
        assertEquals(20f, LocationFilter.angleDiff(350f, 10f), 1e-4f)
        assertEquals(-20f, LocationFilter.angleDiff(10f, 350f), 1e-4f)
        // Blending goes the short way through north: halfway from 350 to 10 gives 0, and three
        // quarters of the -20 step from 10 to 350 gives 10 - 15 = 355.
        assertEquals(0f, LocationFilter.blendAngle(350f, 10f, 0.5f), 1e-4f)
        assertEquals(355f, LocationFilter.blendAngle(10f, 350f, 0.75f), 1e-4f)
    }
}
