/*
 * Collects finger strokes into one Path that onDraw paints over a white fill; getBitmap draws the
 * view into a new bitmap, so it yields the same picture. isEmpty turns false on the first touch
 * down, and only clear resets it, together with the path.
 */
package cz.zalnevia.magent.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Plocha pro podpis prstem: tahy se kreslí černou čarou na bílé pozadí.
 */
class SignatureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val mPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // Three density-independent pixels, scaled by the screen density.
        strokeWidth = 3f * context.resources.displayMetrics.density
    }
    private val mPath = Path()

    /** true, dokud nebyl nakreslen žádný tah */
    var isEmpty = true
        private set

    fun clear() {
        mPath.reset()
        isEmpty = true
        invalidate()
    }

    /** podpis jako obrázek velikosti view */
    fun getBitmap(): Bitmap {
        // A view that has not been laid out yet has width or height 0, which createBitmap rejects;
        // coerceAtLeast(1) gives a 1x1 bitmap instead.
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.WHITE)
        canvas.drawPath(mPath, mPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the gesture while a stroke is being
                // drawn.
                parent?.requestDisallowInterceptTouchEvent(true)
                mPath.moveTo(event.x, event.y)
                // The zero-length segment lets a tap on its own leave a dot drawn with the round
                // cap.
                mPath.lineTo(event.x, event.y)
                isEmpty = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Batched historical points are added first so that fast strokes keep their shape
                // between events.
                for (i in 0 until event.historySize)
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i))
                mPath.lineTo(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> mPath.lineTo(event.x, event.y)
            else -> return false
        }
        invalidate()
        return true
    }
}
