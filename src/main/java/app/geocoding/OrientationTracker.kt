/*
 * Estimates how fast the device turns about the vertical axis and keeps a compass azimuth moving
 * between outside updates, using gyroscope readings. Gravity events store a unit gravity vector.
 * Gyroscope events are ignored until one has arrived. After that, each gyroscope event projects
 * the rotation rate onto that vector, smooths the result into heading and, if azimuth has been
 * set, adds it into azimuth.
 */
package app.geocoding

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.sqrt

class OrientationTracker(ctx: Context) : SensorEventListener {

    val sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val gyroscopeSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    val gravitySensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)

    private val gravityVector = FloatArray(3)
    var gravityReady = false
    var lastTimestamp = 0L

    var heading = 0f

    @Volatile
    var azimuth: Float? = null

    var sampleCount = 0

    val isTurningFast: Boolean
        get() = abs(heading) > 12.0f

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_GRAVITY -> {
                val gx = e.values[0]; val gy = e.values[1]; val gz = e.values[2]
                val len = sqrt(gx * gx + gy * gy + gz * gz)
                // Skips readings with length 1 or less, which also rules out dividing by zero.
                if (len > 1.0f) {
                    gravityVector[0] = gx / len
                    gravityVector[1] = gy / len
                    gravityVector[2] = gz / len
                    gravityReady = true
                }
            }
            Sensor.TYPE_GYROSCOPE -> {
                if (!gravityReady) return
                // Timestamps are in nanoseconds, so a 20 ms gap gives dt = 0.02. The first sample
                // gives 0, and long gaps are capped at 0.1 s.
                val dt = if (lastTimestamp == 0L) 0f else ((e.timestamp - lastTimestamp) / 1_000_000_000f).coerceIn(0f, 0.1f)
                lastTimestamp = e.timestamp
                
                // The dot product with the unit gravity vector gives the rotation rate about the
                // vertical axis, in rad/s.
                val omega = e.values[0] * gravityVector[0] + e.values[1] * gravityVector[1] + e.values[2] * gravityVector[2]
                val headingDelta = -Math.toDegrees(omega.toDouble()).toFloat()

                // Low-pass filter of the rotation rate around the gravity axis
                val kalmanGain = (kotlin.math.min(1.0f, 8.0f * dt))
                // Despite its name, heading holds a smoothed rate in degrees per second. With dt =
                // 0.02 the gain is 0.16, so heading moves 16% toward the new rate. Because dt is
                // capped, the gain never exceeds 0.8.
                heading = kalmanGain * (headingDelta - heading) + heading

                val preciseHeading = azimuth
                if (preciseHeading != null) {
                    val nextAzimuth = preciseHeading + headingDelta * dt
                    // Wraps the value into 0 to 360, so -5 becomes 355.
                    azimuth = ((nextAzimuth % 360f) + 360f) % 360f
                }
            }
            else -> {}
        }
    }
}
