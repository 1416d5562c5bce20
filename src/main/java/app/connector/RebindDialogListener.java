package app.connector;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fenvanor.dashride.connector.ConnectorSetupActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * "Volver a vincular" in ConnectorSetupActivity's rebind dialog. Moved here from
 * app.ui.ActionDialogListener (its kind 4, the default), whose other kinds belong to other screens.
 */
public final class RebindDialogListener implements DialogInterface.OnClickListener {
    public final ConnectorSetupActivity target;

    public RebindDialogListener(ConnectorSetupActivity target) {
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Forgets the pairing, tells the user to repeat step 3, then refreshes the screen through
        // the main handler.
        ConnectorSetupActivity activity = this.target;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        AdbKeyManager.holder.unpair(activity);
        Toast.makeText(activity, "Listo. Ahora haz el paso 3 otra vez.", 1).show();
        activity.mainHandler.post(activity.refreshTask);
        return;
    }
}
