/*
 * Draws a direction icon for navigation: the public maneuver, stepDistance and mirrored fields are
 * set from outside, and each draw passes them, with the view's full bounds, to
 * DashRideUtils.drawDirectionIcon.
 */
package com.fenvanor.dashride.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.dashride.util.DashRideUtils;

import app.geocoding.Maneuver;

public final class ManeuverView extends View {
    public Maneuver maneuver = Maneuver.STRAIGHT;
    public int stepDistance = 0;
    public boolean mirrored = false;

    public ManeuverView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Maneuver m = this.maneuver;
        float f = this.getWidth();
        float f2 = this.getHeight();
        // The icon rectangle spans the whole view.
        RectF fr = new RectF(0.0f, 0.0f, f, f2);
        DashRideUtils.drawDirectionIcon(canvas, m, fr, stepDistance, mirrored);
    }
}
