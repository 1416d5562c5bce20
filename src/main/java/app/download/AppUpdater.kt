/*
 * Checks a remote JSON manifest for a newer build, downloads the APK through the system
 * DownloadManager and hands it to the package installer; it also shows the bundled terms and
 * checks the app's own signing certificate. fetchUpdateInfo does a blocking HTTP read, and the
 * UpdateInfo it returns is what startDownload consumes. startDownload either stores the update in
 * pendingUpdate and opens the unknown-sources setting, or enqueues the download. After enqueuing,
 * it shows an optional progress dialog polled on the main looper and registers a completion
 * receiver that launches the install. All state and behaviour sit in the companion.
 */
package app.download

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.fenvanor.dashride.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

abstract class AppUpdater {

    companion object {
        // Huella SHA-256 del certificado oficial, en partes.
        val signatureHashes = arrayOf(
            "67efff4640f88d86",
            "17af368c3050f54b",
            "73feefde5f5daa5a",
            "0ab74b91dbc45056"
        )

        /**
         * Volatile so a value written on one thread is visible on others; startDownload sets it
         * only when install permission is missing, keeping the update to resume after the settings
         * screen.
         */
        @Volatile @JvmField
        var pendingUpdate: UpdateInfo? = null

        /**
         * Consulta la versión publicada. Devuelve null si no hay una más nueva
         * o si no se pudo leer.
         */
        @JvmStatic
        fun fetchUpdateInfo(): UpdateInfo? {
            // Every failure (network, timeout, malformed JSON) collapses to null, so a caller
            // cannot tell "no update" from "check failed".
            return try {
                val conn = URL("https://license-db.example/app.json")
                    .openConnection() as HttpURLConnection
                // The call is synchronous, so each of the connect and read phases can block the
                // calling thread for up to 8 s.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                // Trimmed so a trailing newline does not defeat the literal "null" comparison
                // below.
                val raw = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }.trim()
                // A missing node comes back as the literal null, handled here before any JSON
                // parsing.
                if (raw == "null") return null
                val json = JSONObject(raw)
                // optInt yields 0 for a missing or non-numeric field, which falls under the
                // threshold and returns null.
                val latest = json.optInt("versionCode")
                // Solo si hay una versión posterior a la 49.
                if (latest <= 49) return null
                // String fields default to empty through optString; the last argument compares
                // minima with 49, e.g. minima 52 gives true, while a missing minima reads as 0 and
                // gives false.
                UpdateInfo(
                    latest,
                    json.optString("versionName"),
                    json.optString("url"),
                    json.optString("notas"),
                    49 < json.optInt("minima", 0)
                )
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Inicia la descarga con el gestor de descargas del sistema y registra
         * un receptor para cuando termine.
         */
        @JvmStatic
        fun startDownload(ctx: Context, info: UpdateInfo) {
            // The application context is used for the package manager, system service, file
            // directory and receiver registration, so they do not depend on ctx, which may be an
            // Activity.
            val app = ctx.applicationContext
            // Without the install-unknown-apps grant the installer could not open the APK, so
            // nothing is downloaded in that case.
            val canInstall = app.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                pendingUpdate = info
                Toast.makeText(
                    ctx, "Activa «Otorgar permiso» y vuelve atrás: la descarga sigue sola",
                    Toast.LENGTH_LONG
                ).show()
                // The package: URI scopes the settings screen to this app's own entry.
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${app.packageName}")
                    )
                )
                return
            }
            // The receiver later opens the APK by this same path, so a leftover file of that name
            // is deleted first.
            val apk = File(
                app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "DashRide-${info.name}.apk"
            )
            if (apk.exists()) apk.delete()
            val dm = app.getSystemService(DownloadManager::class.java)
            // The returned id is the key for both the progress queries and the completion
            // broadcast filter.
            val downloadId = try {
                dm.enqueue(
                    DownloadManager.Request(Uri.parse(info.url))
                        .setTitle("DashRide ${info.name}")
                        .setDescription("Descargando actualización")
                        .setMimeType("application/vnd.android.package-archive")
                        .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE
                        )
                        .setDestinationInExternalFilesDir(
                            app,
                            Environment.DIRECTORY_DOWNLOADS,
                            apk.name
                        )
                )
            } catch (e: Exception) {
                // Si el gestor de descargas falla, se abre el enlace en el navegador.
                CrashReporter.report(
                    "Actualización",
                    "No se pudo empezar la descarga, se abre el navegador: ${e.javaClass.simpleName}",
                    ""
                )
                // NEW_TASK lets this start from a non-Activity context; if no browser can handle
                // it, the failure is swallowed and the method just returns.
                runCatching {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(info.url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                return
            }

            // Ventana con barra de progreso mientras se descarga (solo desde una Activity viva).
            val activity = ctx as? Activity
            // A dialog is built only for a live Activity; any exception while building it yields
            // null, which triggers the Toast fallback.
            val progressDialog: AlertDialog? = if (activity != null) {
                runCatching {
                    if (activity.isFinishing || activity.isDestroyed) return@runCatching null
                    // Indeterminate until the download reports a known total size.
                    val bar = ProgressBar(
                        activity, null, android.R.attr.progressBarStyleHorizontal
                    ).apply { isIndeterminate = true; max = 100 }
                    val pctText = TextView(activity).apply {
                        text = "Empezando…"
                        setPadding(0, 24, 0, 0)
                    }
                    val box = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(64, 24, 64, 8)
                        addView(bar)
                        addView(pctText)
                    }
                    val builder = MaterialAlertDialogBuilder(activity)
                    builder.setTitle("Descargando DashRide ${info.name}")
                    builder.setView(box)
                    builder.setNegativeButton("Seguir en segundo plano", null)
                    builder.setCancelable(false)
                    // show() returns the dialog itself, which becomes progressDialog and is what
                    // the ticker checks.
                    builder.show().also { d ->
                        // Consultamos el avance del gestor de descargas cada 400 ms
                        // mientras la ventana siga abierta.
                        val h = Handler(Looper.getMainLooper())
                        val ticker = object : Runnable {
                            override fun run() {
                                // Once the dialog is dismissed, by its button or by the receiver,
                                // the loop ends because nothing is reposted.
                                if (!d.isShowing) return
                                val cur = dm.query(
                                    DownloadManager.Query().setFilterById(downloadId)
                                )
                                if (cur.moveToFirst()) {
                                    val done = cur.getLong(
                                        cur.getColumnIndexOrThrow(
                                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                                        )
                                    )
                                    val total = cur.getLong(
                                        cur.getColumnIndexOrThrow(
                                            DownloadManager.COLUMN_TOTAL_SIZE_BYTES
                                        )
                                    )
                                    // DownloadManager reports -1 while the size is unknown; e.g.
                                    // done 5,242,880 of total 20,971,520 gives 25 and "5 MB de 20
                                    // MB", with integer division truncating partial megabytes.
                                    if (total > 0) {
                                        bar.isIndeterminate = false
                                        bar.progress = (done * 100 / total).toInt()
                                        pctText.text =
                                            "${done / 1048576} MB de ${total / 1048576} MB"
                                    }
                                }
                                cur.close()
                                // Reposted even when the query finds no row, so polling continues
                                // until the dialog closes.
                                h.postDelayed(this, 400)
                            }
                        }
                        h.post(ticker)
                    }
                }.getOrNull()
            } else {
                null
            }
            // Si la ventana no se pudo abrir, avisar con un aviso sencillo.
            if (progressDialog == null) {
                Toast.makeText(
                    ctx, "Descargando DashRide ${info.name}…", Toast.LENGTH_SHORT
                ).show()
            }

            // Captures downloadId, apk, dm and the dialog, so it handles this download only.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    // The completion broadcast is sent for every download on the device; other ids
                    // are ignored and the receiver stays registered.
                    if (id != downloadId) return
                    runCatching {
                        progressDialog?.dismiss()
                        val cursor = dm.query(DownloadManager.Query().setFilterById(id))
                        if (cursor.moveToFirst()) {
                            val statusIdx =
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                            // Any other final status only closes the dialog, with no message to
                            // the user.
                            if (cursor.getInt(statusIdx) == DownloadManager.STATUS_SUCCESSFUL) {
                                // getUriForFile needs a provider declared with authority
                                // packageName.fileprovider whose paths cover the app's external
                                // Download directory; the read grant lets the installer open the
                                // content URI.
                                app.startActivity(
                                    Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(
                                            FileProvider.getUriForFile(
                                                app, "${app.packageName}.fileprovider", apk
                                            ),
                                            "application/vnd.android.package-archive"
                                        )
                                        .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        )
                                )
                            }
                        }
                        cursor.close()
                    }
                    // Unregistered after the first matching broadcast whatever its status;
                    // runCatching absorbs the exception if it is already unregistered.
                    runCatching { app.unregisterReceiver(this) }
                }
            }
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // 2 = RECEIVER_EXPORTED: el aviso lo envía el gestor de descargas del sistema.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, filter, null, null, Context.RECEIVER_EXPORTED)
            } else {
                app.registerReceiver(receiver, filter, null, null, 2)
            }
        }

        /** Muestra los términos (raw/terms) en una ventana con scroll. */
        @JvmStatic
        fun showTerms(ctx: Context) {
            // Converts 20 dp to pixels, e.g. density 2.75 gives a 55 px side margin and a 27 px
            // top padding.
            val dp = ctx.resources.displayMetrics.density
            val margin = (20 * dp).toInt()
            val texto = TextView(ctx).apply {
                // The whole raw resource is read into memory on the calling thread.
                text = ctx.resources.openRawResource(R.raw.terminos)
                    .use { String(it.readBytes(), Charsets.UTF_8) }
                textSize = 14f
                setTextIsSelectable(true)
                setPadding(margin, margin / 2, margin, margin)
                setLineSpacing(0f, 1.15f)
            }
            val builder = MaterialAlertDialogBuilder(ctx)
            builder.setTitle("Términos y privacidad")
            builder.setView(ScrollView(ctx).apply { addView(texto) })
            builder.setPositiveButton("Cerrar", null)
            builder.show()
        }

        /** Comprueba que el APK esté firmado con el certificado oficial. */
        @JvmStatic
        fun verifySignature(ctx: Context): Boolean = runCatching {
            val pm = ctx.packageManager
            // On API 28+, signingCertificateHistory includes past certificates from key rotation,
            // so a match against any certificate in that lineage passes.
            val signatures = if (Build.VERSION.SDK_INT >= 28) {
                val info = pm.getPackageInfo(
                    ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signingInfo = info.signingInfo
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
                    .signatures
            }
            // The four parts join into one 64-character hex string; "%02x" turns every byte,
            // negative ones included, into exactly two lowercase hex digits, so the parts must be
            // lowercase to ever match.
            val huellaOficial = signatureHashes.joinToString("")
            signatures.any {
                val digest = MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                digest.joinToString("") { b -> "%02x".format(b) } == huellaOficial
            }
        }.getOrDefault(false) // Si no se puede leer la firma, no se da por buena.
    }
}
