/*
 * Stand-in for caldroid's month grid adapter (the app's fork, called by shortened names). It
 * lists the days of six weeks that hold the month, from the configured first day of the week,
 * and marks each cell: its number, today, selected, disabled, another month. Fields: d_3 the
 * context, b the month, o the theme, a_4 the days shown, e_2 the disabled days, f_3 the selected
 * days, g and h the same as sets, i and j the first and last days that can be picked.
 */
package com.roomorama.caldroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hirondelle.date4j.DateTime;

public class b extends BaseAdapter {
    protected Context d_3;
    protected int b;
    protected int o;
    protected ArrayList<DateTime> a_4;
    protected ArrayList<DateTime> e_2;
    protected ArrayList<DateTime> f_3;
    protected Map<DateTime, Object> g = new HashMap<DateTime, Object>();
    protected Map<DateTime, Object> h = new HashMap<DateTime, Object>();
    protected DateTime i;
    protected DateTime j;
    private final int mYear;
    private final int mStartDayOfWeek;

    @SuppressWarnings("unchecked")
    public b(Context context, int month, int year, HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
        d_3 = context;
        b = month;
        mYear = year;
        o = (Integer) caldroidData.get(a.THEME_RESOURCE);
        e_2 = (ArrayList<DateTime>) caldroidData.get(a.DISABLE_DATES);
        f_3 = (ArrayList<DateTime>) caldroidData.get(a.SELECTED_DATES);
        i = (DateTime) caldroidData.get(a.MIN_DATE_TIME);
        j = (DateTime) caldroidData.get(a.MAX_DATE_TIME);
        mStartDayOfWeek = (Integer) caldroidData.get(a.START_DAY_OF_WEEK);
        putAll(g, e_2);
        putAll(h, f_3);
        a_4 = daysOfGrid();
    }

    private static void putAll(Map<DateTime, Object> map, List<DateTime> days) {
        if (days != null) {
            for (DateTime day : days) {
                map.put(day, 1);
            }
        }
    }

    /** Six full weeks starting on the first day of the week on or before the 1st. */
    private ArrayList<DateTime> daysOfGrid() {
        DateTime first = new DateTime(mYear, b, 1, 0, 0, 0, 0);
        int back = (first.getWeekDay() - mStartDayOfWeek + 7) % 7;
        DateTime day = first.minusDays(back);
        ArrayList<DateTime> days = new ArrayList<DateTime>();
        for (int k = 0; k < 42; k++) {
            days.add(day);
            day = day.plusDays(1);
        }
        return days;
    }

    protected DateTime d() {
        return d.a(new java.util.Date());
    }

    /** Sets the day number and the cell's states. */
    protected void a(int position, CellView cellView) {
        DateTime day = a_4.get(position);
        cellView.setText(String.valueOf(day.getDay()));
        cellView.setGravity(Gravity.CENTER);
        cellView.a();
        if (day.equals(d())) {
            cellView.a(CellView.a_4);
        }
        if (day.getMonth() != b) {
            cellView.a(CellView.d);
        }
        if ((i != null && day.lt(i)) || (j != null && day.gt(j)) || g.containsKey(day)) {
            cellView.a(CellView.c);
        }
        if (h.containsKey(day)) {
            cellView.a(CellView.b_3);
        }
        cellView.refreshDrawableState();
    }

    @Override
    public int getCount() {
        return a_4.size();
    }

    @Override
    public Object getItem(int position) {
        return a_4.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellView cellView = convertView instanceof CellView ? (CellView) convertView : new CellView(d_3);
        a(position, cellView);
        return cellView;
    }
}
