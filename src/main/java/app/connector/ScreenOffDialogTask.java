package app.connector;

import android.app.Activity;
import android.view.ContextThemeWrapper;

import app.alert.AlertParams;
import app.bike.BikeController;
import app.dialog.AlertBuilder;
import app.download.CrashReporter;
import app.function.Task;
import app.lang.Intrinsics;
import app.log.LogSink;
import app.ui.DialogActionListener;
import app.ui.DismissAction;

/**
 * Reports a screen-off event, then shows a dialog. onDismiss runs when the dialog closes, or at
 * once if no dialog can be shown.
 */
public final class ScreenOffDialogTask implements Runnable {
    public final String title;
    public final String detail;
    public final Activity activity;
    public final Task onDismiss;
    public final String text;
    public final boolean allowRepair;

    public ScreenOffDialogTask(String title, String detail, Activity activity,
                        Task onDismiss, String text, boolean allowRepair) {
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
        LogSink logSink = CrashReporter.logger;
        BikeController bc = BikeController.INSTANCE;
        // The report is sent before the activity check, so it goes out even when no dialog
        // appears.
        CrashReporter.report("Pantalla apagada", title, detail + "\n" + BikeController.getStatusText());
        // No dialog on a finishing or destroyed activity. onDismiss, which may be null, still runs
        // so the caller's follow-up happens.
        if (activity.isFinishing() || activity.isDestroyed()) {
            Task task = this.onDismiss;
            if (task != null) task.invoke();
            return;
        }
        AlertBuilder builder = new AlertBuilder(new ContextThemeWrapper(activity, 2131952177));
        AlertParams params = (AlertParams) builder.params;
        params.title = title;
        params.message = text;
        params.onDismissListener = new DismissAction(1, this.onDismiss);
        // allowRepair offers relinking; otherwise the positive button has no listener and only
        // closes the dialog.
        if (this.allowRepair) {
            builder.setPositiveButton("Volver a vincular", new SettingsClickListener(activity, 4));
        } else {
            builder.setPositiveButton("Entendido", null);
        }
        // The dialog shows text, while the share button sends detail, the same string that went
        // into the report.
        DialogActionListener share = new DialogActionListener(detail, 8, activity);
        params.neutralButtonText = "Enviar detalle por WhatsApp";
        params.neutralButtonListener = share;
        builder.show();
    }
}
