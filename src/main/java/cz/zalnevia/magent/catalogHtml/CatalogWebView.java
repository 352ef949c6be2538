/*
 * A WebView that turns horizontal flings into navigation requests. Every touch event goes to a
 * GestureDetector first, and super only sees events it did not consume. A fling longer than 100
 * pixels and faster than 800 per second sets the page location to app:goto?+1 when moving left and
 * app:goto?-1 when moving right.
 */
package cz.zalnevia.magent.catalogHtml;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CatalogWebView extends WebView {
	GestureDetector.SimpleOnGestureListener mGestureListener = 
		new GestureDetector.SimpleOnGestureListener() {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Skips flings with a missing start event or more than one pointer, so two-finger
				// gestures never page.
				if (e1 == null || e2 == null ||
					e1.getPointerCount() > 1    || e2.getPointerCount() > 1)
					return false;
				// Example: from x 400 to x 250 is 150, over 100, so with enough speed it requests
				// +1.
				if ((e1.getX()-e2.getX()) > 100 && Math.abs(velocityX) > 800) {
					loadUrl("javascript:window.location.href='app:goto?+1'");
					return true;
				}
				else if ((e2.getX()-e1.getX()) > 100 && Math.abs(velocityX) > 800) {
					loadUrl("javascript:window.location.href='app:goto?-1'");
					return true;
				}
			}
			catch (Exception ee) {
			}
	        return false;
	    }
	};

	GestureDetector mGestureDetector;

	public CatalogWebView(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context, mGestureListener);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) { 	
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
