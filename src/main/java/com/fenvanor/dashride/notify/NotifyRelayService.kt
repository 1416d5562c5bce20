package com.fenvanor.dashride.notify

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.fenvanor.dashride.Prefs
import com.fenvanor.dashride.link.Bike

/**
 * Forwards phone notifications and calls to the dashboard over the bike link.
 *
 * - It reads system notifications directly through NotificationListenerService.
 * - It can remove a specific notification from the bike dashboard.
 * - It detects incoming calls (category call) and forwards them under CALL_PKG with the
 *   notification title, if call relaying is enabled.
 * - It deduplicates identical notifications for 10 seconds.
 * - It ignores DashRide's own notifications and ongoing or group-summary notifications.
 */
class NotifyRelayService : NotificationListenerService() {

    /**
     * Insertion-ordered, so keys.first() is the earliest-inserted key; re-putting an existing key
     * keeps its place.
     */
    private val recent = LinkedHashMap<String, Long>()   // key -> timestamp

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before any listener callback, so the link is set up when they arrive.
        Bike.init(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val (title, text) = extract(sbn) ?: return

        // Incoming call (category=call): not filtered by app and not dedup'd.
        // We never touch the call; we just warn the HU.
        if (sbn.notification.category == Notification.CATEGORY_CALL) {
            // Title may be empty here; only one of title or text is guaranteed non-empty.
            if (Prefs.relayCalls(this)) {
                Bike.sendNotification(CALL_PKG, title, text.ifEmpty { "Llamada entrante" })
            }
            return
        }

        if (!allowedApp(sbn)) return

        // Internal dedup — some apps reissue the same notification every few seconds
        val key = "${sbn.packageName}|$title|$text"
        val now = System.currentTimeMillis()
        synchronized(recent) {
            val last = recent[key] ?: 0L
            // With a 10 s window, a repost after 4 s is dropped and one after 12 s is sent.
            if (last > now - 10_000) return        // < 10s: repeat
            recent[key] = now
            // An evicted key loses its window and can be resent early.
            if (recent.size > 50) recent.remove(recent.keys.first())
        }

        Bike.sendNotification(sbn.packageName, title, text)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        val (title, text) = extract(sbn) ?: return
        if (!allowedApp(sbn)) return
        Bike.removeNotification(sbn.packageName, title, text)
    }

    /**
     * Excludes DashRide itself, ongoing notifications and group summaries. If the user
     * selected apps, only those are allowed.
     */
    private fun allowedApp(sbn: StatusBarNotification): Boolean {
        if (sbn.packageName == packageName) return false            // no feedback loop
        if (sbn.isOngoing) return false                             // ongoing notifications
        if (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return false
        val allowed = Prefs.allowedApps(this)
        return allowed.isEmpty() || sbn.packageName in allowed      // nothing configured → all
    }

    private fun extract(sbn: StatusBarNotification): Pair<String, String>? {
        val e = sbn.notification.extras
        val title = e.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        val text = (e.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: e.getCharSequence(Notification.EXTRA_TEXT))?.toString()?.trim().orEmpty()
        // Returning null also skips removal, so notifications with neither title nor text never
        // reach the bike.
        if (title.isEmpty() && text.isEmpty()) return null
        return title to text
    }

    companion object { const val CALL_PKG = "com.android.incallui" }
}
