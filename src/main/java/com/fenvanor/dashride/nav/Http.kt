package com.fenvanor.dashride.nav

import android.net.Network
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readBytes
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** HTTP mínimo sin dependencias: GET de bytes, síncrono o desde corutinas. */
internal object Http {

    // User-Agent de todas las peticiones HTTP del app.
    const val USER_AGENT = "DashRide/1.0 (motorcycle dashboard companion app)"

    /**
     * Red por la que pasan todas las peticiones, si está fijada; si no, se usa la red por defecto.
     */
    @Volatile var internet: Network? = null

    /** Conexión sin leer, con timeouts, User-Agent e idioma comunes al GET síncrono y al cancelable. */
    private fun open(url: String, timeoutMs: Int): HttpURLConnection =
        (URL(url).let { u -> internet?.openConnection(u) ?: u.openConnection() } as HttpURLConnection).apply {
            // Applies separately to connecting and to each read, not to the whole request.
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept-Language", "es")
        }

    private fun read(conn: HttpURLConnection, url: String): ByteArray {
        val code = conn.responseCode
        // Any non-2xx status throws before the body is read.
        if (code !in 200..299) throw IOException("HTTP ${conn.responseCode} en $url")
        return conn.inputStream.use { it.readBytes() }
    }

    @Throws(IOException::class)
    fun get(url: String, timeoutMs: Int = 10_000): ByteArray {
        val conn = open(url, timeoutMs)
        try {
            return read(conn, url)
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            conn.disconnect()
        }
    }

    /**
     * Como [get], pero cancelable: si la corutina se cancela mientras el GET espera la conexión o los bytes,
     * se cierra la conexión en vez de esperar a que el socket se resuelva.
     */
    suspend fun getAwait(url: String, timeoutMs: Int = 8_000): ByteArray =
        withContext(Dispatchers.IO) {
            val conn = open(url, timeoutMs)
            // Al completarse el Job (p. ej. al cancelar) se cierra la conexión, lo que desbloquea el read.
            val unhook = coroutineContext[Job]?.invokeOnCompletion { runCatching { conn.disconnect() } }
            try {
                // A cancellation that lands after the bytes arrive still throws instead of
                // returning.
                read(conn, url).also { coroutineContext.ensureActive() }
            } finally {
                // Removed first so the handler does not outlive this call.
                unhook?.dispose()
                conn.disconnect()
            }
        }
}
