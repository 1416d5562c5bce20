/*
 * Routes focus changes to one of three targets chosen by the action code given at construction,
 * and casts the stored target to the type that code expects. Code 0 shows recent searches when an
 * empty or blank search field gains focus. Code 1 recomputes an icon's visibility. Any other code
 * updates and refreshes a focus-tracking object.
 */
package app.ui;

import android.text.Editable;
import android.view.View;

import app.util.FocusTarget;
import app.util.Refresher;
import kotlin.text.StringsKt;

public final class FieldFocusListener implements View.OnFocusChangeListener {
    public final int action;
    public final Object target;

    public FieldFocusListener(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        switch (this.action) {
            case 0: {
                // The target must match the action code, because a mismatched pair fails here with
                // a ClassCastException.
                NavigationMapController controller = (NavigationMapController) this.target;
                // An empty search field shows its suggestions when focused
                if (z) {
                    Editable text = controller.binding.searchInput.getText();
                    if (text == null || StringsKt.isBlank(text)) {
                        controller.showRecents();
                    }
                }
                return;
            }
            case 1: {
                FocusTarget focusTarget = (FocusTarget) this.target;
                focusTarget.updateIcon(focusTarget.shouldShowIcon());
                return;
            }
            default: {
                Refresher refresher = (Refresher) this.target;
                // hasFocus is set before refresh runs, so refresh sees the new state.
                refresher.hasFocus = z;
                refresher.refresh();
                // The checked state and the dirty flag are cleared only on focus loss, and only
                // after refreshing.
                if (!z) {
                    refresher.setChecked(false);
                    refresher.dirty = false;
                }
                return;
            }
        }
    }
}
