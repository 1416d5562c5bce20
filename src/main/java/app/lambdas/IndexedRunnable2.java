/*
 * Uploads a data-bar Bitmap as a texture and draws one frame with it on the MirrorRenderer's GL
 * thread; the data-bar loop in IndexedTask posts it there as value 19. The frame first goes to
 * windowSurface and is stamped with a presentation time before the swap. When previewSurface is
 * set, the frame is drawn again at the preview size, and then windowSurface is made current again.
 * Any other value does nothing.
 */
package app.lambdas;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import app.bike.MirrorRenderer;
import kotlin.jvm.internal.Intrinsics;

/**
 * The mirror renderer's task that R8 had merged into app.ui.DispatchRunnable2 (value 19): draws a
 * data-bar bitmap on the renderer's GL thread into the encoder surface, and into the preview
 * surface when one is attached.
 */
public final class IndexedRunnable2 implements Runnable {
    /**
     * Branch selector. Only 19 has work, so any other value makes run() return at once.
     */
    public final int value;
    public final Object target;
    /**
     * For value 19, the Bitmap to upload; a null fails the parameter check.
     */
    public final Object argument;

    public IndexedRunnable2(Object target, int value, Object argument) {
        this.value = value;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.value) {
            case 19:
                MirrorRenderer mirrorRenderer = (MirrorRenderer) this.target;
                Intrinsics.checkNotNullParameter(mirrorRenderer, "this$0");
                Bitmap bitmap = (Bitmap) this.argument;
                Intrinsics.checkNotNullParameter(bitmap, "$b");
                // After the teardown in IndexedRunnable sets windowSurface to EGL_NO_SURFACE, a
                // frame still queued here skips every GL call.
                if (!Intrinsics.areEqual(mirrorRenderer.windowSurface, EGL14.EGL_NO_SURFACE)) {
                    EGLDisplay eGLDisplay = mirrorRenderer.display;
                    EGLSurface eGLSurface = mirrorRenderer.windowSurface;
                    EGL14.eglMakeCurrent(eGLDisplay, eGLSurface, eGLSurface, mirrorRenderer.context);
                    GLES20.glBindTexture(3553, mirrorRenderer.texture2d);
                    // The bitmap is uploaded once, into texture2d, which is bound just above. The
                    // preview draw below makes no second upload.
                    GLUtils.texImage2D(3553, 0, bitmap, 0);
                    mirrorRenderer.showBars = true;
                    // The frame for the encoder surface is drawn at width x height, after showBars
                    // has been set.
                    mirrorRenderer.drawFrame(mirrorRenderer.width, mirrorRenderer.height);
                    EGLDisplay eGLDisplay2 = mirrorRenderer.display;
                    EGLSurface eGLSurface2 = mirrorRenderer.windowSurface;
                    long nanoTime = System.nanoTime();
                    // The stamp is the current System.nanoTime(), set before eglSwapBuffers
                    // because the timestamp applies to the next frame swapped to that surface.
                    EGLExt.eglPresentationTimeANDROID(eGLDisplay2, eGLSurface2, nanoTime);
                    EGL14.eglSwapBuffers(mirrorRenderer.display, mirrorRenderer.windowSurface);
                    // Also draw the frame to the preview surface, then switch back to the window surface.
                    if (!Intrinsics.areEqual(mirrorRenderer.previewSurface, EGL14.EGL_NO_SURFACE)) {
                        EGLDisplay eGLDisplay3 = mirrorRenderer.display;
                        EGLSurface eGLSurface3 = mirrorRenderer.previewSurface;
                        EGL14.eglMakeCurrent(eGLDisplay3, eGLSurface3, eGLSurface3, mirrorRenderer.context);
                        // The preview is drawn at lastWidth x lastHeight rather than width x
                        // height, and it gets no presentation time.
                        mirrorRenderer.drawFrame(mirrorRenderer.lastWidth, mirrorRenderer.lastHeight);
                        EGLDisplay eGLDisplay4 = mirrorRenderer.display;
                        EGLSurface eGLSurface4 = mirrorRenderer.previewSurface;
                        EGL14.eglSwapBuffers(eGLDisplay4, eGLSurface4);
                        EGLDisplay eGLDisplay5 = mirrorRenderer.display;
                        EGLSurface eGLSurface5 = mirrorRenderer.windowSurface;
                        EGL14.eglMakeCurrent(eGLDisplay5, eGLSurface5, eGLSurface5, mirrorRenderer.context);
                    }
                }
                return;
        }
    }
}
