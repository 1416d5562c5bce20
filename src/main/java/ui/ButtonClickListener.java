package ui;

import android.view.View;
import android.widget.Button;

import com.fenvanor.dashride.connector.ConnectorSetupActivity;

import app.connector.ConnectionTestTask;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * "Probar la conexión" in ConnectorSetupActivity. The caller's name for the default case of
 * app.ui.ClickDispatcher, moved here because that class's other cases belong to other screens.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final Object host;
    public final int kind;
    public final Object arg;

    public ButtonClickListener(Button button, int kind, ConnectorSetupActivity activity) {
        this.host = button;
        this.kind = kind;
        this.arg = activity;
    }

    @Override
    public final void onClick(View view) {
        Button button = (Button) this.host;
        Intrinsics.checkNotNullParameter(button, "$this_apply");
        ConnectorSetupActivity connectorSetupActivity = (ConnectorSetupActivity) this.arg;
        Intrinsics.checkNotNullParameter(connectorSetupActivity, "this$0");
        // The button is disabled and relabelled before the background test starts, so
        // further taps do nothing while it stays disabled.
        button.setEnabled(false);
        button.setText("Probando…");
        ThreadsKt.thread(true, false, null, null, -1, new ConnectionTestTask(connectorSetupActivity, button));
        return;
    }
}
