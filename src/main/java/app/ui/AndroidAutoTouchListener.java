package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.fenvanor.dashride.ui.AndroidAutoActivity;

import app.bike.AndroidAutoSession;
import app.bike.BikeConnection;

/**
 * The Android Auto screen's live preview as a touch screen (the case R8 had merged into
 * app.ui.TouchDispatcher as kind 0): touches on it go to the Android Auto session, in its 800-wide
 * coordinates.
 */
public final class AndroidAutoTouchListener implements View.OnTouchListener {

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean z;
        int i = AndroidAutoActivity.$stable;
        BikeConnection bikeConnection = BikeConnection.INSTANCE;
        AndroidAutoSession androidAutoSession = BikeConnection.androidAuto;
        if (androidAutoSession != null) {
            // Maps view x to an 800-wide touch space. x=540 on a 1080 px wide view gives
            // 400.
            int x = (int) ((motionEvent.getX() / ((float) view.getWidth())) * 800.0f);
            // Scales y to the area above the bar. With barFraction 0.1 on a 1000 px view,
            // y=450 gives 0.5, and anything below 900 px exceeds 1.
            float fraction = (motionEvent.getY() / ((float) view.getHeight())) / (1.0f - BikeConnection.barFraction);
            // presses that start below the projected area (over the bar) are ignored
            if (!(fraction > 1.0f) || motionEvent.getActionMasked() != 0) {
                // Moves and releases that drift onto the bar are clamped to the bottom
                // edge, so the gesture still ends.
                if (fraction > 1.0f) {
                    fraction = 1.0f;
                }
                // The session's width field holds its projected height in the 800-wide space.
                int y = (int) (fraction * androidAutoSession.width);
                int actionMasked = motionEvent.getActionMasked();
                // DOWN sends 0 and MOVE sends 2. UP and CANCEL both send 1, so a cancelled
                // gesture is also released.
                if (actionMasked != 0) {
                    if (actionMasked != 1) {
                        if (actionMasked == 2) {
                            androidAutoSession.sendTouch(x, y, 2);
                        } else if (actionMasked == 3) {
                            androidAutoSession.sendTouch(x, y, 1);
                        }
                    } else {
                        androidAutoSession.sendTouch(x, y, 1);
                    }
                } else {
                    androidAutoSession.sendTouch(x, y, 0);
                }
            }
            // The event is consumed whenever a session exists, even when the press is
            // ignored.
            z = true;
            return z;
        }
        z = false;
        return z;
    }
}
