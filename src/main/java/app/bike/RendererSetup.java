package app.bike;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the renderer's GL thread: creates the EGL context and the window surface on the encoder's
 * input surface, the GL programs and textures, and the input SurfaceTexture and Surface of width x
 * height that the picture source draws into. The latch is counted down whatever happens, so the
 * starter never waits forever; on a device without EGL the renderer is left without surfaces and
 * draws nothing.
 */
public final class RendererSetup implements Runnable {
    /** EGL_RECORDABLE_ANDROID: the config must be usable for a video encoder's surface. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public final MirrorRenderer renderer;
    public final int width;
    public final int height;
    public final CountDownLatch latch;

    public RendererSetup(MirrorRenderer renderer, int width, int height, CountDownLatch latch) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.latch = latch;
    }

    @Override
    public final void run() {
        MirrorRenderer r = this.renderer;
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display != null && !EGL14.EGL_NO_DISPLAY.equals(display)
                    && EGL14.eglInitialize(display, version, 0, version, 1)) {
                r.display = display;
                int[] attributes = {
                        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1,
                        EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                if (EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
                    r.config = configs[0];
                    EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                            new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                    if (context != null && !EGL14.EGL_NO_CONTEXT.equals(context)) {
                        r.context = context;
                        EGLSurface window = EGL14.eglCreateWindowSurface(display, configs[0], r.outputSurface,
                                new int[] {EGL14.EGL_NONE}, 0);
                        if (window != null && !EGL14.EGL_NO_SURFACE.equals(window)) {
                            r.windowSurface = window;
                            EGL14.eglMakeCurrent(display, window, window, context);
                            r.externalProgram = MirrorRenderer.buildProgram(true);
                            r.bitmapProgram = MirrorRenderer.buildProgram(false);
                        }
                    }
                }
            }
            int[] textures = new int[2];
            GLES20.glGenTextures(2, textures, 0);
            r.textureExternal = textures[0];
            r.texture2d = textures[1];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, r.textureExternal);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, r.texture2d);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            SurfaceTexture texture = new SurfaceTexture(r.textureExternal);
            r.surfaceTexture = texture;
            r.resize(width, height);
            texture.setOnFrameAvailableListener(r, r.handler);
            r.inputSurface = new Surface(texture);
        } catch (RuntimeException e) {
            Log.w("MirrorRenderer", "inicio", e);
        } finally {
            latch.countDown();
        }
    }
}
