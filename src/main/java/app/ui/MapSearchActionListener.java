package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import kotlin.text.StringsKt;

/**
 * Action 0 of FieldEditorActionListener, moved here: the map search field of the other version's
 * main screen (NavigationMapController, which is not in the repository). Out of the build.
 */
public final class MapSearchActionListener implements TextView.OnEditorActionListener {
    public final Object target;

    public MapSearchActionListener(Object obj) {
        this.target = obj;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        boolean handled = true;
        Object obj = this.target;
                NavigationMapController controller = (NavigationMapController) obj;
                // Search right away on enter or the search action
                if (i != 0 && i != 3) {
                    handled = false;
                } else {
                    controller.search(0L, StringsKt.trim((CharSequence) controller.binding.searchInput.getText().toString()).toString());
                }
                return handled;
    }
}
