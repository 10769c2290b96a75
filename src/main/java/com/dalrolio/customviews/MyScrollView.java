/*
 * A pull-to-refresh scroll view whose inner ScrollView, built in createRefreshableView, tells a
 * registered listener when it has scrolled exactly to the bottom of its content. On each scroll
 * change the inner view compares the bottom edge of its content child with the visible bottom. It
 * then calls the listener stored through setOnscrollListener.
 */
package com.dalrolio.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.R;

public class MyScrollView extends PullToRefreshScrollView{
	
	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * Stays null until setOnscrollListener is called; until then, reaching the bottom is not
	 * reported.
	 */
	private ScrollViewListener scrollViewListener = null;
	
	// The bottom is tested on the refreshable ScrollView, the view that actually scrolls.
	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ScrollView scrollView = new ScrollView(context, attrs) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				// The last child of a ScrollView is its single content child.
				View view = getChildAt(getChildCount() - 1);
				// This is the distance still left to scroll. With the child bottom at 2000, a
				// height of 800 and scrollY 1200, it is 2000 - 2000 = 0.
				int bottom = (view.getBottom()-(this.getHeight() + this.getScrollY()) );
		
				Log.e("bottom",""+this.getHeight());
				Log.e("getHeight",""+view.getBottom());
				Log.e("bottom",""+getScrollY());
				Log.e("diff",""+bottom );
				// Only an exact 0 counts. The listener fires on every scroll change that ends at
				// the bottom, so it can fire repeatedly.
				if(bottom==0 && scrollViewListener != null) {
					scrollViewListener.OnbottomReachedListener(MyScrollView.this,l, t, oldl, oldt);
				}

				super.onScrollChanged(l, t, oldl, oldt);
			}
		};
		// Gives the inner view the pull-to-refresh library's scrollview id.
		scrollView.setId(R.id.scrollview);
		return scrollView;
	}
	
	public void setOnscrollListener(ScrollViewListener scrollViewListener){
		this.scrollViewListener = scrollViewListener;
	}
	
	public interface ScrollViewListener {
		void OnbottomReachedListener(MyScrollView scroller, int x, int y, int oldx, int oldy);
	}

}
