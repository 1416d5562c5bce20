package com.fenvanor.dashride.ui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.bike.BikeConnection
import app.bike.BikeState
import app.trip.TripRecorder
import org.junit.Assert.assertNotNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import protocol.VehicleData

/** Test code only: reading the code-built trip screens and their dialogs, and the engine state they read. */
object TripKit {
    val app get() = RuntimeEnvironment.getApplication()

    private val initialState: BikeState = BikeConnection.stateRef.value

    /** Texts of the shown TextViews (buttons included) under v, in screen order. */
    fun texts(v: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(x: View) {
            if (x.visibility != View.VISIBLE) return
            if (x is TextView && x !is EditText && x.text.isNotEmpty()) out += x.text.toString()
            if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i))
        }
        walk(v)
        return out
    }

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The outermost view group (a card) whose texts begin with [first]. */
    fun card(root: View, first: String): ViewGroup =
        views(root).filterIsInstance<ViewGroup>().first { texts(it).firstOrNull() == first }

    fun textView(root: View, text: String): TextView =
        views(root).filterIsInstance<TextView>().first { it.text.toString() == text }

    fun click(root: View, text: String) {
        textView(root, text).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { assertNotNull(it) }

    fun fields(d: Dialog): List<EditText> = views(d.window!!.decorView).filterIsInstance<EditText>()

    /** A dash reading as the polling publishes it: connected, with this odometer. */
    fun live(odometerKm: Float?, connected: Boolean = true): VehicleData {
        val data = VehicleData(null, null, null, null, odometerKm, null, null, null, null, null, null, LinkedHashMap<Any, Any>())
        BikeConnection.stateRef.value = BikeState.copy(BikeConnection.stateRef.value, null, connected, false, false,
            null, null, null, null, false, null, 0f, null, null, null, false, data, null, false, null, 491517)
        return data
    }

    /** Makes a reading look taken [ageMs] ago. */
    fun age(data: VehicleData, ageMs: Long) =
        VehicleData::class.java.getDeclaredField("timestamp").apply { isAccessible = true }
            .setLong(data, System.currentTimeMillis() - ageMs)

    /** The engine and the recorder are singletons: back to their state before any test. */
    fun reset() {
        BikeConnection.stateRef.value = initialState
        TripRecorder.tripStartTime = 0L
        TripRecorder.points.clear()
        TripRecorder.distanceKm = 0.0
        TripRecorder.movingTimeMs = 0L
        TripRecorder.maxSpeed = 0f
        TripRecorder.maxSpeedLat = null
        TripRecorder.maxSpeedLon = null
        TripRecorder.maxRpm = null
        TripRecorder.fuelStart = null
        TripRecorder.fuelEnd = null
        TripRecorder.gasIni = null
        TripRecorder.gasFin = null
        TripRecorder.lastLocation = null
        TripRecorder.lastAccurateLocation = null
        TripRecorder.lastPointTime = 0L
        TripRecorder.lastSaveTime = 0L
        TripRecorder.lastSnapshotTime = 0L
        TripRecorder.active = false
        TripRecorder.mainHandler.removeCallbacksAndMessages(null)
    }
}
