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
import cache.TileCache;
import protocol.VehicleData;
import tasks.ContextRunnable;
import util.StringUtils;

import java.io.ByteArrayOutputStream;

/**
 * Static overlay loop on the main looper. While active, refresh redraws the data layer and
 * schedules itself again after 1000 ms. stop clears that schedule.
 */
public abstract class DashOverlay {
    public static MapOverlayRenderer layerRenderer;
    public static boolean active;
    public static Bitmap overlayBitmap;
    public static final Handler handler = new Handler(Looper.getMainLooper());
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
            BikeController bikeController = BikeController.INSTANCE;
            v1.c_2 screenSize = BikeController.getScreenSize();
            int width = ((Number) screenSize.a).intValue();
            int height = ((Number) screenSize.b).intValue();
            float[] zoomScales = MapSettings.zoomScales;
            MapSettings settings = MapSettings.current;
            BikeState bikeState = (BikeState) BikeController.stateRef.c();
            VehicleData vehicleData = bikeState.vehicle;
            // Vehicle data older than 15 s is not drawn.
            if (vehicleData != null && (!bikeState.wanted || System.currentTimeMillis() - vehicleData.timestamp >= 15000L)) {
                vehicleData = null;
            }
            // When there is nothing to draw, the layer becomes empty, and that is sent once like
            // any other change.
            if (vehicleData == null || (!settings.alerts && !settings.dataBox && settings.gauge == 0)) {
                encoded = "";
            } else {
                Bitmap bitmap = overlayBitmap;
                // The bitmap is reused until the screen size changes.
                if (bitmap != null && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                    bitmap = null;
                }
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    overlayBitmap = bitmap;
                    J1.k_2.d(bitmap, "also(...)");
                }
                // Cleared to transparent so the previous widget does not show through.
                bitmap.eraseColor(0);
                MapOverlayRenderer renderer = layerRenderer;
                if (renderer == null) {
                    TileCache tileCache = new TileCache(context.getCacheDir());
                    renderer = new MapOverlayRenderer(tileCache);
                    layerRenderer = renderer;
                }
                renderer.drawWidget(new Canvas(bitmap), width, height, vehicleData);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                // NO_WRAP keeps the Base64 text on one line inside the command.
                encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2);
            }
            // Sending only on change avoids repeating the same PNG every second.
            if (!J1.k_2.a(encoded, lastLayer)) {
                J1.k_2.b(encoded);
                lastLayer = encoded;
                BikeController.sendCommand("LAYER " + encoded);
            }
            result = v1.i.a;
        } catch (Throwable th) {
            result = d1.b_2.n(th);
        }
        Throwable error = v1.e_2.a(result);
        if (error != null) {
            String detail = StringUtils.describeError(" \u2014 ", error);
            CrashReporter.log('W', "DashOverlay", "capa de datos".concat(detail != null ? detail : ""));
            Log.w("DashOverlay", "capa de datos", error);
        }
        // Rescheduled even after an error, so a failed draw is retried a second later.
        handler.postDelayed(new ContextRunnable(context, 3), 1000L);
    }
}
