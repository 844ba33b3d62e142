package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

/**
 * A row of dots, one per page of a view pager, with the current page's dot selected; tapping a
 * dot opens its page.
 */
public class TutorialIndicatorView extends RecyclerView implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private int mSelected;

    public TutorialIndicatorView(Context context) {
        this(context, null);
    }

    public TutorialIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TutorialIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        mSelected = pager.getCurrentItem();
        setAdapter(new DotsAdapter());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // the dots change only when a page is selected
    }

    @Override
    public void onPageSelected(int position) {
        int previous = mSelected;
        mSelected = position;
        if (getAdapter() != null) {
            getAdapter().notifyItemChanged(previous);
            getAdapter().notifyItemChanged(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // the dots change only when a page is selected
    }

    private class DotsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tutorial_indicator_dot, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            holder.itemView.setSelected(position == mSelected);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mPager == null || mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
        }
    }
}
