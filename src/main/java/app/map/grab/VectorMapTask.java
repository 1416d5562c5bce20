/*
 * Runs one step of the grabber's lifecycle, chosen by action: 0 builds the off-screen map, 1 loads
 * the style, 2 tears the map down, 3 refreshes the frame and any other value closes the image
 * reader. Action 0 draws a MapView inside a Presentation on a virtual display whose surface
 * belongs to the owner's ImageReader, so the rendered frames reach FrameListener. It also
 * registers the failure, source and render listeners and waits for GrabberMapReady. Action 2 posts
 * action 4 to the work handler before quitting that thread.
 */
package app.map.grab;

import android.app.Dialog;
import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;

import app.download.CrashReporter;
import app.download.LicenseRemote;
import app.sidesheet.MapUtils;
import kotlin.ResultKt;

public final class VectorMapTask implements Runnable {
    public final int action;
    public final VectorMapGrabber owner;

    public VectorMapTask(VectorMapGrabber owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            // The virtual display must exist before the Presentation can use its Display, and the
            // MapView renders only after onCreate, onStart and onResume are called in that order.
            case 0:
                VectorMapGrabber vectorMapGrabber = this.owner;
                LicenseRemote.logInfo("VectorMap", "Creando mapa vectorial " + vectorMapGrabber.width + "x" + vectorMapGrabber.height + " (textureMode=" + vectorMapGrabber.highResolution + ")");
                try {
                    // Size and density come from the owner; the surface is the ImageReader's, and
                    // no display flags are set.
                    VirtualDisplay display = vectorMapGrabber.appContext.getSystemService(DisplayManager.class).createVirtualDisplay("dashride-map", vectorMapGrabber.width, vectorMapGrabber.height, vectorMapGrabber.density, vectorMapGrabber.imageReader.getSurface(), 0);
                    vectorMapGrabber.virtualDisplay = display;
                    Presentation presentation = new Presentation(vectorMapGrabber.appContext, display.getDisplay());
                    Window window = presentation.getWindow();
                    if (window != null) {
                        window.addFlags(24); // FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE
                    }
                    // Sin atribución, logo ni brújula sobre el mapa
                    MapLibreMapOptions options = MapLibreMapOptions.createFromAttributes(vectorMapGrabber.appContext).textureMode(vectorMapGrabber.highResolution).attributionEnabled(false).logoEnabled(false).compassEnabled(false);
                    MapView mapView = new MapView(presentation.getContext(), options);
                    presentation.setContentView(mapView);
                    presentation.show();
                    int displayId = display.getDisplay().getDisplayId();
                    Window window2 = presentation.getWindow();
                    WindowManager.LayoutParams attributes;
                    boolean software = window2 == null || (attributes = window2.getAttributes()) == null || (attributes.flags & 16777216) != 0; // HARDWARE_ACCELERATED
                    LicenseRemote.logInfo("VectorMap", "Presentación mostrada en " + displayId + ", hw=" + software);
                    mapView.onCreate(null);
                    mapView.onStart();
                    mapView.onResume();
                    vectorMapGrabber.presentation = presentation;
                    vectorMapGrabber.mapView = mapView;
                    mapView.addOnDidFailLoadingMapListener(new StyleFailListener(vectorMapGrabber));
                    mapView.addOnSourceChangedListener(new SourceChangeListener());
                    mapView.addOnDidFinishRenderingFrameListener(new RenderFinishListener(vectorMapGrabber));
                    // The map object arrives later through the GrabberMapReady callback, not in
                    // this call.
                    mapView.getMapAsync(new GrabberMapReady(vectorMapGrabber));
                    return;
                } catch (Throwable e) {
                    CrashReporter.logLine('W', "VectorMap", "MapLibre no disponible, se usa el mapa raster \u2014 " + e);
                    Log.w("VectorMap", "MapLibre no disponible, se usa el mapa raster", e);
                    CrashReporter.report("Mapa", "MapLibre no disponible: ".concat(e.getClass().getSimpleName()), "");
                    vectorMapGrabber.active = true;
                    return;
                }
            // Also the step that StyleFailListener reschedules; it does nothing while the map is
            // missing or running is true.
            case 1:
                VectorMapGrabber vectorMapGrabber2 = this.owner;
                MapLibreMap mapLibreMap = vectorMapGrabber2.mapLibreMap;
                if (mapLibreMap != null && !vectorMapGrabber2.running) {
                    mapLibreMap.setStyle(new Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty"), new GrabberStyleLoaded(vectorMapGrabber2));
                    return;
                }
                return;
            case 2:
                VectorMapGrabber vectorMapGrabber3 = this.owner;
                // released is set before any teardown call.
                vectorMapGrabber3.released = true;
                // Pause, stop and destroy run in the reverse order of start-up; the display is
                // released before the reader is closed.
                try {
                    MapView mapView2 = vectorMapGrabber3.mapView;
                    if (mapView2 != null)
                        mapView2.onPause();
                    MapView mapView3 = vectorMapGrabber3.mapView;
                    if (mapView3 != null)
                        mapView3.onStop();
                    MapView mapView4 = vectorMapGrabber3.mapView;
                    if (mapView4 != null)
                        mapView4.onDestroy();
                    Dialog dialog = vectorMapGrabber3.presentation;
                    if (dialog != null)
                        dialog.dismiss();
                    VirtualDisplay virtualDisplay2 = vectorMapGrabber3.virtualDisplay;
                    if (virtualDisplay2 != null)
                        virtualDisplay2.release();
                    // quitSafely still handles messages already queued, so the posted close runs
                    // before the thread ends.
                    vectorMapGrabber3.workHandler.post(new VectorMapTask(vectorMapGrabber3, 4));
                    vectorMapGrabber3.handlerThread.quitSafely();
                    return;
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                    return;
                }
            case 3:
                VectorMapGrabber vectorMapGrabber4 = this.owner;
                // Uses the same needsFrame condition as FrameListener before calling updateFrame.
                if (vectorMapGrabber4.needsFrame)
                    vectorMapGrabber4.updateFrame();
                return;
            default:
                VectorMapGrabber vectorMapGrabber5 = this.owner;
                Image image = vectorMapGrabber5.latestImage;
                // The held image is closed before the reader, and latestImage is cleared so no
                // later code closes it again.
                if (image != null)
                    image.close();
                vectorMapGrabber5.latestImage = null;
                vectorMapGrabber5.imageReader.close();
                return;
        }
    }
}
