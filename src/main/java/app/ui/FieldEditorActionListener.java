package app.ui;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvanor.dashride.ui.RemoteControlActivity;
import kotlin.text.StringsKt;

/**
 * Action 0 runs the map search; any other value sends the field through RemoteControlActivity and
 * always consumes the event.
 */
public final class FieldEditorActionListener implements TextView.OnEditorActionListener {
    public final int action;
    public final Object target;

    public FieldEditorActionListener(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        boolean handled = true;
        Object obj = this.target;
        switch (this.action) {
            case 0: {
                NavigationMapController controller = (NavigationMapController) obj;
                // Search right away on enter or the search action
                if (i != 0 && i != 3) {
                    handled = false;
                } else {
                    controller.search(0L, StringsKt.trim((CharSequence) controller.binding.searchInput.getText().toString()).toString());
                }
                return handled;
            }
            default: {
                RemoteControlActivity.sendField((EditText) obj, true);
                return true;
            }
        }
    }
}
