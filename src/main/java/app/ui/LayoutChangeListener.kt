/*
 * Reacts to layout changes in one of two modes chosen by kind, and casts target unchecked to suit
 * it. Mode 0 resizes a RemoteControlActivity video surface to fit the view at the video's aspect
 * ratio. Any other mode makes a CarouselLayoutManager lay out again when the view's bounds moved.
 * Both modes apply the change later through post instead of inside the callback.
 */
package app.ui

import android.view.View
import android.widget.FrameLayout
import com.fenvanor.dashride.ui.RemoteControlActivity
import com.google.android.material.carousel.CarouselLayoutManager

class LayoutChangeListener(
    private val kind: Int,
    private val target: Any,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        when (kind) {
            0 -> {
                val activity = target as RemoteControlActivity
                val w = right - left
                val h = bottom - top
                // Fit the video surface inside the view while keeping its aspect ratio
                var nw = w
                // Fit by width first: a 1000x600 view with 1280x720 video gives nh = 1000*720/1280
                // = 562, which fits. If it is too tall, fit by height instead: a 1000x400 view
                // gives nw = 400*1280/720 = 711.
                var nh = nw * activity.videoHeight / activity.videoWidth
                if (nh > h) {
                    nh = h
                    nw = nh * activity.videoWidth / activity.videoHeight
                }
                val lp = activity.surface.layoutParams as FrameLayout.LayoutParams
                // Assigning only on a real size change keeps each new layout from setting the
                // params again.
                if (lp.width != nw || lp.height != nh) {
                    lp.width = nw; lp.height = nh; lp.gravity = android.view.Gravity.CENTER
                    activity.surface.post { activity.surface.layoutParams = lp }
                }
            }
            else -> {
                val mgr = target as com.google.android.material.carousel.CarouselLayoutManager
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    view.post { mgr.requestLayout() }
                }
            }
        }
    }
}
