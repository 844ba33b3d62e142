/*
 * Shows one mail filter read-only: the sender conditions as chips in a disabled
 * CompoundLetterView, the destination folder name and the mark-as-read flag. The filter id and
 * account name travel in the arguments bundle, filled either by newInstance or from an intent's
 * extras by fromIntent. On a fresh view a GetFilterEvent is posted, and its result reaches
 * onQueryComplete, which stores, re-keys and renders the filter. After recreation the filter from
 * the saved instance state is shown instead. The edit toolbar action opens the editor for a
 * result, and an OK result reloads the filter under the id the editor returns.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.RecipientChip;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.GetFilterEvent;
import ru.pelraro.ui.RequestCode;

public class FilterFragment extends AccessFragment implements GetFilterEvent.OnCompleteListener {

    /**
     * Filter currently shown; null until the first query completes or a saved one is restored, and
     * written to the saved state as it is.
     */
    private Filter filter;

    private CompoundLetterView fromView;

    private TextView folderView;

    private CheckBox markAsReadCheckBox;

    public static FilterFragment fromIntent(Intent intent) {
        // Reads the same two keys that the edit action writes into its intent.
        return newInstance(intent.getStringExtra("filter_id"), intent.getStringExtra("account_name"));
    }

    public static FilterFragment newInstance(String filterId, String accountName) {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putString("filter_id", filterId);
        args.putString("account_name", accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter, parent, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.filter);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.inflateMenu(R.menu.filter_view);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;
                switch (item.getItemId()) {
                    case R.id.toolbar_action_filter_edit:
                        // The ids are read from the arguments at click time, so after
                        // onQueryComplete has re-keyed them the editor opens the filter last
                        // loaded.
                        String filterId = getArguments().getString("filter_id");
                        String accountName = getArguments().getString("account_name");
                        Intent intent = new Intent(getString(R.string.action_edit_filter));
                        intent.putExtra("filter_id", filterId);
                        intent.putExtra("account_name", accountName);
                        // UPDATE_FILTER is the code onRequestResult checks before reloading after
                        // an edit.
                        startActivityWithCode(intent, RequestCode.UPDATE_FILTER);
                        handled = true;
                        break;
                }
                return handled;
            }
        });

        fromView = (CompoundLetterView) view.findViewById(R.id.from);
        // INVISIBLE rather than GONE hides the icon but keeps its space in the layout.
        fromView.findViewById(R.id.users_icon).setVisibility(View.INVISIBLE);
        // The cast selects the SuggestionAdapter overload of addBubble for the null argument.
        fromView.addBubble((ru.pelraro.mailbox.addressbook.SuggestionAdapter) null);
        folderView = (TextView) view.findViewById(R.id.folder);
        markAsReadCheckBox = (CheckBox) view.findViewById(R.id.mark_as_read);

        // Called only after all views are bound, because the saved-state branch may call
        // showFilter right away.
        loadFilter(savedInstanceState);
        return view;
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        // Only a successful edit reloads; a cancelled edit keeps the filter already shown.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.UPDATE_FILTER) {
            if (data != null) {
                // The editor may hand back a different id, and the reload pairs it with the
                // unchanged account name from the arguments.
                String updatedFilterId = data.getStringExtra("updated_filter_id");
                String accountName = getArguments().getString("account_name");
                AccountIdParams params = new AccountIdParams<>(updatedFilterId, accountName);
                postAccessEvent(new GetFilterEvent(this, params));
            }
        }
    }

    private void loadFilter(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            String filterId = getArguments().getString("filter_id");
            String accountName = getArguments().getString("account_name");
            AccountIdParams params = new AccountIdParams<>(filterId, accountName);
            postAccessEvent(new GetFilterEvent(this, params));
        } else {
            filter = (Filter) savedInstanceState.getSerializable("state_filter");
            // A null saved filter leaves the views empty and posts no query, for example when the
            // state was saved before any query completed.
            if (filter != null) {
                showFilter(filter);
            }
        }
    }

    private void showFilter(Filter filter) {
        // Clearing first keeps a reload after an edit from adding a second set of chips.
        fromView.removeAllBubbles();
        for (FilterCondition condition : filter.getFrom()) {
            // Only conditions marked as sender conditions become chips; any other condition
            // returned by getFrom is skipped.
            if (condition.isFrom()) {
                fromView.addBubble(new RecipientChip(condition.getValue()));
            }
        }
        // Disabled after filling, so the chips are shown but cannot be edited.
        fromView.setEnabled(false);

        folderView.setText(filter.getDestFolderName(getActivity()));

        markAsReadCheckBox.setChecked(filter.isRead());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("state_filter", filter);
    }

    @Override
    public void onQueryComplete(Filter filter) {
        this.filter = filter;
        // Writing the loaded id back into the arguments makes the edit action and any later fresh
        // load use this filter's id, which after an update is the one the editor returned.
        getArguments().putString("filter_id", filter.getId());
        showFilter(filter);
    }
}
