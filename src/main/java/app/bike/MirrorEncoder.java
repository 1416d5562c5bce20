package app.bike;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import app.ui.BackgroundTask;
import I1.q_2;

import java.io.IOException;

public final class MirrorEncoder {
    public final int width;
    public final int height;
    public final MediaCodec codec;
    public final q_2 frameSink;
    public volatile boolean running;
    public byte[] pendingBuffer;
    public final Surface inputSurface;

    /**
     * Input arrives through inputSurface. The codec is started and the background task begun
     * before the constructor returns.
     */
    public MirrorEncoder(int width, int height, int bitrate, int frameRate, q_2 frameSink) throws IOException {
        this.width = width;
        this.height = height;
        this.frameSink = frameSink;
        MediaCodec mediaCodec = MediaCodec.createEncoderByType("video/avc");
        J1.k_2.d(mediaCodec, "createEncoderByType(...)");
        this.codec = mediaCodec;
        this.running = true;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger("color-format", 2130708361);
        format.setInteger("bitrate", bitrate);
        format.setInteger("frame-rate", frameRate);
        // A keyframe every second.
        format.setInteger("i-frame-interval", 1);
        format.setInteger("profile", 1);
        format.setInteger("level", MediaCodecInfo.CodecProfileLevel.AVCLevel32);
        // After 100 ms with no new surface frame, the encoder repeats the last one.
        format.setLong("repeat-previous-frame-after", 100000L);
        // This key is set only on API 29 and later.
        if (Build.VERSION.SDK_INT >= 29) {
            format.setFloat("max-fps-to-encoder", frameRate);
        }
        mediaCodec.configure(format, null, null, 1);
        // The input surface must be created after configure and before start.
        Surface surface = mediaCodec.createInputSurface();
        J1.k_2.d(surface, "createInputSurface(...)");
        this.inputSurface = surface;
        mediaCodec.start();
        d2.b_2.B(true, "external-mirror", new BackgroundTask(10, this), 21);
    }

    public final void stop() {
        // Cleared before the codec is stopped. Each release step is caught separately, so a failed
        // stop still releases the codec and the surface.
        this.running = false;
        try {
            this.codec.stop();
        } catch (Throwable th) {
            d1.b_2.n(th);
        }
        try {
            this.codec.release();
        } catch (Throwable th2) {
            d1.b_2.n(th2);
        }
        try {
            this.inputSurface.release();
        } catch (Throwable th3) {
            d1.b_2.n(th3);
        }
    }
}
