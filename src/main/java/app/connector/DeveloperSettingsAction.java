/*
 * A zero-argument callback for the setup screen's steps. Kind 0 opens the device-info settings
 * page, kind 1 opens developer options, and any other kind starts pairing; every path returns
 * Unit.
 */
package app.connector;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.fenvanor.dashride.connector.ConnectorSetupActivity;

public final class DeveloperSettingsAction extends Lambda implements Function0 {
    public final /* synthetic */ int kind;
    public final ConnectorSetupActivity activity;

    public DeveloperSettingsAction(ConnectorSetupActivity activity, int i) {
        // Arity 0 matches Function0.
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
            activity.openSettings("android.settings.DEVICE_INFO_SETTINGS");
            return unit;
        case 1:
            activity.openSettings("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
            return unit;
        default:
            activity.startPairing();
            return unit;
        }
    }
}
