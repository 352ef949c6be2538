/*
 * Supplies a width and height for a GridViewRelativeLayout on request.
 */
package cz.zalnevia.magent.widget;

public interface GridViewListener
{
	void onLayoutParams(GridViewRelativeLayout widget);
}
