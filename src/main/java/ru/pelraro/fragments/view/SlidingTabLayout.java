package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * A row of tabs under a selection indicator, driven by a {@link TabAdapter} instead of a pager:
 * tapping a tab selects its page through the adapter, and the adapter reports selected pages
 * back as a pager would, which moves the indicator and scrolls the tab into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The tabs: their titles, and the page selection they stand for.
     */
    public interface TabAdapter {
        int getCount();

        String getTitle(int position);

        void selectPage(int position);

        int getSelectedPosition();

        void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    }

    /**
     * Text appearances of a tab: primary when selected, secondary otherwise (0 keeps the layout's).
     */
    public interface TabStyle {
        int getPrimaryStyle(int position);

        int getSecondaryStyle(int position);
    }

    /**
     * Colours of the indicator and divider under each tab.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final SlidingTabStrip mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private TabStyle mTabStyle;
    private TabAdapter mTabAdapter;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * The layout of one tab and the id of its title view.
     */
    public void setTabViewLayout(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setTabStyle(TabStyle tabStyle) {
        mTabStyle = tabStyle;
        applyStyles();
    }

    public void setTabAdapter(TabAdapter adapter) {
        mTabAdapter = adapter;
        mTabStrip.removeAllViews();
        if (adapter == null) {
            return;
        }
        adapter.setOnPageChangeListener(new PageListener());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            TextView title = (TextView) tab.findViewById(mTabViewTextViewId);
            title.setText(adapter.getTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTabAdapter.selectPage(position);
                }
            });
            mTabStrip.addView(tab);
        }
        mTabStrip.setScrollPosition(adapter.getSelectedPosition(), 0f);
        applyStyles();
    }

    private void applyStyles() {
        if (mTabStyle == null || mTabAdapter == null) {
            return;
        }
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView title = (TextView) mTabStrip.getChildAt(i).findViewById(mTabViewTextViewId);
            int style = i == mTabAdapter.getSelectedPosition() ? mTabStyle.getPrimaryStyle(i) : mTabStyle.getSecondaryStyle(i);
            if (title != null && style != 0) {
                title.setTextAppearance(getContext(), style);
            }
        }
    }

    private void scrollToTab(int position) {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
        }
    }

    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.setScrollPosition(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            mTabStrip.setScrollPosition(position, 0f);
            applyStyles();
            scrollToTab(position);
        }
    }
}
