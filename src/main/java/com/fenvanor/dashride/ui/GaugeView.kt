/*
 * Draws a semicircular rev gauge across the top half of a circle. setValue animates the displayed
 * value toward a clamped target and invalidates on each frame, and onDraw paints the track, the
 * red zone from redline to max, the value arc and labels in thousands. Every size is derived from
 * the view's current width and height at draw time, and onMeasure sets the height to 0.56 of the
 * width.
 */
package com.fenvanor.dashride.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import com.fenvanor.dashride.R
import kotlin.math.cos
import kotlin.math.sin

class GaugeView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /**
     * Read on every draw, but assigning them does not redraw. setValue clamps targets to 0..max.
     */
    var max = 10000f          // rpm
    var redline = 9000f

    /**
     * The value currently shown, which moves during the animation, not the last target.
     */
    private var value = 0f
    private var animator: ValueAnimator? = null

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(ctx, R.color.surface_variant)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val red = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT
        color = ContextCompat.getColor(ctx, R.color.danger)
    }
    private val tickText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(ctx, R.color.muted)
        textAlign = Paint.Align.CENTER
    }
    private val cBrand = ContextCompat.getColor(ctx, R.color.brand)
    private val cDanger = ContextCompat.getColor(ctx, R.color.danger)

    init { setBackgroundColor(0x00000000) }

    fun setValue(v: Float) {
        // The new animation starts from the current displayed value, so a target set mid-animation
        // continues from where the arc is, over 600 ms with deceleration.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(value, v.coerceIn(0f, max)).apply {
            duration = 600; interpolator = DecelerateInterpolator()
            addUpdateListener { value = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(c: Canvas) {
        // Example: onMeasure makes a 400 px wide view 224 px tall, so size is min(400, 424) = 400.
        val size = minOf(width.toFloat(), height * 2f - 24f)   // arco 180°: media elipse
        val stroke = size * 0.07f
        track.strokeWidth = stroke; fill.strokeWidth = stroke; red.strokeWidth = stroke * 0.35f
        tickText.textSize = size * 0.055f

        val cx = width / 2f
        // With size 400: stroke 28, r 172 and cy 204. Angles follow Android's clockwise degrees,
        // so 180° is the left end and 360° the right.
        val r = size / 2f - stroke
        val cy = r + stroke + 4f
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)

        // pista completa
        c.drawArc(oval, 180f, 180f, false, track)
        // zona crítica
        val redStart = 180f + (redline / max) * 180f
        // With redline 9000 of 10000, the red zone starts at 342° and sweeps 18° to the right end.
        val redSweep = 180f * (1f - redline / max)
        // The red band is drawn on an oval 0.9 stroke larger, with a thinner width, so it sits
        // outside the track.
        val pad = stroke * 0.9f
        val ovalIn = RectF(oval.left - pad, oval.top - pad, oval.right + pad, oval.bottom + pad)
        c.drawArc(ovalIn, redStart, redSweep, false, red)
        // valor
        fill.color = if (value >= redline) cDanger else cBrand
        // Example: 5000 of 10000 sweeps 90°, reaching the top. The arc turns to the danger colour
        // once the value reaches redline.
        val sweep = (value / max) * 180f
        if (value > 0f) c.drawArc(oval, 180f, sweep, false, fill)

        // marcas cada 2000
        for (i in 0..(max / 1000f).toInt() step 2) {
            // Label i sits at i thousand rpm along the arc; at max 10000, label 4 sits at 252°.
            val a = Math.toRadians((180 + 180f * i * 1000f / max).toDouble())
            // Labels sit inside the track, 1.6 strokes in from the arc's centre line.
            val d = (r - stroke * 1.6f).toDouble()
            val tx = cx + (cos(a) * d).toFloat()
            val ty = cy + (sin(a) * d).toFloat()
            // Shifting down by a third of the text size roughly centres the digits vertically on
            // their point.
            c.drawText("$i", tx, ty + tickText.textSize / 3, tickText)
        }
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        // Height is always 0.56 × width, whatever height the parent offers.
        setMeasuredDimension(w, (w * 0.56f).toInt())
    }
}
