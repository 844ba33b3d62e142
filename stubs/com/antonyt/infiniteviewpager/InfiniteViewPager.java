/*
 * Stand-in for caldroid's InfiniteViewPager (the served caldroid jar is left off the class path:
 * its real CellView would clash with the stand-in's). The pager's adapter has a page for each
 * month around the start page, so paging runs on in both directions.
 */
package com.antonyt.infiniteviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {
    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
