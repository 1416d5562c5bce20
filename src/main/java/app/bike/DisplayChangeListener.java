/*
 * Listens to display events on behalf of a ScreenMirror and acts only on changes. Added and
 * removed events do nothing.
 */
package app.bike;

import android.hardware.display.DisplayManager;

import app.lambdas.IndexedRunnable;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final ScreenMirror owner;

    public DisplayChangeListener(final ScreenMirror owner) {
        this.owner = owner;
    }

    @Override
    public void onDisplayAdded(final int n) {
    }

    @Override
    public void onDisplayChanged(int n) {
        // only the default display is handled
        if (n != 0) {
            return;
        }
        // the update is posted several times with growing delays
        final long[] array = { 0L, 250L, 700L, 1500L };
        for (int i = 0; i < 4; i++) {
            final long n4 = array[i];
            final ScreenMirror owner = this.owner;
            // Each post creates a new runnable, so one change gives four separate runs, at 0, 250,
            // 700 and 1500 ms. Nothing here cancels runs left over from an earlier change.
            owner.mainHandler.postDelayed((Runnable)new IndexedRunnable(20, owner), n4);
        }
    }

    @Override
    public void onDisplayRemoved(final int n) {
    }
}
