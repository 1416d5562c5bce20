/*
 * Mirrors the device screen into an H.264 encoder. start configures a 1280×720 encoder and sets up
 * a MirrorRenderer on its input surface, waiting until the renderer is ready. It then points a
 * MediaProjection virtual display at the renderer's own input surface and starts a daemon thread
 * named mirror-encoder with the encoder. stop undoes these steps, ends the projection and the
 * BikeConnection, and reports to onStopped. requestSyncFrame has no effect before start, since the
 * codec field is null until then.
 */
package app.bike;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import app.download.LicenseRemote;
import app.lambdas.IndexedRunnable;
import app.lambdas.IndexedTask;
import app.sidesheet.MapUtils;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CountDownLatch;
import kotlin.ResultKt;
import kotlin.concurrent.ThreadsKt;

public final class ScreenMirror {

    public final MediaProjection projection;

    public final Context context;
    public final int densityDpi;

    public final Handler mainHandler;

    public byte[] codecConfig;

    public MediaCodec codec;

    public DisplayChangeListener displayListener;

    public MirrorRenderer inputRenderer;

    public Pair<Integer, Integer> encodedSize;

    public VirtualDisplay virtualDisplay;
    /**
     * Volatile, so a write made by stop is seen by threads other than the caller.
     */
    public volatile boolean running;

    /**
     * Where the encoded H.264 goes (bytes, offset, length of one chunk), and what runs once the
     * mirror stopped. Without a sink the chunks go to the other engine's dash connection.
     */
    public final Function3<byte[], Integer, Integer, Unit> sink;
    public final Function0<Unit> onStopped;

    public ScreenMirror(Context context, MediaProjection projection, int densityDpi) {
        this(context, projection, densityDpi, null, null);
    }

    public ScreenMirror(Context context, MediaProjection projection, int densityDpi,
            Function3<byte[], Integer, Integer, Unit> sink, Function0<Unit> onStopped) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.projection = projection;
        this.densityDpi = densityDpi;
        // Display change events are delivered on the main looper through this handler.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.sink = sink;
        this.onStopped = onStopped;
    }

    // Scales the real display so its longer side becomes 1280 px, keeping both sides even.
    public final Pair<Integer, Integer> computeSize() {
        DisplayManager displayManager = this.context.getSystemService(DisplayManager.class);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayManager.getDisplay(0).getRealMetrics(displayMetrics);
        // Example: a 1080 × 1920 display gives a factor of 2/3 and a size of 720 × 1280. Dividing
        // by 2 and then multiplying floors any odd result to the even number below.
        float factor = 1280.0f / Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int width = (int) (displayMetrics.widthPixels * factor) / 2 * 2;
        int height = (int) (displayMetrics.heightPixels * factor) / 2 * 2;
        return new Pair<>(Integer.valueOf(width), Integer.valueOf(height));
    }

    public final void requestKeyFrame() {
        requestSyncFrame();
    }

    /**
     * Asks the encoder for a sync frame as soon as possible. Without a codec it does nothing, and
     * any failure is dropped.
     */
    public final void requestSyncFrame() {
        try {
            MediaCodec mediaCodec = this.codec;
            if (mediaCodec != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("request-sync", 0);
                mediaCodec.setParameters(bundle);
            }
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }

    public final void start() {
        try {
            // The encoder always works at 1280 × 720 whatever the display's shape; the renderer
            // bridges the computed display size to this frame size.
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
            format.setInteger("color-format", 2130708361);
            // Sets 2 Mbit/s at 30 frames per second, with a sync frame every second.
            format.setInteger("bitrate", 2000000);
            format.setInteger("frame-rate", 30);
            format.setInteger("i-frame-interval", 1);
            format.setInteger("profile", 1);
            format.setInteger("level", 512);
            // With surface input, the last frame is repeated if no new one arrives within 100 000
            // µs, so a still screen keeps producing output.
            format.setLong("repeat-previous-frame-after", 100000L);
            MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
            Intrinsics.checkNotNullExpressionValue(encoder, "createEncoderByType(...)");
            encoder.configure(format, null, null, 1);
            Surface encoderSurface = encoder.createInputSurface();
            Intrinsics.checkNotNullExpressionValue(encoderSurface, "createInputSurface(...)");
            encoder.start();
            // The codec is stored before the rest of the setup, so if a later step throws, stop
            // still finds it and releases it.
            this.codec = encoder;
            Pair<Integer, Integer> size = computeSize();
            this.encodedSize = size;
            int width = size.getFirst().intValue();
            int height = size.getSecond().intValue();
            MirrorRenderer mirrorRenderer = new MirrorRenderer(encoderSurface, 1280, 720, null, 0);
            CountDownLatch countDownLatch = new CountDownLatch(1);
            mirrorRenderer.handler.post(new RendererSetup(mirrorRenderer, width, height, countDownLatch));
            // Blocks until the latch handed to RendererSetup, posted on the renderer's handler,
            // counts down. The renderer's inputSurface is read right after, and a null surface
            // throws.
            countDownLatch.await();
            this.inputRenderer = mirrorRenderer;
            // The projection callback is registered before createVirtualDisplay, which recent
            // Android versions require.
            this.projection.registerCallback(new ProjectionStopCallback(this), new Handler(Looper.getMainLooper()));
            MediaProjection mediaProjection = this.projection;
            int dpi = this.densityDpi;
            Surface surface = mirrorRenderer.inputSurface;
            if (surface == null) {
                Intrinsics.throwUninitializedPropertyAccessException("input");
                throw null;
            }
            // The virtual display uses the computed size and the given density, and draws into the
            // renderer's surface rather than the encoder's.
            this.virtualDisplay = mediaProjection.createVirtualDisplay("dashride-mirror", width, height, dpi, 16, surface, null, null);
            DisplayManager displayManager = this.context.getSystemService(DisplayManager.class);
            DisplayChangeListener displayChangeListener = new DisplayChangeListener(this);
            displayManager.registerDisplayListener(displayChangeListener, this.mainHandler);
            this.displayListener = displayChangeListener;
            this.running = true;
            // running becomes true only after every earlier step has succeeded.
            ThreadsKt.thread(true, true, null, "mirror-encoder", -1, new IndexedTask(this, 10, encoder));
        } catch (Throwable e) {
            // Any failure, checked or not, reaches the caller unchanged.
            throw sneakyThrow(e);
        }
    }

    public final void stop() {
        // Teardown runs after a full start, or after a failed start once the codec was stored. A
        // second call finds both cleared and skips it.
        if (this.running || this.codec != null) {
            this.running = false;
            DisplayChangeListener displayChangeListener = this.displayListener;
            if (displayChangeListener != null) {
                try {
                    this.context.getSystemService(DisplayManager.class).unregisterDisplayListener(displayChangeListener);
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
            }
            this.displayListener = null;
            // Each release has its own try, so one failure does not stop the later steps. The
            // virtual display goes first, so no frames are drawn into the renderer or the encoder
            // while they close.
            try {
                VirtualDisplay virtualDisplay = this.virtualDisplay;
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            try {
                MirrorRenderer mirrorRenderer = this.inputRenderer;
                if (mirrorRenderer != null) {
                    // The renderer's cleanup is posted to its handler thread, not run here.
                    mirrorRenderer.handler.post(new IndexedRunnable(19, mirrorRenderer));
                }
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            this.inputRenderer = null;
            try {
                MediaCodec mediaCodec = this.codec;
                if (mediaCodec != null) {
                    mediaCodec.stop();
                }
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            try {
                MediaCodec mediaCodec = this.codec;
                if (mediaCodec != null) {
                    mediaCodec.release();
                }
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            try {
                this.projection.stop();
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            this.virtualDisplay = null;
            this.codec = null;
            LicenseRemote.logDebug("ScreenMirror", "detenido");
            // Ending the mirror also ends the BikeConnection.
            BikeConnection.INSTANCE.stopConnection();
        }
        // Told on every stop, also after a start that failed early; repeated calls are possible.
        Function0<Unit> stopped = this.onStopped;
        if (stopped != null) {
            stopped.invoke();
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
