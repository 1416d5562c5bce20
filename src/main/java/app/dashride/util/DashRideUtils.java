package app.dashride.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.fenvanor.dashride.R;
import com.fenvanor.dashride.connector.PairReceiver;

import app.connector.ServiceDiscoveryListener;

/**
 * Helpers shared by the app's classes. Pairing of the screen-off connector: the pairing port seen
 * over mDNS, the running discovery, and the one notification through which the user types
 * wireless debugging's 6-digit code (its reply goes to PairReceiver).
 */
public final class DashRideUtils {
    /** Port of wireless debugging's "pair with code" service once resolved; 0 before. */
    public static volatile int pairingPort;
    /** The running discovery of the pairing service, so the next start or the pairing stops it. */
    public static volatile ServiceDiscoveryListener store;

    private static final String PAIR_CHANNEL = "conector";
    private static final int PAIR_NOTIFICATION = 7;

    private DashRideUtils() {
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
