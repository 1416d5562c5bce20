package app.bike

import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import kotlin.jvm.internal.Lambda

/**
 * Plays one Android Auto audio channel (4 music, 5 voice, 6 system): PCM chunks are taken from the
 * queue and written to an AudioTrack kept in volumeLevels. An empty chunk means the phone stopped
 * the stream, the session's sentinel ends the loop. The routed output is noted for the session's
 * audio summary, and a chunk that finds the track starved is counted in touchCounters.
 */
class AudioStreamTask(
    val session: AndroidAutoSession,
    val channel: Int,
    val queue: LinkedBlockingQueue<ByteArray?>,
    val kind: Int,
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        val track = runCatching { AndroidAutoSession.createAudioTrack(channel) }.getOrNull() ?: return
        session.volumeLevels[channel] = track
        try {
            runCatching { session.findOutputDevice()?.let { track.setPreferredDevice(it) } }
            while (true) {
                val chunk = queue.take()
                if (chunk == null || chunk === session.sentinel) break
                if (chunk.isEmpty()) {
                    runCatching { track.pause(); track.flush() }
                    continue
                }
                if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                    track.play()
                    track.routedDevice?.let { session.lastAudioRoute = it.productName.toString() }
                } else if (queue.isEmpty()) {
                    session.touchCounters[channel] = (session.touchCounters[channel] ?: 0) + 1
                }
                track.write(chunk, 0, chunk.size)
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            session.volumeLevels.remove(channel, track)
            runCatching { track.stop() }
            track.release()
        }
    }
}
