/*
 * Connects a TextureView's surface lifecycle to the Android Auto activity and the shared mirror
 * renderer. When a surface texture appears or changes size, the activity is asked to attach it. On
 * destruction, the renderer is posted a setup task with a null surface and zero size, and the
 * activity's Surface is released and cleared. The first frame update hides the status label.
 */
package app.ui;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import app.bike.BikeConnection;
import app.bike.EglSetupTask;
import app.bike.MirrorRenderer;
import com.fenvanor.dashride.ui.AndroidAutoActivity;
import kotlin.jvm.internal.Intrinsics;

public final class AndroidAutoTextureListener implements TextureView.SurfaceTextureListener {

    public final AndroidAutoActivity activity;
    public final TextView label;

    public AndroidAutoTextureListener(AndroidAutoActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        AndroidAutoActivity activity2 = activity;
        Intrinsics.checkNotNullParameter(st, "st");
        activity2.attachSurface();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        AndroidAutoActivity activity2 = activity;
        Intrinsics.checkNotNullParameter(st, "st");
        BikeConnection connection = BikeConnection.INSTANCE;
        MirrorRenderer projection = BikeConnection.mirrorRenderer;
        if (projection != null) {
            // The task runs on the renderer's own handler, so this reset is queued behind work
            // already posted there rather than done inline.
            projection.handler.post(new EglSetupTask(projection, null, 0, 0));
        }
        activity2.surfaceAttached = false;
        Surface surface = activity2.surface;
        if (surface != null) {
            surface.release();
        }
        activity2.surface = null;
        // Returning true lets TextureView release the SurfaceTexture right after this call, since
        // nothing here keeps using it.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        AndroidAutoActivity activity2 = activity;
        Intrinsics.checkNotNullParameter(st, "st");
        // The flag is cleared first so attachSurface treats the resized texture as not yet
        // attached.
        activity2.surfaceAttached = false;
        activity2.attachSurface();
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture st) {
        Intrinsics.checkNotNullParameter(st, "st");
        // This runs on every new frame; after the first call, setting GONE again changes nothing.
        label.setVisibility(View.GONE);
    }
}
