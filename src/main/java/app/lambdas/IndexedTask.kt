/*
 * Runs one job per instance on the calling thread, chosen by kind, with target and arg cast to
 * what that kind needs. Kinds 0, 4, 7 and the default are loops. Each runs until a flag on its
 * target turns false, or until an I/O or codec error or an interrupt ends it. Kind 4 posts
 * IndexedRunnable2 frames and kind 5 posts the IndexedRunnable teardown, both to the renderer's
 * handler. Kinds 5 and 6 end with MirrorEncoder.stop() followed by
 * BikeConnection.stopConnection().
 */
package app.lambdas

import android.media.MediaCodec
import android.net.Network
import android.util.Log
import app.bike.BikeConnection
import app.bike.BikeConnection2
import app.bike.DashboardRenderer
import app.bike.MirrorEncoder
import app.bike.MirrorRenderer
import app.bike.ScreenMirror
import app.dashride.util.FrameParser
import app.pairing.BikeDevice
import com.fenvanor.dashride.ui.RemoteControlActivity
import app.download.CrashReporter
import app.download.LicenseRemote
import java.io.IOException
import java.net.Socket
import kotlin.jvm.internal.Lambda

/**
 * The bike-connection and mirroring jobs that R8 had merged into app.ui.BackgroundTask2, chosen by
 * kind: 0 drains the remote-control screen's video decoder onto its surface, 3 joins the bike's
 * network, 4 draws the data bar, 5 and 6 stop the external mirror, 7 reads the dash socket, any
 * other kind drains the screen mirror's encoder.
 */
class IndexedTask(val target: Any?, val kind: Int, val arg: Any?) :
    Lambda<Unit>(0), () -> Unit {

    /**
     * Builds kind 6 with no callback, so invoke() only stops the encoder and the connection.
     */
    constructor(encoder: MirrorEncoder) : this(encoder, 6, null)

    override fun invoke(): Unit = when (kind) {
        0 -> {
            val info = MediaCodec.BufferInfo()
            while ((target as RemoteControlActivity).running) {
                // Each call waits at most 50000 µs (50 ms), so the loop soon notices running
                // turning false. Any exception from the decoder, such as when it has been stopped,
                // ends the loop.
                val outIndex = try {
                    (arg as MediaCodec).dequeueOutputBuffer(info, 50000)
                } catch (e: Exception) {
                    break
                }
                // Negative results are time-outs or status codes and are skipped. Each real buffer
                // is released with render set to true, so it is shown on the decoder's surface; a
                // failed release is ignored.
                if (outIndex >= 0) {
                    runCatching {
                        (arg as MediaCodec).releaseOutputBuffer(outIndex, true)
                    }
                }
            }
            Unit
        }
        3 -> {
            BikeConnection.connect(target as BikeDevice, arg as Network)
            Unit
        }
        4 -> {
            val renderer = target as MirrorRenderer
            // The loop ends once pendingStart turns false or BikeConnection.mirrorRenderer points
            // to a different renderer, so a replaced renderer's loop stops at its next check.
            while (BikeConnection.pendingStart && BikeConnection.mirrorRenderer === renderer) {
                runCatching {
                    // Vehicle data older than 15000 ms is passed to render as null; for example, a
                    // timestamp 20 s old gives null.
                    val vehicle = BikeConnection.state.value.vehicle?.let { vehicle ->
                        if (System.currentTimeMillis() - vehicle.timestamp < 15000) vehicle else null
                    }
                    val frame = (arg as DashboardRenderer).render(vehicle)
                    // A null frame posts nothing. Any error from reading state, rendering or
                    // posting is logged, and the loop goes on.
                    if (frame != null) renderer.handler.post(IndexedRunnable2(renderer, 19, frame)) else null
                }.onFailure { failure ->
                    CrashReporter.logLine('W', "Bike", "barra de datos — $failure")
                    Log.w("Bike", "barra de datos", failure)
                }
                // The sleep is outside runCatching, so an interrupt ends the job with an
                // exception. Otherwise about one bar is drawn per second.
                Thread.sleep(1000)
            }
            Unit
        }
        5 -> {
            val renderer = arg as MirrorRenderer?
            if (renderer != null) {
                runCatching {
                    // The renderer's teardown is posted to its own handler, so the EGL release
                    // runs on the thread that uses that context. A failed post is ignored and
                    // shutdown continues.
                    renderer.handler.post(IndexedRunnable(19, renderer))
                }
            }
            (target as MirrorEncoder?)?.stop()
            BikeConnection.INSTANCE.stopConnection()
            Unit
        }
        6 -> {
            val callback = arg as (() -> Any?)?
            if (callback != null) {
                runCatching {
                    callback()
                }
            }
            (target as MirrorEncoder).stop()
            BikeConnection.INSTANCE.stopConnection()
            Unit
        }
        7 -> {
            val conn = target as BikeConnection2
            val reader = FrameParser(12)
            reader.buffer = ByteArray(0)
            val buffer = ByteArray(4096)
            try {
                val input = (arg as Socket).getInputStream()
                while (conn.connected) {
                    // read blocks until bytes arrive, and -1 at end of stream ends the loop. The
                    // for loop hands on however many frames parse returns, including none.
                    val n = input.read(buffer)
                    if (n < 0) break
                    for (frame in reader.parse(n, buffer)) conn.onPacket(frame)
                }
            } catch (e: IOException) {
                LicenseRemote.logDebug("BikeLink", "lector terminado: " + e.message)
            }
            // disconnect() runs after the loop ends, whether through end of stream, a cleared
            // connected flag or a caught IOException.
            conn.disconnect()
            Unit
        }
        else -> {
            val encoder = target as ScreenMirror
            val codec = arg as MediaCodec
            val info = MediaCodec.BufferInfo()
            while (encoder.running) {
                val outIndex = try {
                    codec.dequeueOutputBuffer(info, 10000L)
                } catch (e: IllegalStateException) {
                    break
                }
                // A negative index carries no buffer, so the loop waits again without a release.
                if (outIndex < 0) continue
                val buf = try {
                    codec.getOutputBuffer(outIndex)
                } catch (e: IllegalStateException) {
                    break
                }
                if (buf != null && info.size > 0) {
                    val data = ByteArray(info.size)
                    buf.position(info.offset)
                    buf.get(data)
                    // Flag bit 2 marks setup data: it is stored in codecConfig and not sent. Bit 1
                    // marks a frame that is sent with that data in front; for example, 30 stored
                    // bytes and a 4000-byte frame give 4030 bytes. Other frames are sent alone.
                    if ((info.flags and 2) != 0) {
                        encoder.codecConfig = data
                    } else if ((info.flags and 1) != 0) {
                        runCatching {
                            val output = (encoder.codecConfig ?: ByteArray(0)) + data
                            val sink = encoder.sink
                            // A sink set on the mirror takes precedence. Otherwise the bytes go to
                            // the bike connection with a fixed 1280 by 720 size, and if neither
                            // exists the frame is dropped. Send errors are swallowed.
                            if (sink != null) sink(output, 0, output.size)
                            else app.bike.BikeConnection.connection?.sendFrame(1280, 720, output)
                        }
                    } else {
                        runCatching {
                            val sink = encoder.sink
                            if (sink != null) sink(data, 0, data.size)
                            else app.bike.BikeConnection.connection?.sendFrame(1280, 720, data)
                        }
                    }
                }
                // Every dequeued buffer is released, empty ones too, so the codec does not run out
                // of output buffers.
                runCatching {
                    codec.releaseOutputBuffer(outIndex, false)
                }
            }
            Unit
        }
    }
}
