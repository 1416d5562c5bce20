package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.fenvanor.dashride.ui.RideDetailActivity;

/**
 * Touches on the ride map of RideDetailActivity: the case (2, the default) of the merged touch
 * listener app.ui.TouchDispatcher that RideDetailActivity builds, moved out of it. It only adds a
 * side effect and never consumes the event.
 */
public final class MapTouchListener implements View.OnTouchListener {
    public final int kind;

    public MapTouchListener(int i) {
        this.kind = i;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int i4 = RideDetailActivity.STABILITY;
        // Stops parent views from intercepting this gesture, such as a scrolling parent
        // taking it over.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }
}
