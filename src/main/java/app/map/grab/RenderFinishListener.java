/*
 * Counts each frame that MapLibre reports as not fully rendered in the owner's pendingFrames;
 * fully rendered frames leave the counter unchanged.
 */
package app.map.grab;

import org.maplibre.android.maps.MapView;

/**
 * Cuenta los cuadros que no terminaron de dibujarse del todo.
 */
public final class RenderFinishListener implements MapView.OnDidFinishRenderingFrameListener {

    public final VectorMapGrabber owner;

    public RenderFinishListener(VectorMapGrabber owner) {
        this.owner = owner;
    }

    @Override
    public void onDidFinishRenderingFrame(boolean fully, double frameEncodingTime, double frameRenderingTime) {
        VectorMapGrabber vectorMapGrabber = this.owner;
        if (!fully) {
            vectorMapGrabber.pendingFrames++;
        }
    }
}
