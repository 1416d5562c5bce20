/*
 * Wraps a hardware H.264 encoder fed through an input Surface at a fixed size, 1.5 Mbit/s and 20
 * frames per second, with a key frame every second. The constructor configures and starts the
 * codec, then starts a daemon thread named map-h264 with this encoder. drawFrame scales each
 * bitmap onto the surface, and the codec takes that as its next input frame.
 */
package app.bike;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import app.lambdas.IndexedCallback;
import app.lambdas.IndexedThunk;
import kotlin.jvm.internal.Intrinsics;
import kotlin.concurrent.ThreadsKt;

public final class MapEncoder {
    public final int width;
    public final int height;
    public final MediaCodec codec;
    public volatile boolean running;
    public volatile int frameIndex;
    public volatile long lastFrameTime;
    public final IndexedCallback frameSink;
    public final Rect bounds;
    public final Surface inputSurface;
    public byte[] pendingBuffer;

    public MapEncoder(int width, int height, IndexedCallback frameSink) {
        try {
            this.width = width;
            this.height = height;
            this.frameSink = frameSink;
            MediaCodec mediaCodec = MediaCodec.createEncoderByType("video/avc");
            Intrinsics.checkNotNullExpressionValue(mediaCodec, "createEncoderByType(...)");
            this.codec = mediaCodec;
            this.running = true;
            this.bounds = new Rect(0, 0, width, height);
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setInteger("color-format", 2130708361);
            format.setInteger("bitrate", 1500000);
            format.setInteger("frame-rate", 20);
            format.setInteger("i-frame-interval", 1);
            format.setInteger("profile", 1);
            format.setInteger("level", MediaCodecInfo.CodecProfileLevel.AVCLevel32);
            // createInputSurface must come after configure and before start, the order MediaCodec
            // requires.
            mediaCodec.configure(format, null, null, 1);
            Surface surface = mediaCodec.createInputSurface();
            Intrinsics.checkNotNullExpressionValue(surface, "createInputSurface(...)");
            this.inputSurface = surface;
            mediaCodec.start();
            // Any failure while setting up the codec escapes unchecked through sneakyThrow.
            ThreadsKt.thread(true, true, null, "map-h264", -1, new IndexedThunk(11, this));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void drawFrame(Bitmap bitmap) {
        Canvas canvas;
        if (!this.running) {
            return;
        }
        try {
            // Prefers a hardware-accelerated canvas and falls back to a software one if locking it
            // throws.
            canvas = this.inputSurface.lockHardwareCanvas();
        } catch (Exception e) {
            canvas = this.inputSurface.lockCanvas(null);
        }
        try {
            // A null source rect with bounds as the destination scales the whole bitmap to the
            // encoder size.
            canvas.drawBitmap(bitmap, (Rect) null, this.bounds, (Paint) null);
        } finally {
            // Posting in finally releases the surface lock even if drawing throws.
            this.inputSurface.unlockCanvasAndPost(canvas);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
