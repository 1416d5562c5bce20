package app.dashride.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.fenvanor.dashride.BikeConfig;
import com.fenvanor.dashride.R;
import com.fenvanor.dashride.connector.PairReceiver;
import com.fenvanor.dashride.render.ManeuverIcon;

import app.connector.ServiceDiscoveryListener;
import app.geocoding.Maneuver;
import app.pairing.BikeDevice;
import kotlin.Pair;

/**
 * Helpers of the bike engine: the paired bike, the Android Auto quality and data-bar settings, the
 * maneuver icon drawn on the dash; and the pairing of the screen-off connector: the pairing port seen
 * over mDNS, the running discovery, and the one notification through which the user types wireless
 * debugging's 6-digit code (its reply goes to PairReceiver).
 */
public final class DashRideUtils {
    /** Port of Android's "pair device with code" service once found, 0 until then. */
    public static volatile int pairingPort;
    /** The running discovery of the pairing service, so the next start or the pairing stops it. */
    public static volatile ServiceDiscoveryListener store;

    private static final String PAIR_CHANNEL = "conector";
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

    /** The pairing notification with its «Escribir código» reply. */
    public static void showPairNotification(Context ctx, String text) {
        postPairing(ctx, text, true);
    }

    /** The same notification without the reply: pairing under way, or its result. */
    public static void showConnectorNotification(Context ctx, String text) {
        postPairing(ctx, text, false);
    }

    private static void postPairing(Context ctx, String text, boolean withReply) {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(PAIR_CHANNEL, "Vincular conector", NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder builder = new Notification.Builder(ctx, PAIR_CHANNEL)
                .setSmallIcon(R.drawable.ic_moto)
                .setContentTitle("DashRide: vincular conector")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setOnlyAlertOnce(true);
        if (withReply) {
            // The reply's text arrives in the broadcast's RemoteInput results under "codigo", so
            // the PendingIntent has to stay mutable.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent reply = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, PairReceiver.class), flags);
            RemoteInput code = new RemoteInput.Builder("codigo").setLabel("Código de 6 números").build();
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_moto),
                    "Escribir código", reply).addRemoteInput(code).build());
        }
        manager.notify(PAIR_NOTIFICATION, builder.build());
    }
}
