/*
 * Foreground service that keeps the link to the motorcycle dashboard running and, on a mirror
 * request, starts screen streaming. onCreate and onStartCommand both begin with
 * startForegroundMode, which posts an ongoing notification whose foreground type depends on the
 * fine-location check and on mirroring; if promotion fails the service stops itself. For the
 * mirror action, the Intent's "code" and "data" extras become a MediaProjection. That projection
 * goes with the screen density and BikeConnection.connection to an AudioStreamTask on its own
 * thread.
 */
package com.fenvanor.dashride.link;

import C.i;

import kotlin.jvm.internal.Intrinsics;

import O.d_2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.fenvanor.dashride.ui.MainActivity;

import app.sidesheet.b_2;

import app.dashride.util.DashRideUtils;

import m.l0_2;

import text.StringUtils;

import app.download.CrashReporter;

import app.bike.AudioStreamTask;
import app.bike.BikeConnection;
import app.bike.BikeConnection2;

import w1.e_2;

public final class BikeService extends Service {
    /**
     * Volatile because onStartCommand writes it and later promotions read it; while it is true,
     * startForegroundMode adds the projection type even when forMirror is false.
     */
    public static volatile boolean mirroring = false;

    @Override
    public final void onCreate() {
        super.onCreate();
        // onCreate promotes without the projection type; the mirror case is promoted again in
        // onStartCommand.
        if (!startForegroundMode(false)) {
            stopSelf();
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Only this action string selects mirroring, and a null intent counts as a plain start.
        boolean isMirror = Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.example.dashride.MIRROR");
        // Promoting again with isMirror true sets type bit 32 before getMediaProjection is called
        // below; a failed promotion stops the service and returns before the extras are read.
        if (!startForegroundMode(isMirror)) {
            stopSelf();
            return 2;
        }
        if (isMirror) {
            Intrinsics.checkNotNull(intent);
            int code = intent.getIntExtra("code", 0);
            // The projection result Intent comes from the "data" extra, through d_2.h on API 33
            // and later and through getParcelableExtra before that. A missing extra leaves
            // projection null, and the call ends as a plain start.
            Intent data = Build.VERSION.SDK_INT >= 33 ? (Intent) d_2.h(intent) : (Intent) intent.getParcelableExtra("data");
            MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MediaProjectionManager.class);
            MediaProjection projection;
            if (data != null) {
                Object res;
                // a failed request is wrapped as a failure value and treated as no projection
                try {
                    res = mgr.getMediaProjection(code, data);
                } catch (Throwable th2) {
                    CrashReporter.logLine('W', "BikeService", "sin proyección — " + th2);
                    Log.w("BikeService", "sin proyección", th2);
                    BikeConnection.setStatus("No se pudo iniciar la transmisión de pantalla");
                    res = b_2.n(th2);
                }
                projection = (MediaProjection) (res instanceof v1.d_2 ? null : res);
            } else {
                projection = null;
            }
            if (projection != null) {
                // Set before the connection check, so the flag is true even when the projection is
                // stopped straight away.
                mirroring = true;
                int density = getResources().getDisplayMetrics().densityDpi;
                BikeConnection2 bikeConnection = BikeConnection.connection;
                // With no connected bike, the projection is released at once and only the status
                // text changes.
                if (bikeConnection == null) {
                    projection.stop();
                    BikeConnection.setStatus("Conecta la moto antes de transmitir la pantalla");
                } else {
                    DashRideUtils.startThread(false, null, new AudioStreamTask(projection, density, bikeConnection, 1), 31);
                }
            }
        }
        return 1;
    }

    /**
     * Creates the "link" channel and an ongoing notification whose tap opens MainActivity, then
     * promotes the service. Returns false only when both attempts on API 29+ throw, and callers
     * then stop the service.
     */
    public final boolean startForegroundMode(boolean forMirror) {
        ((NotificationManager) getSystemService(NotificationManager.class)).createNotificationChannel(new NotificationChannel("link", "Conexión con la moto", 2));
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 67108864);
        Notification build = new Notification.Builder(this, "link").setSmallIcon(2131165355).setContentTitle("DashRide activo").setContentText("Conectado al tablero de la moto").setContentIntent(openApp).setOngoing(true).build();
        Intrinsics.checkNotNullExpressionValue(build, "build(...)");
        if (Build.VERSION.SDK_INT >= 29) {
            // foreground service types: 16 = connected device, 8 = location, 32 = media projection
            int type = 16;
            // Location is added only when this fine-location check returns 0, giving 16 | 8 = 24.
            if (i.a(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                type = 16 | 8;
            }
            if (forMirror || mirroring) {
                type |= 32;
            }
            try {
                l0_2.l(this, build, type);
            } catch (SecurityException e) {
                e_2 logSink = CrashReporter.logger;
                Throwable th = e;
                String str = " — " + th;
                CrashReporter.logLine('W', "BikeService", "sin tipo ubicación" + (str == null ? "" : str));
                Log.w("BikeService", "sin tipo ubicación", e);
                // retry without the location type
                try {
                    // Bit 8 is cleared and the other bits kept, so 56 (16 | 8 | 32) becomes 48. A
                    // second failure of any Exception type is logged, reported through
                    // CrashReporter and returns false.
                    l0_2.l(this, build, type & -9);
                } catch (Exception e2) {
                    e_2 logSink2 = CrashReporter.logger;
                    Throwable th2 = e2;
                    String c = StringUtils.concat(" — ", th2);
                    CrashReporter.logLine('W', "BikeService", "no se pudo iniciar" + (c == null ? "" : c));
                    Log.w("BikeService", "no se pudo iniciar", e2);
                    e_2 logSink3 = CrashReporter.logger;
                    CrashReporter.report("Servicio", "No se pudo iniciar el servicio en segundo plano: " + e2.getClass().getSimpleName(), "");
                    return false;
                }
            }
        } else {
            // Below API 29 no type is passed, so the location check and mirroring do not apply.
            startForeground(1, build);
        }
        return true;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
