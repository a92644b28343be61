/*
 * Caps a RelativeLayout at a box whose pixel size grows with screen density. When the parent
 * offers less than that box, the view is also shrunk to keep the box's aspect ratio. The new sizes
 * go back to RelativeLayout with the parent's original measure modes.
 */
package net.dravedex.android.pinhog3.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class MaxSizeRelativeLayout extends RelativeLayout {
	/* Some hard private final limits */	
	private static final int MAX_WIDTH = 338; // dp
    private static final int MAX_HEIGHT = 504; // dp
    private static final int MONITOR_DPI = 102; // dpi
    private static final int HEAD_HEIGHT = 41; // csp    
    
	public MaxSizeRelativeLayout (Context context) {
		super(context);
	}	
	
    public MaxSizeRelativeLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dim = getResources().getDisplayMetrics();
		// Example at densityDpi 204: width cap is 338*204/102 = 676 px. Height cap is the integer
		// 504*204/102 = 1008 plus 41*204/160f = 52.275, truncated to 1060 px.
		int relMaxWidth = MAX_WIDTH * dim.densityDpi / MONITOR_DPI;// screen ratio rel to dpi
		int relMaxHeight = (int) ( MAX_HEIGHT * dim.densityDpi / MONITOR_DPI + HEAD_HEIGHT * dim.densityDpi / 160f );
		
		int originalMeasuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int originalMeasuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        measuredWidth = Math.min(measuredWidth, relMaxWidth);
        measuredHeight = Math.min(measuredHeight, relMaxHeight);
        
        // both below max: shrink one side to keep the max aspect ratio
        if ((measuredWidth < relMaxWidth) && (measuredHeight < relMaxHeight)) {
        	// Example with a 676x1060 cap and an offer of 500x900: relW = 900*676/1060 = 573,
        	// which is not below 500. Height therefore becomes 500*1060/676 = 784, giving 500x784.
        	int relW = measuredHeight * relMaxWidth / relMaxHeight;
        	if (relW < measuredWidth) {
        		measuredWidth = relW;
        	} else {        		
        		measuredHeight = measuredWidth * relMaxHeight / relMaxWidth;
        	}
        }
        

        // Reached when the offer is at least the cap on one side. Example: an offer of 800x1000 is
        // clamped to 676x1000, and width becomes 676*1000/1060 = 637, giving 637x1000.
        if (measuredWidth == relMaxWidth) { // width is at max
           if (measuredHeight < relMaxHeight) {
                // scale width down by the height ratio
            	measuredWidth = measuredWidth * measuredHeight / relMaxHeight;
            }                               
        }
        if (measuredHeight == relMaxHeight) { // height is at max
           if (measuredWidth < relMaxWidth) {
                // scale height down by the width ratio
            	measuredHeight = measuredHeight * measuredWidth / relMaxWidth;
            }                               
        }

        // Only the sizes change. Keeping the parent's modes means an EXACTLY spec still forces the
        // reduced size.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, originalMeasuredWidthMode);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, originalMeasuredHeightMode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);        
    }

}
