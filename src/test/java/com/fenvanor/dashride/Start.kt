package com.fenvanor.dashride

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenvanor.dashride.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.dash.DashUnit
import stubs.web.HostRouter

/**
 * The start command (README): starts the stand-ins, then the application and the activity a
 * property names (MainActivity by default) as Android would, follows the activity it hands on to
 * (the activation screen when there is no licence), prints the texts on screen and writes a PNG.
 *
 *     mvn -q test -Dtest=Start [-Dstart.activity=com.fenvanor.dashride.ui.MainActivity] [-Dstart.png=FILE]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        HostRouter.install()
        val dash = DashUnit().start()
        println("Dash-unit stand-in on 127.0.0.1:${dash.port()} (dash address setting: 127.0.0.1:${dash.port()})")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(System.getProperty("start.activity", MainActivity::class.java.name)) as Class<Activity>
        var activity: Activity = Robolectric.buildActivity(cls).setup().get()
        ShadowLooper.idleMainLooper()
        // An activity that finishes at once hands on to the one it started (e.g. the licence gate).
        val next = shadowOf(activity).nextStartedActivity
        if (activity.isFinishing && next != null) {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().get()
            ShadowLooper.idleMainLooper()
        }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.name}")
        printTexts(root)
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2340)
        val bmp = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File(System.getProperty("start.png", "start-out/screen.png")).absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: $png")
        dash.stop()
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("  " + v.text.toString().replace("\n", " / "))
        else if (v is TextView && !v.hint.isNullOrBlank()) println("  [" + v.hint + "]")
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
