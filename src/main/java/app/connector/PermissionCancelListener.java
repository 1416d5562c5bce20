/*
 * When the dialog it belongs to is cancelled, passes the activity and refresh callback to
 * WirelessAdbHelper.postCallback, so cancelling still leads to that follow-up. The cast back to
 * RefreshRunnable always holds because the constructor only accepts that type.
 */
package app.connector;

import app.ui.RefreshRunnable;

import android.app.Activity;
import android.content.DialogInterface;

import J1.Intrinsics;

public final class PermissionCancelListener implements DialogInterface.OnCancelListener {
    public final Activity activity;
    public final Runnable done;

    public PermissionCancelListener(Activity activity, RefreshRunnable done) {
        this.activity = activity;
        this.done = done;
    }

    @Override
    public final void onCancel(DialogInterface c) {
        Activity a = this.activity;
        Intrinsics.checkNotNullParameter(a, "$a");
        Runnable done = this.done;
        Intrinsics.checkNotNullParameter(done, "$done");
        WirelessAdbHelper.postCallback(a, (RefreshRunnable) done);
    }
}
