package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.fenvanor.dashride.ui.AndroidAutoActivity;
import com.fenvanor.dashride.ui.MainActivity;

import app.bike.AndroidAutoSession;
import app.bike.BikeConnection;

/**
 * Touch listener for three views. Kind 0 forwards touches to the Android Auto session. The other
 * kinds only add side effects and never consume the event. The ride map's kind (2, the default)
 * stands in app.ui.MapTouchListener.
 */
public final class TouchDispatcher implements View.OnTouchListener {
    public final int kind;

    public TouchDispatcher(int i) {
        this.kind = i;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean z;
        switch (this.kind) {
            // The Android Auto preview's touches (0) stand in app.ui.AndroidAutoTouchListener.
            case 1:
                int i3 = MainActivity.DEFAULT_VALUE;
                // Haptic feedback on release. Returning false still lets the normal click fire.
                if (motionEvent.getAction() == 1) {
                    view.performHapticFeedback(1);
                    break;
                }
                break;
        }
        return false;
    }
}
