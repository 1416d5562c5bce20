/*
 * Sets up a surface-input H.264 encoder with a size, bitrate and frame rate chosen by the caller,
 * and starts it together with a daemon thread named external-mirror. Unlike MapEncoder, it asks
 * the codec to repeat the previous frame when no new input arrives. On API 29 and later it also
 * limits the frame rate fed to the encoder. stop ends the session and releases the codec and
 * surface.
 */
package app.bike;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import app.lambdas.IndexedThunk;
import kotlin.jvm.functions.Function3;

import java.io.IOException;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.concurrent.ThreadsKt;

public final class MirrorEncoder {
    public final int width;
    public final int height;
    public final MediaCodec codec;
    public final Function3 frameSink;
    public volatile boolean running;
    public byte[] pendingBuffer;
    public final Surface inputSurface;

    public MirrorEncoder(int width, int height, int bitrate, int frameRate, Function3 frameSink) throws IOException {
        this.width = width;
        this.height = height;
        this.frameSink = frameSink;
        MediaCodec mediaCodec = MediaCodec.createEncoderByType("video/avc");
        Intrinsics.checkNotNullExpressionValue(mediaCodec, "createEncoderByType(...)");
        this.codec = mediaCodec;
        this.running = true;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger("color-format", 2130708361);
        format.setInteger("bitrate", bitrate);
        format.setInteger("frame-rate", frameRate);
        format.setInteger("i-frame-interval", 1);
        format.setInteger("profile", 1);
        format.setInteger("level", MediaCodecInfo.CodecProfileLevel.AVCLevel32);
        // The value is in microseconds: after 100000 µs (100 ms) with no new frame, the codec
        // repeats the last one, so output keeps flowing while the source is static.
        format.setLong("repeat-previous-frame-after", 100000L);
        if (Build.VERSION.SDK_INT >= 29) {
            // This key exists only from API 29, hence the version check.
            format.setFloat("max-fps-to-encoder", frameRate);
        }
        mediaCodec.configure(format, null, null, 1);
        Surface surface = mediaCodec.createInputSurface();
        Intrinsics.checkNotNullExpressionValue(surface, "createInputSurface(...)");
        this.inputSurface = surface;
        mediaCodec.start();
        ThreadsKt.thread(true, true, null, "external-mirror", -1, new IndexedThunk(10, this));
    }

    public final void stop() {
        // running is cleared before teardown starts.
        this.running = false;
        try {
            // Each step catches its own failure, so a failing stop still lets the codec and
            // surface releases run.
            this.codec.stop();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        try {
            this.codec.release();
        } catch (Throwable th2) {
            ResultKt.createFailure(th2);
        }
        try {
            this.inputSurface.release();
        } catch (Throwable th3) {
            ResultKt.createFailure(th3);
        }
    }
}
