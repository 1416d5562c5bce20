package app.bike

import android.media.MediaCodec
import kotlin.jvm.internal.Lambda

/**
 * Android Auto session jobs on their own thread, by kind: 0 renders the decoded video onto the
 * session's surface while the session runs; 1 shuts the session down (socket, decoder, audio).
 */
class CodecDrainTask(val session: AndroidAutoSession, val kind: Int) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                val info = MediaCodec.BufferInfo()
                while (session.running) {
                    val codec = session.decoder ?: break
                    val index = try {
                        codec.dequeueOutputBuffer(info, 10000L)
                    } catch (e: IllegalStateException) {
                        break
                    }
                    // render = true sends the frame to the surface the decoder was configured with.
                    if (index >= 0) runCatching { codec.releaseOutputBuffer(index, true) }
                }
            }
            else -> session.shutdown()
        }
    }
}
