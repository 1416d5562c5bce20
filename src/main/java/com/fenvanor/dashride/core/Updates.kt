package com.fenvanor.dashride.core

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Actualizador in-app. */
object Updates {
    /**
     * code is compared against this build's versionCode. mandatory is true when "minima" is above
     * it.
     */
    data class Info(val code: Int, val name: String, val url: String, val notes: String, val mandatory: Boolean)

    private const val VERSION_URL =
        "https://your-project-id-default-rtdb.firebaseio.com/app.json"

    /** Devuelve la info si hay versión más nueva, o null si está al día / sin red. */
    fun latest(): Info? = try {
        // Both timeouts cap a stalled connection at 8 seconds each, so calling this off the main
        // thread is required.
        val body = (URL(VERSION_URL).openConnection() as HttpURLConnection).run {
            connectTimeout = 8000; readTimeout = 8000
            inputStream.use { it.readBytes().toString(Charsets.UTF_8) }.trim()
        }
        // Si el nodo no existe, la base devuelve "null": lo tratamos como "al día".
        if (body == "null") null
        else {
            // A missing "versionCode" reads as 0, so malformed JSON is treated as up to date.
            val json = JSONObject(body)
            // 15 = versionCode de esta compilación
            if (json.optInt("versionCode") <= 15) null
            else Info(
                json.optInt("versionCode"),
                json.optString("versionName"),
                json.optString("url"),
                json.optString("notas"),
                json.optInt("minima", 0) > 15
            )
        }
    } catch (e: Exception) {
        // Any network, HTTP or parse failure ends up the same as "no update".
        null
    }

    /** Descarga el APK con DownloadManager y dispara el instalador de Android. */
    fun downloadAndInstall(ctx: Context, info: Info) {
        // The application context outlives the caller, so the receiver can still use it after an
        // Activity is destroyed.
        val app = ctx.applicationContext
        // Android exige permiso explícito por app para instalar APKs que no vienen de la Play Store.
        if (!app.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(ctx, "Permite instalar actualizaciones de DashRide y vuelve a pulsar Actualizar",
                Toast.LENGTH_LONG).show()
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${app.packageName}".toUri()))
            return
        }
        val dest = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "DashRide-${info.name}.apk")
        // Removes a file left by an earlier attempt, so the file checked later comes from this
        // download.
        if (dest.exists()) dest.delete()
        val dm = app.getSystemService(DownloadManager::class.java)
        val id = dm.enqueue(DownloadManager.Request(info.url.toUri())
            .setTitle("DashRide ${info.name}")
            .setDescription("Descargando actualización")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationUri(Uri.fromFile(dest)))

        Toast.makeText(ctx, "Descargando DashRide ${info.name}…", Toast.LENGTH_SHORT).show()
        // Al terminar, instala solo ese ID (evita colisiones si se descargó otra cosa a la vez).
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // The broadcast fires for every finished download. This ignores any ID that is not
                // ours.
                if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return
                // runCatching covers the case where the receiver is already unregistered.
                runCatching { app.unregisterReceiver(this) }
                val status = dm.query(DownloadManager.Query().setFilterById(id)).use {
                    it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                        DownloadManager.STATUS_SUCCESSFUL
                }
                // Installs only if the download succeeded, the file exists, and the package name
                // and signer match.
                if (status && dest.exists() && matchesInstalledApp(app, dest)) install(app, dest)
                else Toast.makeText(app, "No se pudo descargar la actualización", Toast.LENGTH_LONG).show()
            }
        }
        // Exported because DownloadManager sends this broadcast from outside the app.
        ContextCompat.registerReceiver(app, receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
    }

    /** Comprueba que el APK descargado es este mismo paquete y está firmado con el mismo certificado. */
    private fun matchesInstalledApp(ctx: Context, file: File): Boolean {
        return try {
            val pm = ctx.packageManager
            @Suppress("DEPRECATION")
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                else PackageManager.GET_SIGNATURES
            val archive = pm.getPackageArchiveInfo(file.path, flags) ?: return false
            if (archive.packageName != ctx.packageName) return false
            val installed = pm.getPackageInfo(ctx.packageName, flags)
            val downloaded = signatures(archive).toSet()
            val current = signatures(installed).toSet()
            // An empty set is rejected so an unreadable signature never counts as a match.
            downloaded.isNotEmpty() && downloaded == current
        } catch (e: Exception) {
            false
        }
    }

    /** The signing certificates a package carries (the signer history's current ones on P and up). */
    @Suppress("DEPRECATION")
    private fun signatures(info: PackageInfo): List<Signature> =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners
        else info.signatures)?.toList().orEmpty()

    private fun install(ctx: Context, file: File) {
        // The authority must match the FileProvider declared for this package, or this call
        // throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        ctx.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
