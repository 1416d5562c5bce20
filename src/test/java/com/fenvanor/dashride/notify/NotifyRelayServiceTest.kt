package com.fenvanor.dashride.notify

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import com.fenvanor.dashride.BikeRig
import com.fenvanor.dashride.BikeRig.until
import com.fenvanor.dashride.Prefs
import com.fenvanor.dashride.R
import com.fenvanor.dashride.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.dash.DashUnit
import stubs.dash.DashUnit.Notice

/** Android hands the listener service the phone's notifications; the relay passes them to the dash. */
@RunWith(RobolectricTestRunner::class)
class NotifyRelayServiceTest {
    private lateinit var dash: DashUnit
    private lateinit var main: MainActivity
    @After fun reset() = BikeRig.reset(dash)

    /** The app linked to the stand-in (the welcome notice received) and the relay service created. */
    private fun relay(): NotifyRelayService {
        dash = BikeRig.dashWithBike()
        main = BikeRig.main()
        BikeRig.connect(main)
        until("the welcome notice") { dash.notifications().size == 1 }
        return Robolectric.buildService(NotifyRelayService::class.java).create().get()
    }

    private fun sbn(pkg: String, title: String, text: String, flags: Int = 0, category: String? = null) =
        StatusBarNotification(pkg, pkg, 1, null, 0, 0,
            Notification.Builder(BikeRig.ctx, "c").setContentTitle(title).setContentText(text).setCategory(category)
                .build().apply { this.flags = this.flags or flags },
            Process.myUserHandle(), null, System.currentTimeMillis())

    private fun noticesAfterWelcome(n: Int): List<Notice> {
        until("$n notices") { dash.notifications().size >= n + 1 }
        return dash.notifications().drop(1)
    }

    @Test fun postedAndRemovedNotificationsReachTheDashAndARepeatWithin10sDoesNot() {
        val relay = relay()
        relay.onNotificationPosted(sbn("com.whatsapp", "Luis", "¿Vienes?"))
        relay.onNotificationPosted(sbn("com.whatsapp", "Luis", "¿Vienes?"))
        relay.onNotificationRemoved(sbn("com.whatsapp", "Luis", "¿Vienes?"))
        assertEquals(listOf(Notice(0xA5, "com.whatsapp", "Luis", "¿Vienes?"), Notice(0xA6, "com.whatsapp", "Luis", "¿Vienes?")),
            noticesAfterWelcome(2))
    }

    @Test fun ownOngoingSummaryAndUnchosenAppsAreSkipped() {
        val relay = relay()
        Prefs.setAllowedApps(BikeRig.ctx, setOf("com.whatsapp", "com.fenvanor.dashride"))
        relay.onNotificationPosted(sbn("com.fenvanor.dashride", "DashRide activo", "Conectado al tablero de la moto"))
        relay.onNotificationPosted(sbn("com.whatsapp", "Llamada de voz", "En curso", Notification.FLAG_ONGOING_EVENT))
        relay.onNotificationPosted(sbn("com.whatsapp", "3 mensajes", "de 2 chats", Notification.FLAG_GROUP_SUMMARY))
        relay.onNotificationPosted(sbn("com.telegram", "Eva", "Hola"))
        relay.onNotificationRemoved(sbn("com.telegram", "Eva", "Hola"))
        relay.onNotificationPosted(sbn("com.whatsapp", "Luis", "Hola"))
        assertEquals(listOf(Notice(0xA5, "com.whatsapp", "Luis", "Hola")), noticesAfterWelcome(1))
    }

    @Test fun callsAreRelayedWhileTheCallSettingIsOn() {
        val relay = relay()
        relay.onNotificationPosted(sbn("com.google.android.dialer", "Mamá", "", category = Notification.CATEGORY_CALL))
        BikeRig.tab(main, R.id.tab_settings)
        main.findViewById<View>(R.id.swCalls).performClick()   // call relay off
        relay.onNotificationPosted(sbn("com.google.android.dialer", "Luis", "", category = Notification.CATEGORY_CALL))
        relay.onNotificationPosted(sbn("com.whatsapp", "Luis", "Te llamo luego"))
        assertEquals(listOf(Notice(0xA5, NotifyRelayService.CALL_PKG, "Mamá", "Llamada entrante"),
            Notice(0xA5, "com.whatsapp", "Luis", "Te llamo luego")), noticesAfterWelcome(2))
    }
}
