package app.ui;

import android.content.DialogInterface;

import com.fenvanor.dashride.ui.AndroidAutoActivity;

import kotlin.jvm.functions.Function0;

/**
 * «Ya lo hice» in the Android Auto setup dialog (the case R8 had merged into
 * app.ui.ActionDialogListener as kind 0): runs the action the dialog was opened with.
 */
public final class SetupDoneListener implements DialogInterface.OnClickListener {
    public final Object target;

    public SetupDoneListener(Function0 task) {
        this.target = task;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int i = AndroidAutoActivity.$stable;
        ((Function0) this.target).invoke();
    }
}
