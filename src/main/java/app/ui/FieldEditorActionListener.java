package app.ui;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvanor.dashride.ui.RemoteControlActivity;

/**
 * Sends the field through RemoteControlActivity and always consumes the event. Action 0, the map
 * search of the other version's main screen, stands in MapSearchActionListener (out of the build
 * with that screen).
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
        Object obj = this.target;
        switch (this.action) {
            default: {
                RemoteControlActivity.sendText((EditText) obj, true);
                return true;
            }
        }
    }
}
