/*
 * Wraps the address-book autocomplete adapter so that a contacts-permission row can sit above the
 * suggestions, but only when the show counter's criteria hold and the permission still needs
 * requesting; otherwise create returns the plain autocomplete adapter. Both sources are stacked as
 * sections of a SectionedAdapter, with the permission source first. Filtering goes through an
 * inner Filter that delegates to the autocomplete filter and adds the permission source's row
 * count to the result count. When results are published, it also passes the query to the
 * permission source. Rendering position 0 reports the permission row as shown, at most once.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.addressbook.PermissionListAdapter;
import ru.pelraro.mailbox.addressbook.SuggestionAdapter;
import ru.pelraro.mailbox.content.Permission;

public class AddressbookPermissionAdapter extends SectionedAdapter
        implements SuggestionAdapter {

    private final AddressbookAutoCompleteAdapter addressbookAdapter;
    private final PermissionListAdapter addressbookSource;
    private final ShowCounter counter;

    private AddressbookPermissionAdapter(Activity activity, ShowCounter counter, String query) {
        super(activity);
        addressbookAdapter = new AddressbookAutoCompleteAdapter(activity);
        addressbookSource = new PermissionListAdapter(query);
        this.counter = counter;

        // Section order matters: the permission source is added first, so position 0, which
        // getView uses to report a show, belongs to it.
        addAdapter(new AdapterSection(addressbookSource));
        addAdapter(new AdapterSection(addressbookAdapter));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the first row triggers the report, and isShownReported keeps repeated binds of row
        // 0 from counting again.
        if (position == 0 && !counter.isShownReported()) {
            counter.onShown();
        }

        return super.getView(position, convertView, parent);
    }

    @Override
    protected View createHeaderView(String title, int position, View convertView, ViewGroup parent) {
        // Returning null supplies no header view for either section.
        return null;
    }

    @Override
    public void addExcludedEmail(String email) {
        addressbookAdapter.addExcludedEmail(email);
    }

    @Override
    public void removeExcludedEmail(String email) {
        addressbookAdapter.removeExcludedEmail(email);
    }

    @Override
    public Filter getFilter() {
        AddressbookAutoCompleteAdapter.SuggestionFilter suggestionFilter =
                addressbookAdapter.getSuggestionFilter();

        return new AddressbookFilter(suggestionFilter);
    }

    /**
     * Takes the checker as a parameter, unlike create. Both conditions are required: for example,
     * criteria met but permission already granted yields the plain autocomplete adapter.
     */
    static SuggestionAdapter createAdapter(
            Activity activity,
            ShowCounter counter,
            String query,
            PermissionChecker permission) {

        if (counter.checkCriteria()
                && permission.shouldRequestPermission(activity)) {
            return new AddressbookPermissionAdapter(activity, counter, query);
        } else {
            return new AddressbookAutoCompleteAdapter(activity);
        }
    }

    public static SuggestionAdapter create(Activity activity, ShowCounter counter, String query) {
        return createAdapter(activity, counter, query, new PermissionChecker(
                activity.getApplicationContext(), Permission.READ_CONTACTS));
    }

    private class AddressbookFilter extends Filter {

        private final AddressbookAutoCompleteAdapter.SuggestionFilter delegateFilter;

        private AddressbookFilter(AddressbookAutoCompleteAdapter.SuggestionFilter suggestionFilter) {
            delegateFilter = suggestionFilter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Wraps the delegate's results so the count includes the permission rows; for example,
            // 5 suggestions plus 1 permission row gives a count of 6, while the delegate's own
            // results are kept in values.
            return new CountedFilterResults(
                    delegateFilter.performFiltering(constraint),
                    addressbookSource.getCount());
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null constraint becomes an empty query for the permission source before the
            // delegate publishes.
            addressbookSource.setQuery(constraint == null ? "" : constraint.toString());
            // The cast holds because performFiltering in this filter returns CountedFilterResults.
            CountedFilterResults filterResults = (CountedFilterResults) results;
            delegateFilter.publishResults(constraint, filterResults.getFilterValues());
        }

        private class CountedFilterResults extends FilterResults {

            private CountedFilterResults(FilterResults filterValues, int additionalCount) {
                count = filterValues.count + additionalCount;
                // values holds the delegate's whole FilterResults rather than the items, and
                // getFilterValues unwraps it for publishing.
                values = filterValues;
            }

            public FilterResults getFilterValues() {
                return (FilterResults) values;
            }
        }
    }
}
