package app.bike

import kotlin.jvm.internal.Lambda

/** Ends a tap on the Android Auto screen: the touch at (x, y) is released after 80 ms. */
class DelayedCallTask(val session: AndroidAutoSession, val x: Int, val y: Int) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        Thread.sleep(80L)
        session.sendTouch(x, y, 1)
    }
}
