/*
 * Keeps one TCP connection to the dashboard and multiplexes everything over it: callers write
 * commands, notifications and video or map frames through a shared write lock, while a daemon
 * reader thread parses incoming bytes and records acks and the map progress counter under ackLock.
 * command() is the request/reply path: it clears lastAck, writes, then waits on ackLock until the
 * reader stores a new ack, the link dies or the timeout passes. sendImage() uses the same monitor
 * to hold back frames until the counter in frameHandled catches up. connect() must run before any
 * write, and close() tears everything down once, wakes all waiters and fires onClosed.
 */
package com.fenvanor.dashride.link

import android.net.Network
import android.util.Log
import com.fenvanor.dashride.protocol.Frames
import com.fenvanor.dashride.protocol.VehicleData
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * Conexión TCP con el tablero. Un lector consume todo lo que la moto manda de
 * vuelta y deja cada acuse en [lastAck]; [command] los espera con timeout.
 */
class BikeLink(private val host: String, private val port: Int) {

    private var socket: Socket? = null
    private var out: OutputStream? = null
    /**
     * Serializes whole writes so frames from command, notification and stream callers never
     * interleave on the socket.
     */
    private val writeLock = ReentrantLock()
    /**
     * Held across both the write and the wait, so a second caller cannot clear lastAck while the
     * first is still waiting.
     */
    private val commandLock = ReentrantLock()   // un comando a la vez
    /**
     * Monitor guarding lastAck, frameHandled and nextFrameId; the reader notifies it on every
     * parsed frame and close() notifies it so waiters recheck alive.
     */
    private val ackLock = Object()
    /**
     * Only the reader sets it to a frame; command() resets it to null before each write.
     */
    private var lastAck: Frames.Frame? = null

    // Contador que envía la moto en 0xA0: cuántos frames de mapa terminó de
    // procesar.
    private var frameHandled = -1
    /**
     * Id for the next map JPEG, compared with frameHandled to limit how many frames are
     * outstanding.
     */
    private var nextFrameId = 0

    // Frames de video del espejo: numeración propia.
    private var mirrorFrameId = 0

    /**
     * These defaults stand until queryScreen() gets a reply with both dimensions positive.
     */
    var screenWidth = 800; private set
    var screenHeight = 352; private set

    /**
     * Volatile because the reader loop and waiting callers read it on threads other than the one
     * that calls close().
     */
    @Volatile var alive = false; private set
    /**
     * Runs once per close, on whichever thread closed the link, including the reader thread when
     * the socket ends.
     */
    var onClosed: (() -> Unit)? = null

    /** @param network red por la que conectar, o null para la predeterminada. */
    fun connect(network: Network?) {
        // The given Network's socket factory binds the socket to that network; TCP_NODELAY keeps
        // small command frames from being held back by Nagle's algorithm.
        val s = (network?.socketFactory?.createSocket() ?: Socket()).apply { tcpNoDelay = true }
        // Blocks up to 5000 ms; a failure throws before any field is set, so alive stays false.
        s.connect(InetSocketAddress(host, port), 5000)
        socket = s
        out = s.getOutputStream()
        alive = true
        // The reader gets the socket instance directly, so it does not depend on the socket field
        // that close() clears.
        thread(isDaemon = true, name = "bike-reader") { readLoop(s) }
    }

    private fun readLoop(s: Socket) {
        val parser = Frames.Parser()
        val buf = ByteArray(4096)
        try {
            val stream = s.getInputStream()
            // Stops when close() clears alive, on end of stream (read returns -1), or on an
            // IOException such as the one read throws once close() shuts the socket.
            while (alive) {
                val n = stream.read(buf)
                if (n < 0) break
                // Only the first n bytes of buf are new data; each frame the parser returns is
                // dispatched in order.
                for (f in parser.feed(buf, n)) handle(f)
            }
        } catch (e: IOException) {
            Log.d(TAG, "lector terminado: ${e.message}")
        }
        // Every exit path ends here, so a dropped connection marks the link dead and fires
        // onClosed.
        close()
    }

    private fun handle(f: Frames.Frame) {
        synchronized(ackLock) {
            when {
                // A navigation-mode frame whose first payload byte is 0 carries the map counter in
                // the next four bytes, little-endian: bytes 00 05 00 00 00 give frameHandled = 5.
                f.cmd == Frames.CMD_NAV_MODE && f.payload.size >= 5 && f.payload[0].toInt() == 0x00 ->
                    frameHandled = ByteBuffer.wrap(f.payload, 1, 4)
                        .order(ByteOrder.LITTLE_ENDIAN).int

                // Only these three kinds count as a reply to command(); any other frame is ignored
                // apart from the wake-up below.
                f.cmd == Frames.CMD_ACK_OK || f.cmd == Frames.CMD_ACK_OK2 || f.cmd == Frames.CMD_ERROR -> lastAck = f
            }
            // Waking on every frame lets both command() and sendImage() recheck their conditions.
            ackLock.notifyAll()
        }
    }

    private fun write(bytes: ByteArray) {
        // Throws once close() has cleared out, so writes after a disconnect fail with an
        // IOException.
        val o = out ?: throw IOException("sin conexión")
        writeLock.withLock { o.write(bytes); o.flush() }
    }

    /**
     * Manda un comando y devuelve su acuse (0x32/0x33/0x34) o null si no llegó
     * en [timeoutMs].
     */
    fun command(cmd: Int, payload: ByteArray = byteArrayOf(), timeoutMs: Long = 1500): Frames.Frame? {
        commandLock.withLock {
            // Cleared before writing so an ack stored before this call is not returned as its
            // reply.
            synchronized(ackLock) { lastAck = null }
            write(Frames.command(cmd, payload))
            val deadline = System.currentTimeMillis() + timeoutMs
            synchronized(ackLock) {
                // The loop absorbs spurious wake-ups and recomputes the remaining time; close()
                // ends the wait early because alive turns false.
                while (lastAck == null && alive) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) break
                    ackLock.wait(left)
                }
                // Null means timeout or a closed link; an error frame is returned like any other
                // ack, so callers must check its cmd.
                return lastAck
            }
        }
    }

    fun notifyPosted(pkg: String, title: String, text: String) =
        write(Frames.command(Frames.CMD_NOTIFY_POSTED, Frames.notification(pkg, title, text)))

    fun notifyRemoved(pkg: String, title: String, text: String) =
        write(Frames.command(Frames.CMD_NOTIFY_REMOVED, Frames.notification(pkg, title, text)))

    fun queryScreen() {
        // A missing reply leaves the current size unchanged.
        val ack = command(Frames.CMD_SCREEN_SIZE, byteArrayOf(0x01, 0x00, 0x01)) ?: return
        val p = ack.payload
        if (p.size >= 8) {
            // Bytes 4-5 and 6-7 are big-endian: 03 20 gives 800 and 01 60 gives 352.
            val w = (p[4].toInt() and 0xFF shl 8) or (p[5].toInt() and 0xFF)
            val h = (p[6].toInt() and 0xFF shl 8) or (p[7].toInt() and 0xFF)
            // A zero dimension in the reply is ignored so the defaults or previous values stay.
            if (w > 0 && h > 0) { screenWidth = w; screenHeight = h }
        }
    }

    /** Datos del vehículo o null si no contestó. */
    fun readVehicle(): VehicleData? = command(Frames.CMD_REALDATA, byteArrayOf(0x01), 2000)?.payload?.let(VehicleData::parse)

    /** Datos del tablero (modelo, hardware, MCU, firmware) o null si no contestó. */
    fun readDeviceInfo(): Map<String, Int>? {
        val ack = command(Frames.CMD_DEVICE_INFO, byteArrayOf(0x00), 2500) ?: return null
        val p = ack.payload ?: return null
        // The reply must start with the 0xFC marker; anything else yields null rather than an
        // empty map.
        if (p.isEmpty() || p[0] != 0xFC.toByte()) return null
        val names = mapOf(1 to "Modelo", 2 to "Hardware", 3 to "MCU", 4 to "Firmware")
        val out = LinkedHashMap<String, Int>()
        var i = 1
        // The rest is tag, length, value entries with big-endian values: 02 02 01 0A maps Hardware
        // to 266 (0x010A).
        while (i + 2 <= p.size) {
            val tlv = p[i].toInt() and 0xFF
            val len = p[i + 1].toInt() and 0xFF
            // A truncated last entry ends parsing, keeping the entries already decoded.
            if (i + 2 + len > p.size) break
            var v = 0
            for (k in 0 until len) v = (v shl 8) or (p[i + 2 + k].toInt() and 0xFF)
            // Tags outside 1 to 4 are skipped, but their length is still consumed.
            names[tlv]?.let { out[it] = v }
            i += 2 + len
        }
        // LinkedHashMap keeps the order in which the tags arrived.
        return out
    }

    // --- espejo de pantalla ---
    fun startMirrorMode(): Boolean {
        // Refreshes screenWidth and screenHeight before switching mode, at the cost of one more
        // round trip of up to 1500 ms.
        queryScreen()                      // resolución real de la pantalla
        // Mirror frames are numbered from 0 in each session, independently of the map ids.
        mirrorFrameId = 0
        // True for any reply in time, error frames included.
        return command(Frames.CMD_NAV_MODE, byteArrayOf(Frames.NAV_MODE_MIRROR.toByte())) != null
    }

    fun stopMirrorMode() {
        // Exit first, then back to the simple view; each step waits up to 1500 ms for its own ack
        // and the results are ignored.
        command(Frames.CMD_NAV_MODE, byteArrayOf(Frames.NAV_MODE_MIRROR_EXIT.toByte()))
        command(Frames.CMD_NAV_MODE, byteArrayOf(Frames.NAV_MODE_SIMPLE.toByte()))
    }

    /**
     * Written directly with no flow control, unlike sendImage; the post-increment gives ids 0, 1,
     * 2 and so on.
     */
    fun sendH264(data: ByteArray, width: Int, height: Int) =
        write(Frames.stream(data, mirrorFrameId++, 2, width, height))

    // --- mapa (JPEG) ---
    fun startMapMode() {
        // Reset under ackLock so the reader and sendImage never see the old counter mixed with new
        // ids.
        synchronized(ackLock) { frameHandled = -1; nextFrameId = 0 }
        command(Frames.CMD_NAV_MODE, byteArrayOf(Frames.NAV_MODE_MAP.toByte()))
    }

    fun stopMapMode() {
        command(Frames.CMD_NAV_MODE, byteArrayOf(Frames.NAV_MODE_EXIT.toByte()))
        command(Frames.CMD_NAV_MODE, byteArrayOf(Frames.NAV_MODE_SIMPLE.toByte()))
    }

    /**
     * Envía un JPEG del mapa esperando (hasta [timeoutMs]) a que la moto no
     * tenga más de 3 frames anteriores sin procesar.
     */
    fun sendImage(jpeg: ByteArray, timeoutMs: Long = 3000) {
        // With frameHandled at -1, ids 0 to 2 go straight out and id 3 waits (3 - (-1) = 4 > 3)
        // until the reader reports frame 0 as handled.
        val id = synchronized(ackLock) {
            val mine = nextFrameId
            val deadline = System.currentTimeMillis() + timeoutMs
            while (mine - frameHandled > 3 && alive) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                ackLock.wait(left)
            }
            // The id is claimed even after a timeout, so the frame is sent anyway; incrementing
            // inside the lock gives concurrent senders distinct ids.
            nextFrameId++
            mine
        }
        // Written outside ackLock so a slow socket write never blocks the reader from handling
        // frames.
        write(Frames.stream(jpeg, id))
    }

    fun close() {
        // The guard makes close() run once: the reader's own call after an outside close finds
        // alive false and socket null and returns.
        synchronized(this) {
            if (!alive && socket == null) return
            alive = false
            runCatching { socket?.close() }
            socket = null; out = null
        }
        // Wakes command() and sendImage() waiters so they see alive false instead of waiting out
        // their timeouts.
        synchronized(ackLock) { ackLock.notifyAll() }
        // Invoked outside both locks, so the callback can call back into this object without
        // holding them.
        onClosed?.invoke()
    }

    companion object { private const val TAG = "BikeLink" }
}
