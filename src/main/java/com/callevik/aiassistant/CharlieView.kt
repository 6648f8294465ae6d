/*
 * Draws an animated gold orb whose look depends on a state and, while listening, an input
 * amplitude. A main-thread ticker posts itself every 16 ms while running, adding a fixed step to
 * stateTime and invalidating. onDraw then renders each frame from stateTime, except the particle
 * arrays, whose angles it changes. Attach and visibility callbacks start and stop the ticker, and
 * setting state resets the clock. All helpers share one stroke Paint, one fill Paint and one
 * RectF, so each sets style, width, color and alpha before drawing and clears any shadow layer
 * afterwards.
 */
package com.callevik.aiassistant

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Animated gold orb drawn entirely in [onDraw]: a wireframe globe, rotating segmented rings,
 * a tick halo and orbiting particles around a glowing core.
 *
 *  - Each [state] changes spin speed, glow strength and the "breathing" pulse:
 *     • LISTENING — expanding pulse rings and amplitude bars driven by [amplitude]
 *     • THINKING  — rings spin up and a bright arc sweeps around the globe
 *     • SPEAKING  — a wobbling bright ring around the core
 *  - Self-animating: posts frames to the main Looper while attached/visible, cancels on detach.
 */
class CharlieView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // ---- State -------------------------------------------------------------

    enum class State { IDLE, LISTENING, THINKING, SPEAKING }

    /**
     * Any assignment, even of the current value, restarts stateTime at zero, so time-driven phases
     * such as the THINKING sweep and the LISTENING pulse rings start over.
     */
    var state: State = State.IDLE
        set(value) {
            field = value
            stateTime = 0f
            invalidate()
        }

    /** Input amplitude, clamped to 0..1. Used in LISTENING. */
    var amplitude: Float = 0f
        set(value) { field = value.coerceIn(0f, 1f) }

    /**
     * Advanced only by the ticker, by FRAME_DT per run rather than by measured time, so delayed
     * frames slow the animation instead of skipping ahead.
     */
    private var stateTime = 0f          // time since current state began (seconds)
    /**
     * Keeps start from posting the ticker twice; stop clears it so a ticker run already dequeued
     * exits without re-posting.
     */
    private var running = false
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            if (!running) return
            stateTime += FRAME_DT
            invalidate()
            handler.postDelayed(this, FRAME_MS)
        }
    }

    // ---- Drawing ------------------------------------------------------------

    private val gold = Color.parseColor("#FFB300")
    private val goldDeep = Color.parseColor("#FF8F00")
    private val goldLight = Color.parseColor("#FFD54F")
    private val goldDim = Color.parseColor("#8A6D1F")
    private val goldFaint = Color.parseColor("#3A2E10")

    /**
     * Paint.setColor also replaces alpha, so every section assigns alpha after color; shadow
     * layers are cleared after each use so they do not carry into later strokes.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Reused for every oval and arc so onDraw allocates no rectangles per frame.
     */
    private val rect = RectF()

    // Particle streams
    private val rng = Random(42)
    /**
     * angle is in degrees and is mutated each draw; speed is degrees per second, with its sign
     * giving direction; orbitRadiusFrac is a fraction of the globe radius passed to drawParticles.
     */
    private data class Particle(val orbitRadiusFrac: Float, var angle: Float,
                                val speed: Float, val size: Float)
    /**
     * The fixed seed gives the same layout on every creation: orbit 0.30–0.48 of the radius,
     * 30–100 degrees per second either way, size 1.5–5.5 px.
     */
    private val particles = Array(48) {
        Particle(
            orbitRadiusFrac = 0.3f + rng.nextFloat() * 0.18f,
            angle = rng.nextFloat() * 360f,
            speed = (30f + rng.nextFloat() * 70f) * (if (rng.nextBoolean()) 1f else -1f),
            size = 1.5f + rng.nextFloat() * 4f
        )
    }
    /**
     * Drawn from the same generator after the first array, so its values depend on that order:
     * orbit 0.12–0.30, speed 60–160, size 1.0–3.5 px.
     */
    private val energyParticles = Array(32) {
        Particle(
            orbitRadiusFrac = 0.12f + rng.nextFloat() * 0.18f,
            angle = rng.nextFloat() * 360f,
            speed = (60f + rng.nextFloat() * 100f) * (if (rng.nextBoolean()) 1f else -1f),
            size = 1.0f + rng.nextFloat() * 2.5f
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Becoming visible restarts only while attached; any value other than VISIBLE stops the
        // ticker. changedView may be an ancestor, so the check uses the reported visibility.
        if (visibility == VISIBLE && isAttachedToWindow) start() else if (visibility != VISIBLE) stop()
    }

    private fun start() {
        if (running) return
        running = true
        handler.post(ticker)
    }

    private fun stop() {
        running = false
        handler.removeCallbacks(ticker)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // 78% of half the shorter side; a 400×300 view gives 150 × 0.78 = 117 px.
        val baseR = minOf(width, height) / 2f * 0.78f
        // Before layout the size is zero, so nothing is drawn.
        if (baseR <= 0) return

        // spinMul scales every rotation speed below; glowAlpha scales most stroke alphas.
        val (spinMul, glowAlpha) = when (state) {
            State.IDLE -> 1f to 0.55f
            State.LISTENING -> 2.6f to 0.95f
            State.THINKING -> 4.5f to 0.85f
            State.SPEAKING -> 1.6f to 1.0f
        }

        // Unified energy: 0..1 raw "pulse" that each mode maps to ring motion.
        val breath = when (state) {
            State.IDLE -> 0.5f + 0.5f * sin(stateTime * 1.4f)
            State.LISTENING -> 0.35f + amplitude * 0.65f
            State.THINKING -> 0.5f + 0.5f * sin(stateTime * 6f)
            // The product of two sines gives an irregular beat that still stays within 0..1.
            State.SPEAKING -> 0.5f + 0.5f * (sin(stateTime * 9f) * sin(stateTime * 3.7f))
        }
        // breath 0..1 maps the radius to 0.96..1.005 of baseR.
        val pulseR = baseR * (0.96f + 0.045f * breath)     // overall globe pulse

        // ---- Outer atmosphere glow ------------------------------------------------
        fillPaint.style = Paint.Style.FILL
        fillPaint.setShadowLayer(60f, 0f, 0f, gold)
        // Alpha is 26 plus up to 30; SPEAKING at breath 1 gives 26 + 30 × 1.0 = 56.
        fillPaint.color = Color.argb(
            (0x1A + (0x1E * breath * glowAlpha)).toInt(), 0xFF, 0xB3, 0x00
        )
        canvas.drawCircle(cx, cy, pulseR * 0.52f, fillPaint)
        fillPaint.clearShadowLayer()

        // ---- Latitude rings (perspective ellipses stacked vertically) --------------
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.color = goldDeep
        // The floor lifts IDLE from 220 × 0.55 = 121 to 180; LISTENING gets 209.
        paint.alpha = (220 * glowAlpha).toInt().coerceAtLeast(180)
        val latCount = 7
        // Integer division makes i run −3..3, giving seven ellipses. Offsets reach ±3 × 0.5 / 3.5
        // ≈ 0.43 of pulseR. Heights shrink with cos(i × 0.45), so the outer pair is about 0.035 ×
        // pulseR tall. Any ellipse 5 px or shorter is skipped.
        for (i in -latCount / 2..latCount / 2) {
            val yOff = (i * pulseR * 0.5f / (latCount / 2f))
            val ellipseH = (pulseR * 0.5f) * 0.32f * cos(i * 0.45f)
            if (ellipseH > 5f) {
                rect.set(cx - pulseR * 0.5f, cy + yOff - ellipseH,
                         cx + pulseR * 0.5f, cy + yOff + ellipseH)
                canvas.drawOval(rect, paint)
            }
        }

        // ---- Longitude arcs (slowly rotating meridians) ----------------------------
        val lonRot = stateTime * 30f * spinMul
        paint.strokeWidth = 4f
        for (i in 0 until 6) {
            val ang = Math.toRadians((lonRot + i * 60f).toDouble())
            // perspective: squash x by cos; meridians seen nearly edge-on are skipped
            val scaleX = kotlin.math.abs(cos(ang)).toFloat()
            // Six meridians 60° apart; a width factor of 0.12 or less is treated as edge-on. Alpha
            // is floored at 150 so narrow meridians stay visible.
            if (scaleX > 0.12f) {
                val r = pulseR * 0.5f
                rect.set(cx - r * scaleX, cy - r, cx + r * scaleX, cy + r)
                paint.alpha = (200 * glowAlpha * scaleX).toInt().coerceAtLeast(150)
                canvas.drawOval(rect, paint)
            }
        }
        // Restores full opacity after the per-meridian alpha changes.
        paint.alpha = 255

        // ---- Core ring and segmented rings -----------------------------------------
        // Innermost bright core ring
        drawRing(canvas, cx, cy, pulseR * 0.50f, 10f, goldLight, 235 * glowAlpha)
        // Fast inner ring segments
        drawArcSegments(canvas, cx, cy, pulseR * 0.60f, 6f, gold, 215 * glowAlpha,
            startOffset = -stateTime * 40f * spinMul, sweep = 46f, count = 6, gap = 14f)
        // Medium rotating segmented ring (reverse direction)
        drawArcSegments(canvas, cx, cy, pulseR * 0.72f, 8f, goldDeep, 215 * glowAlpha,
            startOffset = stateTime * 26f * spinMul, sweep = 70f, count = 4, gap = 20f)
        // Slow outer segmented ring
        drawArcSegments(canvas, cx, cy, pulseR * 0.86f, 5f, goldDim, 215 * (glowAlpha * 0.9f),
            startOffset = -stateTime * 12f * spinMul, sweep = 120f, count = 3, gap = 12f)

        // ---- Calibration tick halo (72 ticks) --------------------------------------
        drawTicks(canvas, cx, cy, pulseR * 0.97f, stateTime * 8f * spinMul, goldFaint,
            200 * glowAlpha)

        // ---- Particle streams ------------------------------------------------------
        drawParticles(canvas, cx, cy, pulseR, spinMul)

        // ---- THINKING sweep arc ----------------------------------------------------
        if (state == State.THINKING) {
            // 220° per second; the arc below spans 36° centred on this angle.
            val sweepAngle = (stateTime * 220f) % 360f
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 14f
            paint.color = goldLight
            paint.alpha = (140 * glowAlpha).toInt()
            paint.setShadowLayer(24f, 0f, 0f, goldLight)
            rect.set(cx - pulseR, cy - pulseR, cx + pulseR, cy + pulseR)
            canvas.drawArc(rect, sweepAngle - 18f, 36f, false, paint)
            paint.clearShadowLayer()
        }

        // ---- LISTENING: pulse rings + amplitude bars -------------------------------
        if (state == State.LISTENING) {
            // expanding rings
            for (k in 0 until 3) {
                // Three rings offset by a third of a cycle, each repeating about every 1.11 s. At
                // t = 0, ring 1 has phase 0.333 and radius 0.717 × pulseR.
                val phase = (stateTime * 0.9f + k / 3f) % 1f
                val r = pulseR * (0.55f + 0.5f * phase)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 4f
                paint.color = gold
                // Fades to zero as phase reaches 1; peak alpha is 52 at amplitude 0 and 130 at
                // amplitude 1.
                paint.alpha = ((1f - phase) * 130 * (0.4f + amplitude * 0.6f)).toInt()
                paint.setShadowLayer(16f, 0f, 0f, gold)
                canvas.drawCircle(cx, cy, r, paint)
                paint.clearShadowLayer()
            }
            drawAmplitudeBars(canvas, cx, cy, pulseR * 0.44f)
        }

        // ---- SPEAKING: wobbling core ring ------------------------------------------
        if (state == State.SPEAKING) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 7f
            paint.color = goldLight
            paint.alpha = (200 * glowAlpha).toInt()
            paint.setShadowLayer(20f, 0f, 0f, goldLight)
            // Swings the core radius by ±3.5%.
            val wobble = 1f + 0.035f * sin(stateTime * 11f)
            canvas.drawCircle(cx, cy, pulseR * 0.50f * wobble, paint)
            paint.clearShadowLayer()
        }
    }

    private fun drawRing(canvas: Canvas, cx: Float, cy: Float, r: Float, width: Float,
                         color: Int, alpha: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.color = color
        // Callers pass scaled floats, so this clamps to the valid 0..255 range.
        paint.alpha = alpha.toInt().coerceAtMost(255)
        paint.setShadowLayer(28f, 0f, 0f, color)
        canvas.drawCircle(cx, cy, r, paint)
        paint.clearShadowLayer()
    }

    private fun drawArcSegments(canvas: Canvas, cx: Float, cy: Float, r: Float, width: Float,
                                color: Int, alpha: Float, startOffset: Float, sweep: Float,
                                count: Int, gap: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.color = color
        paint.alpha = alpha.toInt().coerceAtMost(255)
        paint.setShadowLayer(22f, 0f, 0f, color)
        rect.set(cx - r, cy - r, cx + r, cy + r)
        // Segments start evenly apart, each drawing sweep − gap degrees. With count 4, sweep 70
        // and gap 20, that gives 50° arcs every 90°.
        val step = 360f / count
        for (i in 0 until count) {
            canvas.drawArc(rect, startOffset + i * step, sweep - gap, false, paint)
        }
        paint.clearShadowLayer()
    }

    /**
     * 72 ticks, 5° apart, rotated as a group by the rotation argument.
     */
    private val tickAngles = FloatArray(72) { it * 5f }

    private fun drawTicks(canvas: Canvas, cx: Float, cy: Float, r: Float, rotation: Float,
                          color: Int, alpha: Float) {
        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.alpha = alpha.toInt().coerceAtMost(255)
        paint.clearShadowLayer()
        for (i in tickAngles.indices) {
            val a = tickAngles[i]
            val ang = Math.toRadians((a + rotation).toDouble())
            // every fifth tick is a longer, thicker major tick
            val major = (i % 5 == 0)
            paint.strokeWidth = if (major) 4f else 2f
            // Ticks extend outward from r, by 14 px for major ticks and 7 px for minor ones.
            val r2 = r + (if (major) 14f else 7f)
            canvas.drawLine(
                cx + cos(ang).toFloat() * r, cy + sin(ang).toFloat() * r,
                cx + cos(ang).toFloat() * r2, cy + sin(ang).toFloat() * r2, paint
            )
        }
    }

    private fun drawParticles(canvas: Canvas, cx: Float, cy: Float, baseR: Float, spinMul: Float) {
        fillPaint.style = Paint.Style.FILL
        fillPaint.setShadowLayer(10f, 0f, 0f, goldLight)
        for (p in particles) {
            // Advances once per onDraw call, not once per tick, so extra invalidations also move
            // particles. The remainder keeps the angle within ±360; negative speeds give negative
            // angles, which cos and sin handle.
            p.angle = (p.angle + p.speed * FRAME_DT * spinMul) % 360f
            val ang = Math.toRadians(p.angle.toDouble())
            // baseR here receives pulseR from onDraw, so particles follow the globe's pulse.
            val r = baseR * p.orbitRadiusFrac
            fillPaint.color = goldLight
            fillPaint.alpha = 220
            canvas.drawCircle(cx + cos(ang).toFloat() * r, cy + sin(ang).toFloat() * r,
                p.size, fillPaint)
        }
        // a few faster "energy" particles
        fillPaint.setShadowLayer(14f, 0f, 0f, gold)
        // Same update as above; these faster particles sit on inner orbits and are drawn fully
        // opaque with a larger glow.
        for (p in energyParticles) {
            p.angle = (p.angle + p.speed * FRAME_DT * spinMul) % 360f
            val ang = Math.toRadians(p.angle.toDouble())
            val r = baseR * p.orbitRadiusFrac
            fillPaint.color = gold
            fillPaint.alpha = 255
            canvas.drawCircle(cx + cos(ang).toFloat() * r, cy + sin(ang).toFloat() * r,
                p.size, fillPaint)
        }
        fillPaint.clearShadowLayer()
    }

    private fun drawAmplitudeBars(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 5f
        paint.color = goldLight
        paint.alpha = 230
        paint.setShadowLayer(12f, 0f, 0f, goldLight)
        val bars = 24
        for (i in 0 until bars) {
            val ang = Math.toRadians((i * (360.0 / bars)))
            // A 1.7-radian phase step per bar keeps neighbouring bars out of step.
            val n = 0.5f + 0.5f * sin(stateTime * 13f + i * 1.7f)
            // Bar length runs from 6 px (amplitude 0, n 0) to 40 px (amplitude 1, n 1).
            val h = 6f + (amplitude * 0.7f + 0.3f * n) * 34f
            canvas.drawLine(
                cx + cos(ang).toFloat() * r, cy + sin(ang).toFloat() * r,
                cx + cos(ang).toFloat() * (r + h), cy + sin(ang).toFloat() * (r + h), paint
            )
        }
        paint.clearShadowLayer()
    }

    companion object {
        /**
         * FRAME_DT is FRAME_MS in seconds, so stateTime tracks wall time only when each post runs
         * on schedule.
         */
        private const val FRAME_DT = 0.016f
        private const val FRAME_MS = 16L
    }
}
