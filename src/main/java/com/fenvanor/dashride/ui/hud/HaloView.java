/*
 * Draws a shallow oval near the bottom of the view in one of three styles chosen by the connection
 * mode: a muted ring, a pulsing double ring, or an accent sweep gradient with a soft glow. Only
 * the searching style animates. updateAnimation tears down any running pulse, then starts a new
 * one when the mode is searching and the view is attached and visible; the attach, detach and
 * visibility callbacks all lead into it. Each pulse moves phase from 0 to 1 and reposts itself
 * after a pause, and onDraw reads phase to set the rings' alpha and spread.
 */
package com.fenvanor.dashride.ui.hud;

import com.fenvanor.dashride.R;

import core.ConnectionMode;
import androidx.core.content.ContextCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A shallow oval whose glow shows the connection state: a plain ring when off, a slow pulse
 * while searching, an accent sweep when online.
 */
public final class HaloView extends View {

    @NonNull private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG)
            { { setStyle(Style.STROKE); } };
    @NonNull private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG)
            { { setStyle(Style.STROKE); } };
    @NonNull private final RectF bounds = new RectF();
    private final float density = getResources().getDisplayMetrics().density;

    @NonNull private ConnectionMode mode = ConnectionMode.OFF;
    @ColorInt private int accent;

    private float phase;
    private ValueAnimator animator;

    public HaloView(@NonNull Context ctx, @Nullable AttributeSet attrs) {
        super(ctx, attrs);
    }

    @NonNull
    public ConnectionMode getMode() {
        return mode;
    }

    /**
     * Setting the same mode again does nothing, so a running pulse is not restarted.
     */
    public void setMode(@NonNull ConnectionMode v) {
        if (mode != v) {
            mode = v;
            updateAnimation();
        }
    }

    @ColorInt
    public int getAccent() {
        return accent;
    }

    /**
     * An accent of 0 counts as unset, and onDraw then falls back to the accent colour resource.
     */
    public void setAccent(@ColorInt int c) {
        accent = c;
        invalidate();
    }

    /**
     * Cancelling ends the animator while the field still points to it, so its end listener may
     * post a new pulse; removing the callbacks after clearing the field drops that post.
     */
    private void updateAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        animator = null;
        removeCallbacks(pulse);
        // Only animate while searching, attached and visible.
        if (mode == ConnectionMode.SEARCHING && isAttachedToWindow() && visible) {
            pulse.run();
        }
        invalidate();
    }

    /**
     * One pulse runs 1800 ms linearly from 0 to 1. If it is still current and the view is attached
     * and visible, the next pulse follows after 1500 ms, so one cycle takes 3.3 s.
     */
    private final Runnable pulse = () -> {
        final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(1800);
        a.setInterpolator(new LinearInterpolator());
        a.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Comparing with the field ignores the ends of animators that have since been
                // replaced or cleared.
                if (animator == a && isAttachedToWindow() && visible) {
                    removeCallbacks(pulse);
                    postDelayed(pulse, 1500);
                }
            }
        });
        a.start();
        animator = a;
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stop any pending pulse so it does not keep running after detach.
        removeCallbacks(pulse);
        if (animator != null) {
            animator.cancel();
        }
        animator = null;
        super.onDetachedFromWindow();
    }

    /**
     * Starts false, so attaching alone does not start the pulse until onVisibilityAggregated
     * reports true.
     */
    private boolean visible;

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (visible != isVisible) {
            visible = isVisible;
            // Pause or resume the pulse when visibility changes.
            updateAnimation();
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas cv) {
        final float w = getWidth();
        final float h = getHeight();
        // A wide, shallow oval near the bottom of the view.
        bounds.set(w * 0.06f, h * 0.62f, w * 0.94f, h * 0.96f);
        strokePaint.setStrokeWidth(1.5f * density);
        glowPaint.setStrokeWidth(9 * density);

        switch (mode) {
            case OFF:
                strokePaint.setShader(null);
                strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.muted));
                cv.drawOval(bounds, strokePaint);
                break;

            case SEARCHING: {
                // Half a sine: the factor is 0.35 at phase 0 and 1 and peaks at 1.0 at phase 0.5,
                // so alpha runs from 89 to 255.
                final float a = 0.35f + 0.65f * (float) Math.sin(phase * Math.PI);
                strokePaint.setShader(null);
                strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.cloud));
                strokePaint.setAlpha((int) (255 * a));
                cv.drawOval(bounds, strokePaint);

                // A second ring that spreads outwards and fades as the phase advances.
                final float spread = phase * 0.10f;
                // Negative insets grow the oval: at phase 0.5 it widens by 5% of the width on each
                // side and 3% of the height, and is drawn at alpha 90.
                bounds.inset(-w * spread, -h * spread * 0.6f);
                strokePaint.setAlpha((int) (180 * (1 - phase)));
                cv.drawOval(bounds, strokePaint);
                break;
            }

            case ONLINE: {
                final int glow = accent != 0
                        ? accent : ContextCompat.getColor(getContext(), R.color.accent);
                final int base = ContextCompat.getColor(getContext(), R.color.accent);
                // With null positions the four colours sit evenly at 0, 1/3, 2/3 and 1 of the
                // turn, so the ring fades to transparent and back to the glow colour.
                final SweepGradient gradient = new SweepGradient(
                        w / 2f, bounds.centerY(),
                        new int[] {glow, base, 0x00000000, glow},
                        null);
                // Rotate the sweep so it starts at 200 degrees.
                final Matrix m = new Matrix();
                m.setRotate(200f, w / 2f, bounds.centerY());
                gradient.setLocalMatrix(m);

                glowPaint.setShader(gradient);
                // Alpha set after the shader dims the whole gradient for the wide glow pass; the
                // thin outline is drawn over it at full alpha.
                glowPaint.setAlpha(60);
                cv.drawOval(bounds, glowPaint);

                strokePaint.setShader(gradient);
                strokePaint.setAlpha(255);
                cv.drawOval(bounds, strokePaint);
                break;
            }
        }
    }
}
