/*
 * Holds direct references to the dashboard layout's views: a scroll root, text labels, Material
 * buttons, and custom HUD widgets such as a radial gauge, two segmented bars and a halo view.
 * Every field is final and set once by the constructor, so a binding always refers to the same
 * view instances; nothing is looked up, checked or created here.
 */
package app.ui2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvanor.dashride.ui.hud.HaloView;
import com.fenvanor.dashride.ui.hud.Moto360View;
import com.fenvanor.dashride.ui.hud.RadialGauge;
import com.fenvanor.dashride.ui.hud.SegmentedBar;
import com.google.android.material.button.MaterialButton;

public final class DashboardBinding {
    /**
     * Outermost view of the binding; the constructor does not check that the other views belong to
     * it.
     */
    public final ScrollView scrollRoot;
    public final TextView speedLabel;
    public final TextView cadenceLabel;
    public final MaterialButton modeButton;
    public final MaterialButton lightsButton;
    public final MaterialButton hornButton;
    public final MaterialButton tripButton;
    public final MaterialButton resetButton;
    public final TextView gearLabel;
    /**
     * Typed only as LinearLayout, and the field below only as View, so callers get no
     * widget-specific API without a cast.
     */
    public final LinearLayout linearLayout;
    public final TextView batteryLabel;
    public final SegmentedBar segmentedBar;
    public final TextView rangeLabel;
    public final HaloView haloView;
    public final TextView odometerLabel;
    public final TextView clockLabel;
    public final View view;
    public final TextView temperatureLabel;
    public final Moto360View moto360View;
    public final TextView altitudeLabel;
    public final TextView headingLabel;
    public final TextView tripLabel;
    public final RadialGauge radialGauge;
    public final TextView centerLabel;
    public final TextView leftLabel;
    public final TextView rightLabel;
    public final TextView label1;
    public final TextView label2;
    public final TextView label3;
    public final TextView label4;
    public final TextView label5;
    /**
     * A second SegmentedBar; which bar a caller gets from each field depends only on the
     * constructor position it was passed in.
     */
    public final SegmentedBar secondSegmentedBar;
    public final TextView label6;
    public final TextView label7;

    /**
     * Thirty-four positional parameters, most of them TextView or MaterialButton, so swapping two
     * of the same type still compiles and wires the wrong view; keep argument order in step with
     * these assignments. Null arguments are stored as is.
     */
    public DashboardBinding(ScrollView scrollRoot, TextView speedLabel, TextView cadenceLabel, MaterialButton modeButton, MaterialButton lightsButton, MaterialButton hornButton, MaterialButton tripButton, MaterialButton resetButton, TextView gearLabel, LinearLayout linearLayout, TextView batteryLabel, SegmentedBar segmentedBar, TextView rangeLabel, HaloView haloView, TextView odometerLabel, TextView clockLabel, View view, TextView temperatureLabel, Moto360View moto360View, TextView altitudeLabel, TextView headingLabel, TextView tripLabel, RadialGauge radialGauge, TextView centerLabel, TextView leftLabel, TextView rightLabel, TextView label1, TextView label2, TextView label3, TextView label4, TextView label5, SegmentedBar secondSegmentedBar, TextView label6, TextView label7) {
        // Each parameter goes one to one into the field of the same name, in the same order as the
        // parameter list.
        this.scrollRoot = scrollRoot;
        this.speedLabel = speedLabel;
        this.cadenceLabel = cadenceLabel;
        this.modeButton = modeButton;
        this.lightsButton = lightsButton;
        this.hornButton = hornButton;
        this.tripButton = tripButton;
        this.resetButton = resetButton;
        this.gearLabel = gearLabel;
        this.linearLayout = linearLayout;
        this.batteryLabel = batteryLabel;
        this.segmentedBar = segmentedBar;
        this.rangeLabel = rangeLabel;
        this.haloView = haloView;
        this.odometerLabel = odometerLabel;
        this.clockLabel = clockLabel;
        this.view = view;
        this.temperatureLabel = temperatureLabel;
        this.moto360View = moto360View;
        this.altitudeLabel = altitudeLabel;
        this.headingLabel = headingLabel;
        this.tripLabel = tripLabel;
        this.radialGauge = radialGauge;
        this.centerLabel = centerLabel;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.label5 = label5;
        this.secondSegmentedBar = secondSegmentedBar;
        this.label6 = label6;
        this.label7 = label7;
    }
}
