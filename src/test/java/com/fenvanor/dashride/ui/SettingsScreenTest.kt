/*
 * Robolectric tests that open MainActivity past the licence gate, switch its bottom navigation to
 * the settings tab and drive each control there: sliders, toggle buttons, switches, list and text
 * dialogs, links. Every check looks at two things, the label or status text on screen and what was
 * persisted in MapSettings or Prefs. The helpers idle the main looper after each click so that
 * posted handlers have run before the assertions. Each test calls openSettings before touching the
 * screen. The apps-picker test first registers its launchable apps, and reset after each test puts
 * back the shared map settings, preview flag, navigation and licence state.
 */
package com.fenvanor.dashride.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenvanor.dashride.BikeConfig
import com.fenvanor.dashride.Prefs
import com.fenvanor.dashride.R
import com.fenvanor.dashride.TestLicence
import com.fenvanor.dashride.core.Support
import com.fenvanor.dashride.link.Bike
import com.fenvanor.dashride.nav.LatLng
import com.fenvanor.dashride.nav.Place
import com.fenvanor.dashride.render.MapSettings
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.slider.Slider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The Ajustes tab, behind the licence gate, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * The application context the activity also uses, so Prefs and MapSettings read here see what
     * the screen stored.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Valid only once openSettings has assigned controller; reading it earlier throws, as
     * controller is lateinit.
     */
    private val main get() = controller.get()

    /**
     * JUnit runs this after every test, also after a failed one, so no test leaks its settings or
     * navigation into the next.
     */
    @After fun reset() {
        TestLicence.reachable()
        // MapSettings.current and Bike are process-wide.
        MapSettings().save(app)
        Bike.previewVisible = false
        // Only the preview test starts navigation, so stopNavigation is called only when a
        // destination is actually set.
        if (Bike.state.value.destination != null) Bike.stopNavigation()
    }

    private fun openSettings() {
        // Writes a licence owned by "Ana"; the last test expects that name in the owner and about
        // texts.
        TestLicence.write("Ana")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Setting selectedItemId switches tabs as a tap on the item would; idling then runs the
        // work the switch posts.
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.tab_settings
        ShadowLooper.idleMainLooper()
        // Each nextStartedActivity call removes one recorded intent, so the loop empties the list
        // and later checks see only intents caused by the test.
        while (shadowOf(main).nextStartedActivity != null) Unit          // the permission request on start
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    /**
     * Switches and the toggle buttons both implement Checkable, so one cast serves both; any other
     * view fails with ClassCastException.
     */
    private fun checked(id: Int) = (main.findViewById<View>(id) as Checkable).isChecked
    private fun click(id: Int) { main.findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
    // The latest AlertDialog (the dash map's renderer may show a Presentation meanwhile).
    private fun dialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
    /**
     * Idling after the positive button lets the dialog's save handler run before the test reads
     * Prefs or the status text.
     */
    private fun save() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time, for work done off the
     * main thread such as the preview rendering; on timeout it returns quietly and the caller's
     * next assertion reports the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    }

    /** A finger put down and lifted at [fraction] of the slider's track. */
    private fun tap(id: Int, fraction: Float) {
        val s = main.findViewById<Slider>(id)
        // Maps fraction onto the track between the side paddings: with width 300 and padding 20,
        // fraction 0 gives x 20 and fraction 1 gives x 280.
        val x = s.trackSidePadding + fraction * (s.width - 2 * s.trackSidePadding)
        // A down then an up at the same point make a tap; the slider takes the value under it, so
        // the track's ends give the minimum and maximum.
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, s.height / 2f, 0))
        s.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, s.height / 2f, 0))
    }

    /**
     * Depth-first search that returns the view itself if it matches, else the first match among
     * its children in order, else null; dialog views have no ids, so they are found by type.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }

    @Test fun mapOptionsAreSavedAtOnceForTheDashAndResetRestoresTheDefaults() {
        openSettings()
        // Ends of the tracks: zoom 1f gives 19, tilt 0f gives 0°, text 1f gives size 2, shown as
        // "Muy grande".
        tap(R.id.slZoom, 1f); tap(R.id.slTilt, 0f); tap(R.id.slText, 1f)
        // Each toggle is clicked once, which flips it: swEta, sw3d and swPois start on and end
        // off, swEtaRight and swArrowCenter start off and end on, as the expected value below
        // shows.
        listOf(R.id.btDark, R.id.btBannerL, R.id.btBannerBottom, R.id.btBannerRight,
            R.id.swEta, R.id.swEtaRight, R.id.swArrowCenter, R.id.sw3d, R.id.swPois).forEach(::click)

        val want = MapSettings(zoom = 19f, tilt = 0, textSize = 2, theme = MapSettings.THEME_DARK, bannerSize = 3,
            bannerRight = true, bannerBottom = true, showEta = false, etaRight = true, arrowCenter = true,
            buildings3d = false, pois = false)
        // There is no save step, so equal values in memory and in storage right after the clicks
        // show each change is stored at once.
        assertEquals(want, MapSettings.current)          // what the dash renderer, dash map and drive map read
        assertEquals(want, MapSettings.load(app))        // and what the next start loads
        assertEquals("Zoom de navegación  ·  19.0", text(R.id.lblZoom))
        assertEquals("Inclinación 3D  ·  0°", text(R.id.lblTilt))
        assertEquals("Tamaño de calles en el tablero  ·  Muy grande", text(R.id.lblText))

        // After the reset the default zoom shows as 16.6 and btAuto, swEta and swPois read checked
        // again.
        click(R.id.btnMapReset)
        assertEquals(MapSettings(), MapSettings.load(app))
        assertEquals("Zoom de navegación  ·  16.6", text(R.id.lblZoom))
        assertTrue(checked(R.id.btAuto) && checked(R.id.swEta) && checked(R.id.swPois))
    }

    @Test fun mapPreviewShowsTheDashFrameWithItsCaption() {
        openSettings()
        val preview = main.findViewById<ImageView>(R.id.mapPreview)
        // The preview image is drawn asynchronously, so the test waits until the ImageView has a
        // drawable.
        waitFor { preview.drawable != null }
        assertNotNull(preview.drawable)
        assertEquals("Vista previa del tablero · los cambios se ven al instante", text(R.id.mapPreviewCaption))
        // Starting navigation changes the caption's second half; reset stops it again after the
        // test.
        Bike.navigateTo(Place("Plaza", LatLng(19.43, -99.13)))
        waitFor { text(R.id.mapPreviewCaption).endsWith("en curso") }
        assertEquals("Vista previa del tablero · navegación en curso", text(R.id.mapPreviewCaption))
    }

    @Test fun notificationAccessRowOpensAndroidsSettingsAndShowsTheGrant() {
        openSettings()
        assertEquals("Toca para activarlo (necesario para avisos)", text(R.id.notifStatus))
        click(R.id.rowNotifAccess)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).nextStartedActivity.action)
        // Granted there, then back in the app.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/com.fenvanor.dashride.notify.NotifyRelayService")
        controller.pause().resume()
        assertEquals("Concedido", text(R.id.notifStatus))
    }

    @Test fun allowedAppsPickerListsLaunchableAppsAndSavesTheChecked() {
        // Three launcher activities registered with the shadow package manager before the activity
        // opens, so the picker finds them.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for ((pkg, label) in listOf("org.chat" to "Chat", "org.mail" to "Correo", "org.bank" to "Banco"))
            shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
            })
        openSettings()
        assertEquals("Todas las apps", text(R.id.appsStatus))
        click(R.id.rowApps)
        val list = dialog().listView
        // The list is ordered by label (Banco, Chat, Correo), not in the order the apps were
        // registered.
        assertEquals(listOf("Banco", "Chat", "Correo"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // Checks positions 0 and 2, Banco and Correo; the saved set holds their package names, not
        // labels.
        list.performItemClick(null, 0, 0); list.performItemClick(null, 2, 2)
        save()
        assertEquals(setOf("org.bank", "org.mail"), Prefs.allowedApps(app))
        assertEquals("2 apps elegidas", text(R.id.appsStatus))
        // Reopening shows the saved choice: only positions 0 and 2 checked.
        click(R.id.rowApps)                               // opens again with the saved choice
        assertEquals(listOf(true, false, true), (0..2).map { dialog().listView.isItemChecked(it) })
    }

    @Test fun callRelayAndPcModeSwitchesAreStored() {
        openSettings()
        assertTrue(checked(R.id.swCalls))
        click(R.id.swCalls)
        assertFalse(Prefs.relayCalls(app))
        click(R.id.swPcMode)
        assertTrue(Prefs.of(app).getBoolean("pc_mode", false))
        assertFalse(Prefs.pcMode(app))                    // stored only: PC mode stays off by design
    }

    @Test fun dashAddressDialogStoresTheAddressAndEmptyOrDefaultClearsIt() {
        BikeConfig.DEV_TEST_BIKE.save(app)
        openSettings()
        assertEquals("192.168.4.1:8200", text(R.id.hostStatus))
        // Three cases: surrounding spaces are trimmed before storing; an empty entry removes the
        // override; typing the default address also removes it, and the status falls back to the
        // default.
        for ((typed, stored) in listOf(" 127.0.0.1:8300 " to "127.0.0.1:8300", "" to null, "192.168.4.1:8200" to null)) {
            click(R.id.rowHost)
            // The dialog's EditText has no id, so it is found by type under the dialog's decor
            // view.
            find(dialog().window!!.decorView, EditText::class.java)!!.setText(typed)
            save()
            assertEquals(stored, Prefs.of(app).getString("host_override", null))
            assertEquals(stored ?: "192.168.4.1:8200", text(R.id.hostStatus))
        }
    }

    @Test fun termsSupportLicenceOwnerAndAbout() {
        openSettings()
        click(R.id.btnTerms)
        // The terms text is the first child of the ScrollView inside the dialog.
        val terms = find(dialog().window!!.decorView, ScrollView::class.java)!!.getChildAt(0) as TextView
        assertTrue(terms.text.startsWith("TÉRMINOS DE USO Y AVISO DE PRIVACIDAD DE DASHRIDE"))
        dialog().dismiss()
        click(R.id.supportCard)
        // The support card starts a VIEW intent whose data is Support.DISCORD_URL.
        shadowOf(main).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(Support.DISCORD_URL, it.dataString)
        }
        assertEquals("Licencia de Ana", text(R.id.licenseOwner))
        // The expected version comes from the package manager, so the about text is checked
        // against the installed versionName.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertTrue(text(R.id.about).startsWith("Licencia de Ana\nDashRide $version\n"))
    }
}
