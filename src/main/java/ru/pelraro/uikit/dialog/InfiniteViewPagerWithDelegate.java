package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;

import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.roomorama.caldroid.a;

/**
 * The calendar's month pager that hands its pages over to a delegate pager: once the delegate is
 * set, the month adapter, the current page and the page tracker move to it and this pager hides;
 * later page changes go to the delegate. The page tracker stays reachable here.
 */
public class InfiniteViewPagerWithDelegate extends InfiniteViewPager {

    private DatePickerViewPager mDelegate;
    private a.a_2 mPageTracker;

    public InfiniteViewPagerWithDelegate(Context context) {
        super(context);
    }

    public InfiniteViewPagerWithDelegate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(DatePickerViewPager delegate) {
        mDelegate = delegate;
        if (delegate == null) {
            return;
        }
        PagerAdapter adapter = super.getAdapter();
        int currentItem = super.getCurrentItem();
        super.setAdapter(null);
        delegate.setAdapter(adapter);
        delegate.setCurrentItem(currentItem, false);
        if (mPageTracker != null) {
            delegate.setOnPageChangeListener(mPageTracker);
        }
        setVisibility(View.GONE);
    }

    /**
     * Follows which page shows which month.
     */
    public a.a_2 getPageTracker() {
        return mPageTracker;
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        if (listener instanceof a.a_2) {
            mPageTracker = (a.a_2) listener;
        }
        if (mDelegate != null) {
            mDelegate.setOnPageChangeListener(listener);
        } else {
            super.setOnPageChangeListener(listener);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (mDelegate != null) {
            mDelegate.setAdapter(adapter);
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return mDelegate != null ? mDelegate.getAdapter() : super.getAdapter();
    }

    @Override
    public void setCurrentItem(int item) {
        if (mDelegate != null) {
            mDelegate.setCurrentItem(item);
        } else {
            super.setCurrentItem(item);
        }
    }

    @Override
    public int getCurrentItem() {
        return mDelegate != null ? mDelegate.getCurrentItem() : super.getCurrentItem();
    }
}
