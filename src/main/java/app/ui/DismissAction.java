package app.ui;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

/**
 * A dialog's dismiss listener; kind 1 runs the follow-up task when the dialog closes (none when it
 * is null).
 */
public final class DismissAction implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Function0 task;

    public DismissAction(int kind, Function0 task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Function0 task = this.task;
        if (task != null) {
            task.invoke();
        }
    }
}
