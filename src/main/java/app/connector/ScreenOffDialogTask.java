/*
 * Reports a screen-off event to the crash reporter, then shows an explanatory dialog if the
 * activity is still alive. title and text are what the user sees, while detail goes into the
 * report and the share button. onDismiss runs when the dialog closes, or right away when no dialog
 * can be shown.
 */
package app.connector;

import android.app.Activity;
import android.view.ContextThemeWrapper;

import app.bike.BikeConnection;
import app.download.CrashReporter;
import app.ui.DismissAction;
import app.ui.ShareDetailListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ScreenOffDialogTask implements Runnable {
    public final String title;
    public final String detail;
    public final Activity activity;
    public final Function0 onDismiss;
    public final String text;
    public final boolean allowRepair;

    public ScreenOffDialogTask(String title, String detail, Activity activity,
                        Function0 onDismiss, String text, boolean allowRepair) {
        this.title = title;
        this.detail = detail;
        this.activity = activity;
        this.onDismiss = onDismiss;
        this.text = text;
        this.allowRepair = allowRepair;
    }

    @Override
    public final void run() {
        String title = this.title;
        Intrinsics.checkNotNullParameter(title, "$title");
        String detail = this.detail;
        Intrinsics.checkNotNullParameter(detail, "$detail");
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "$a");
        String text = this.text;
        Intrinsics.checkNotNullParameter(text, "$text");
        BikeConnection bc = BikeConnection.INSTANCE;
        // The report is sent before the activity check, so it is recorded even when the screen is
        // gone. The connection diagnostics are appended after the detail.
        CrashReporter.report("Pantalla apagada", title, detail + "\n" + BikeConnection.getDiagnostics());
        // With no dialog there is no dismiss listener, so onDismiss is called directly to keep the
        // caller's follow-up going.
        if (activity.isFinishing() || activity.isDestroyed()) {
            Function0 task = this.onDismiss;
            if (task != null) task.invoke();
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(new ContextThemeWrapper(activity, 2131952177));
        builder.setTitle(title);
        builder.setMessage(text);
        // DismissAction of kind 1 wraps onDismiss so the same callback runs when the dialog
        // closes.
        builder.setOnDismissListener(new DismissAction(1, this.onDismiss));
        // allowRepair chooses the positive button. It is either re-pairing through
        // SettingsClickListener kind 4, or a plain acknowledgment with no listener that only
        // closes the dialog.
        if (this.allowRepair) {
            builder.setPositiveButton("Volver a vincular", new SettingsClickListener(activity, 4));
        } else {
            builder.setPositiveButton("Entendido", null);
        }
        // The neutral button shares the longer detail, not the message shown in the dialog.
        ShareDetailListener share = new ShareDetailListener(detail, activity);
        builder.setNeutralButton("Enviar detalle por WhatsApp", share);
        builder.show();
    }
}
