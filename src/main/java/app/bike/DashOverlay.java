/*
 * Renders a vehicle-data layer at the dashboard's screen size, encodes it as base64 PNG and sends
 * it through BikeConnection as a LAYER command, but only when it differs from the last one sent.
 * All state is static and runs on the main-looper handler. refresh does one pass and posts a
 * follow-up task one second later, while stop clears active and removes every pending callback.
 * The renderer and the bitmap are created on first use and reused across passes.
 */
package app.bike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.download.CrashReporter;
import app.map.grab.MapOverlayRenderer;
import app.map.grab.MapSettings;
import app.cache.TileCache;
import app.common.ContextTask;
import protocol.VehicleData;

import java.io.ByteArrayOutputStream;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public abstract class DashOverlay {
    public static MapOverlayRenderer layerRenderer;
    /**
     * refresh does nothing while this is false; in this class only stop clears it.
     */
    public static boolean active;
    public static Bitmap overlayBitmap;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts empty, so a pass with nothing to draw sends no command until a non-empty layer has
     * been sent.
     */
    public static String lastLayer = "";

    public static final void stop() {
        if (active) {
            active = false;
            handler.removeCallbacksAndMessages(null);
        }
    }

    public static final void refresh(Context context) {
        String encoded;
        if (!active) {
            return;
        }
        Object result;
        try {
            BikeConnection bikeController = BikeConnection.INSTANCE;
            Pair screenSize = BikeConnection.getScreenSize();
            int width = ((Number) screenSize.getFirst()).intValue();
            int height = ((Number) screenSize.getSecond()).intValue();
            float[] zoomScales = MapSettings.zoomScales;
            MapSettings settings = MapSettings.current;
            BikeState bikeState = BikeConnection.stateRef.getValue();
            VehicleData vehicleData = bikeState.vehicle;
            // Vehicle data older than 15 s is not drawn.
            if (vehicleData != null && (!bikeState.wanted || System.currentTimeMillis() - vehicleData.timestamp >= 15000L)) {
                vehicleData = null;
            }
            // With no data, or with alerts, data box and gauge all off, the layer is empty. If the
            // previous layer was not empty, "LAYER " followed by nothing is sent.
            if (vehicleData == null || (!settings.alerts && !settings.dataBox && settings.gauge == 0)) {
                encoded = "";
            } else {
                Bitmap bitmap = overlayBitmap;
                // Reallocates only when the dashboard size changes; otherwise the same bitmap is
                // cleared to transparent and drawn again.
                if (bitmap != null && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                    bitmap = null;
                }
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    overlayBitmap = bitmap;
                    Intrinsics.checkNotNullExpressionValue(bitmap, "also(...)");
                }
                bitmap.eraseColor(0);
                MapOverlayRenderer renderer = layerRenderer;
                if (renderer == null) {
                    TileCache tileCache = new TileCache(context.getCacheDir());
                    renderer = new MapOverlayRenderer(tileCache);
                    layerRenderer = renderer;
                }
                renderer.drawWidgetOverlay(new Canvas(bitmap), width, height, vehicleData);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                // Flag 2 is Base64.NO_WRAP, so the payload contains no line breaks inside the
                // command.
                encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2);
            }
            if (!Intrinsics.areEqual(encoded, lastLayer)) {
                Intrinsics.checkNotNull(encoded);
                lastLayer = encoded;
                BikeConnection.sendCommand("LAYER " + encoded);
            }
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // Failures are logged to both the crash reporter and logcat but do not end the cycle; the
        // next pass is still scheduled.
        Throwable error = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
        if (error != null) {
            String detail = " \u2014 " + error;
            CrashReporter.logLine('W', "DashOverlay", "capa de datos".concat(detail != null ? detail : ""));
            Log.w("DashOverlay", "capa de datos", error);
        }
        // Posts a ContextTask to run after 1000 ms on the main looper; stop cancels it along with
        // the other pending callbacks.
        handler.postDelayed(new ContextTask(context, 3), 1000L);
    }
}
