package app.ui;

import android.view.View;

import app.bike.BikeConnection;

/**
 * Action 0 triggers the bike action, 1 sends a delete key event, and any other value sends enter.
 */
public final class KeyPressClickListener implements View.OnClickListener {
    public final int action;

    public KeyPressClickListener(int i) {
        this.action = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                BikeConnection.triggerAction();
                return;
            case 1:
                BikeConnection.sendCommand("KEYEV DEL");
                return;
            default:
                BikeConnection.sendCommand("KEYEV ENTER");
                return;
        }
    }
}
