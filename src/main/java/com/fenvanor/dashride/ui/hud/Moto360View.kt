/*
 * Draws one bitmap frame chosen from a continuous position, lets the user drag sideways to turn
 * through the frames, and eases back onto whole frames with animations. Frames come from an asset
 * folder per color id, sorted by file name, and are recycled when they are replaced, when the view
 * is detached and when it is hidden; becoming visible again reloads them. Touch moves and animator
 * updates both go through setPos, which redraws, while index turns pos into a frame by rounding
 * and wrapping. cachedIndex holds the last frame that was acted on, so haptic ticks and onSpin
 * fire only when the frame changes.
 */
package com.fenvanor.dashride.ui.hud

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs

class Moto360View(ctx: Context, set: AttributeSet?) : View(ctx, set) {

    // ── state ──
    private var frames = listOf<Bitmap>()
    /**
     * Id of the asset folder last requested; it is set even when that folder holds no frames that
     * can be decoded.
     */
    var colorId: String? = null
        private set
    /**
     * Unbounded frame position; values outside 0 until frames.size are wrapped by index, so
     * spinning never needs clamping.
     */
    private var pos = 0f
    private val density = resources.displayMetrics.density

    // ── drag state ──
    private var touchX = 0f
    private var downX = 0f
    private var downY = 0f
    /**
     * Distance in pixels a finger must move before the gesture counts as horizontal or vertical.
     */
    private val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
    private var dragging = false
    private var velocityTracker: VelocityTracker? = null
    /**
     * Uptime of the last tick, shared by drag and animation so ticks are at least 70 ms apart.
     */
    private var lastHapticTime = 0L

    private val snapTask = Runnable {
        animateTo(Math.round(pos).toFloat(), 200L, null)
    }

    // ── animators ──
    private var dragAnimator: ValueAnimator? = null
    private var spinAnimator: ValueAnimator? = null

    // ── callbacks ──
    var onSpin: (() -> Unit)? = null

    // ── paints ──
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Scales each RGB channel by 1.12 and adds 8, leaving alpha unchanged.
     */
    private val colorFilter = ColorMatrixColorFilter(
        ColorMatrix(floatArrayOf(1.12f,0f,0f,0f,8f, 0f,1.12f,0f,0f,8f, 0f,0f,1.12f,0f,8f, 0f,0f,0f,1f,0f))
    )
    private var glowAlpha = 0f
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    // shinePaint usa SRC_ATOP: solo se dibuja donde ya hay píxeles del bitmap
    private val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
    private val srcRect = Rect()
    private val dstRect = RectF()
    private var shineProgress = -1f  // -1 = inactivo, 0→1 = barrido activo

    // ─────────────────────────────── math ───────────────────────────────────

    private val index get() = if (frames.isEmpty()) 0 else Math.floorMod(Math.round(pos), frames.size)

    /**
     * Frame index last acted on; it is compared with index to detect frame changes.
     */
    private var cachedIndex = 0

    /**
     * While dragging, onTouchEvent handles ticks itself, so here only a running spinAnimator gives
     * haptic ticks on frame changes.
     */
    private fun setPos(p: Float) {
        pos = p
        if (!dragging && frames.isNotEmpty()) {
            val newIndex = index
            if (newIndex != cachedIndex) {
                cachedIndex = newIndex
                spinAnimator?.let {
                    if (it.isRunning) {
                        val now = SystemClock.uptimeMillis()
                        if (now - lastHapticTime >= 70) {
                            lastHapticTime = now
                            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        }
                    }
                }
            }
        }
        invalidate()
    }

    /**
     * Cancels any running spin first, so only one animation drives pos; the callback runs from
     * onAnimationEnd, which also fires after a cancel.
     */
    fun animateTo(target: Float, duration: Long, callback: (() -> Unit)?) {
        spinAnimator?.cancel()
        spinAnimator = ValueAnimator.ofFloat(pos, target).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener { setPos(it.animatedValue as Float) }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    callback?.invoke()
                }
            })
            start()
        }
    }

    // ─────────────────────────────── public api ───────────────────────────────

    fun loadColor(id: String) {
        // Skips reloading the same id only when frames are already decoded, so an id whose earlier
        // load produced nothing is tried again.
        if (id == colorId && frames.isNotEmpty()) return
        colorId = id
        // A missing folder or a failing asset listing gives an empty list; sorting by name sets
        // the frame order.
        val files = runCatching {
            context.assets.list("moto360/$id")?.filter {
                it.endsWith(".webp") || it.endsWith(".png")
            }?.sorted() ?: emptyList()
        }.getOrDefault(emptyList())

        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // The old bitmaps are recycled only after the new list is assigned, so onDraw never reads
        // a recycled frame.
        val oldFrames = frames
        // Files that fail to decode are dropped, so frames.size can be smaller than the file
        // count.
        frames = files.mapNotNull { file ->
            runCatching {
                context.assets.open("moto360/$id/$file").use {
                    BitmapFactory.decodeStream(it, null, opts)
                }
            }.getOrNull()
        }
        oldFrames.forEach { it.recycle() }
        invalidate()
    }

    /**
     * The list is swapped before recycling so no draw can pick a recycled bitmap.
     */
    fun recycleFrames() {
        if (frames.isEmpty()) return
        val old = frames
        frames = emptyList()
        old.forEach { it.recycle() }
    }

    /**
     * Stops both animators and pending snaps before freeing the bitmaps, so no update listener
     * redraws afterwards.
     */
    override fun onDetachedFromWindow() {
        dragAnimator?.cancel()
        spinAnimator?.cancel()
        removeCallbacks(snapTask)
        recycleFrames()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        if (frames.isEmpty()) return
        val frame = frames[index]

        srcRect.set(0, 0, frame.width, frame.height)
        // Fit-inside scaling: a 400x300 frame in a 1000x600 view gives min(2.5, 2.0)=2.0, drawn
        // 800x600 and centered 100 px from each side.
        val scale = minOf(
            width.toFloat() / frame.width,
            height.toFloat() / frame.height
        )
        val w = frame.width * scale
        val h = frame.height * scale

        dstRect.set(
            (width - w) / 2f,
            (height - h) / 2f,
            (width + w) / 2f,
            (height + h) / 2f
        )

        framePaint.colorFilter = colorFilter

        val isLightFrame = frames.size > 0 && (index == 0 || frames.size >= 8 && (index == 1 || index == frames.size - 1))
        if (glowAlpha > 0.05f && isLightFrame) {
            val cx = dstRect.left + dstRect.width() * 0.5f
            val cy = dstRect.top + dstRect.height() * 0.4f
            val maxDist = minOf(
                cy,                         // top
                height - cy,                // bottom
                cx,                         // left
                width - cx                  // right
            )
            val radius = (dstRect.height() * 0.22f).coerceAtMost(maxDist)
            glowPaint.shader = RadialGradient(
                cx, cy, radius,
                intArrayOf(Color.argb((120 * glowAlpha).toInt(), 230, 250, 255), Color.WHITE and 0x00FFFFFF),
                null, Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, radius, glowPaint)
        }

        // capa para SRC_ATOP: el shine se limita al área opaca del bitmap
        val layer = canvas.saveLayer(dstRect, null)
        framePaint.alpha = 255
        canvas.drawBitmap(frame, srcRect, dstRect, framePaint)
        if (shineProgress in 0f..1f) {
            val shineWidth = 60f * density
            val travel = dstRect.width() * 1.6f
            val startX = dstRect.left - dstRect.width() * 0.3f + shineProgress * travel
            shinePaint.shader = LinearGradient(
                startX - shineWidth, 0f, startX + shineWidth, 0f,
                intArrayOf(Color.WHITE and 0x00FFFFFF, 0x99FFFFFF.toInt(), Color.WHITE and 0x00FFFFFF),
                null, Shader.TileMode.CLAMP
            )
            canvas.drawRect(dstRect, shinePaint)
        }
        canvas.restoreToCount(layer)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // With fewer than two frames there is nothing to turn, so the touch is not consumed.
        if (frames.size < 2) return false
        // Dragging across 1/1.2 of the width turns through all frames; 1080 px with 36 frames
        // gives 25 px per frame.
        val pixelsPerFrame = width / (frames.size * 1.2f)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                spinAnimator?.cancel()
                removeCallbacks(snapTask)
                touchX = e.x
                downX = e.x
                downY = e.y
                dragging = false
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(e) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(e)
                if (!dragging) {
                    val dx = e.x - downX
                    val dy = e.y - downY
                    // A mainly vertical gesture snaps to the nearest frame and gives up the stream
                    // so the parent can scroll.
                    if (abs(dy) > touchSlop && abs(dy) > abs(dx)) {
                        val hopTarget = Math.round(pos).toFloat()
                        animateTo(hopTarget, 200L) { cachedIndex = index }  // snap to nearest frame
                        return false  // parent takes vertical scroll
                    }
                    // Horizontal needs dx to beat dy by 20 %; touchX is reset so the slop distance
                    // does not jump the position.
                    if (abs(dx) > touchSlop && abs(dx) > abs(dy) * 1.2f) {
                        dragging = true
                        parent?.requestDisallowInterceptTouchEvent(true)
                        touchX = e.x
                    } else {
                        // Neither direction decided yet; events are kept without moving pos.
                        return true  // undecided yet
                    }
                }
                val delta = (e.x - touchX) / pixelsPerFrame
                // Finger motion to the right lowers pos; 50 px right at 25 px per frame moves pos
                // down by 2.
                setPos(pos - delta)
                touchX = e.x
                // Ticks and onSpin here fire once for each frame crossed during the drag.
                if (index != cachedIndex) {
                    cachedIndex = index
                    val now = SystemClock.uptimeMillis()
                    if (now - lastHapticTime >= 70) {
                        lastHapticTime = now
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                    onSpin?.invoke()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Lets the parent intercept again.
                parent?.requestDisallowInterceptTouchEvent(false)
                if (!dragging) {
                    velocityTracker?.recycle()
                    velocityTracker = null
                    // A tap or an undecided gesture just settles on the nearest frame.
                    animateTo(Math.round(pos).toFloat(), 200L) { cachedIndex = index }
                    return true
                }
                dragging = false
                velocityTracker?.addMovement(e)
                velocityTracker?.computeCurrentVelocity(1000)
                // Velocity is turned into frames per second with the sign flipped to match the
                // drag direction.
                val vel = -(velocityTracker?.xVelocity ?: 0f) / pixelsPerFrame
                velocityTracker?.recycle()
                velocityTracker = null
                // Example: xVelocity -2500 px/s at 25 px per frame gives 100, clamped to 24, so
                // dist is 8.4; from pos 3.2 it lands on 12 over 900 ms.
                val isFling = abs(vel) > 2f
                val dist = if (isFling) 0.35f * vel.coerceIn(-24f, 24f) else 0f
                animateTo(
                    Math.round(pos + dist).toFloat(), if (isFling) 900L else 250L
                ) { cachedIndex = index; onSpin?.invoke() }
            }
        }
        return true
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // Hidden views cancel the spin and drop their bitmaps to free memory.
        if (!isVisible) {
            spinAnimator?.cancel()
            recycleFrames()
        } else {
            val cid = colorId ?: return
            // Reloads the stored id only if the frames were dropped while hidden.
            if (frames.isEmpty()) {
                colorId = null
                loadColor(cid)
            }
        }
    }
}
