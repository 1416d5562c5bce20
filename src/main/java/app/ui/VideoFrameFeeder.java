/*
 * Feeds each received video chunk into the H.264 decoder of a RemoteControlActivity. Nothing is
 * queued until a chunk containing a sequence parameter set has been seen, which is recorded in the
 * shared configSeen flag. Later chunks go straight to the decoder with a timestamp measured from
 * startedAt. Chunks that arrive after running is cleared are ignored.
 */
package app.ui;

import android.media.MediaCodec;
import android.os.SystemClock;
import android.util.Log;

import com.fenvanor.dashride.ui.RemoteControlActivity;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class VideoFrameFeeder extends Lambda implements Function1 {
    public final RemoteControlActivity remoteControlActivity;
    public final Ref.BooleanRef configSeen;
    public final MediaCodec codec;
    public final long startedAt;

    public VideoFrameFeeder(RemoteControlActivity remoteControlActivity, Ref.BooleanRef configSeen, MediaCodec mediaCodec, long startedAt) {
        super(1);
        this.remoteControlActivity = remoteControlActivity;
        this.configSeen = configSeen;
        this.codec = mediaCodec;
        this.startedAt = startedAt;
    }

    @Override
    public final Object invoke(Object obj) {
        byte[] bArr = (byte[]) obj;
        Intrinsics.checkNotNullParameter(bArr, "data");
        if (this.remoteControlActivity.running) {
            if (!this.configSeen.element) {
                // Drop frames until a start code followed by an SPS NAL unit (type 7) arrives
                int offset = 0;
                // A 4-byte start code such as 00 00 00 01 67 at offset 0 leaves nalStart at 4, and
                // a 3-byte one such as 00 00 01 67 moves it to 3. Since 0x67 & 0x1f is 7, either
                // chunk is accepted. Scanning stops, and the chunk is dropped, once offset + 4
                // reaches the length.
                while (true) {
                    int nalStart = offset + 4;
                    if (nalStart >= bArr.length) {
                        return Unit.INSTANCE;
                    }
                    if (bArr[offset] == 0 && bArr[offset + 1] == 0) {
                        byte b = bArr[offset + 2];
                        if (b == 1) {
                            nalStart = offset + 3;
                        } else if (b != 0 || bArr[offset + 3] != 1) {
                            nalStart = -1;
                        }
                        if (1 <= nalStart && nalStart < bArr.length && (bArr[nalStart] & 0x1f) == 7) {
                            this.configSeen.element = true;
                            break;
                        }
                    }
                    offset++;
                }
            }
            MediaCodec mediaCodec = this.codec;
            long j = this.startedAt;
            try {
                // Waits up to 20000 microseconds for a free input buffer; a negative index means
                // none came free, and the chunk is dropped.
                int dequeueInputBuffer = mediaCodec.dequeueInputBuffer(20000L);
                if (dequeueInputBuffer >= 0) {
                    ByteBuffer inputBuffer = mediaCodec.getInputBuffer(dequeueInputBuffer);
                    if (inputBuffer != null) {
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(bArr);
                    }
                    // elapsedRealtime is in milliseconds while presentation times are in
                    // microseconds, hence the factor of 1000.
                    mediaCodec.queueInputBuffer(dequeueInputBuffer, 0, bArr.length, (SystemClock.elapsedRealtime() - j) * 1000, 0);
                }
            } catch (Throwable th) {
                ResultKt.createFailure(th);
                // Any failure, including a chunk larger than the buffer's capacity, is logged and
                // the chunk skipped; later chunks are still fed.
                Log.e("VideoFrameFeeder", "Failed to queue video data into decoder", th);
            }
        }
        return Unit.INSTANCE;
    }
}
