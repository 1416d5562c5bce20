package app.ui;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.bike.MirrorRenderer;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * The grab of the picture on the dash that R8 had merged into app.ui.BackgroundTask (kind 9):
 * returns the renderer's current picture as ARGB pixels (LatchedTask), or null when none came
 * within 2 seconds.
 */
public final class DashFrameCapture extends Lambda implements Function0 {
    public final MirrorRenderer renderer;

    public DashFrameCapture(MirrorRenderer renderer) {
        super(0);
        this.renderer = renderer;
    }

    @Override
    public final Object invoke() {
        MirrorRenderer renderer = this.renderer;
        // One-element array so the task posted to the renderer's handler can hand its
        // result back to this thread.
        int[][] iArr = new int[1][];
        CountDownLatch countDownLatch = new CountDownLatch(1);
        renderer.handler.post(new LatchedTask(renderer, iArr, countDownLatch, 21));
        try {
            // Waits at most 2 seconds. If the latch times out, iArr[0] is still null and
            // null is returned.
            countDownLatch.await(2L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
        // The InterruptedException above is rethrown unchecked, because invoke declares no
        // checked exceptions.
        return iArr[0];
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
