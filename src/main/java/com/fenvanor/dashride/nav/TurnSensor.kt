package com.fenvanor.dashride.nav

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Gyro-integrated heading: the gyroscope rate projected onto the gravity axis gives the turn
 * rate, which is integrated into a heading that reacts within milliseconds.
 * Only needs the gravity sensor + gyroscope (no magnetometer). GPS bearing corrects the slow drift.
 */
class TurnSensor(ctx: Context) : SensorEventListener {

    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val gravity = sm.getDefaultSensor(Sensor.TYPE_GRAVITY)

    @Volatile var heading: Float? = null   // continuous [0,360), fast-reacting
        private set

    private val g = FloatArray(3)  // gravity unit vector in device frame
    private var hasGravity = false
    private var lastNs = 0L

    /** true while actively turning. */
    val turning: Boolean get() = abs(smoothedRate) > 12f

    fun start() {
        // Without either sensor nothing registers and correct() also returns early, so heading
        // changes only through simulate().
        if (gyro == null || gravity == null) return
        sm.registerListener(this, gravity, SensorManager.SENSOR_DELAY_GAME)
        sm.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        sm.unregisterListener(this)
        // Clearing lastNs and heading makes the next start skip its first integration step and
        // wait for GPS to seed heading.
        heading = null; lastNs = 0L; hasGravity = false; smoothedRate = 0f; disagree = 0
    }

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_GRAVITY -> {
                val n = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
                // Rejects near-zero readings before dividing; a normal reading near 9.8 becomes a
                // unit vector.
                if (n > 1f) { for (i in 0..2) g[i] = e.values[i] / n; hasGravity = true }
            }
            Sensor.TYPE_GYROSCOPE -> {
                if (!hasGravity) return
                // Gaps are clamped to 0.1 s so a stalled sensor can't add one large heading jump.
                val dt = if (lastNs == 0L) 0f else ((e.timestamp - lastNs) / 1e9f).coerceIn(0f, 0.1f)
                lastNs = e.timestamp
                // angular velocity around the (negative) gravity axis → turn rate
                val rate = -Math.toDegrees(
                    (e.values[0] * g[0] + e.values[1] * g[1] + e.values[2] * g[2]).toDouble()
                ).toFloat()
                // Low-pass weight is dt*8, capped at 1; at 50 Hz that is 0.02*8 = 0.16.
                smoothedRate += (rate - smoothedRate) * minOf(1f, dt * 8f)
                // Integrates only once correct() or simulate() has seeded heading.
                heading?.let { h ->
                    val h2 = h + rate * dt
                    // The double modulo maps negatives into range: -10 becomes 350.
                    heading = (h2 % 360f + 360f) % 360f
                }
            }
        }
    }

    /** Without real sensors, derives the turn rate from successive headings and takes the
     *  given heading as is. */
    private var simLastMs = 0L
    fun simulate(trueHeading: Float) {
        val now = SystemClock.elapsedRealtime()
        heading?.let { h ->
            if (simLastMs > 0L) {
                // The lower clamp keeps rate finite when two calls arrive almost together.
                val dt = ((now - simLastMs) / 1000f).coerceIn(0.01f, 0.5f)
                val rate = LocationFilter.angleDiff(h, trueHeading) / dt  // fast turn → high rate
                smoothedRate += (rate - smoothedRate) * minOf(1f, dt * 8f)
            }
        }
        simLastMs = now
        heading = trueHeading
    }

    private var disagree = 0

    fun correct(gpsBearing: Float, speed: Float) {
        if (!available || speed < 4f) return   // bearing too noisy when slow or stopped
        val h = heading ?: run { heading = gpsBearing; return }
        val ad = abs(LocationFilter.angleDiff(h, gpsBearing))
        // Phone decoupled from the bike (it fell over / reoriented): bearing consistently
        // disagrees while NOT turning → heading is bad, let it jump to GPS. Require several
        // consecutive disagreements so one noisy bearing can't jerk us around.
        if (!turning && speed > 6f && ad > 45f) {
            // Slow readings return before this counter resets, so they don't break a run of
            // disagreements.
            disagree++
            if (disagree >= 3) { heading = gpsBearing; disagree = 0 }
            return
        }
        disagree = 0
        // Otherwise normal drift fix: gentle during a corner, firm otherwise.
        heading = LocationFilter.blendAngle(h, gpsBearing, if (turning) 0.03f else 0.25f)
    }

    private var smoothedRate = 0f
    val available: Boolean get() = gyro != null && gravity != null
    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
}
