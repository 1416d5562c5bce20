/*
 * Saves one of two Android Auto display options in the "dashride" preferences when a toggle
 * changes: kind 0 writes "aa_hd" and any other kind writes "aa_bar". The value is always written
 * first. Only then is BikeConnection.androidAuto checked, and the notice is shown only when it is
 * non-null. The notice says the setting applies the next time Android Auto opens.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenvanor.dashride.ui.AndroidAutoActivity;

import java.util.List;

import app.bike.AndroidAutoSession;
import app.bike.BikeConnection;
import kotlin.jvm.internal.Intrinsics;

public final class AndroidAutoToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final AndroidAutoActivity activity;

    public AndroidAutoToggleListener(AndroidAutoActivity androidAutoActivity, int i) {
        this.kind = i;
        this.activity = androidAutoActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        TextView textView;
        switch (this.kind) {
            case 0:
                AndroidAutoActivity androidAutoActivity = this.activity;
                int i = AndroidAutoActivity.$stable;
                Intrinsics.checkNotNullParameter(androidAutoActivity, "this$0");
                List list = AndroidAutoSession.CERT_NAMES;
                // apply() writes in the background, so the toggle never waits on disk.
                androidAutoActivity.getSharedPreferences("dashride", 0).edit().putBoolean("aa_hd", z).apply();
                BikeConnection bikeConnection = BikeConnection.INSTANCE;
                // With no session object the method returns before touching testResult, so the
                // notice appears only while a session exists.
                if (BikeConnection.androidAuto != null) {
                    textView = androidAutoActivity.testResult;
                    // testResult is filled in after construction; if it is still null, the call
                    // throws rather than silently skipping the notice.
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("testResult");
                        throw null;
                    }
                } else {
                    return;
                }
                break;
            // Every kind other than 0 ends up here, including unexpected values.
            default:
                AndroidAutoActivity androidAutoActivity2 = this.activity;
                int i2 = AndroidAutoActivity.$stable;
                Intrinsics.checkNotNullParameter(androidAutoActivity2, "this$0");
                List list2 = AndroidAutoSession.CERT_NAMES;
                androidAutoActivity2.getSharedPreferences("dashride", 0).edit().putBoolean("aa_bar", z).apply();
                BikeConnection bikeConnection2 = BikeConnection.INSTANCE;
                if (BikeConnection.androidAuto != null) {
                    textView = androidAutoActivity2.testResult;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("testResult");
                        throw null;
                    }
                } else {
                    return;
                }
        }
        // Shared tail for both branches, reached only through break once a session exists and
        // testResult is set.
        textView.setText("Se aplica la próxima vez que abras Android Auto.");
    }
}
