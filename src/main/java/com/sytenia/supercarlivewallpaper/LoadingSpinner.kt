/*
 * Custom Android view that animates a spinner: a filled pie wedge whose start angle keeps turning
 * while its sweep grows to a full circle and shrinks back. A white disc drawn over the middle
 * leaves only a ring barWidth thick. Set color and barWidth before initPaints and before the first
 * draw, since the color is parsed only in initPaints and the geometry is recomputed only when the
 * width changes.
 */
package com.sytenia.supercarlivewallpaper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class LoadingSpinner(c: Context) : View(c) {
    private var r1 = 0f
    private var r2 = 0f
    private var x0 = 0f
    private var y0 = 0f
    var color: String = "#ffffff"
    var barWidth = 5f
    private var lastWidth = 0
    private var startAngle = 0
    private var sweepAngle = 0
    private var phase = 0
    private val fillPaint = Paint()
    private val dotPaint = Paint()
    private var arcRect = RectF()

    fun initPaints() {
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        fillPaint.color = Color.parseColor(color)
        dotPaint.style = Paint.Style.FILL
        dotPaint.isAntiAlias = true
        dotPaint.color = Color.WHITE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Geometry is cached per width; a change in height alone does not recompute it.
        if (lastWidth != width) {
            lastWidth = width
            x0 = width * 0.5f
            y0 = height * 0.5f
            r1 = Math.min(x0, y0)
            r2 = r1 - barWidth
            arcRect =
                RectF(x0 - r1, y0 - r1, x0 + r1, y0 + r1)
        }
        if (lastWidth != 0) {
            // Phase 0 grows the sweep by 3 degrees per frame, reaching 360 after 120 frames; phase
            // 1 shrinks it back to 0 over another 120 frames while the start angle turns twice as
            // fast.
            when (phase) {
                0 -> {
                    startAngle = (startAngle + 2) % 360
                    sweepAngle += 3
                    if (sweepAngle % 360.0f == 0.0f) {
                        phase++
                    }
                }
                1 -> {
                    startAngle = (startAngle + 4) % 360
                    sweepAngle -= 3
                    if (sweepAngle % 360.0f == 0.0f) {
                        phase--
                    }
                }
            }
            canvas.drawArc(
                arcRect,
                startAngle.toFloat(),
                sweepAngle.toFloat(),
                true,
                fillPaint
            )
            canvas.drawCircle(x0, y0, r2, dotPaint)
            // Requests another draw at once, so the animation advances every frame while the view
            // has a non-zero width.
            invalidate()
        }
    }
}
