/*
 * Holds a DashboardBinder and a kind that picks what a() does. With kind 0, a() fades the center
 * label to transparent over 300 ms, but only if the label is fully opaque, and then returns
 * v1.i.a. With any other kind, a() returns the horn button's current text colors.
 */
package app.ui;

public final class StatusViewAction extends J1.l_2 implements I1.a_2 {
    public final int kind;
    public final DashboardBinder owner;

    public StatusViewAction(DashboardBinder dashboardBinder, int i) {
        super(0);
        this.kind = i;
        this.owner = dashboardBinder;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                DashboardBinder dashboardBinder = this.owner;
                // The exact 1.0f check skips labels that are already fading or hidden, so repeated
                // calls do not restart the fade.
                if (dashboardBinder.binding.centerLabel.getAlpha() == 1.0f) {
                    dashboardBinder.binding.centerLabel.animate().alpha(0.0f).setDuration(300L).start();
                }
                return v1.i.a;
            default:
                return this.owner.binding.hornButton.getTextColors();
        }
    }
}
