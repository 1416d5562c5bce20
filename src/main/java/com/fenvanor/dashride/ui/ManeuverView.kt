/*
 * Custom view that draws the maneuver arrow by passing its full bounds, the exit number, the
 * arrival flag and white to ManeuverIcon. set stores the values and requests a redraw.
 */
package com.fenvanor.dashride.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.fenvanor.dashride.nav.Maneuver
import com.fenvanor.dashride.render.ManeuverIcon

/** Dibuja la flecha de la maniobra. */
class ManeuverView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private var maneuver = Maneuver.STRAIGHT
    private var exit = 0
    private var arrived = false

    fun set(m: Maneuver, exit: Int, arrived: Boolean) {
        // Unchanged input returns early, so repeated calls with the same state cause no redraw.
        if (m == maneuver && exit == this.exit && arrived == this.arrived) return
        maneuver = m; this.exit = exit; this.arrived = arrived
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        ManeuverIcon.draw(canvas, maneuver, RectF(0f, 0f, width.toFloat(), height.toFloat()), exit, Color.WHITE, arrived)
    }
}
