package app.ui;

import android.view.View;

import app.bike.BikeConnection;

/**
 * Action 0 of KeyPressClickListener, moved here: triggers the bike action. BikeConnection declares
 * no triggerAction() and nothing builds this action, so it stays out of the build.
 */
public final class BikeActionClickListener implements View.OnClickListener {

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
                BikeConnection.triggerAction();
                return;
    }
}
