/*
 * Logs a style load failure to the crash log and the Android log, then posts action 1 of
 * VectorMapTask on the owner's mainHandler after 8000 ms, which sets the style again if the map
 * exists and running is false; each later failure schedules one more attempt.
 */
package app.map.grab;

import android.util.Log;

import org.maplibre.android.maps.MapView;

import app.download.CrashReporter;

/**
 * Si el estilo no carga, se deja constancia y se reintenta a los 8 s.
 */
public final class StyleFailListener implements MapView.OnDidFailLoadingMapListener {

    public final VectorMapGrabber owner;

    public StyleFailListener(VectorMapGrabber owner) {
        this.owner = owner;
    }

    @Override
    public void onDidFailLoadingMap(String errorMessage) {
        VectorMapGrabber vectorMapGrabber = this.owner;
        String msg = "Fallo al cargar el estilo (" + errorMessage + "); reintento en 8 s";
        CrashReporter.logLine('W', "VectorMap", msg);
        Log.w("VectorMap", msg, null);
        vectorMapGrabber.mainHandler.postDelayed(new VectorMapTask(vectorMapGrabber, 1), 8000L);
    }
}
