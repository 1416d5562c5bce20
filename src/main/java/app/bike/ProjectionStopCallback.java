/*
 * Stops the owning ScreenMirror, through owner.stop(), when the system ends its media projection.
 */
package app.bike;

import android.media.projection.MediaProjection;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final ScreenMirror owner;

    public ProjectionStopCallback(final ScreenMirror owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onStop() {
        this.owner.stop();
    }
}
