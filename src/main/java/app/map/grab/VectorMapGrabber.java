/*
 * Renders a MapLibre map off screen and serves the latest frame as a Bitmap, while turning
 * position, bearing and speed into camera moves. The constructor builds a fixed-size RGBA
 * ImageReader whose callbacks run on a background handler thread, and posts start-up work to the
 * main thread. updateFrame copies the held Image into a reusable bitmap and publishes a cropped
 * copy. takeFrame returns that copy and asks for another. updateCamera computes a smoothed
 * auto-zoom offset and posts a camera task only when its rounded inputs differ from the stored
 * key.
 */
package app.map.grab;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.Buffer;
import java.util.List;

import app.download.LicenseRemote;
import app.geocoding.LatLng2;
import app.sidesheet.MapUtils;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.Pair;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import kotlin.ResultKt;

public final class VectorMapGrabber {
    public final Context appContext;
    public final Handler mainHandler;
    public final int width;
    public final int height;
    public final int density;
    public final boolean highResolution;
    public final ImageReader imageReader;
    public final HandlerThread handlerThread;
    public final Handler workHandler;
    public VirtualDisplay virtualDisplay;
    public Presentation presentation;
    public MapLibreMap mapLibreMap;
    public MapView mapView;
    public Style mapStyle;
    public volatile Bitmap latestFrame;
    public Image latestImage;
    public Bitmap scratchBitmap;
    public volatile boolean needsFrame;
    public List lastFeatures;
    public Pair renderer;
    public Boolean lastFlag;
    public final long startTime;
    public final Tree autoZoom;
    public volatile int pendingFrames;
    public volatile int pendingChecks;
    public volatile PointF anchor;
    public volatile boolean active;
    public volatile boolean running;
    /** Set once teardown began, so a map that becomes ready afterwards loads no style. */
    public volatile boolean released;
    public volatile long lastTimestamp;
    public volatile int rowStride;
    public volatile int unchangedCount;
    public List features;
    public int frameIndex;
    public long lastUpdateStamp;

    public VectorMapGrabber(Context ctx, int width, int height, int density, boolean highResolution) {
        this.width = width;
        this.height = height;
        this.density = density;
        this.highResolution = highResolution;
        this.appContext = ctx.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        // Two buffers in RGBA_8888 at the requested size; updateFrame reads plane 0 of these
        // images as 4-byte pixels.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        HandlerThread thread = new HandlerThread("dash-map-grab");
        thread.start();
        handlerThread = thread;
        workHandler = new Handler(handlerThread.getLooper());
        needsFrame = true;
        startTime = System.currentTimeMillis();
        // The default anchor is centred horizontally and sits 72% of the way down, e.g. (540,
        // 777.6) for a 1080x1080 grabber.
        anchor = new PointF(width * 0.5f, height * 0.72f);
        mainHandler.post(new VectorMapTask(this, 0));
        imageReader.setOnImageAvailableListener(new FrameListener(this), workHandler);
        autoZoom = new Tree();
    }

    public final void updateFrame() {
        Bitmap bitmap = null;
        Image image = latestImage;
        if (image == null) {
            return;
        }
        try {
            Image.Plane plane = image.getPlanes()[0];
            // The row stride in pixels can exceed the width because of row padding, so the scratch
            // bitmap is made that wide. For example, a 4352-byte stride with 4-byte pixels gives
            // 1088 columns for a 1080-wide image.
            int rowStride = plane.getRowStride() / plane.getPixelStride();
            Bitmap copyFromBuffer = scratchBitmap;
            // The scratch bitmap is reused only when both the stride width and the height match;
            // otherwise it is replaced.
            if (copyFromBuffer != null && copyFromBuffer.getWidth() == rowStride && copyFromBuffer.getHeight() == image.getHeight()) {
                bitmap = copyFromBuffer;
            }
            if (bitmap == null) {
                copyFromBuffer = Bitmap.createBitmap(rowStride, image.getHeight(), Bitmap.Config.ARGB_8888);
                scratchBitmap = copyFromBuffer;
                Intrinsics.checkNotNullExpressionValue(copyFromBuffer, "also(...)");
            } else {
                copyFromBuffer = bitmap;
            }
            ((Buffer) plane.getBuffer()).rewind();
            copyFromBuffer.copyPixelsFromBuffer(plane.getBuffer());
            int i = frameIndex;
            frameIndex = i + 1;
            // Logs on frames 0, 200, 400 and so on, printing the count after the increment.
            if (i % 200 == 0) {
                LicenseRemote.logInfo("VectorMap", "Fotograma " + frameIndex + " del mapa vectorial");
            }
            // Cropping to the image width drops the padding columns.
            latestFrame = Bitmap.createBitmap(copyFromBuffer, 0, 0, image.getWidth(), image.getHeight());
            needsFrame = false;
        } catch (Throwable th) {
            // A failure is wrapped and discarded, so latestFrame and needsFrame keep their
            // previous values.
            ResultKt.createFailure(th);
        }
    }

    /**
     * Returns null until a first frame exists. Each call sets needsFrame and queues a
     * VectorMapTask with argument 3 on the background handler.
     */
    public final Bitmap takeFrame() {
        Bitmap bitmap = latestFrame;
        needsFrame = true;
        workHandler.post(new VectorMapTask(this, 3));
        return bitmap;
    }

    public final void updateCamera(LatLng2 pos, float bearing, List features, boolean isPredicting, MapSettings cfg, double speed, Double distanceToTurn) {
        Intrinsics.checkNotNullParameter(cfg, "cfg");
        // Stays 0 when auto-zoom is off, so the zoom entry of the key below does not change.
        float zoom2 = 0.0f;
        if (cfg.autoZoom) {
            Tree az = this.autoZoom;
            Double giro = isPredicting ? distanceToTurn : null;
            long mono = SystemClock.elapsedRealtime();
            az.getClass();
            // (speed, zoom offset) breakpoints, interpolated linearly between neighbours
            double[] pairs = {10.0d, 1.2d, 30.0d, 0.5d, 50.0d, -0.3d, 70.0d, -0.9d, 95.0d, -1.4d};
            double speedTarget = pairs[1];
            // The loop visits indices 0, 2, 4 and 6, each reading one segment of two breakpoints,
            // and a later segment overwrites an earlier one once the speed reaches its start. For
            // 40 km/h, segment 0 gives 0.5 and segment 2 gives 0.5 + 10 × (-0.8) / 20 = 0.1; the
            // others are skipped. Speeds under 10 keep 1.2, and 95 or more give -1.4.
            IntProgression intRange = RangesKt.step(RangesKt.until(0, 8), 2);
            int first = intRange.getFirst();
            int last = intRange.getLast();
            int step = intRange.getStep();
            if ((step > 0 && first <= last) || (step < 0 && last <= first)) {
                while (true) {
                    List objects = CollectionsKt.listOf((Object[]) new Double[]{pairs[first], pairs[first + 1], pairs[first + 2], pairs[first + 3]});
                    double _x1 = ((Number) objects.get(0)).doubleValue();
                    double _xz = ((Number) objects.get(1)).doubleValue();
                    double _x2 = ((Number) objects.get(2)).doubleValue();
                    double _xz2 = ((Number) objects.get(3)).doubleValue();
                    if (speed >= _x1) {
                        speedTarget = speed >= _x2 ? _xz2 : _xz + ((speed - _x1) * (_xz2 - _xz)) / (_x2 - _x1);
                    }
                    if (first == last) {
                        break;
                    }
                    first += step;
                }
            }
            // A turn closer than 150 m holds the offset at 0.9 or more.
            if (giro != null && giro.doubleValue() < 150.0d) {
                speedTarget = Math.max(speedTarget, 0.9d);
            }
            double unroundedTarget = speedTarget;
            float snapped = Math.round(unroundedTarget * 10.0d) / 10.0f;
            // The value is snapped to tenths. Differences under 0.3 from the current target are
            // ignored and clear any pending candidate.
            if (Math.abs(snapped - az.target) < 0.3f) {
                az.candidateSince = 0L;
            } else {
                // A new candidate starts its timer; a candidate that stays the same keeps its
                // start time.
                if (snapped != az.candidate || az.candidateSince == 0) {
                    az.candidate = snapped;
                    az.candidateSince = mono;
                }
                // Zooming in before a turn under 150 m waits 500 ms, otherwise 2000 ms. Either
                // way, 4000 ms must have passed since the last target change.
                long debounce = (snapped > az.target && giro != null && giro.doubleValue() < 150.0d) ? 500L : 2000L;
                if (mono - az.candidateSince >= debounce && mono - az.lastChange >= 4000L) {
                    az.target = snapped;
                    az.lastChange = mono;
                    az.candidateSince = 0L;
                    LicenseRemote.logInfo("AutoZoom", "objetivo " + snapped + " (" + ((int) speed) + " km/h, giro a " + (giro == null ? null : Integer.valueOf((int) giro.doubleValue())) + " m)");
                }
            }
            long prev = az.lastUpdate;
            // Seconds since the previous call, clamped to 0..1 and 0 on the first call, so a long
            // gap cannot cause a big jump.
            float delta = prev == 0 ? 0.0f : RangesKt.coerceIn(mono - prev, 0L, 1000L) / 1000.0f;
            az.lastUpdate = mono;
            // The offset moves at most 0.5 per second toward the target without overshooting it,
            // e.g. 0.1 after 200 ms. It is then rounded to steps of 0.05.
            float maxStep = delta * 0.5f;
            float f = az.smoothed;
            float f2 = az.target;
            az.smoothed = f < f2 ? Math.min(f2, f + maxStep) : Math.max(f2, f - maxStep);
            zoom2 = Math.round(az.smoothed * 20.0f) / 20.0f;
        }
        // Key of the camera inputs; an unchanged key skips the camera update
        List asList = CollectionsKt.listOf(Long.valueOf(Math.round(pos.lat * 200000.0d)),
                Long.valueOf(Math.round(pos.lon * 200000.0d)),
                Long.valueOf(Math.round((double) bearing)),
                features == null ? null : Integer.valueOf(features.size()),
                features == null ? null : (LatLng2) CollectionsKt.first(features),
                Boolean.valueOf(isPredicting),
                cfg,
                Float.valueOf(zoom2));
        // Position is compared in steps of 1/200000 degree and bearing in whole degrees. A
        // non-null features list must be non-empty, because first throws on an empty list.
        // lastFeatures is not assigned in this method, so an equal key only counts the skip.
        if (asList.equals(lastFeatures)) {
            unchangedCount++;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The camera work runs on the main thread, stamped with the time of this call.
        mainHandler.post(new CameraMoveTask(now, this, asList, cfg, features, isPredicting, pos, zoom2, bearing));
    }
}
