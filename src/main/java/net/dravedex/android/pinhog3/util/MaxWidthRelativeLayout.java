/*
 * Caps the width a RelativeLayout is measured at to 400 dp in pixels, keeping the parent's width
 * mode; height passes through untouched.
 */
package net.dravedex.android.pinhog3.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class MaxWidthRelativeLayout extends RelativeLayout {
	private final int mBoundedWidthDP = 400;
	    
	public MaxWidthRelativeLayout (Context context) {
		super(context);
	}	
	
    public MaxWidthRelativeLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dim = getResources().getDisplayMetrics();
		// Example: at densityDpi 320 the cap is 400*2 = 800 px. A 1080 px spec becomes 800 px, and
		// a 720 px spec is left as it is.
		float mBoundedWidthPX = mBoundedWidthDP*(dim.densityDpi/160f);
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec); 
		if (mBoundedWidthPX < measuredWidth)
		{
			int measureMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)mBoundedWidthPX, measureMode);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
