package app.ui;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

import app.bike.MirrorRenderer;

/**
 * Runs on the renderer's GL thread (kind 21: a grab of the dash picture): draws the current
 * picture into the encoder's surface and reads back its area above the data bar, width x (height -
 * sideStrip), as ARGB pixels row after row from the top. The pixels go to out[0], left null when
 * the renderer has no surface; the latch is counted down whatever happens.
 */
public final class LatchedTask implements Runnable {
    public final MirrorRenderer renderer;
    public final int[][] out;
    public final CountDownLatch latch;
    public final int kind;

    public LatchedTask(MirrorRenderer renderer, int[][] out, CountDownLatch latch, int kind) {
        this.renderer = renderer;
        this.out = out;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MirrorRenderer r = this.renderer;
        try {
            if (EGL14.EGL_NO_SURFACE.equals(r.windowSurface)) {
                return;
            }
            int width = r.width;
            int height = r.height - r.sideStrip;
            EGL14.eglMakeCurrent(r.display, r.windowSurface, r.windowSurface, r.context);
            r.drawFrame(r.width, r.height);
            ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            // GL rows start at the bottom; the bar takes the lowest sideStrip rows.
            GLES20.glReadPixels(0, r.sideStrip, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
            int[] pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                int source = (height - 1 - row) * width * 4;
                for (int col = 0; col < width; col++) {
                    int at = source + col * 4;
                    int red = rgba.get(at) & 0xff;
                    int green = rgba.get(at + 1) & 0xff;
                    int blue = rgba.get(at + 2) & 0xff;
                    int alpha = rgba.get(at + 3) & 0xff;
                    pixels[row * width + col] = alpha << 24 | red << 16 | green << 8 | blue;
                }
            }
            out[0] = pixels;
        } catch (RuntimeException e) {
            Log.w("MirrorRenderer", "captura", e);
        } finally {
            latch.countDown();
        }
    }
}
