package steps;

import android.view.View;

/** The views of one step of ConnectorSetupActivity: its box, its title and its button. */
public final class StepViews {
    public final View container;
    public final View title;
    public final View button;

    public StepViews(View container, View title, View button) {
        this.container = container;
        this.title = title;
        this.button = button;
    }
}
