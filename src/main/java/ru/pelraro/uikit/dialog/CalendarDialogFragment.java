/*
 * Lets the user pick a span of days in a paged month calendar and hands its first and last day to
 * the host activity. Each tap goes through DateClickListener: with one entry in o the tap closes
 * an ordered pair, otherwise the tapped day is passed as both ends, and i() then refreshes the
 * start and end labels. onCreateView wires the buttons and labels and positions the pager, either
 * from saved state or from the first entry of o, while onViewCreated falls back to currentDate.
 * CalendarCellAdapter styles each day cell so that a selected run is drawn in pieces broken at
 * week boundaries, and confirmSelection delivers the result and dismisses.
 */
package ru.pelraro.uikit.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.roomorama.caldroid.CellView;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import ru.pelraro.uikit.R;

public class CalendarDialogFragment extends com.roomorama.caldroid.a {
    /**
     * Drawable state attributes that CalendarCellAdapter adds to a selected cell to mark where it
     * falls within its piece of the run in one week row.
     */
    public static final int RANGE_SINGLE_STYLE = R.attr.state_range_single;
    public static final int RANGE_MIDDLE_STYLE = R.attr.state_range_middle;
    public static final int RANGE_EDGE_STYLE = R.attr.state_range_edge;
    private View emptyView;
    private View rangeView;
    private TextView startLabel;
    private TextView endLabel;
    @Nullable
    private RangeSelectionListener listener;
    /**
     * Shared with formatter, which appends into it; h() empties it before each title so titles
     * don't run together.
     */
    private final StringBuilder formatBuilder = new StringBuilder(50);
    private Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * Reused by h() for every title rather than creating a new Time per call.
     */
    private Time time = new Time();
    @Nullable
    private Date currentDate;
    /**
     * Dismisses even if the state was already saved, and delivers no selection.
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissAllowingStateLoss();
        }
    };
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmSelection();
        }
    };

    /**
     * Hands back the same pager as getDelegatePager, typed as InfiniteViewPager.
     */
    @Override
    public InfiniteViewPager a() {
        return getDelegatePager();
    }

    public static interface RangeSelectionListener {
        void onRangeSelected(Date startDate, Date endDate);
    }

    /**
     * With an empty o or no listener the dialog only closes; otherwise the first and last entries
     * of o become start and end, converted to local-midnight Dates.
     */
    private void confirmSelection() {
        if (!o.isEmpty() && listener != null) {
            DateTime startDay = o.get(0);
            DateTime endDay = o.get(o.size() - 1);

            listener.onRangeSelected(toDate(startDay), toDate(endDay));
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 with the CalendarDialog theme.
        setStyle(0, R.style.CalendarDialog);
        a(new DateClickListener());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity receives the range only if it implements RangeSelectionListener;
        // otherwise listener stays null and confirming just dismisses.
        if (activity instanceof RangeSelectionListener) {
            listener = (RangeSelectionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached activity is no longer called or held by the fragment.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The views exist only after super.onCreateView inflates them; until these fields are set,
        // updateLabels returns early.
        startLabel = (TextView) view.findViewById(R.id.start_date);
        endLabel = (TextView) view.findViewById(R.id.end_date);
        emptyView = view.findViewById(R.id.empty_selection);
        rangeView = view.findViewById(R.id.selected_range);
        view.findViewById(R.id.confirm_button)
                .setOnClickListener(confirmClickListener);
        view.findViewById(R.id.cancel_button)
                .setOnClickListener(cancelClickListener);
        getDelegatePager().setDelegate((DatePickerViewPager) view.findViewById(R.id.date_pager));
        // Fills the labels now that the views exist, since any earlier updateLabels call returned
        // early.
        updateLabels();
        if (savedInstanceState != null) {
            long pageDate = savedInstanceState.getLong("selected_page_date");
            // A zero date is what onSaveInstanceState writes when it had no tracker date, so
            // nothing is restored; otherwise the saved index and date go back to the tracker, with
            // the index defaulting to 1000 as the save does.
            if (pageDate != 0L) {
                DateTime pageDateTime = DateTime.forInstant(pageDate, TimeZone.getDefault());
                getDelegatePager().getPageTracker().a(savedInstanceState.getInt("selected_page_index", 1000));
                getDelegatePager().getPageTracker().a(pageDateTime);
            }
        } else if (!o.isEmpty()) {
            DateTime dateTime = o.get(0);
            // Months are counted as year * 12 + month so that the page offset is a plain
            // difference. Example: a selection in March 2025 gives 24303, a tracker date in
            // January 2025 gives 24301, and with tracker index 1000, fix = 24303 - 24301 + 1000 =
            // 1002, used as both the tracker index and the pager item.
            int selectedMonth = dateTime.getMonth() + dateTime.getYear() * 12;

            DateTime currentDate = getDelegatePager().getPageTracker().b();
            int currentMonth = currentDate.getMonth() + currentDate.getYear() * 12;
            int fix = selectedMonth - currentMonth + getDelegatePager().getPageTracker().a();
            getDelegatePager().getPageTracker().a(fix);
            getDelegatePager().getPageTracker().a(dateTime);
            getDelegatePager().setCurrentItem(fix);
        }
        return view;
    }

    /**
     * The day whose month the calendar opens at, when no range is selected (set before show()).
     */
    public void setCurrentDate(@Nullable Date date) {
        currentDate = date;
    }

    /**
     * Selects the days from begin to end; without both ends nothing is selected (set before
     * show(): the calendar then opens at the range's month).
     */
    public void setSelectedRange(@Nullable Date begin, @Nullable Date end) {
        if (begin != null && end != null) {
            a(begin, end);
        } else {
            o.clear();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A selection or a restored page has already chosen the month; otherwise the page shown
        // first is the current date's month.
        if (savedInstanceState == null && o.isEmpty() && currentDate != null) {
            getDelegatePager().getPageTracker().a(com.roomorama.caldroid.d.a(currentDate));
            h();
        }
    }

    public InfiniteViewPagerWithDelegate getDelegatePager() {
        // super.a() is called rather than a(), because a() is overridden to call this method and
        // would recurse.
        return (InfiniteViewPagerWithDelegate) super.a();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        InfiniteViewPagerWithDelegate dialogPager = getDelegatePager();
        // The pager is null when no view was created; 0L is then saved, which onCreateView treats
        // as nothing to restore.
        com.roomorama.caldroid.a.a_2 pageTracker = dialogPager == null ? null : dialogPager.getPageTracker();
        DateTime pageDate = pageTracker == null ? null : pageTracker.b();
        outState.putSerializable("selected_page_date", pageDate == null ? 0L : pageDate.getMilliseconds(TimeZone.getDefault()));
        outState.putInt("selected_page_index", pageTracker == null ? 1000 : pageTracker.a());
    }

    @Override
    public void i() {
        super.i();
        // After super.i(), the start and end labels are rebuilt from o.
        updateLabels();
    }

    private void updateLabels() {
        if (!areViewsReady()) {
            return;
        }

        if (o.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            rangeView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            rangeView.setVisibility(View.VISIBLE);

            DateTime startDay = o.get(0);
            DateTime endDay = o.get(o.size() - 1);
            // Only the start day's year is compared with today's, so a range from December of this
            // year into January of next gets both labels without a year.
            boolean withYear = !startDay.getYear().equals(DateTime.today(TimeZone.getDefault()).getYear());

            startLabel.setText(formatLabel(startDay, withYear));
            endLabel.setText(formatLabel(endDay, withYear));

        }
    }

    private String formatLabel(DateTime date, boolean withYear) {
        String label;
        // Outside the current year the locale's short date format is used; within it,
        // formatDateRange over a single instant gives the date alone.
        if (withYear) {
            label = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(toDate(date));
        } else {
            long dateInmls = date.getMilliseconds(TimeZone.getDefault());
            label = DateUtils.formatDateRange(getActivity(), dateInmls, dateInmls, DateUtils.FORMAT_SHOW_DATE);
        }
        return label;
    }

    private boolean areViewsReady() {
        return emptyView != null && rangeView != null && startLabel != null && endLabel != null;
    }

    @NonNull
    private Date toDate(DateTime startDay) {
        // Uses the Date constructor that takes year minus 1900 and a 0-based month, giving local
        // midnight of that day. Example: 15 Mar 2024 becomes new Date(124, 2, 15).
        return new Date(startDay.getYear() - 1900, startDay.getMonth() - 1, startDay.getDay());
    }

    @Override
    protected void h() {
        time.year = m;
        // Time counts months from 0, so l is lowered by one.
        time.month = l - 1;
        // Any mid-month day gives the same month-and-year title.
        time.monthDay = 15;
        long millis = time.toMillis(true);
        // formatter appends to formatBuilder, so the builder is emptied first; otherwise each
        // title would carry all the earlier ones.
        formatBuilder.setLength(0);
        String title = DateUtils.formatDateRange(getActivity(), formatter, millis, millis,
                DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString();
        b().setText(title);
    }

    @Override
    protected ArrayList<String> l() {
        ArrayList<String> list = new ArrayList<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("EEE", Locale.getDefault());
        // 17 Feb 2013 is a Sunday; shift it to the configured first day of the week
        DateTime day = new DateTime(2013, 2, 17, 0, 0, 0, 0).plusDays(w - com.roomorama.caldroid.a.b_3);
        // Seven consecutive days formatted with EEE give abbreviated weekday names in order; an
        // offset of 1 starts them on Monday 18 Feb.
        for (int i = 0; i < 7; i++) {
            String weekDay = formatter.format(com.roomorama.caldroid.d.a(day));
            list.add(weekDay);
            day = day.plusDays(1);
        }
        return list;
    }

    @Override
    public com.roomorama.caldroid.b a(int month, int year) {
        return new CalendarCellAdapter(getActivity(), month,
                year, c(), t);
    }

    private class DateClickListener extends com.roomorama.caldroid.c {
        @Override
        public void a(Date clickedDate, View view) {
            // With exactly one entry in o the tap closes a pair, ordered so that the earlier day
            // comes first: an entry of 10 May and a tap on 5 May give 5 May to 10 May. With any
            // other count the tapped day is passed as both ends.
            if (CalendarDialogFragment.this.o.size() == 1) {
                DateTime date1 = CalendarDialogFragment.this.o.get(0);
                DateTime date2 = com.roomorama.caldroid.d.a(clickedDate);
                DateTime start;
                DateTime end;
                if (date1.compareTo(date2) == 1) {
                    start = date2;
                    end = CalendarDialogFragment.this.o.get(0);
                } else {
                    start = date1;
                    end = date2;
                }
                CalendarDialogFragment.this.a(toDate(start), toDate(end));
            } else {
                CalendarDialogFragment.this.a(clickedDate, clickedDate);
            }
            // i() is overridden above to refresh the labels once the new ends are passed on.
            CalendarDialogFragment.this.i();
        }
    }

    private static class CalendarCellAdapter extends com.roomorama.caldroid.b {
        public CalendarCellAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
            super(context, month, year, caldroidData, extraData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater localInflater = (LayoutInflater) d_3
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CellView cellView = (CellView) convertView;
            LayoutInflater inflater = com.roomorama.caldroid.a.a(d_3, localInflater, o);
            // A recycled cell is reused as it is; only a null convertView inflates calendar_cell,
            // and both paths are restyled by a(position, cellView).
            if (cellView == null) {
                cellView = (CellView) inflater.inflate(R.layout.calendar_cell, parent, false);
            }
            a(position, cellView);
            return cellView;
        }

        @Override
        protected void a(int position, CellView cellView) {
            super.a(position, cellView);
            // Styling starts from cellView.a() and then adds states one by one, so a day can carry
            // several at once: for d(), for a month other than b, disabled, and one range style.
            cellView.a();
            DateTime day = a_4.get(position);

            if (day.equals(d())) {
                cellView.a(CellView.a_4);
            }
            if (day.getMonth() != b) {
                cellView.a(CellView.d);
            }
            // A day before i, after j, or listed in g while e_2 is set is disabled and marked with
            // CellView.c; every other day is enabled again, which matters for a recycled cell.
            if ((this.i != null && day.lt(this.i)) || (j != null && day
                    .gt(j)) || (e_2 != null && g.containsKey(day))) {
                cellView.setEnabled(false);
                cellView.a(CellView.c);
            } else {
                cellView.setEnabled(true);
            }

            if (isSelected(day)) {
                // A selected run is drawn per week row: a cell that both opens and closes its row
                // piece gets the single style, an opening cell the middle style, a closing cell
                // the edge style, and the rest CellView.b_3. Example with Monday as the first
                // weekday and Sat 6 to Tue 9 selected: Sat middle, Sun edge, Mon middle, Tue edge.
                if (isOnlySelected(day) || (isWeekStart(day) && isRangeEnd(day)) || (isWeekEnd(day) && isRangeStart(day))) {
                    cellView.a(RANGE_SINGLE_STYLE);
                } else {
                    if (isRangeStart(day) || isWeekStart(day)) {
                        cellView.a(RANGE_MIDDLE_STYLE);
                    } else if (isRangeEnd(day) || isWeekEnd(day)) {
                        cellView.a(RANGE_EDGE_STYLE);
                    } else {
                        cellView.a(CellView.b_3);
                    }
                }
            }
            // Makes the view rebuild its drawable state from the states added above.
            cellView.refreshDrawableState();
        }

        private boolean isWeekEnd(DateTime day) {
            // The week's last day is the one before the first: a first day of 2 (Monday) gives 1
            // (Sunday), and 1 (Sunday) gives 0, mapped to 7 (Saturday), matching the 1 = Sunday
            // numbering of DateTime.getWeekDay.
            int weekDay = Calendar.getInstance().getFirstDayOfWeek() - 1;
            if (weekDay == 0) {
                weekDay = 7;
            }
            return weekDay == day.getWeekDay();
        }

        private boolean isRangeEnd(DateTime day) {
            // A run ends where the next day is not a key of h; isRangeStart below checks the
            // previous day the same way.
            return isSelected(day) && !h.containsKey(day.plusDays(1));
        }

        private boolean isRangeStart(DateTime day) {
            return isSelected(day) && !h.containsKey(day.minusDays(1));
        }

        private boolean isOnlySelected(DateTime day) {
            // True only when h holds this one day.
            return isSelected(day) && h.size() == 1;
        }

        private boolean isSelected(DateTime day) {
            // Needs f_3 to be non-null as well as the day being a key of h.
            return f_3 != null && h.containsKey(day);
        }

        private boolean isWeekStart(DateTime day) {
            // Takes the default locale's first weekday from Calendar, in the same 1 = Sunday
            // numbering as DateTime.getWeekDay.
            return Calendar.getInstance().getFirstDayOfWeek() == day.getWeekDay();
        }

    }
}
