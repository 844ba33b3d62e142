/*
 * Joins several list adapters into one list of sections, each optionally preceded by a header row
 * that the subclass builds. Every row lookup walks the sections in order, subtracting each
 * section's size until the position falls inside one. Empty sections take no rows and show no
 * header. View types are numbered with 0 for headers, followed by each section's own types shifted
 * past those of earlier sections.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter extends BaseAdapter
{

    private static int headerViewType = 0;

    protected abstract View createHeaderView(String title, int section, View header, ViewGroup parent);

    private Context context;
    protected List<AdapterSection> adapters = new ArrayList<AdapterSection>();

    public static class AdapterSection
    {
        private final String title;
        protected final Adapter adapter;
        private final boolean withHeader;

        public AdapterSection(String title, final Adapter adapter, boolean withHeader)
        {
            this.title = title;
            this.adapter = adapter;
            this.withHeader = withHeader;
        }

        public AdapterSection(String title, final Adapter adapter)
        {
            this(title, adapter, true);
        }

        public AdapterSection(final Adapter adapter)
        {
            this("", adapter, false);
        }

    }

    public SectionedAdapter(Context context)
    {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addAdapter(AdapterSection adapter)
    {
        adapters.add(adapter);
    }

    /**
     * One type for headers plus every child's types, which matches the offsets getItemViewType
     * hands out.
     */
    public int getViewTypeCount()
    {
        int total = 1;
        for (AdapterSection section : adapters)
        {
            total += section.adapter.getViewTypeCount();
        }

        return total;
    }

    /**
     * For example, section A has a header, 3 items and 2 types, and section B has a header, 2
     * items and 1 type. Position 0 gives 0, position 2 gives 1 plus A's type of its item 1,
     * position 4 is B's header and gives 0, and position 5 gives 3 plus B's type of its item 0.
     * Positions past the end give -1.
     */
    public int getItemViewType(int position)
    {
        int type = headerViewType + 1;
        for (AdapterSection section : adapters)
        {
            int size = section.adapter.getCount();
            if (size == 0)
            {
                // Empty sections still take their share of type numbers, so later sections keep
                // the same types whether or not earlier ones have items.
                if (section.adapter.getViewTypeCount() == 1)
                    type++;
                else
                    type += section.adapter.getViewTypeCount();
                continue;
            }

            if ((section.withHeader && position == 0))
                return headerViewType;

            if (section.withHeader)
                size++;

            if (position < size)
            {
                return type + section.adapter.getItemViewType(section.withHeader ? position - 1 : position);
            }

            position -= size;
            if (section.adapter.getViewTypeCount() == 1)
                type++;
            else
                type += section.adapter.getViewTypeCount();
        }

        return -1;
    }

    public boolean isEnabled(int position)
    {
        return (getItemViewType(position) != headerViewType);
    }

    /**
     * A header row returns its AdapterSection itself rather than a child item. Positions past the
     * end give null.
     */
    public Object getItem(int position)
    {
        AdapterSection sec = null;
        for (AdapterSection section : adapters)
        {
            sec = section;
            int size = section.adapter.getCount();

            if (size == 0)
                continue;

            if (section.withHeader && position == 0)
                return sec;

            if (section.withHeader)
                size++;

            if (position < size)
                return section.adapter.getItem(section.withHeader ? position - 1 : position);

            position -= size;
        }

        return null;
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * The observer is also put on each child present right now, so child changes reach the list.
     * Sections added later are not hooked up.
     */
    public void registerDataSetObserver(DataSetObserver observer)
    {
        super.registerDataSetObserver(observer);
        for (AdapterSection section : adapters)
            section.adapter.registerDataSetObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        super.unregisterDataSetObserver(observer);
        for (AdapterSection adapter : adapters)
            adapter.adapter.unregisterDataSetObserver(observer);

    }

    public int getCount()
    {
        int total = 0;
        for (AdapterSection section : adapters)
        {
            int size = section.adapter.getCount();
            if (size != 0 && section.withHeader)
                size++;

            total += size;
        }

        return total;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Counts empty sections too, so the header's section number is that section's index in
        // adapters.
        int section = 0;
        for (AdapterSection adapter : adapters)
        {
            int size = adapter.adapter.getCount();
            if (size == 0)
            {
                section++;
                continue;
            }

            if ((adapter.withHeader && position == 0))
                return createHeaderView(adapter.title, section, convertView, parent);

            if (adapter.withHeader)
                size++;

            if (position < size)
                return adapter.adapter.getView(adapter.withHeader ? position - 1 : position, convertView, parent);

            position -= size;
            section++;
        }
        return null;
    }

    /**
     * Takes a section index, not a row position.
     */
    public Adapter getAdapter(int position)
    {
        return adapters.get(position).adapter;
    }
}
