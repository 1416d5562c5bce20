/*
 * No-argument action bound to one MaintActivity, one maintenance item and an optional km reading,
 * returning Unit. Kind 0 either opens a confirm dialog whose positive button passes item and km to
 * MaintDoneListener, or goes straight to showEditDialog when there is no km. Other kinds always
 * open the edit dialog with the km.
 */
package app.ui;

import com.fenvanor.dashride.ui.MaintActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.util.Formats;
import app.trip.MaintenanceItem;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Kind 0 confirms the current km before recording the maintenance; any other kind opens the edit dialog.
public final class MaintDialogAction extends Lambda implements Function0 {

    public final int reifiedKind;
    public final MaintActivity activity;
    public final MaintenanceItem maintenance;
    public final Float mileage;

    public MaintDialogAction(MaintActivity activity, MaintenanceItem maintenance, Float mileage, int reifiedKind) {
        super(0);
        this.reifiedKind = reifiedKind;
        this.activity = activity;
        this.maintenance = maintenance;
        this.mileage = mileage;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MaintActivity this$0 = activity;
        Float km = mileage;
        MaintenanceItem m = maintenance;
        switch (reifiedKind) {
            case 0: {
                // With no km reading there is nothing to confirm, so the edit dialog opens with a
                // null km.
                if (km == null) {
                    this$0.showEditDialog(m, null);
                } else {
                    this$0.getClass();
                    MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this$0);
                    String title = m.name;
                    alertBuilder.setTitle(title);
                    alertBuilder.setMessage("¿Lo hiciste hoy, a los " + Formats.formatDecimal(km, 0) + " km?");
                    // MaintDoneListener kind 1 receives the item and km. The negative button has
                    // no listener, so pressing it only closes the dialog.
                    alertBuilder.setPositiveButton("Sí, anotar", new MaintDoneListener(this$0, m, km, 1));
                    alertBuilder.setNegativeButton("No", null);
                    alertBuilder.show();
                }
                return unit;
            }
            default: {
                // Unlike kind 0, the edit dialog here gets the km as is, which may be null.
                this$0.showEditDialog(m, km);
                return unit;
            }
        }
    }

}
