/*
 * Draws a maneuver glyph into the given box on a Canvas, with all geometry laid out on an 82-unit
 * square and then scaled to the box. Each maneuver sets a tip point and a heading angle, and
 * builds a stroked path that ends at that tip. A filled triangular arrowhead is then drawn at the
 * tip, pointing along the heading. U-turn and roundabout build their own paths, while the other
 * maneuvers share a stem plus a quadratic curve. Arrival draws a flag instead and returns early.
 */
package com.fenvanor.dashride.render

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import com.fenvanor.dashride.nav.Maneuver
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Draws a turn arrow for a maneuver, or a finish flag on arrival. */
object ManeuverIcon {

    fun draw(c: Canvas, m: Maneuver, box: RectF, exit: Int, color: Int, arrived: Boolean = false) {
        val size = min(box.width(), box.height())
        // Scale factor from design units to pixels. For example, a 164×120 box gives size 120 and
        // s ≈ 1.46, so the stroke is about 16 px wide.
        val s = size / 82f
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; style = Paint.Style.STROKE
            strokeWidth = 11f * s; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        // The early return means no arrow path or arrowhead is drawn for arrival.
        if (arrived || m == Maneuver.ARRIVE) {
            drawFlag(c, box, stroke, fill, s); return
        }

        val cx = box.centerX()
        val bottom = box.bottom - 4f * s
        val midY = box.top + box.height() * 0.5f
        // This is the horizontal reach of the turn tips from the center, at 42% of the smaller box
        // side.
        val rad = size * 0.42f

        val path = Path()
        // Every branch below assigns tip and headAngle before the arrowhead code reads them.
        // headAngle is in radians in canvas coordinates, where y grows downward, so -π/2 points up
        // and 0 points right.
        lateinit var tip: Pair<Float, Float>
        var headAngle = 0.0
        when (m) {
            Maneuver.STRAIGHT, Maneuver.DEPART, Maneuver.ARRIVE -> {
                tip = cx to (box.top + 10f * s); headAngle = -Math.PI / 2
            }
            Maneuver.SLIGHT_LEFT -> {
                tip = (cx - rad * 0.7f) to (box.top + 12f * s); headAngle = Math.toRadians(-130.0)
            }
            Maneuver.SLIGHT_RIGHT -> {
                tip = (cx + rad * 0.7f) to (box.top + 12f * s); headAngle = Math.toRadians(-50.0)
            }
            Maneuver.LEFT -> {
                tip = (cx - rad) to (midY - rad * 0.25f); headAngle = Math.PI
            }
            Maneuver.RIGHT -> {
                tip = (cx + rad) to (midY - rad * 0.25f); headAngle = 0.0
            }
            Maneuver.SHARP_LEFT -> {
                tip = (cx - rad * 0.8f) to (midY + rad * 0.45f); headAngle = Math.toRadians(140.0)
            }
            Maneuver.SHARP_RIGHT -> {
                tip = (cx + rad * 0.8f) to (midY + rad * 0.45f); headAngle = Math.toRadians(40.0)
            }
            Maneuver.UTURN -> {
                tip = (cx - rad * 0.7f) to (midY + rad * 0.5f); headAngle = Math.PI / 2
                // stem up, bend left over the top, come down ending at the tip
                path.moveTo(cx + rad * 0.4f, bottom)
                path.lineTo(cx + rad * 0.4f, midY - rad * 0.2f)
                // The oval's right edge is at the stem's x, and its vertical center is midY -
                // 0.2·rad. So the arc starts exactly where the stem ends, then sweeps 180°
                // counterclockwise over the top to the left edge.
                path.arcTo(
                    RectF(cx - rad * 0.7f, midY - rad * 0.75f,
                        cx + rad * 0.4f, midY + rad * 0.35f), 0f, -180f)
                path.lineTo(tip.first, tip.second)
            }
            Maneuver.ROUNDABOUT -> {
                // Circle with the stem entering from below and the exit leaving straight up.
                val rad2 = rad * 0.45f
                // The circle is drawn at once with the stroke paint, while the stem and exit
                // segments go into the path and are drawn later.
                c.drawCircle(cx, midY, rad2, stroke)
                path.moveTo(cx, bottom)
                path.lineTo(cx, midY + rad2)
                // exit line up to just below the arrowhead
                path.moveTo(cx, midY - rad2)
                // The exit line stops 12 units below the tip, so the 20-unit arrowhead covers its
                // end without a gap.
                path.lineTo(cx, box.top + 22f * s)
                tip = cx to (box.top + 10f * s); headAngle = -Math.PI / 2
                // exit number glyph
                if (exit > 0) {
                    val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                        this.color = color; textSize = 20f * s
                        textAlign = Paint.Align.CENTER; isFakeBoldText = true
                    }
                    // Placing the baseline 7 units below the center roughly centers the 20-unit
                    // digit inside the circle.
                    c.drawText(exit.toString(), cx, midY + 7f * s, tp)
                }
            }
        }
        if (m != Maneuver.UTURN && m != Maneuver.ROUNDABOUT) {
            // main stem + curve to tip
            path.moveTo(cx, bottom)
            path.lineTo(cx, midY)
            // The control point sits on the stem's vertical line, so the curve leaves the stem
            // straight and bends toward the tip. For LEFT and RIGHT it is raised by another
            // quarter rad, which gives a squarer turn.
            val ctrlY = (midY + tip.second) / 2f
            path.quadTo(cx, ctrlY -
                if (m == Maneuver.RIGHT || m == Maneuver.LEFT) rad * 0.25f else 0f,
                tip.first, tip.second)
        }
        c.drawPath(path, stroke)
        // arrowhead
        val ha = 20f * s
        val hp = Path()
        // The triangle's front vertex lies 20 units ahead along headAngle, and its two back
        // vertices lie at ±2.4 rad from it. For RIGHT, where the angle is 0, this gives the front
        // at tip.x + 20s and the back corners near (tip.x − 14.7s, tip.y ± 13.5s).
        hp.moveTo(tip.first + (cos(headAngle) * ha).toFloat(),
            tip.second + (sin(headAngle) * ha).toFloat())
        hp.lineTo(tip.first + (cos(headAngle + 2.4) * ha).toFloat(),
            tip.second + (sin(headAngle + 2.4) * ha).toFloat())
        hp.lineTo(tip.first + (cos(headAngle - 2.4) * ha).toFloat(),
            tip.second + (sin(headAngle - 2.4) * ha).toFloat())
        hp.close()
        c.drawPath(hp, fill)
    }

    private fun drawFlag(c: Canvas, box: RectF, stroke: Paint, fill: Paint, s: Float) {
        // The pole is shifted 16 units left of center, so the pennant, which reaches 46 units to
        // the right, stays roughly centered in the box.
        val cx = box.centerX() - 16f * s
        c.drawLine(cx, box.top + 6f * s, cx, box.bottom, stroke)
        val flag = Path().apply {
            moveTo(cx, box.top + 6f * s)
            lineTo(cx + 46f * s, box.top + 22f * s)
            lineTo(cx, box.top + 40f * s)
            close()
        }
        c.drawPath(flag, fill)
    }
}
