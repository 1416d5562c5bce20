package app.bike;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * Runs on the renderer's GL thread: hands the phone's preview surface to the renderer, or takes it
 * away when surface is null. The previous preview surface is let go first; a new one of width x
 * height is made in the renderer's EGL context, and the renderer draws every later picture into it
 * as well (MirrorRenderer.onFrameAvailable). Without an EGL display nothing is attached.
 */
public final class EglSetupTask implements Runnable {
    public final MirrorRenderer renderer;
    public final Surface surface;
    public final int width;
    public final int height;

    public EglSetupTask(MirrorRenderer renderer, Surface surface, int width, int height) {
        this.renderer = renderer;
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        MirrorRenderer r = this.renderer;
        if (EGL14.EGL_NO_DISPLAY.equals(r.display)) {
            return;
        }
        try {
            if (!EGL14.EGL_NO_SURFACE.equals(r.previewSurface)) {
                EGL14.eglDestroySurface(r.display, r.previewSurface);
                r.previewSurface = EGL14.EGL_NO_SURFACE;
            }
            if (surface != null && surface.isValid()) {
                EGLSurface preview = EGL14.eglCreateWindowSurface(r.display, r.config, surface,
                        new int[] {EGL14.EGL_NONE}, 0);
                if (preview != null && !EGL14.EGL_NO_SURFACE.equals(preview)) {
                    r.previewSurface = preview;
                    r.lastWidth = width;
                    r.lastHeight = height;
                }
            }
            // The encoder's surface stays the current one, as the frame callback expects.
            if (!EGL14.EGL_NO_SURFACE.equals(r.windowSurface)) {
                EGL14.eglMakeCurrent(r.display, r.windowSurface, r.windowSurface, r.context);
            }
        } catch (RuntimeException e) {
            Log.w("MirrorRenderer", "vista previa", e);
        }
    }
}
