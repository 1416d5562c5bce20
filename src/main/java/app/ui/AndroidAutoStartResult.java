package app.ui;

import android.widget.TextView;

import app.bike.BikeConnection;
import app.bike.BikeState;

import com.fenvanor.dashride.ui.AndroidAutoActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Posted to the UI thread once Android Auto was asked to open on the dash (the case R8 had merged
 * into app.ui.DeferredUiAction as kind 0): the screen is refreshed and a failed start shows why.
 */
public final class AndroidAutoStartResult implements Runnable {
    public final Object target;
    public final boolean flag;

    public AndroidAutoStartResult(AndroidAutoActivity target, boolean started) {
        this.target = target;
        this.flag = started;
    }

    @Override
    public final void run() {
        boolean z = this.flag;
        AndroidAutoActivity activity = (AndroidAutoActivity) this.target;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.refreshState();
        // Text is shown only when the start failed. A null bike message falls back to a
        // generic one.
        if (!z) {
            TextView textView = activity.testResult;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("testResult");
                throw null;
            }
            String str = ((BikeState) BikeConnection.state.getValue()).message;
            textView.setText(str == null ? "No se pudo iniciar" : str);
        }
    }
}
