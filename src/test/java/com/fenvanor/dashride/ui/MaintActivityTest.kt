/*
 * Runs MaintActivity and checks each maintenance card against the odometer, the "Lo hice hoy" and
 * "Cambiar" dialogs and what they save. Tests set the odometer through a saved FuelSnapshot or a
 * live reading from TripKit.live. Items are stored through VehicleStore, and each card is read by
 * its title with TripKit.card. A card's second text is its state and its third is the interval
 * line. TripKit.reset clears the shared state after each test.
 */
package com.fenvanor.dashride.ui

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.trip.FuelSnapshot
import app.trip.MaintenanceItem
import app.trip.VehicleStore
import com.fenvanor.dashride.R
import com.fenvanor.dashride.ui.TripKit.app
import com.fenvanor.dashride.ui.TripKit.card
import com.fenvanor.dashride.ui.TripKit.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MaintActivityTest {
    @After fun reset() = TripKit.reset()

    private fun start() = Robolectric.buildActivity(MaintActivity::class.java).setup().get()

    /**
     * Copies a default item by id and replaces its interval and last km before storing it; first
     * throws if the id is not among the defaults.
     */
    private fun save(id: String, interval: Int, last: Float?) =
        VehicleStore.INSTANCE.updateMaintenance(app, VehicleStore.DEFAULT_MAINTENANCE.first { it.id == id }.let {
            MaintenanceItem(it.id, it.name, interval, last) })

    /**
     * Index 1 of the card's texts is the state line; index 2 is the interval line.
     */
    private fun state(a: MaintActivity, item: String) = texts(card(a.window.decorView, item))[1]

    /**
     * The colour of the TextView showing the state line.
     */
    private fun colour(a: MaintActivity, item: String) =
        TripKit.textView(card(a.window.decorView, item), state(a, item)).currentTextColor

    /**
     * Clicks the first TextView in the card with that exact text, then lets the click's work run.
     */
    private fun press(a: MaintActivity, item: String, button: String) {
        TripKit.views(card(a.window.decorView, item)).filterIsInstance<TextView>().first { it.text == button }.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test fun eachItemShowsItsStateAgainstTheOdometer() {
        // The saved odometer reads 12800 km.
        VehicleStore.saveSnapshot(app, FuelSnapshot(1_000, 12800f, null, null, null, null, null, null))
        save("aceite", 3000, 10000f)       // 200 km left of 3000: soon
        save("transmision", 6000, 6000f)   // 800 km past
        save("filtro", 6000, 12000f)       // 5200 km left
        val a = start()
        assertTrue(texts(a.window.decorView).contains("Odómetro: 12.800 km"))
        assertEquals("Faltan 200 km", state(a, "Aceite de motor"))
        assertEquals("Ya toca (hace 800 km)", state(a, "Aceite de transmisión"))
        assertEquals("Faltan 5.200 km", state(a, "Filtro de aire"))
        // Items never saved show "Sin anotar".
        assertEquals("Sin anotar", state(a, "Correa (revisar)"))
        // Numbers use a dot for thousands: 6.000 and 12.000.
        assertEquals("Cada 6.000 km  ·  última vez a los 12.000 km", texts(card(a.window.decorView, "Filtro de aire"))[2])
        // 200 km left shows the warning colour, 800 km past the danger colour and 5200 km left the
        // success colour.
        assertEquals(ContextCompat.getColor(a, R.color.warning), colour(a, "Aceite de motor"))
        assertEquals(ContextCompat.getColor(a, R.color.danger), colour(a, "Aceite de transmisión"))
        assertEquals(ContextCompat.getColor(a, R.color.success), colour(a, "Filtro de aire"))

        // Clearing "historial" removes the saved odometer.
        app.getSharedPreferences("historial", 0).edit().clear().commit()
        val noOdometer = start()
        assertTrue(texts(noOdometer.window.decorView).contains("Conecta la moto una vez para leer el odómetro."))
        // A recorded item cannot be worked out without the odometer, while an unrecorded one still
        // shows "Sin anotar".
        assertEquals("Falta el odómetro", state(noOdometer, "Aceite de motor"))
        assertEquals("Sin anotar", state(noOdometer, "Correa (revisar)"))
    }

    @Test fun doneTodayRecordsTheLiveOdometerAfterConfirmation() {
        // A live reading of 12800.4 km, shown rounded down as "12.800".
        TripKit.live(12800.4f)
        val a = start()
        assertTrue(texts(a.window.decorView).contains("Odómetro: 12.800 km"))
        press(a, "Aceite de motor", "Lo hice hoy")
        val d = TripKit.dialog() as AlertDialog
        assertTrue(texts(d.window!!.decorView).contains("¿Lo hiciste hoy, a los 12.800 km?"))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The exact reading is saved, not the rounded one shown.
        assertEquals(12800.4f, VehicleStore.loadMaintenance(app)[0].last)
        // 12800.4 + 3000 − 12800.4 leaves the full 3000-km interval.
        assertEquals("Faltan 3.000 km", state(a, "Aceite de motor"))

        // Without an odometer, "Lo hice hoy" asks for the km instead.
        TripKit.live(null, connected = false)
        val b = start()
        press(b, "Filtro de aire", "Lo hice hoy")
        // The km field is left empty and the interval keeps the item's 6000.
        assertEquals(listOf("", "6000"), TripKit.fields(TripKit.dialog()).map { it.text.toString() })
    }

    @Test fun changeSavesAnIntervalOfAtLeast100KmAndTheMileage() {
        VehicleStore.saveSnapshot(app, FuelSnapshot(1_000, 15000f, null, null, null, null, null, null))
        save("aceite", 3000, 10000f)
        val a = start()
        press(a, "Aceite de motor", "Cambiar")
        val d = TripKit.dialog() as AlertDialog
        // The dialog's fields are the last km and then the interval.
        val (last, every) = TripKit.fields(d)
        assertEquals(listOf("10000", "3000"), listOf(last.text.toString(), every.text.toString()))
        // 50 is under the 100 km minimum.
        every.setText("50")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Escribe los km, por ejemplo 3000", every.error)
        assertTrue(d.isShowing)
        // The refused interval is not saved and the dialog stays open.
        assertEquals(3000, VehicleStore.loadMaintenance(app)[0].interval)

        // "14.200" is 14200 and "4.500" is 4500; 14200 + 4500 − 15000 leaves 3700 km.
        last.setText("14.200"); every.setText("4.500")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(d.isShowing)
        VehicleStore.loadMaintenance(app)[0].let { assertEquals(4500 to 14200f, it.interval to it.last) }
        assertEquals("Faltan 3.700 km", state(a, "Aceite de motor"))
        assertEquals("Cada 4.500 km  ·  última vez a los 14.200 km", texts(card(a.window.decorView, "Aceite de motor"))[2])

        // A never-recorded item starts from the current odometer.
        press(a, "Correa (revisar)", "Cambiar")
        // An item with no record is prefilled with the current odometer, 15000, and its default
        // interval of 12000.
        assertEquals(listOf("15000", "12000"), TripKit.fields(TripKit.dialog()).map { it.text.toString() })
    }
}
