/*
 * Turns raw touches on the mirrored remote view into text commands sent through BikeConnection. A
 * down event records position and time. The matching up event classifies the gesture as tap, swipe
 * or long press, then converts view coordinates into the remote video's pixel space before
 * sending.
 */
package app.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.bike.BikeConnection;

import com.fenvanor.dashride.ui.RemoteControlActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class RemoteTouchListener implements View.OnTouchListener {

    public final RemoteControlActivity activity;
    public float downX;
    public float downY;
    public long downTime;

    public RemoteTouchListener(RemoteControlActivity remoteControlActivity) {
        this.activity = remoteControlActivity;
    }

    // maps a view coordinate onto the remote screen's pixel grid
    public static final int toRemoteX(RemoteControlActivity remoteControlActivity, View view, float f) {
        // Scales by videoWidth over view width, truncates, then clamps to 0..videoWidth-1. With a
        // view 1080 wide and a video 720 wide, x 540 gives 360, while x 1080 gives 720, clamped to
        // 719. videoWidth must be at least 1, since coerceIn rejects a maximum below its minimum.
        return RangesKt.coerceIn((int) ((f * remoteControlActivity.videoWidth) / view.getWidth()), 0, remoteControlActivity.videoWidth - 1);
    }

    /**
     * Same mapping on the vertical axis, using videoHeight and the view's height.
     */
    public static final int toRemoteY(RemoteControlActivity remoteControlActivity, View view, float f) {
        return RangesKt.coerceIn((int) ((f * remoteControlActivity.videoHeight) / view.getHeight()), 0, remoteControlActivity.videoHeight - 1);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked != 0) {
            if (actionMasked == 1) {
                long jUptimeMillis = SystemClock.uptimeMillis() - this.downTime;
                RemoteControlActivity remoteControlActivity = this.activity;
                // The movement threshold is 12 dp converted to pixels; at density 2.75 that is 33
                // px, and straight-line travel above it counts as a swipe.
                boolean z = ((float) Math.hypot(motionEvent.getX() - this.downX, motionEvent.getY() - this.downY)) > ((float) 12) * remoteControlActivity.getResources().getDisplayMetrics().density;
                // Short and still means tap; moved means swipe whatever the duration; still but
                // held 500 ms or longer means long press.
                if (!z && jUptimeMillis < 500) {
                    BikeConnection.sendCommand("TAP " + toRemoteX(remoteControlActivity, view, motionEvent.getX()) + " " + toRemoteY(remoteControlActivity, view, motionEvent.getY()));
                } else if (z) {
                    // Swipe duration is the real press time clamped to 100..1500 ms, so an 80 ms
                    // flick is sent as 100.
                    BikeConnection.sendCommand("SWIPE " + toRemoteX(remoteControlActivity, view, this.downX) + " " + toRemoteY(remoteControlActivity, view, this.downY) + " " + toRemoteX(remoteControlActivity, view, motionEvent.getX()) + " " + toRemoteY(remoteControlActivity, view, motionEvent.getY()) + " " + RangesKt.coerceIn(jUptimeMillis, 100L, 1500L));
                } else {
                    BikeConnection.sendCommand("LONG " + toRemoteX(remoteControlActivity, view, motionEvent.getX()) + " " + toRemoteY(remoteControlActivity, view, motionEvent.getY()));
                }
                // Calling performClick keeps accessibility click handling working when a custom
                // touch listener consumes events.
                view.performClick();
            }
        } else {
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
            this.downTime = SystemClock.uptimeMillis();
        }
        // Consuming every event, including ACTION_DOWN, keeps the view receiving the rest of the
        // gesture; move and cancel events are otherwise ignored.
        return true;
    }
}
