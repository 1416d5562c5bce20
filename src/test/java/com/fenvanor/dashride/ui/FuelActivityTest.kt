/*
 * Runs FuelActivity under Robolectric and checks how fuel fills are entered, checked, summed up
 * and deleted. Each test seeds VehicleStore with fills or a snapshot, or sets a live dash reading
 * through TripKit.live. It then reads the rendered texts through TripKit.texts and card, and reads
 * back what VehicleStore saved. The registration dialog fills its odometer field from a fresh live
 * reading, else from the saved snapshot, else leaves it empty with a prompt. TripKit.reset after
 * each test clears the shared state.
 */
package com.fenvanor.dashride.ui

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.trip.FuelFill
import app.trip.FuelSnapshot
import app.trip.VehicleStore
import com.google.android.material.R as MaterialR
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.fenvanor.dashride.ui.TripKit.app
import com.fenvanor.dashride.ui.TripKit.card
import com.fenvanor.dashride.ui.TripKit.texts
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FuelActivityTest {
    @After fun reset() = TripKit.reset()

    /**
     * setup() takes the activity through create, start and resume, so its views are built before
     * the test reads them.
     */
    private fun start() = Robolectric.buildActivity(FuelActivity::class.java).setup().get()

    /** Opens "Registrar tanqueada": gallons, price, odometer fields and the full-tank box. */
    private fun openDialog(a: FuelActivity): AlertDialog {
        // The dialog is opened by clicking the button found by its visible text.
        TripKit.click(a.window.decorView, "Registrar tanqueada")
        return TripKit.dialog() as AlertDialog
    }

    private fun AlertDialog.save(gallons: String, price: String = "", odometer: String? = null) {
        val (gal, pr, odo) = TripKit.fields(this)
        // A null odometer keeps whatever the dialog prefilled; an empty string clears it.
        gal.setText(gallons); pr.setText(price); if (odometer != null) odo.setText(odometer)
        // The positive button runs the checks; on an error the dialog stays open, as the later
        // tests show.
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the saved fill reach the list before anything is read back.
        ShadowLooper.idleMainLooper()
    }

    @Test fun aFillIsRegisteredWithTheLiveOdometer() {
        // A live reading of 12345.6 km shows as "12346" in the odometer field, rounded.
        TripKit.live(12345.6f)
        val a = start()
        val d = openDialog(a)
        assertEquals("12346", TripKit.fields(d)[2].text.toString())
        assertTrue(texts(d.window!!.decorView).contains("El kilometraje lo tomamos del tablero; cámbialo si no es el correcto."))
        // "2,5" is read as 2.5 gallons and "45.000" as 45000, with the comma as the decimal mark
        // and the dot as the thousands mark.
        d.save("2,5", "45.000")

        assertFalse(d.isShowing)
        val fill = VehicleStore.loadTrips(app).single()
        // full is true because the full-tank box was left as it was.
        assertEquals(listOf<Any?>(12346f, 2.5f, 45000f, true), listOf(fill.odometer, fill.gallons, fill.price, fill.full))
        val root = a.window.decorView
        // With a single full fill there is no stretch yet, so consumption cannot be worked out.
        assertTrue(texts(root).containsAll(listOf("Historial", "2,50 gal · full  ·  $45.000", "Odómetro 12.346 km",
            "Falta una tanqueada full más para calcular el consumo.")))
    }

    /** ViewBuilder's style attributes (ids pinned in public.xml): filled main action, outlined others, icon back button. */
    @Test fun buttonsHaveMaterialStyles() {
        val a = start()
        val buttons = TripKit.views(a.window.decorView).filterIsInstance<MaterialButton>()
        val fill = buttons.single { it.text.toString() == "Registrar tanqueada" }
        // A stroke width of 0 means a filled button with no outline.
        assertEquals(0, fill.strokeWidth)
        // The filled button's enabled tint must be the theme's colorPrimary.
        assertEquals(MaterialColors.getColor(a.window.decorView, MaterialR.attr.colorPrimary),
            fill.backgroundTintList!!.getColorForState(intArrayOf(android.R.attr.state_enabled), 0))
        // A button made with true as the second argument has an outline.
        assertTrue(a.views.createButton("Otra", true) {}.strokeWidth > 0)
        // The back button is found by its "Volver" description and uses the icon-only minimum
        // width.
        assertEquals(a.resources.getDimensionPixelSize(MaterialR.dimen.m3_btn_icon_only_min_width),
            buttons.single { it.contentDescription == "Volver" }.minWidth)
    }

    @Test fun withoutAFreshReadingTheOdometerComesFromTheSavedStateOrIsAskedFor() {
        // The live reading is aged by 11_000, enough for the dialog to ignore it, so the odometer
        // must come from the snapshot saved next (12001).
        TripKit.age(TripKit.live(12345.6f), 11_000)
        VehicleStore.saveSnapshot(app, FuelSnapshot(1_000, 12001f, null, null, null, null, null, null))
        assertEquals("12001", TripKit.fields(openDialog(start()))[2].text.toString())

        // A disconnected reading counts for nothing either.
        TripKit.live(12345.6f, connected = false)
        // Clearing the "historial" preferences removes the saved snapshot, so no odometer source
        // is left.
        app.getSharedPreferences("historial", 0).edit().clear().commit()
        val d = openDialog(start())
        assertEquals("", TripKit.fields(d)[2].text.toString())
        assertTrue(texts(d.window!!.decorView).contains("Escribe el kilometraje que marca el tablero."))
    }

    @Test fun wrongFieldsGiveTheirMessagesAndNothingIsSaved() {
        // One full fill at 1000 km, which the duplicate check below runs against.
        VehicleStore.saveTrips(app, arrayListOf(FuelFill(1_000, 1000f, 2f, null, true)))
        val d = openDialog(start())
        val (gal, _, odo) = TripKit.fields(d)
        // Empty, zero and 10,5 gallons are all refused with the same message.
        for (gallons in listOf("", "0", "10,5")) {
            // "1.200" is 1200 km, above the saved fill, so only the gallons can be at fault.
            d.save(gallons, odometer = "1.200")
            assertEquals("Escribe los galones, por ejemplo 2.5", gal.error)
        }
        d.save("2", odometer = "")
        assertEquals("Escribe el kilometraje", odo.error)
        // "1.000" is 1000 km, the odometer of the existing full fill.
        d.save("2", odometer = "1.000")
        assertEquals("Ya hay una tanqueada con ese kilometraje", odo.error)
        assertTrue(d.isShowing)
        // Only the seeded fill is stored after all three refusals.
        assertEquals(1, VehicleStore.loadTrips(app).size)

        // The same odometer is allowed for a fill that is not full.
        views(d).filterIsInstance<CheckBox>().single().isChecked = false
        // "1000" without a thousands dot is read the same as "1.000".
        d.save("1", odometer = "1000")
        assertEquals(2, VehicleStore.loadTrips(app).size)
    }

    private fun views(d: AlertDialog) = TripKit.views(d.window!!.decorView)

    @Test fun consumptionIsMeasuredBetweenFullFillsWithItsCostAndTheMonthSpending() {
        val zone = ZoneId.systemDefault()
        // Three days before the first of the current month, so this fill falls in the previous
        // month and is left out of the month's total.
        val lastMonth = LocalDate.now(zone).withDayOfMonth(1).minusDays(3).atStartOfDay(zone).toInstant().toEpochMilli()
        val now = System.currentTimeMillis()
        VehicleStore.saveTrips(app, arrayListOf(
            FuelFill(lastMonth, 1000f, 2f, 20000f, true),
            FuelFill(now - 4_000, 1150f, 1f, 10000f, false),
            FuelFill(now - 3_000, 1300f, 2f, 20000f, true),     // 300 km / 3 gal = 100
            FuelFill(now - 2_000, 1500f, 2.5f, null, true),     // 200 km / 2.5 gal = 80
            FuelFill(now - 1_000, 1830f, 3f, 36000f, true)))    // 330 km / 3 gal = 110
        val root = start().window.decorView
        // Stretches run between full fills: 1000 to 1300 km on 1+2 gal is 100, then 80, then 110
        // km/gal. The average is 830 km over 8.5 gal, about 97.6. The cost per km is $36.000 over
        // 330 km, about $109. This month's four fills total 8.5 gal and $66.000, the unpriced one
        // adding none.
        assertEquals(listOf("Último consumo", "110,0 km/gal", "29,1 km por litro  ·  330 km con 3,00 gal",
            "Promedio", "97,6", "Mejor", "110,0", "Peor", "80,0",
            "Cada km te costó $109 en gasolina", "Este mes: $66.000 en gasolina (8,5 gal)"), texts(card(root, "Último consumo")))
        // Newest first; a fill that closes a stretch shows its km/gal.
        val history = texts(root).dropWhile { it != "Historial" }
        // The newest fill (1830 km) is listed first and, because it closes a stretch, also shows
        // its km/gal and distance.
        assertEquals(listOf("3,00 gal · full  ·  $36.000", "Odómetro 1.830 km", "110,0 km/gal", "330 km desde la tanqueada full anterior"),
            history.subList(3, 7))
        // The oldest fill ends the list, with no km/gal, as there is no full fill before it.
        assertEquals(listOf("2,00 gal · full  ·  $20.000", "Odómetro 1.000 km"), history.takeLast(2))
    }

    @Test fun fillsBeforeTheFirstFullDoNotCountAndAnUnpricedFillHidesTheCost() {
        val now = System.currentTimeMillis()
        // The 900 km fill comes before the first full one and is ignored. From 1000 to 1250 km is
        // 250 km on 1+1.5 = 2.5 gal, which is 100 km/gal. The 1100 km fill has no price, so the
        // per-km cost line is hidden.
        VehicleStore.saveTrips(app, arrayListOf(
            FuelFill(now - 4_000, 900f, 5f, 50000f, false),
            FuelFill(now - 3_000, 1000f, 2f, 20000f, true),
            FuelFill(now - 2_000, 1100f, 1f, null, false),
            FuelFill(now - 1_000, 1250f, 1.5f, 15000f, true)))  // 250 km / 2.5 gal
        val shown = texts(card(start().window.decorView, "Último consumo"))
        assertEquals("100,0 km/gal", shown[1])
        assertTrue(shown.none { it.startsWith("Cada km") })
    }

    @Test fun aLongPressDeletesAFillAfterConfirmation() {
        val now = System.currentTimeMillis()
        VehicleStore.saveTrips(app, arrayListOf(FuelFill(now - 2_000, 1000f, 2f, null, true), FuelFill(now - 1_000, 1200f, 2.5f, null, true)))
        val a = start()
        // The card is the first view in traversal order that holds the 1200 km text and takes long
        // clicks, leaving the dialog's EditTexts out.
        fun fillCard() = TripKit.views(a.window.decorView).first { "Odómetro 1.200 km" in texts(it) && it.isLongClickable && it !is EditText }
        fillCard().performLongClick()
        var d = TripKit.dialog() as AlertDialog
        // The confirmation names the 2.50 gal fill, the one at 1200 km.
        assertTrue(texts(d.window!!.decorView).first { it.contains("gal, ") }.startsWith("2,50 gal, "))
        // The negative button cancels, so both fills stay.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(2, VehicleStore.loadTrips(app).size)

        fillCard().performLongClick()
        d = TripKit.dialog() as AlertDialog
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Only the 1000 km fill remains after confirming.
        assertEquals(listOf(1000f), VehicleStore.loadTrips(app).map { it.odometer })
        assertFalse(texts(a.window.decorView).contains("Odómetro 1.200 km"))
        assertNull(TripKit.views(a.window.decorView).firstOrNull { "Odómetro 1.200 km" in texts(it) })
    }
}
