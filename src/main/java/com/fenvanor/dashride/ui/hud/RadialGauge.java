package com.fenvanor.dashride.ui.hud;

import com.fenvanor.dashride.R;

import androidx.core.math.MathUtils;
import androidx.core.content.ContextCompat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A gauge arc with rounded ends, tick marks and a gradient fill for the current value.
 */
public final class RadialGauge extends View {

    private static final int START_ANGLE = 150; // start of the arc: bottom-left
    private static final int SWEEP = 240;       // leaves a 120 degree gap at the bottom

    /**
     * Field initializers run after the View constructor, so getContext() inside these Paint
     * initializers refers to this view's context.
     */
    @NonNull private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        {
            setStyle(Style.STROKE);
            setStrokeCap(Cap.ROUND);
            setColor(ContextCompat.getColor(getContext(), R.color.stroke));
        }
    };
    @NonNull private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        {
            setStyle(Style.STROKE);
            setStrokeCap(Cap.ROUND);
        }
    };
    @NonNull private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        {
            setStyle(Style.STROKE);
            setStrokeCap(Cap.ROUND);
        }
    };
    @NonNull private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        { setStrokeWidth(1.2f * getResources().getDisplayMetrics().density); }
    };
    @NonNull private final RectF bounds = new RectF();
    private final float density = getResources().getDisplayMetrics().density;
    private float value;
    private float max = 140f;
    private int ticks = 14;
    private float warnFrom = Float.MAX_VALUE;

    /** When false, only the track and unlit ticks are drawn. */
    private boolean live;
    private ValueAnimator animator;

    public RadialGauge(@NonNull Context ctx, @Nullable AttributeSet attrs) {
        super(ctx, attrs);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setTicks(int ticks) {
        this.ticks = ticks;
    }

    /** The value from which the fill turns amber. */
    public void setWarnFrom(float kmh) {
        this.warnFrom = kmh;
    }

    public void setLive(boolean live) {
        this.live = live;
        invalidate();
    }

    public boolean getLive() {
        return live;
    }

    public float getMax() {
        return max;
    }

    public int getTicks() {
        return ticks;
    }

    public float getWarnFrom() {
        return warnFrom;
    }

    /**
     * Animates from the value currently shown, which may be mid-animation, to the target clamped
     * to [0, max] over 450 ms. Cancelling first stops the old animator writing value.
     */
    public void setValue(float v) {
        if (animator != null) {
            animator.cancel();
        }
        final float from = value;
        final float to = MathUtils.clamp(v, 0f, max);
        final ValueAnimator a = ValueAnimator.ofFloat(from, to);
        a.setDuration(450);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(animation -> {
            value = (float) animation.getAnimatedValue();
            invalidate();
        });
        a.start();
        animator = a;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Height is derived from the width only, and the height spec is ignored.
        final int w = MeasureSpec.getSize(wSpec);
        // the height is 0.86 of the width
        setMeasuredDimension(w, (int) (w * 0.86f));
    }

    @Override
    protected void onDraw(@NonNull Canvas cv) {
        final float thickness = 10 * density;
        // The radius fits the smaller of the width and height / 0.86, so the gauge stays whole if
        // the height given is not 0.86 of the width.
        final float pad = Math.min(getWidth(), getHeight() / 0.86f) / 2f;
        // Two thicknesses stay free outside the arc for the ticks. Example: width 300 px at
        // density 2 gives thickness 20, pad 150, r 110 and cy 150, and long ticks reach 142 from
        // the centre.
        final float r = pad - thickness * 2;
        final float cx = getWidth() / 2f;
        final float cy = r + thickness * 2;
        bounds.set(cx - r, cy - r, cx + r, cy + r);

        // 1) background track
        trackPaint.setStrokeWidth(thickness);
        cv.drawArc(bounds, START_ANGLE, SWEEP, false, trackPaint);

        // 2) ticks across the sweep, alternating long and short; while live, ticks at or below
        // the current value are lit.
        for (int i = 0; i <= ticks * 2; i++) {
            // There are 2 * ticks + 1 marks, and the even ones are long. With 14 ticks that is 29
            // marks about 8.6 degrees apart.
            final float a = START_ANGLE + SWEEP * ((float) i / (ticks * 2f));
            final double rad = Math.toRadians(a);
            final boolean major = i % 2 == 0;
            final float r1 = r + thickness * 0.9f;
            final float r2 = r1 + (major ? 7f : 4f) * density;
            // A mark lights once value reaches its share of max. With max 140 and 14 ticks, mark i
            // lights at 5 * i.
            tickPaint.setColor(live && (i / (ticks * 2f)) * max <= value
                    ? ContextCompat.getColor(getContext(), R.color.accent)
                    : ContextCompat.getColor(getContext(), R.color.muted));
            cv.drawLine(cx + (float) (r1 * Math.cos(rad)), cy + (float) (r1 * Math.sin(rad)),
                    cx + (float) (r2 * Math.cos(rad)), cy + (float) (r2 * Math.sin(rad)),
                    tickPaint);
        }

        // 3) no value arc when not live or at zero
        if (!live || value <= 0) {
            return;
        }

        final float sweep = SWEEP * (value / max);
        // warnFrom defaults to Float.MAX_VALUE, so the fill stays accent until it is set.
        final int hot = value >= warnFrom
                ? ContextCompat.getColor(getContext(), R.color.amber)
                : ContextCompat.getColor(getContext(), R.color.accent);

        // 4) the value arc: a sweep gradient rotated to the arc's start, so the colour depends on
        // the angle rather than on the current sweep.
        final SweepGradient g = new SweepGradient(cx, cy,
                new int[] {ContextCompat.getColor(getContext(), R.color.faint), hot, hot},
                new float[] {0f, 0.5f, 1f});
        final Matrix m = new Matrix();
        // Starting the gradient 2 degrees before START_ANGLE puts its seam, where hot wraps back
        // to faint, just ahead of the arc start. The colour is fully hot 180 degrees later, about
        // three quarters along the 240 degree arc.
        m.setRotate(START_ANGLE - 2, cx, cy);
        g.setLocalMatrix(m);
        valuePaint.setShader(g);
        valuePaint.setStrokeWidth(thickness);

        // translucent glow drawn behind the value arc
        glowPaint.setColor(hot);
        // setColor resets alpha from the colour, so the alpha must be set after it.
        glowPaint.setAlpha(45);
        glowPaint.setStrokeWidth(thickness * 2.2f);
        // The glow is drawn first and 2.2 times as wide, so the value arc sits on top of it.
        cv.drawArc(bounds, START_ANGLE, sweep, false, glowPaint);

        cv.drawArc(bounds, START_ANGLE, sweep, false, valuePaint);
    }
}
