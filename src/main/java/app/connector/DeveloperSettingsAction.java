package app.connector;

import app.function.Task;
import app.lang.LambdaBase;
import app.result.Unit;

import com.fenvanor.dashride.connector.ConnectorSetupActivity;

/**
 * kind 0 opens device info settings and kind 1 opens developer options. Any other value starts
 * pairing.
 */
public final class DeveloperSettingsAction extends LambdaBase implements Task {
    public final /* synthetic */ int kind;
    public final ConnectorSetupActivity activity;

    public DeveloperSettingsAction(ConnectorSetupActivity activity, int i) {
        super(0);
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        ConnectorSetupActivity activity = this.activity;
        switch (this.kind) {
        case 0:
            int i = ConnectorSetupActivity.DEFAULT_VALUE;
            activity.openSettings("android.settings.DEVICE_INFO_SETTINGS");
            return unit;
        case 1:
            int i2 = ConnectorSetupActivity.DEFAULT_VALUE;
            activity.openSettings("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
            return unit;
        default:
            int i3 = ConnectorSetupActivity.DEFAULT_VALUE;
            activity.startPairing();
            return unit;
        }
    }
}
