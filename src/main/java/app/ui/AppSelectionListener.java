/*
 * Keeps a set of chosen keys in step with the checkboxes of a multi-choice dialog. Each list entry
 * is a Pair whose first value is added to the set when its row is checked and removed when it is
 * unchecked.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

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
        Intrinsics.checkNotNullParameter(selected, "$selected");
        List apps = this.apps;
        Intrinsics.checkNotNullParameter(apps, "$apps");
        // The row index i picks the entry, so apps must list its Pairs in the same order as the
        // dialog rows.
        Pair app = (Pair) apps.get(i);
        if (z) {
            selected.add(app.getFirst());
        } else {
            selected.remove(app.getFirst());
        }
    }
}
