/*
 * Turns touches on a RecyclerView into item click and long-press callbacks. onInterceptTouchEvent
 * records the child view under the touch and its adapter position, then passes the event to a
 * GestureDetector. The detector's listener reports that stored child and position to the
 * OnItemClickListener, so the intercept step must run before any callback.
 */
package cz.zalnevia.magent.widget

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerItemClickListener(context: Context, listener: OnItemClickListener) : RecyclerView.OnItemTouchListener {

    protected var listener: OnItemClickListener = listener
    private val gestureDetector: GestureDetector
    private var childView: View? = null
    private var childViewPosition = 0

    /** Maximální povolená relativní X-pozice kliku vůči šířce RecyclerView (0.0–1.0). Nezadáno = povolen celý rozsah. */
    var mXOffset: Float? = null

    init {
        gestureDetector = GestureDetector(context, GestureListener())
    }

    override fun onInterceptTouchEvent(view: RecyclerView, event: MotionEvent): Boolean {
        val xOffset = mXOffset
        // A relative X above the limit is ignored; e.g. with mXOffset 0.8 and width 1000, a touch
        // at x=850 gives 0.85 and is skipped.
        if (xOffset != null && event.x / view.width > xOffset) {
            return false
        }
        // Within one gesture, the last hit child is kept when the touch falls outside any child
        val child = view.findChildViewUnder(event.x, event.y)
        // Clearing on ACTION_DOWN keeps a new gesture from reusing the previous gesture's child.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            childView = null
        }
        if (child != null) {
            childView = child
            // This can be RecyclerView.NO_POSITION for a child without a bound adapter position.
            childViewPosition = view.getChildAdapterPosition(child)
        }
        return childView != null && gestureDetector.onTouchEvent(event)
    }

    override fun onTouchEvent(view: RecyclerView, event: MotionEvent) {}

    /**
     * Inner class, so it reads the childView and childViewPosition stored during interception.
     */
    protected inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(event: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(event: MotionEvent): Boolean {
            childView?.let {
                listener.onItemClick(it, childViewPosition)
            }
            return true
        }

        override fun onLongPress(event: MotionEvent) {
            childView?.let {
                listener.onItemLongPress(it, childViewPosition)
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    interface OnItemClickListener {
        fun onItemClick(childView: View, position: Int)
        fun onItemLongPress(childView: View, position: Int)
    }

    /**
     * Both callbacks default to no-ops, so a subclass overrides only the one it needs.
     */
    abstract class SimpleOnItemClickListener : OnItemClickListener {
        override fun onItemClick(childView: View, position: Int) {}
        override fun onItemLongPress(childView: View, position: Int) {}
    }
}
