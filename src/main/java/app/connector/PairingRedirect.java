package app.connector;

import com.fenvanor.dashride.connector.ConnectorSetupActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Posted by ConnectorSetupActivity on a rebind visit: goes straight to pairing. Moved here from
 * app.ui.DispatchRunnable (its kind 17), whose other kinds are library code or other screens.
 */
public final class PairingRedirect implements Runnable {
    public final ConnectorSetupActivity target;

    public PairingRedirect(ConnectorSetupActivity target) {
        this.target = target;
    }

    @Override
    public final void run() {
        ConnectorSetupActivity connectorSetupActivity = this.target;
        Intrinsics.checkNotNullParameter(connectorSetupActivity, "this$0");
        // The posted action may run after the activity has started closing, so pairing is
        // skipped in that case.
        if (!connectorSetupActivity.isFinishing() && !connectorSetupActivity.isDestroyed()) {
            connectorSetupActivity.startPairing();
            return;
        }
        return;
    }
}
