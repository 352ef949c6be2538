/*
 * Draws a divider drawable after each visible RecyclerView child and reserves room for it. The
 * drawable comes from the theme's listDivider attribute when the decorator is built. The
 * orientation decides two things: whether getItemOffsets adds space below or to the right of each
 * item, and whether onDraw paints horizontal strips under the children or vertical strips beside
 * them.
 */
package cz.zalnevia.magent.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecorator extends RecyclerView.ItemDecoration {

	private Drawable mDivider;
	private int mOrientation;

	private static final int[] ATTRS = new int[]{
			android.R.attr.listDivider
	};

	public static final int HORIZONTAL_LIST = LinearLayout.HORIZONTAL;
	public static final int VERTICAL_LIST = LinearLayout.VERTICAL;

	public DividerItemDecorator(Context context, int orientation) {
		final TypedArray a = context.obtainStyledAttributes(ATTRS);
		mDivider = a.getDrawable(0);
		// The TypedArray is recycled as soon as the drawable is read, and mDivider keeps only the
		// drawable.
		a.recycle();
		setOrientation(orientation);
	}

	public void setOrientation(int orientation) {
		// Only the two LinearLayout constants are accepted, so the else branch in onDraw and
		// getItemOffsets always means a horizontal list.
		if ((orientation != HORIZONTAL_LIST) && (orientation != VERTICAL_LIST))
			throw new IllegalArgumentException("invalid orientation");
		mOrientation = orientation;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent) {
		if (mOrientation == VERTICAL_LIST)
			drawVertical(c, parent);
		else
			drawHorizontal(c, parent);
	}

	public void drawVertical(Canvas c, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
					child.getLayoutParams();
			// The strip starts below the child's bottom margin and spans the parent's width inside
			// its padding. For example, a child bottom of 200, a margin of 8 and a divider height
			// of 2 give a strip from 208 to 210.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + mDivider.getIntrinsicHeight();
			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
		}
	}

	public void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
					child.getLayoutParams();
			// This mirrors the vertical case on the x axis: the strip starts past the right margin
			// and is as wide as the drawable.
			final int left = child.getRight() + params.rightMargin;
			final int right = left + mDivider.getIntrinsicWidth();
			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
		// The offsets equal the drawable's intrinsic size, so the gap reserved here is exactly the
		// area that drawVertical or drawHorizontal paints.
		if (mOrientation == VERTICAL_LIST)
			outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
		else
			outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
	}
}
