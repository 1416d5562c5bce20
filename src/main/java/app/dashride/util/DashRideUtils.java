package app.dashride.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.fenvanor.dashride.BikeConfig;
import com.fenvanor.dashride.render.ManeuverIcon;

import app.geocoding.Maneuver;
import app.pairing.BikeDevice;
import kotlin.Pair;

/**
 * Helpers of the bike engine: the paired bike, the Android Auto quality and data-bar settings, the
 * maneuver icon drawn on the dash, and the wireless-debugging pairing notification.
 */
public final class DashRideUtils {
    /** Port of Android's "pair device with code" service once found, 0 until then. */
    public static volatile int pairingPort;

    private static final int PAIR_NOTIFICATION = 47;
    private DashRideUtils() {
    }

    /**
     * The paired bike saved from its QR, with the dash address set in Settings when there is one;
     * null when no bike is paired.
     */
    public static BikeDevice loadPairedBike(Context context) {
        BikeConfig config = BikeConfig.Companion.load(context);
        if (config == null) {
            return null;
        }
        return new BikeDevice(config.getSsid(), config.getPassword(), config.getBssid(), config.getDeviceCode(),
                config.getModel(), config.getHost(), config.getPort());
    }

    /** Android Auto in 720p ("aa_hd" setting) rather than 480p. */
    public static boolean prefersHighQuality(Context context) {
        return context.getSharedPreferences("dashride", 0).getBoolean("aa_hd", false);
    }

    /** The data bar under Android Auto on the dash ("aa_bar" setting). */
    public static boolean showStatusBar(Context context) {
        return context.getSharedPreferences("dashride", 0).getBoolean("aa_bar", false);
    }

    /** Size of the Android Auto video: 1280x720 in high quality, else 800x480. */
    public static Pair<Integer, Integer> captureSize(boolean highQuality) {
        return highQuality ? new Pair<>(1280, 720) : new Pair<>(800, 480);
    }

    /** Draws a maneuver arrow (or the arrival flag) in white inside box; exit is the roundabout exit. */
    public static void drawDirectionIcon(Canvas canvas, Maneuver maneuver, RectF box, int exit, boolean arrived) {
        ManeuverIcon.INSTANCE.draw(canvas, com.fenvanor.dashride.nav.Maneuver.valueOf(maneuver.name()), box, exit,
                Color.WHITE, arrived);
    }

    /**
     * Shows the pairing notification with the given text and a reply field for the 6-digit code
     * Android shows; the reply goes to the connector's PairReceiver.
     */
    public static void showPairNotification(Context context, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel("conector", "Vinculación del conector",
                NotificationManager.IMPORTANCE_HIGH));
        Intent reply = new Intent().setComponent(
                new ComponentName(context, "com.fenvanor.dashride.connector.PairReceiver"));
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, reply,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Notification.Action action = new Notification.Action.Builder(null, "Escribir código", pending)
                .addRemoteInput(new RemoteInput.Builder("codigo").setLabel("Código de 6 números").build())
                .build();
        manager.notify(PAIR_NOTIFICATION, new Notification.Builder(context, "conector")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Vincular DashRide")
                .setContentText(text)
                .addAction(action)
                .build());
    }
}
