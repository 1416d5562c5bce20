package app.bike;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.fenvanor.dashride.link.MirrorFit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL renderer thread between a picture source and a video encoder. Whatever is drawn into
 * inputSurface (a virtual display, or the Android Auto video decoder) arrives as an external
 * texture and is drawn onto the encoder's input surface (windowSurface), fitted to the dash, and
 * also onto the phone's preview surface when one is attached. A data bar of sideStrip rows can be
 * drawn along the bottom from texture2d. RendererSetup builds the EGL context on the thread,
 * IndexedRunnable kind 19 releases it. fitMode fixes how the picture is fitted (MirrorFit.FILL,
 * FIT or STRETCH); null follows the mirror setting chosen in the app (MirrorFit mode and zoom).
 */
public final class MirrorRenderer implements SurfaceTexture.OnFrameAvailableListener {
    private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    private static final String EXTERNAL_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    private static final String BITMAP_FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    public final HandlerThread thread;
    public final Handler handler;
    /** The encoder's input surface, the target of windowSurface. */
    public final Surface outputSurface;
    /** Size of the encoded picture. */
    public final int width;
    public final int height;
    public final Integer fitMode;
    /** Rows of the data bar at the bottom, left out of the picture area and of snapshots. */
    public final int sideStrip;
    public final int cropRows;

    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    public EGLConfig config;
    public EGLSurface windowSurface = EGL14.EGL_NO_SURFACE;
    public EGLSurface previewSurface = EGL14.EGL_NO_SURFACE;
    public SurfaceTexture surfaceTexture;
    public Surface inputSurface;
    /** External texture fed by inputSurface, and the 2D texture holding the data bar. */
    public int textureExternal;
    public int texture2d;
    /** Size of the pictures arriving on inputSurface. */
    public int inputWidth;
    public int inputHeight;
    /** Size of the attached preview surface. */
    public int lastWidth;
    public int lastHeight;
    /** Set once a data-bar picture was uploaded to texture2d. */
    public volatile boolean showBars;
    public int externalProgram;
    public int bitmapProgram;
    public final float[] texMatrix = new float[16];
    private final float[] identity = new float[16];
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public MirrorRenderer(Surface outputSurface, int width, int height, Integer fitMode, int barHeight) {
        this.outputSurface = outputSurface;
        this.width = width;
        this.height = height;
        this.fitMode = fitMode;
        this.sideStrip = barHeight;
        this.cropRows = barHeight;
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.setIdentityM(identity, 0);
        this.thread = new HandlerThread("mirror-gl");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    /** A new picture on inputSurface: it is drawn to the encoder and to the preview. */
    @Override
    public final void onFrameAvailable(SurfaceTexture texture) {
        if (EGL14.EGL_NO_SURFACE.equals(windowSurface)) {
            return;
        }
        try {
            EGL14.eglMakeCurrent(display, windowSurface, windowSurface, context);
            texture.updateTexImage();
            texture.getTransformMatrix(texMatrix);
            drawFrame(width, height);
            EGLExt.eglPresentationTimeANDROID(display, windowSurface, texture.getTimestamp());
            EGL14.eglSwapBuffers(display, windowSurface);
            if (!EGL14.EGL_NO_SURFACE.equals(previewSurface)) {
                EGL14.eglMakeCurrent(display, previewSurface, previewSurface, context);
                drawFrame(lastWidth, lastHeight);
                EGL14.eglSwapBuffers(display, previewSurface);
                EGL14.eglMakeCurrent(display, windowSurface, windowSurface, context);
            }
        } catch (RuntimeException e) {
            Log.w("MirrorRenderer", "frame", e);
        }
    }

    /**
     * Draws the current picture into a target of w x h on the current surface: the picture fills
     * the area above the data bar as the fit mode says (FILL crops, FIT leaves black bands,
     * STRETCH distorts; the mirror zoom scales it), and the bar is drawn below when shown.
     */
    public final void drawFrame(int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int bar = showBars && sideStrip > 0 ? Math.round(sideStrip * (float) h / height) : 0;
        int areaHeight = h - bar;
        GLES20.glViewport(0, 0, w, h);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int mode = fitMode != null ? fitMode : MirrorFit.INSTANCE.getMode();
        float zoom = fitMode != null ? 1f : MirrorFit.INSTANCE.getZoom();
        float sourceWidth = inputWidth > 0 ? inputWidth : w;
        float sourceHeight = inputHeight > 0 ? inputHeight : areaHeight;
        float quadWidth;
        float quadHeight;
        if (mode == MirrorFit.STRETCH) {
            quadWidth = w * zoom;
            quadHeight = areaHeight * zoom;
        } else {
            float scaleX = w / sourceWidth;
            float scaleY = areaHeight / sourceHeight;
            float scale = (mode == MirrorFit.FIT ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY)) * zoom;
            quadWidth = sourceWidth * scale;
            quadHeight = sourceHeight * scale;
        }
        // The picture is centred in its area and cut at the area's edges.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(0, bar, w, areaHeight);
        float centreY = bar + areaHeight / 2f;
        drawQuad(externalProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureExternal, texMatrix,
                (w / 2f - quadWidth / 2f) / w * 2f - 1f, (centreY - quadHeight / 2f) / h * 2f - 1f,
                (w / 2f + quadWidth / 2f) / w * 2f - 1f, (centreY + quadHeight / 2f) / h * 2f - 1f, false);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        if (bar > 0) {
            drawQuad(bitmapProgram, GLES20.GL_TEXTURE_2D, texture2d, identity, -1f, -1f, 1f, bar / (float) h * 2f - 1f,
                    true);
        }
    }

    /** Sets the size of the pictures arriving on inputSurface; runs on the GL thread. */
    public final void resize(int w, int h) {
        inputWidth = w;
        inputHeight = h;
        SurfaceTexture texture = surfaceTexture;
        if (texture != null) {
            texture.setDefaultBufferSize(w, h);
        }
    }

    private void drawQuad(int program, int target, int texture, float[] matrix, float left, float bottom, float right,
            float top, boolean flipped) {
        if (program == 0) {
            return;
        }
        // Bitmaps are uploaded top row first, so their texture is sampled upside down.
        float textureBottom = flipped ? 1f : 0f;
        float textureTop = flipped ? 0f : 1f;
        vertices.clear();
        vertices.put(new float[] {
                left, bottom, 0f, textureBottom,
                right, bottom, 1f, textureBottom,
                left, top, 0f, textureTop,
                right, top, 1f, textureTop});
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coordinates = GLES20.glGetAttribLocation(program, "aTexCoord");
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(2);
        GLES20.glVertexAttribPointer(coordinates, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(coordinates);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinates);
    }

    /** Builds a GL program from the shared vertex shader and the given fragment shader; 0 on failure. */
    public static int buildProgram(boolean external) {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, external ? EXTERNAL_FRAGMENT_SHADER : BITMAP_FRAGMENT_SHADER);
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Log.w("MirrorRenderer", "programa: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.w("MirrorRenderer", "shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
