/*
 * A RelativeLayout that always reports AbsListView.LayoutParams, so it can act as a list or grid
 * cell. When a listener is set, the listener writes the size into the public mLayoutWidth and
 * mLayoutHeight fields before they are used.
 */
package cz.zalnevia.magent.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

public class GridViewRelativeLayout extends RelativeLayout
{
	public int mLayoutWidth;
	public int mLayoutHeight;

	GridViewListener mListener = null;

	public void setOnLayoutParamsListener(GridViewListener listener)
	{
		mListener = listener;
	}

	public GridViewRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public AbsListView.LayoutParams getLayoutParams()
	{
		if ( mListener != null )
		{
			// the listener fills in mLayoutWidth and mLayoutHeight
			mListener.onLayoutParams(this);

			return new AbsListView.LayoutParams(mLayoutWidth, mLayoutHeight);
		}

		// A new params object is built on every call, so changes made to the returned object are
		// not kept on the view.
		ViewGroup.LayoutParams lpp = super.getLayoutParams();
		return new AbsListView.LayoutParams(lpp.width, lpp.height);
	}
}
