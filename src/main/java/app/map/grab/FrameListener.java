/*
 * Takes each new frame from the ImageReader, keeps only the newest Image on the owner and tracks
 * the time between frames. Each frame closes the image held before, resets the camera-move and
 * unchanged counters, and calls updateFrame at once when the owner's needsFrame is set.
 */
package app.map.grab;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;

import app.download.CrashReporter;
import app.sidesheet.MapUtils;
import kotlin.ResultKt;
import kotlin.Result;

public final class FrameListener implements ImageReader.OnImageAvailableListener {
    public final VectorMapGrabber owner;

    public FrameListener(VectorMapGrabber owner) {
        this.owner = owner;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        VectorMapGrabber vectorMapGrabber = this.owner;
        Object result;
        try {
            result = imageReader.acquireLatestImage();
        } catch (Throwable wrapException) {
            result = ResultKt.createFailure(wrapException);
        }
        // A thrown exception or an empty reader both leave image null, and then nothing changes.
        Image image = (Image) (result instanceof Result.Failure ? null : result);
        if (image != null) {
            // Incremented once per received image, so it counts frames.
            vectorMapGrabber.rowStride++;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long lastStamp = vectorMapGrabber.lastUpdateStamp;
            // A stamp of 0 means no earlier frame, so the first frame reports no gap.
            if (lastStamp > 0) {
                long gap = elapsedRealtime - lastStamp;
                // lastTimestamp keeps the largest gap seen between frames.
                if (gap > vectorMapGrabber.lastTimestamp)
                    vectorMapGrabber.lastTimestamp = gap;
                if (gap > 300) {
                    String str = "mapa sin imagen nueva " + gap + " ms; cámara movida " + vectorMapGrabber.pendingChecks + " veces, iguales " + vectorMapGrabber.unchangedCount;
                    CrashReporter.logLine('W', "Tiron", str);
                    Log.w("Tiron", str, null);
                }
            }
            vectorMapGrabber.lastUpdateStamp = elapsedRealtime;
            vectorMapGrabber.pendingChecks = 0;
            vectorMapGrabber.unchangedCount = 0;
            Image imageVar = vectorMapGrabber.latestImage;
            // The old image must be closed before it is replaced; ImageReader holds a fixed number
            // of images, and unclosed ones block later acquisitions.
            if (imageVar != null)
                imageVar.close();
            vectorMapGrabber.latestImage = image;
            if (vectorMapGrabber.needsFrame)
                vectorMapGrabber.updateFrame();
        }
    }
}
