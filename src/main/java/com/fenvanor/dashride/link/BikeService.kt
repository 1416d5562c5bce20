/*
 * Runs as a foreground service with an ongoing low-importance notification that opens MainActivity
 * when tapped. Each start request posts that notification again and declares its foreground types.
 * A request carrying the mirror action also turns the forwarded screen-capture result into a
 * MediaProjection and passes it to Bike.startMirror. The companion helpers build the intents that
 * reach onStartCommand, and mirroringActive keeps the capture state across later start requests so
 * they keep declaring the media projection type.
 */
package com.fenvanor.dashride.link

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.fenvanor.dashride.R
import com.fenvanor.dashride.ui.MainActivity

/** Servicio en primer plano que mantiene la app viva mientras hay tablero. */
class BikeService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only startMirror() sets this action; the plain start() intent and a sticky restart,
        // which delivers a null intent, give false.
        val mirror = intent?.action == ACTION_MIRROR

        val mgr = getSystemService(NotificationManager::class.java)
        // Repeated on every start; registering a channel id that already exists does not create a
        // second channel.
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "Conexión con la moto", NotificationManager.IMPORTANCE_LOW)
        )
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions, and this one
        // needs nothing filled in by the sender.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val note = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_moto)
            .setContentTitle("DashRide activo")
            .setContentText("Conectado al tablero de la moto")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Foreground service types exist from API 29; older versions take the two-argument call.
        if (Build.VERSION.SDK_INT >= 29) {
            // El tipo location sólo se declara con el permiso de ubicación concedido.
            val hasLoc = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            var types = if (hasLoc)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            // mediaProjection cuando toca mirror o ya hay una captura viva.
            if (mirror || mirroringActive) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            // Runs before getMediaProjection below, because newer Android versions only grant a
            // projection to a service already in the foreground with the mediaProjection type.
            startForeground(ID, note, types)
        } else startForeground(ID, note)

        if (mirror) {
            // The !! cannot fail here because mirror is true only when intent was non-null.
            val code = intent!!.getIntExtra(EXTRA_CODE, 0)
            // From API 33 the typed overload is used; the older untyped one is deprecated there.
            val data: Intent? = if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(EXTRA_DATA, Intent::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra(EXTRA_DATA)
            val projection = if (data != null)
                // If obtaining the projection fails, it is logged and mirroring stays off, but the
                // service keeps running.
                runCatching {
                    getSystemService(MediaProjectionManager::class.java)
                        .getMediaProjection(code, data)
                }.onFailure { Log.w("BikeService", "sin proyección", it) }.getOrNull()
            else null
            // A missing data extra or a failed request leaves mirroring off, and the foreground
            // state declared above stays.
            if (projection != null) {
                // Set before starting the capture so any later start request keeps the
                // mediaProjection type.
                mirroringActive = true
                // The display density is passed along with the projection.
                Bike.startMirror(projection, resources.displayMetrics.densityDpi)
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // delivers a null intent, so mirroring is not resumed.
        return START_STICKY
    }

    /**
     * Binding is not supported; callers reach the service only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "link"
        private const val ID = 1
        private const val ACTION_MIRROR = "com.fenvanor.dashride.MIRROR"
        private const val EXTRA_CODE = "code"
        private const val EXTRA_DATA = "data"

        /** Hay una captura de pantalla viva que apagar antes de morir. */
        @Volatile var mirroringActive = false

        /**
         * startForegroundService obliges onStartCommand to call startForeground promptly, which it
         * does on every request.
         */
        fun start(ctx: Context) =
            ContextCompat.startForegroundService(ctx, Intent(ctx, BikeService::class.java))

        fun stop(ctx: Context) = ctx.stopService(Intent(ctx, BikeService::class.java))

        /**
         * The result code and data come from the screen-capture consent result and are read back
         * in onStartCommand.
         */
        fun startMirror(ctx: Context, resultCode: Int, data: Intent) =
            ContextCompat.startForegroundService(
                ctx,
                Intent(ctx, BikeService::class.java)
                    .setAction(ACTION_MIRROR)
                    .putExtra(EXTRA_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data)
            )
    }
}
