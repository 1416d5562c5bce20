package app.ui;

import android.content.DialogInterface;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class AppSelectionListener implements DialogInterface.OnMultiChoiceClickListener {
    public final Set selected;
    public final List apps;

    public AppSelectionListener(Set selected, List apps) {
        this.selected = selected;
        this.apps = apps;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean z) {
        Collection selected = this.selected;
        J1.k_2.e(selected, "$selected");
        List apps = this.apps;
        J1.k_2.e(apps, "$apps");
        v1.c_2 app = (v1.c_2) apps.get(i);
        if (z) {
            selected.add(app.a);
        } else {
            selected.remove(app.a);
        }
    }
}
