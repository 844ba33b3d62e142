/*
 * A ListView that shows only as many rows as fit in a height supplied from outside: each measure
 * pass clamps the height to availableHeight, divides it by the row height and pushes that count
 * into the LimitedListAdapter wrapping whatever adapter was set.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.pelraro.resources.R;

public class EmailServicesView extends ListView {

    private int itemHeight;
    private int columns;
    private int visibleItems;
    private int availableHeight;

    public EmailServicesView(final Context context) {
        this(context, null);
    }

    public EmailServicesView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmailServicesView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        TypedArray a = null;
        try {
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EmailServicesView, defStyle, 0);
            itemHeight = a.getDimensionPixelSize(R.styleable.EmailServicesView_itemHeight, defaultItemHeight());
            columns = a.getInt(R.styleable.EmailServicesView_columns, 6);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    private int defaultItemHeight() {
        // 64 pixels scaled by horizontal dpi over 160, e.g. an xdpi of 320 gives 128.
        return Math.round(getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_MEDIUM * 64);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wrapped with the current visibleItems, which stays zero until the first measure;
        // onMeasure later updates the limit.
        super.setAdapter(new LimitedListAdapter(adapter, visibleItems , columns));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST keeps the list from growing past availableHeight, so setAvailableHeight should
        // be called before layout.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));

        // Whole rows only: 500 px with 20 px of padding and 128 px rows gives 480 / 128 = 3. An
        // adapter must already be set, as getItemAdapter casts and uses it.
        visibleItems = (availableHeight - getPaddingTop() - getPaddingBottom()) / itemHeight;
        getItemAdapter().setLimit(visibleItems);
        getItemAdapter().notifyDataSetChanged();
    }

    public void setAvailableHeight(int availableHeight) {
        this.availableHeight = availableHeight;
    }

    @Override
    public int getSolidColor() {
        return getResources().getColor(R.color.email_services_solid_color);
    }

    private LimitedListAdapter getItemAdapter() {
        return (LimitedListAdapter) getAdapter();
    }
}
