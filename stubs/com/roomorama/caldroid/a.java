/*
 * Stand-in for caldroid's calendar fragment (the app's fork, called by shortened names; the
 * served caldroid is left off the class path). Its view is the app's layout calendar_view: a
 * month title (R.id.calendar_month_year_textview), a row of weekday names (R.id.weekday_gridview)
 * and a pager (R.id.months_infinite_pager) with a month grid a page. Page a_2.a() shows the month
 * of a_2.b(); each other page is that month moved by the pages between them.
 *
 * Members: b_3 Sunday; o the selected days; l and m the month and year shown; w the first day of
 * the week; t extra data for the grid adapters; a() the pager; a(month, year) a new grid adapter;
 * a(listener) the tap listener; a(from, to) selects the days between; b() the title view; c() the
 * data for the grid adapters; h() refreshes the title; i() refreshes the grids; l() the weekday
 * names.
 */
package com.roomorama.caldroid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.antonyt.infiniteviewpager.InfiniteViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import gmail.google.mail.app.R;
import hirondelle.date4j.DateTime;

public class a extends DialogFragment {
    public static final int b_3 = 1;

    static final String THEME_RESOURCE = "themeResource";
    static final String DISABLE_DATES = "disableDates";
    static final String SELECTED_DATES = "selectedDates";
    static final String MIN_DATE_TIME = "_minDateTime";
    static final String MAX_DATE_TIME = "_maxDateTime";
    static final String START_DAY_OF_WEEK = "startDayOfWeek";

    private static final int START_PAGE = 1000;

    protected ArrayList<DateTime> o = new ArrayList<DateTime>();
    protected int l;
    protected int m;
    protected int w = b_3;
    protected HashMap<String, Object> t = new HashMap<String, Object>();

    private TextView mTitle;
    private InfiniteViewPager mPager;
    private c mListener;
    private final a_2 mPageTracker = new a_2();
    private final ArrayList<GridView> mGrids = new ArrayList<GridView>();

    /** Follows the pager: which page shows which month. */
    public class a_2 implements ViewPager.OnPageChangeListener {
        private int mPage = START_PAGE;
        private DateTime mDate;

        public int a() {
            return mPage;
        }

        public void a(int page) {
            mPage = page;
        }

        public DateTime b() {
            return mDate;
        }

        public void a(DateTime date) {
            mDate = date;
            l = date.getMonth();
            m = date.getYear();
        }

        DateTime monthOfPage(int page) {
            int months = mDate.getYear() * 12 + mDate.getMonth() - 1 + page - mPage;
            return new DateTime(months / 12, months % 12 + 1, 1, 0, 0, 0, 0);
        }

        @Override
        public void onPageSelected(int position) {
            a(monthOfPage(position));
            a(position);
            h();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public static LayoutInflater a(Context context, LayoutInflater inflater, int themeResource) {
        return themeResource == 0 ? inflater : inflater.cloneInContext(new ContextThemeWrapper(context, themeResource));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DateTime today = DateTime.today(TimeZone.getDefault());
        mPageTracker.a(new DateTime(today.getYear(), today.getMonth(), 1, 0, 0, 0, 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_view, container, false);
        mTitle = (TextView) view.findViewById(R.id.calendar_month_year_textview);
        GridView weekdays = (GridView) view.findViewById(R.id.weekday_gridview);
        weekdays.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, l()));
        mPager = (InfiniteViewPager) view.findViewById(R.id.months_infinite_pager);
        mPager.setAdapter(new MonthPagerAdapter());
        mPager.setCurrentItem(mPageTracker.a());
        mPager.setOnPageChangeListener(mPageTracker);
        h();
        return view;
    }

    public InfiniteViewPager a() {
        return mPager;
    }

    public b a(int month, int year) {
        return new b(getActivity(), month, year, c(), t);
    }

    public void a(c listener) {
        mListener = listener;
    }

    /** Selects every day from one date to the other. */
    public void a(Date from, Date to) {
        o.clear();
        DateTime day = d.a(from);
        DateTime last = d.a(to);
        while (!day.gt(last)) {
            o.add(day);
            day = day.plusDays(1);
        }
    }

    public TextView b() {
        return mTitle;
    }

    public HashMap<String, Object> c() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(THEME_RESOURCE, 0);
        data.put(DISABLE_DATES, new ArrayList<DateTime>());
        data.put(SELECTED_DATES, o);
        data.put(START_DAY_OF_WEEK, w);
        return data;
    }

    protected void h() {
        if (mTitle != null) {
            mTitle.setText(new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(d.a(mPageTracker.b())));
        }
    }

    /** Gives each month grid a fresh adapter, so that it shows the current selection. */
    public void i() {
        for (GridView grid : mGrids) {
            DateTime month = (DateTime) grid.getTag();
            grid.setAdapter(a(month.getMonth(), month.getYear()));
        }
    }

    protected ArrayList<String> l() {
        ArrayList<String> names = new ArrayList<String>();
        SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());
        // 17 Feb 2013 is a Sunday, weekday 1.
        DateTime day = new DateTime(2013, 2, 17, 0, 0, 0, 0).plusDays(w - b_3);
        for (int k = 0; k < 7; k++) {
            names.add(format.format(d.a(day)));
            day = day.plusDays(1);
        }
        return names;
    }

    /** A page per month, around the start page in both directions. */
    private class MonthPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return START_PAGE * 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DateTime month = mPageTracker.monthOfPage(position);
            final GridView grid = new GridView(container.getContext());
            grid.setNumColumns(7);
            grid.setTag(month);
            grid.setAdapter(a(month.getMonth(), month.getYear()));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DateTime day = (DateTime) parent.getAdapter().getItem(position);
                    if (mListener != null && view.isEnabled()) {
                        mListener.a(d.a(day), view);
                    }
                }
            });
            container.addView(grid);
            mGrids.add(grid);
            return grid;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            mGrids.remove(object);
        }
    }
}
