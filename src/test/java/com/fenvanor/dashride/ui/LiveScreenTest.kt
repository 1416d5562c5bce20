package com.fenvanor.dashride.ui

import android.widget.TextView
import com.fenvanor.dashride.BikeRig
import com.fenvanor.dashride.BikeRig.until
import com.fenvanor.dashride.R
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.dash.DashUnit

/** The Live tab shows the stand-in's vehicle and device answers. */
@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    private var dash: DashUnit? = null
    @After fun reset() = BikeRig.reset(dash)

    @Test fun liveTabShowsWhatTheDashReports() {
        val dash = BikeRig.dashWithBike().also { dash = it }
        val main = BikeRig.main()
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        BikeRig.tab(main, R.id.tab_live)
        assertEquals("Sin conexión", text(R.id.liveStatus))
        BikeRig.connect(main)
        BikeRig.tab(main, R.id.tab_live)
        until("live data") { text(R.id.liveStatus) == "En vivo" }
        dash.setSilent(true)   // the first reading (engine running) stays the last one; the next is 1 s away
        assertEquals(1, dash.vehicleReadings())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)   // the gauge's needle animation

        assertEquals("MOTO DE ANA", text(R.id.ownerLabel))
        assertEquals("12,345.0 km  ·  motor encendido  ·  13.8 V", text(R.id.bikeSummary))
        assertEquals("40" to "km/h", text(R.id.speedValue) to text(R.id.speedUnit))
        assertEquals("2,000", text(R.id.rpmValue))
        assertEquals(2000f, GaugeView::class.java.getDeclaredField("value")
            .apply { isAccessible = true }.get(main.findViewById(R.id.rpmGauge)))
        assertEquals("13.8" to "Cargando", text(R.id.voltValue) to text(R.id.voltState))
        assertEquals("8/8", text(R.id.fuelValue))
        assertEquals(8, main.findViewById<LinearProgressIndicator>(R.id.fuelBar).progress)
        assertEquals(listOf("12,345.0 km", "100.0 km", "5.0 km"), listOf(R.id.odoValue, R.id.tripAValue, R.id.tripBValue).map(::text))
        assertEquals("Control de tracción (TCS): activado", text(R.id.stateTcs))
        assertEquals("Motor: encendido", text(R.id.stateEngine))
        assertTrue(text(R.id.stateClock), text(R.id.stateClock).matches(Regex("Hora del tablero: \\d\\d:\\d\\d:\\d\\d")))
        assertEquals("Modelo 37  ·  Hardware 3  ·  MCU 258  ·  Firmware 66567", text(R.id.stateDevice))
    }
}
