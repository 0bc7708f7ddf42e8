/*
 * Two overlay views that paint only in onDraw: a round button filled and edged from a small colour
 * array, and a clock face that draws a dial bitmap plus hand bitmaps rotated about the centre to
 * OnLock_Service.getCalendar()'s time. updateLayer redraws at once; setting dial or hands does
 * not.
 */
package com.zalrivo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import java.util.Calendar

/**
 * The lock button and the clock's backdrop: a round shape whose colours are layers. Layer 0 is its
 * fill and layer 43 its edge; updateLayer sets one colour, resetLayer restores it.
 */
class LayerView(context: Context, private val fill: Int, private val edge: Int) : View(context) {
    /**
     * onDraw reads only slots 0 and 43; an index past 43 throws.
     */
    private val layers = IntArray(44)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        resetLayer(0)
        resetLayer(43)
    }

    fun updateLayer(index: Int, color: Int) {
        layers[index] = color
        invalidate()
    }

    fun resetLayer(index: Int) {
        updateLayer(index, if (index == 0) fill else edge)
    }

    override fun onDraw(canvas: Canvas) {
        // Both circles use radius minus 3 so the 4-pixel stroke, centred on the path, stays inside
        // the view: 100x80 gives radius 40, circle 37, stroke reaching 39.
        val radius = Math.min(width, height) / 2f
        paint.style = Paint.Style.FILL
        paint.color = layers[0]
        canvas.drawCircle(width / 2f, height / 2f, radius - 3f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.color = layers[43]
        canvas.drawCircle(width / 2f, height / 2f, radius - 3f, paint)
    }
}

/** The clock face: the dial image and the hands at OnLock_Service.getCalendar()'s time. */
class DialView(context: Context) : View(context) {
    var dial: Bitmap? = null
    var hands: Array<Bitmap?> = arrayOfNulls(3)

    override fun onDraw(canvas: Canvas) {
        val bounds = Rect(0, 0, width, height)
        dial?.let { canvas.drawBitmap(it, null, bounds, null) }
        val calendar = OnLock_Service.getCalendar()
        val second = calendar.get(Calendar.SECOND)
        val minute = calendar.get(Calendar.MINUTE) + second / 60f
        // The hour hand turns 30 degrees per hour plus the minute fraction, the minute hand 6 per
        // minute with seconds folded in, and the second hand 6 per second: 3:30:00 gives 105, 180
        // and 0.
        val angles = floatArrayOf((calendar.get(Calendar.HOUR) + minute / 60f) * 30f, minute * 6f, second * 6f)
        val count = if (zalrivo.current().isSecondsHandEnabled()) 3 else 2
        for (i in 0 until count) {
            val hand = hands[i] ?: continue
            canvas.save()
            canvas.rotate(angles[i], width / 2f, height / 2f)
            canvas.drawBitmap(hand, null, bounds, null)
            canvas.restore()
        }
    }
}
