package com.dalrolio.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The ViewPagerIndicator library's circle indicator (one circle per page, the current one
 * filled), as the app's PageIndicator.
 */
public class CirclePageIndicator extends com.viewpagerindicator.CirclePageIndicator implements PageIndicator {

    public CirclePageIndicator(Context context) {
        super(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
