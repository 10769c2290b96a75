/*
 * Gives a ViewPager three pages, each a new ImageView showing one drawable from IMAGES. The view
 * is added to the container when a page is made, removed when it is destroyed, and it serves as
 * the page's key object.
 */
package com.dalrolio.rs.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalrolio.R;

/**
 * The welcome pager's pages, one image each.
 */
public class ViewPageAdapter extends PagerAdapter {

    /**
     * The order here is the page order, and getCount follows its length.
     */
    private static final int[] IMAGES = {R.drawable.deal_img_blue, R.drawable.deal_img_grn,
            R.drawable.deal_img_orng};
    Context context;

    public ViewPageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return IMAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // The pager asks only for positions 0 to getCount() - 1, so position always indexes
        // IMAGES.
        imageView.setImageResource(IMAGES[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the key, so an identity check pairs each
        // view with its page.
        return view == object;
    }
}
