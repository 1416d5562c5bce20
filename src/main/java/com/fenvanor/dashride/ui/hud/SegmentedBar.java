/*
 * Draws a fixed-height row of rounded segments in one of two ways. It either shows a level, with
 * the first lit segments in the chosen colour, or, while waiting, a band of light sweeping across
 * the row. One repeating animator drives the sweep by writing phase and redrawing. setWaiting,
 * attach, detach and visibility changes start or cancel it, and startAnimation returns early if an
 * animator exists, so those paths never stack two. Waiting starts true, so a bar that is attached
 * and shown animates until setWaiting(false).
 */
package com.fenvanor.dashride.ui.hud;

import com.fenvanor.dashride.R;

import androidx.core.content.ContextCompat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A level drawn as a row of segments.
 */
public final class SegmentedBar extends View {

    private final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF segmentRect = new RectF();
    private final float density = getResources().getDisplayMetrics().density;
    private int segments = 8;
    /**
     * Segments with an index below lit use color; a lit of segments or more fills the whole row,
     * and zero or less fills none.
     */
    private int lit;
    @ColorInt private int color;

    /** While true, a light travels along the bar instead of showing the lit segments. */
    private boolean waiting = true;

    private float phase;
    private ValueAnimator animator;

    public SegmentedBar(@NonNull Context ctx, @Nullable AttributeSet attrs) {
        super(ctx, attrs);
        setColor(ContextCompat.getColor(getContext(), R.color.accent));
    }

    public void setSegments(int n) {
        segments = n;
    }

    public void setLit(int n) {
        lit = n;
        invalidate();
    }

    public void setColor(@ColorInt int c) {
        color = c;
        invalidate();
    }

    public int getSegments() {
        return segments;
    }

    public int getLit() {
        return lit;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    /**
     * Starts or stops the waiting animation; the animation only runs while the view is shown.
     */
    public void setWaiting(boolean w) {
        if (waiting == w) {
            return;
        }
        waiting = w;
        // isShown also checks the ancestors, so a bar set to waiting while hidden starts its sweep
        // from the visibility callback instead.
        if (w && isShown()) {
            startAnimation();
        } else {
            if (animator != null) {
                animator.cancel();
            }
            animator = null;
        }
        invalidate();
    }

    public boolean getWaiting() {
        return waiting;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (waiting && isShown()) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        animator = null;
        super.onDetachedFromWindow();
    }

    private void startAnimation() {
        if (animator != null) {
            return;
        }
        // One pass of the light every 1.4 s, repeating.
        final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(1400);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setInterpolator(new LinearInterpolator());
        a.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        a.start();
        animator = a;
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // stop the animation while hidden; restart it when visible again and still waiting
        if (isVisible && waiting) {
            startAnimation();
        } else {
            if (animator != null) {
                animator.cancel();
            }
            animator = null;
        }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Height is always 10 dp, whatever the parent allows; width takes the size from the spec.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), (int) (10 * density));
    }

    @Override
    protected void onDraw(@NonNull Canvas cv) {
        final float gap = 3 * density;
        // The width left after the gaps is split evenly: 300 px at density 2 with 8 segments gives
        // 6 px gaps and segments of (300 - 42) / 8 = 32.25 px.
        final float seg = (getWidth() - gap * (segments - 1)) / (float) segments;
        for (int i = 0; i < segments; i++) {
            segmentRect.set(i * (seg + gap), 0, i * (seg + gap) + seg, getHeight());
            if (waiting) {
                // a band of light travels along the bar; segments near the phase are brighter
                final float dist = Math.abs(phase * segments - i);
                if (dist < 1.5f) {
                    final float glow = 1.5f - dist;
                    // cyan, its alpha falling off with distance
                    final int cloud = 0x22D3EE;
                    // The alpha byte is shifted above the RGB constant and runs from 20 at the
                    // band's edge to 110 at its centre; segment 3, at distance 1, gets glow 0.5
                    // and alpha 50.
                    paint(((int) (glow * 60) + 20) << 24 | cloud);
                } else {
                    paint(ContextCompat.getColor(getContext(), R.color.stroke));
                }
            } else {
                paint(i < lit ? color : ContextCompat.getColor(getContext(), R.color.stroke));
            }
            cv.drawRoundRect(segmentRect, 2 * density, 2 * density, segmentPaint);
        }
    }

    private void paint(int c) {
        segmentPaint.setColor(c);
    }
}
