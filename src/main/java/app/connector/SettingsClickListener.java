/*
 * Dialog button handler that opens a settings screen chosen by kind. Kind 0 opens developer
 * options and falls back to the main settings screen if that fails. Kinds 1 and 2 open, for this
 * package, the overlay permission screen and the battery-optimisation exemption request. Kind 3
 * and any other value unpair through AdbKeyManager.holder and then open ConnectorSetupActivity
 * with volver_a_vincular set to true. Failures to start an activity are caught and dropped for
 * kinds 0 to 2, but not for the unpair kinds.
 */
package app.connector;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import kotlin.Result;
import kotlin.ResultKt;

import com.fenvanor.dashride.connector.ConnectorSetupActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;

    public SettingsClickListener(Activity a, int kind) {
        this.kind = kind;
        this.activity = a;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (this.kind) {
            case 0:
                Activity a = this.activity;
                Intrinsics.checkNotNullParameter(a, "$a");
                Object result;
                try {
                    a.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
                    result = Unit.INSTANCE;
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                // Fall back to the general settings screen when developer options can't be opened
                if ((result instanceof Result.Failure ? ((Result.Failure) result).exception : null) != null) {
                    try {
                        a.startActivity(new Intent("android.settings.SETTINGS"));
                    } catch (Throwable th2) {
                        ResultKt.createFailure(th2);
                    }
                }
                break;
            case 1:
                Activity a2 = this.activity;
                Intrinsics.checkNotNullParameter(a2, "$a");
                try {
                    // The package: URI targets this app's own entry rather than the full list of
                    // apps.
                    a2.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + a2.getPackageName())));
                } catch (Throwable th3) {
                    ResultKt.createFailure(th3);
                }
                break;
            case 2:
                Activity a3 = this.activity;
                Intrinsics.checkNotNullParameter(a3, "$a");
                try {
                    a3.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + a3.getPackageName())));
                } catch (Throwable th4) {
                    ResultKt.createFailure(th4);
                }
                break;
            case 3:
                Activity a4 = this.activity;
                Intrinsics.checkNotNullParameter(a4, "$a");
                // Unpairing happens before the setup screen opens, so that screen starts from an
                // unpaired state.
                AdbKeyManager.holder.unpair(a4);
                a4.startActivity(new Intent(a4, ConnectorSetupActivity.class).putExtra("volver_a_vincular", true));
                break;
            default:
                Activity a5 = this.activity;
                Intrinsics.checkNotNullParameter(a5, "$a");
                AdbKeyManager.holder.unpair(a5);
                a5.startActivity(new Intent(a5, ConnectorSetupActivity.class).putExtra("volver_a_vincular", true));
                break;
        }
    }
}
