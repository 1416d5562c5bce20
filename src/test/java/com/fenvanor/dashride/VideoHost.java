/*
 * Fakes video decoding, GL drawing and encoding under Robolectric through three shadows that share
 * static state behind one lock. The decoder registered by install parses each input buffer as an
 * image, keeps it as the current picture and signals the SurfaceTexture behind its output surface.
 * GLES calls record, per EGL surface, the viewport and the area covered by draws with the external
 * texture bound. eglSwapBuffers composes that area from the picture, keeps the result for shownOn
 * and, when the window is an encoder's input surface, queues it into that codec as PNG.
 * glReadPixels returns the same composed frame.
 */
package com.fenvanor.dashride;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test code only: the phone's video hardware, the host's part that Robolectric leaves out. The
 * video decoder takes the pictures of the Android Auto stand-in (a PNG per frame) and shows each
 * on the surface it renders to; the GPU draws that picture into the area a draw covers (the
 * scissor box, or the whole surface), fitted as the renderer's FILL fits it, black elsewhere, and
 * reads it back (glReadPixels); a video encoder gives its input surface, and each frame swapped
 * onto that surface comes out of the encoder (as PNG). Register the three shadows with
 * {@code @Config(shadows = ...)}, call {@link #install()} before the app starts its codecs and
 * {@link #reset()} after the test.
 */
public final class VideoHost {
    private VideoHost() { }

    /**
     * The single lock for every shared map and counter. Decoder callbacks, GL calls and test
     * queries may reach them from different threads.
     */
    private static final Object lock = new Object();
    /** The picture on the video texture: the last one the decoder showed. */
    private static BufferedImage picture;
    private static int frames, encodersMade;
    /**
     * Identity maps, because surfaces are matched by instance. encoders maps each input surface to
     * its codec, and windows maps each EGL surface to the window object it was created for.
     */
    private static final Map<Surface, MediaCodec> encoders = new IdentityHashMap<>();
    private static final Map<EGLSurface, Object> windows = new IdentityHashMap<>();
    private static final Map<EGLSurface, int[]> drawn = new IdentityHashMap<>();   // x, y, w, h of the picture, GL rows
    /**
     * The last viewport set while a surface was current. Its width and height fix the size of
     * every frame composed at swap time or read back.
     */
    private static final Map<EGLSurface, int[]> viewports = new IdentityHashMap<>();
    /**
     * The last frame composed at swap time for each surface, which is what shownOn returns.
     */
    private static final Map<EGLSurface, BufferedImage> swapped = new IdentityHashMap<>();
    /**
     * State that GL keeps per context is kept here per calling thread: the current draw surface,
     * the scissor box and its enable flag, and the bound texture target, which is 0 until a bind.
     */
    private static final ThreadLocal<EGLSurface> current = new ThreadLocal<>();
    private static final ThreadLocal<int[]> scissor = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> scissorOn = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Integer> bound = ThreadLocal.withInitial(() -> 0);

    public static void install() {
        // What EGL14's native class set-up leaves in its "no display/context/surface" constants.
        if (EGL14.EGL_NO_DISPLAY == null) {
            // Built only while the constants are null, so repeated install calls keep the same
            // instances.
            EGL14.EGL_NO_DISPLAY = ReflectionHelpers.callConstructor(EGLDisplay.class, ClassParameter.from(long.class, 0L));
            EGL14.EGL_NO_CONTEXT = ReflectionHelpers.callConstructor(android.opengl.EGLContext.class, ClassParameter.from(long.class, 0L));
            EGL14.EGL_NO_SURFACE = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, 0L));
        }
        // Registers an AVC decoder with 1 << 20 = 1048576-byte input and output buffers. Each
        // input is copied through unchanged, and its bytes are shown on the surface the codec was
        // configured with.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Captured at configure time. When the decoder is configured without a
                    // surface, show only updates the picture and the frame count.
                    private Surface output;
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] data = new byte[in.remaining()];
                        in.get(data);
                        out.put(data);
                        show(data, output);
                    }
                    @Override public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        output = surface;
                    }
                }));
        // The encoder copies input to output unchanged, so the app dequeues exactly the PNG bytes
        // that eglSwapBuffers queued.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
    }

    public static void reset() {
        // Drops the codecs install registered, then empties all shared state. Per-thread GL state
        // is left as it is.
        ShadowMediaCodec.clearCodecs();
        synchronized (lock) {
            picture = null;
            frames = 0;
            encodersMade = 0;
            encoders.clear();
            windows.clear();
            drawn.clear();
            viewports.clear();
            swapped.clear();
        }
    }

    /** Pictures the decoder has shown so far. */
    public static int framesShown() { synchronized (lock) { return frames; } }

    /**
     * What a surface made from this SurfaceTexture (a TextureView's, say) last showed, or null when
     * nothing was drawn into it.
     */
    public static BufferedImage shownOn(SurfaceTexture texture) {
        // Scans the windows for the first EGL surface created from a Surface over this texture.
        // The result is also null when that surface exists but was never swapped with a viewport.
        synchronized (lock) {
            for (Map.Entry<EGLSurface, Object> e : windows.entrySet()) {
                if (e.getValue() instanceof Surface && shadowOf((Surface) e.getValue()).getSurfaceTexture() == texture) {
                    return swapped.get(e.getKey());
                }
            }
        }
        return null;
    }

    /** Video encoders the app has asked for so far. */
    public static int encodersMade() { synchronized (lock) { return encodersMade; } }

    private static void show(byte[] data, Surface output) {
        BufferedImage img;
        try {
            // ImageIO.read returns null for bytes in no readable image format. Such buffers, like
            // read errors, leave the picture and the count unchanged.
            img = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            img = null;
        }
        if (img == null) return;
        synchronized (lock) {
            picture = img;
            frames++;
        }
        // Only output surfaces backed by a SurfaceTexture get the frame-available signal.
        SurfaceTexture texture = output == null ? null : shadowOf(output).getSurfaceTexture();
        if (texture != null) {
            // What the platform does when a new picture reaches a SurfaceTexture.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    /** The surface's frame as drawn: ARGB, rows from the top. */
    private static int[] frame(EGLSurface surface, int width, int height) {
        // Starts opaque black. The frame is returned unchanged when nothing has been drawn since
        // the last clear or no picture exists yet.
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xFF000000);
        int[] box;
        BufferedImage img;
        synchronized (lock) {
            box = drawn.get(surface);
            img = picture;
        }
        if (box == null || img == null) return pixels;
        // FILL: the picture covers the box and is cut evenly at the sides that stick out.
        float scale = Math.max(box[2] / (float) img.getWidth(), box[3] / (float) img.getHeight());
        float offX = (img.getWidth() * scale - box[2]) / 2f, offY = (img.getHeight() * scale - box[3]) / 2f;
        // Box y counts GL rows from the bottom. For a surface height of 2000, box y 100 and box
        // height 500, the box's top row from the top is 1400.
        int top = height - box[1] - box[3];
        for (int y = 0; y < box[3]; y++) {
            // The clamp keeps rounding at the far edge from indexing past the last source row; the
            // column clamp below does the same for columns.
            int sy = Math.min(img.getHeight() - 1, (int) ((y + offY) / scale));
            for (int x = 0; x < box[2]; x++) {
                int sx = Math.min(img.getWidth() - 1, (int) ((x + offX) / scale));
                int px = box[0] + x, py = top + y;
                // Parts of the box that fall outside the surface are skipped, so a box larger than
                // the viewport is cut, not an error.
                if (px >= 0 && px < width && py >= 0 && py < height) pixels[py * width + px] = img.getRGB(sx, sy);
            }
        }
        return pixels;
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        /**
         * The codec instance this shadow belongs to, stored as the value for its input surface.
         */
        @RealObject private MediaCodec real;

        @Implementation
        protected Surface createInputSurface() {
            // A new SurfaceTexture backs each input surface. When the app later creates an EGL
            // window surface on it, eglSwapBuffers finds this codec through windows and encoders.
            Surface surface = new Surface(new SurfaceTexture(0));
            synchronized (lock) { encoders.put(surface, real); encodersMade++; }
            return surface;
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            // Delegates to Robolectric's version, then remembers the window so the surface can be
            // traced to its Surface or encoder.
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            synchronized (lock) { windows.put(surface, window); }
            return surface;
        }

        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, android.opengl.EGLContext context) {
            // Recorded before delegating so that later GL calls on this thread attribute their
            // state to the draw surface.
            current.set(draw);
            return ShadowEGL14.eglMakeCurrent(display, draw, read, context);
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            MediaCodec encoder;
            int[] viewport;
            synchronized (lock) {
                Object window = windows.get(surface);
                encoder = window == null ? null : encoders.get(window);
                viewport = viewports.get(surface);
            }
            // A surface with no viewport yet passes through without a frame being composed or fed
            // to an encoder.
            if (viewport == null) return ShadowEGL14.eglSwapBuffers(display, surface);
            int w = viewport[2], h = viewport[3];
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            // TYPE_INT_RGB drops the alpha byte of each composed pixel.
            img.setRGB(0, 0, w, h, frame(surface, w, h), 0, w);
            synchronized (lock) { swapped.put(surface, img); }
            if (encoder != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                try {
                    ImageIO.write(img, "png", png);
                    // A timeout of 0 means no wait. When no input buffer is free, this frame is
                    // dropped.
                    int index = encoder.dequeueInputBuffer(0);
                    if (index >= 0) {
                        ByteBuffer input = encoder.getInputBuffer(index);
                        input.put(png.toByteArray());
                        // The timestamp is in microseconds from nanoTime, and every frame is
                        // flagged as a key frame.
                        encoder.queueInputBuffer(index, 0, png.size(), System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    }
                } catch (IOException | IllegalStateException e) {
                    // a stopped encoder takes no more frames
                }
            }
            return ShadowEGL14.eglSwapBuffers(display, surface);
        }
    }

    @Implements(GLES20.class)
    public static class Gles extends ShadowGLES20 {
        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            EGLSurface surface = current.get();
            // A viewport set while no surface is current on this thread is ignored.
            if (surface != null) synchronized (lock) { viewports.put(surface, new int[] {x, y, width, height}); }
        }

        @Implementation
        protected static void glEnable(int cap) {
            if (cap == GLES20.GL_SCISSOR_TEST) scissorOn.set(true);
        }

        @Implementation
        protected static void glDisable(int cap) {
            if (cap == GLES20.GL_SCISSOR_TEST) scissorOn.set(false);
        }

        @Implementation
        protected static void glScissor(int x, int y, int width, int height) {
            scissor.set(new int[] {x, y, width, height});
        }

        @Implementation
        protected static void glClear(int mask) {
            EGLSurface surface = current.get();
            // Any clear mask forgets the drawn area, so the next frame stays black until another
            // qualifying draw.
            if (surface != null) synchronized (lock) { drawn.remove(surface); }
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            // Only these two targets change the bound value, and the texture name is ignored.
            // Binding any other target keeps the previous value.
            if (target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) bound.set(target);
            else if (target == GLES20.GL_TEXTURE_2D) bound.set(target);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            EGLSurface surface = current.get();
            // Only draws with the external texture bound count. Draws with a 2D texture, for
            // example, leave the drawn area as it was.
            if (surface == null || bound.get() != GLES11Ext.GL_TEXTURE_EXTERNAL_OES) return;
            synchronized (lock) {
                // The scissor box wins only when it is enabled and has been set on this thread.
                // The clone keeps later changes to the source array out of the stored area.
                int[] area = scissorOn.get() && scissor.get() != null ? scissor.get() : viewports.get(surface);
                if (area != null) drawn.put(surface, area.clone());
            }
        }

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            EGLSurface surface = current.get();
            int[] viewport;
            synchronized (lock) { viewport = viewports.get(surface); }
            // Destinations that are not a ByteBuffer are ignored. The frame is always composed at
            // viewport size, whatever rectangle is read.
            if (surface == null || viewport == null || !(pixels instanceof ByteBuffer)) return;
            int w = viewport[2], h = viewport[3];
            int[] frame = frame(surface, w, h);
            ByteBuffer out = (ByteBuffer) pixels;
            // GL rows count from the bottom.
            for (int row = 0; row < height; row++) {
                // Example: with h = 100 and y = 0, row 0 maps to fy = 99, the last row of the
                // top-down frame.
                int fy = h - 1 - (y + row);
                for (int col = 0; col < width; col++) {
                    // Positions outside the composed frame read as 0, which is transparent black.
                    int c = fy >= 0 && fy < h && x + col < w ? frame[fy * w + x + col] : 0;
                    int at = (row * width + col) * 4;
                    // Writes bytes in RGBA order, with alpha taken from the top byte. The absolute
                    // puts leave the buffer's position unchanged.
                    out.put(at, (byte) (c >> 16));
                    out.put(at + 1, (byte) (c >> 8));
                    out.put(at + 2, (byte) c);
                    out.put(at + 3, (byte) (c >>> 24));
                }
            }
        }
    }
}
