/*
 * Relays notifications from other apps to the bike through BikeConnection, both when they are
 * posted and when they are removed. extractContent reduces each event to a title and body, and an
 * event with neither is ignored. A posted call skips filtering and goes out under
 * "com.android.incallui" when the "calls" preference allows it. Other posts must pass shouldRelay
 * and the duplicate filter in recentNotifications before BikeConnection.sendNotification. Removals
 * pass only shouldRelay and are queued as a NotificationTask on BikeConnection.worker.
 */
package com.fenvanor.dashride.notify;

import kotlin.jvm.internal.Intrinsics;

import R1.i;

import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.LinkedHashMap;
import java.util.Set;

import v1.c_2;

import app.bike.BikeConnection;
import app.bike.BikeConnection2;
import app.bike.NotificationTask;

import w1.g_2;
import w1.q_2;

public final class NotifyRelayService extends NotificationListenerService {
    /**
     * Maps "package|title|body" to the time in ms it was last sent; every read and write happens
     * inside a block synchronized on the map itself.
     */
    public final LinkedHashMap<String, Long> recentNotifications = new LinkedHashMap<>();

    @Override
    public final void onCreate() {
        super.onCreate();
        // The bike connection is set up when the listener is created, before any notification
        // callback runs.
        BikeConnection.initialize(this);
    }

    @Override
    public final void onNotificationPosted(StatusBarNotification sbn) {
        Intrinsics.checkNotNullParameter(sbn, "sbn");
        c_2 content = extractContent(sbn);
        if (content == null) {
            return;
        }
        String str = (String) content.a;
        String body = (String) content.b;
        // Calls are handled whether or not shouldRelay would pass them, and they never enter the
        // duplicate filter.
        if (Intrinsics.areEqual(sbn.getNotification().category, "call")) {
            if (getSharedPreferences("dashride", 0).getBoolean("calls", true)) {
                // An empty body becomes "Llamada entrante"; with "calls" off (it defaults to true)
                // the call is dropped.
                BikeConnection.sendNotification("com.android.incallui", str, body.length() == 0 ? "Llamada entrante" : body);
                return;
            }
            return;
        }
        if (shouldRelay(sbn)) {
            // Key example: package "com.x", title "T" and body "B" give "com.x|T|B".
            String str2 = sbn.getPackageName() + "|" + str + "|" + body;
            long now = System.currentTimeMillis();
            // drop repeats of the same notification within 10 s and keep at most 50 keys
            synchronized (this.recentNotifications) {
                Long l = this.recentNotifications.get(str2);
                // A drop does not refresh the stored time, so the window counts from the last sent
                // copy. Sent at 0, a repeat at 9000 ms is dropped, and one at 10000 ms passes
                // because 0 > 0 is false. An absent key reads as 0.
                if ((l != null ? l.longValue() : 0L) > now - 10000) {
                    return;
                }
                this.recentNotifications.put(str2, Long.valueOf(now));
                if (this.recentNotifications.size() > 50) {
                    LinkedHashMap<String, Long> linkedHashMap = this.recentNotifications;
                    Set<String> keys = linkedHashMap.keySet();
                    Intrinsics.checkNotNullExpressionValue(keys, "<get-keys>(...)");
                    linkedHashMap.remove(g_2.K(keys));
                }
            }
            // Sending happens outside the lock, after the key has been recorded.
            String packageName = sbn.getPackageName();
            Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
            BikeConnection.sendNotification(packageName, str, body);
        }
    }

    @Override
    public final void onNotificationRemoved(StatusBarNotification sbn) {
        Intrinsics.checkNotNullParameter(sbn, "sbn");
        c_2 content = extractContent(sbn);
        if (content == null) {
            return;
        }
        String title = (String) content.a;
        String text = (String) content.b;
        // Removals have no duplicate filter and no call branch, so a call notification goes
        // through shouldRelay like any other.
        if (!shouldRelay(sbn)) {
            return;
        }
        String packageName = sbn.getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
        String str = title;
        String str2 = text;
        Intrinsics.checkNotNullParameter(str, "title");
        Intrinsics.checkNotNullParameter(str2, "text");
        BikeConnection2 bikeConnection = BikeConnection.connection;
        // With no connection the removal is dropped rather than queued.
        if (bikeConnection != null) {
            BikeConnection.worker.execute(new NotificationTask(bikeConnection, packageName, str, str2, 0));
        }
    }

    /**
     * The title comes from "android.title". The body prefers "android.bigText" and falls back to
     * "android.text". Both pass through i.X0, an absent one becomes "", and the result's a holds
     * the title and b the body.
     */
    public static c_2 extractContent(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        CharSequence charSequence = extras.getCharSequence("android.title");
        String str = charSequence != null ? charSequence.toString() : null;
        String obj = str != null ? i.X0(str).toString() : null;
        if (obj == null) {
            obj = "";
        }
        String str2 = obj;
        CharSequence charSequence2 = extras.getCharSequence("android.bigText");
        if (charSequence2 == null) {
            charSequence2 = extras.getCharSequence("android.text");
        }
        CharSequence charSequence3 = charSequence2;
        String str3 = charSequence3 != null ? i.X0(charSequence3.toString()).toString() : null;
        String str4 = str3 != null ? str3 : "";
        // Returns null only when title and body are both empty.
        if (str2.length() == 0 && str4.length() == 0) {
            return null;
        }
        return new c_2(str2, str4);
    }

    public final boolean shouldRelay(StatusBarNotification sbn) {
        // Refuses this app's own notifications, ongoing ones, and those with flag bit 512 set.
        if (Intrinsics.areEqual(sbn.getPackageName(), getPackageName()) || sbn.isOngoing() || (sbn.getNotification().flags & 512) != 0) {
            return false;
        }
        // an empty selection means every app is relayed
        Set<String> stringSet = getSharedPreferences("dashride", 0).getStringSet("apps", q_2.a);
        // When "apps" is unset, q_2.a is used as the default.
        Intrinsics.checkNotNull(stringSet);
        return stringSet.isEmpty() || stringSet.contains(sbn.getPackageName());
    }
}
