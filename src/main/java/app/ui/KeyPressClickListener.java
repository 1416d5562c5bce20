package app.ui;

import android.view.View;

import app.bike.BikeConnection;

/**
 * Action 1 sends a delete key event, and any other value sends enter. Action 0, a bike action
 * through BikeConnection.triggerAction(), which nothing declares, stands in BikeActionClickListener
 * (out of the build; nothing builds that action).
 */
public final class KeyPressClickListener implements View.OnClickListener {
    public final int action;

    public KeyPressClickListener(int i) {
        this.action = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 1:
                BikeConnection.sendCommand("KEYEV DEL");
                return;
            default:
                BikeConnection.sendCommand("KEYEV ENTER");
                return;
        }
    }
}
