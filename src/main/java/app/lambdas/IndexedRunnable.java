/*
 * Runs one of two mirror jobs, chosen by kind, with target cast to the type that job needs. Kind
 * 19 tears down a MirrorRenderer: it releases the input Surface and the SurfaceTexture, destroys
 * the EGL surfaces, context and display, and stops the renderer's thread. Any other kind compares
 * ScreenMirror.computeSize() with the stored encodedSize. When the size has changed, it resizes
 * the VirtualDisplay, posts a ResizeTask to the renderer's handler and asks for a sync frame. Kind
 * 19 sets windowSurface to EGL_NO_SURFACE, which makes draw tasks in IndexedRunnable2 that run
 * later skip their work.
 */
package app.lambdas;

import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import app.bike.MirrorRenderer;
import app.bike.ResizeTask;
import app.bike.ScreenMirror;
import app.download.LicenseRemote;
import app.download.CrashReporter;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * The screen-mirror tasks that R8 had merged into app.ui.DispatchRunnable, picked by kind: 19
 * releases a MirrorRenderer on its GL thread, any other kind re-reads the screen size for a
 * ScreenMirror and resizes the capture when it changed.
 */
public final class IndexedRunnable implements Runnable {

    /**
     * Selects the branch in run(): 19 tears down the renderer and every other value runs the
     * resize check. target must be of the matching type, or the cast throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public IndexedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 19: {
                MirrorRenderer mirrorRenderer = (MirrorRenderer) this.target;
                Intrinsics.checkNotNullParameter(mirrorRenderer, "this$0");
                // Each release sits in its own try. If input is unset, the uninitialized-property
                // error is caught and dropped, and the same happens when a release fails, so the
                // texture and EGL teardown still run.
                try {
                    Surface surface = mirrorRenderer.inputSurface;
                    if (surface != null) {
                        surface.release();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("input");
                        throw null;
                    }
                } catch (Throwable th3) {
                    ResultKt.createFailure(th3);
                }
                try {
                    SurfaceTexture surfaceTexture = mirrorRenderer.surfaceTexture;
                    if (surfaceTexture != null) {
                        surfaceTexture.release();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("texture");
                        throw null;
                    }
                } catch (Throwable th4) {
                    ResultKt.createFailure(th4);
                }
                // When the renderer holds no EGL display, the EGL calls are skipped, but
                // windowSurface is still reset and the thread is still told to quit.
                if (!Intrinsics.areEqual(mirrorRenderer.display, EGL14.EGL_NO_DISPLAY)) {
                    EGLDisplay eGLDisplay = mirrorRenderer.display;
                    EGLSurface eGLSurface = EGL14.EGL_NO_SURFACE;
                    // Unbinding the context and surfaces first lets the destroy calls below free
                    // them at once; a surface that is still current would only be marked for
                    // deletion.
                    EGL14.eglMakeCurrent(eGLDisplay, eGLSurface, eGLSurface, EGL14.EGL_NO_CONTEXT);
                    EGL14.eglDestroySurface(mirrorRenderer.display, mirrorRenderer.windowSurface);
                    if (!Intrinsics.areEqual(mirrorRenderer.previewSurface, EGL14.EGL_NO_SURFACE)) {
                        EGL14.eglDestroySurface(mirrorRenderer.display, mirrorRenderer.previewSurface);
                    }
                    EGLSurface eGLSurface2 = EGL14.EGL_NO_SURFACE;
                    Intrinsics.checkNotNullExpressionValue(eGLSurface2, "EGL_NO_SURFACE");
                    // Resetting previewSurface makes later preview checks see that no preview is
                    // attached.
                    mirrorRenderer.previewSurface = eGLSurface2;
                    EGL14.eglDestroyContext(mirrorRenderer.display, mirrorRenderer.context);
                    EGL14.eglTerminate(mirrorRenderer.display);
                }
                EGLSurface eGLSurface3 = EGL14.EGL_NO_SURFACE;
                Intrinsics.checkNotNullExpressionValue(eGLSurface3, "EGL_NO_SURFACE");
                // With windowSurface at EGL_NO_SURFACE, a draw task still queued on this thread
                // fails the check in IndexedRunnable2 and does nothing.
                mirrorRenderer.windowSurface = eGLSurface3;
                // quitSafely lets messages that are already due run before the looper stops, and
                // drops any that are scheduled for later.
                mirrorRenderer.thread.quitSafely();
                return;
            }

            default: {
                ScreenMirror screenMirror = (ScreenMirror) this.target;
                Intrinsics.checkNotNullParameter(screenMirror, "this$0");
                // A mirror that is no longer running ignores late size checks.
                if (!screenMirror.running) {
                    return;
                }
                Pair newEncodedSize = screenMirror.computeSize();
                // Pair equality compares both width and height. If computeSize() returns the same
                // (w, h) as before, nothing happens; only a change goes on.
                if (!newEncodedSize.equals(screenMirror.encodedSize)) {
                    screenMirror.encodedSize = newEncodedSize;
                    int newWidth = ((Number) newEncodedSize.getFirst()).intValue();
                    int newHeight = ((Number) newEncodedSize.getSecond()).intValue();
                    LicenseRemote.logInfo("ScreenMirror", "captura " + newWidth + "x" + newHeight);
                    Object resizeResult = null;
                    try {
                        // With no VirtualDisplay, resizeResult stays null and nothing is logged,
                        // but the renderer resize and the sync frame below still run.
                        VirtualDisplay virtualDisplay = screenMirror.virtualDisplay;
                        if (virtualDisplay != null) {
                            // The display keeps its densityDpi; only its width and height change.
                            virtualDisplay.resize(newWidth, newHeight, screenMirror.densityDpi);
                            resizeResult = Unit.INSTANCE;
                        }
                    } catch (Throwable th2) {
                        resizeResult = ResultKt.createFailure(th2);
                    }
                    // Only a caught throwable becomes a Result.Failure. A successful resize and a
                    // missing display both give no error.
                    Throwable throwableError = (resizeResult instanceof Result.Failure ? ((Result.Failure) resizeResult).exception : null);
                    if (throwableError != null) {
                        String detail = " \u2014 " + throwableError;
                        CrashReporter.logLine('W', "ScreenMirror", "resize".concat(detail == null ? "" : detail));
                        Log.w("ScreenMirror", "resize", throwableError);
                    }
                    MirrorRenderer mirrorRenderer2 = screenMirror.inputRenderer;
                    if (mirrorRenderer2 != null) {
                        // The renderer's own resize is posted to its handler so that its GL work
                        // runs on the renderer's thread, after the display has already been given
                        // its new size.
                        mirrorRenderer2.handler.post(new ResizeTask(mirrorRenderer2, newWidth, newHeight));
                    }
                    // A sync frame is requested after every size change, whether or not the resize
                    // threw.
                    screenMirror.requestSyncFrame();
                    return;
                }
                return;
            }
        }
    }
}
