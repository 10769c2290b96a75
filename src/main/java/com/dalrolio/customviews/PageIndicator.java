package com.dalrolio.customviews;

import android.support.v4.view.ViewPager;

/**
 * <p>A page indicator bound to a view pager.</p>
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * <p>Bind the indicator to a ViewPager.</p>
     * 
     * @param view the view pager to bind the indicator to
     */
    void setViewPager(ViewPager view);

    /**
     * <p>Bind the indicator to a ViewPager.</p>
     * 
     * @param view the view pager to bind the indicator to
     * @param initialPosition the initial page index to start the ViewPager at.
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     * 
     * @param item the item to set the view pager and indicator to.
     */
    void setCurrentItem(int item);

    /**
     * <p>Set a page change listener which will receive forwarded events.</p>
     *  
     * @param listener the listener to forward events to.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * <p>Notify the indicator that the data set has changed.</p>
     */
    void notifyDataSetChanged();

}
