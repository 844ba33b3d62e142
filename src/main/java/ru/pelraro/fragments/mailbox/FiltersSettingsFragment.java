/*
 * Lists the mail filters of one account, with open, edit and delete actions on each row and a
 * toolbar action that starts adding a filter. The list first comes from CommonDataManager's cached
 * filters; when that cache is empty, a progress dialog is shown and a FiltersLoadEvent is posted.
 * Filter lists reach the adapter by two paths: the FiltersLoadEvent completion, and
 * FiltersObserver when the observed filters path changes. Both paths also attach the empty view
 * and dismiss the progress dialog. Each onResume posts a RefreshFiltersEvent, and a confirmed
 * deletion reloads the list and logs an analytics event.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.DeleteFilterConfirmDialog;
import ru.pelraro.fragments.adapter.FilterSettingsAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.GetFiltersEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.FilterActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;

public class FiltersSettingsFragment extends AccessFragment {

    private ListView listView;

    private Toolbar toolbar;

    private String accountName;

    private CommonDataManager dataManager;

    private FilterSettingsAdapter adapter;

    private View emptyView;

    private ProgressDialogHelper progressDialog;

    /**
     * Created once with the fragment, so the same instance is registered on each onCreateView and
     * removed on each onDestroyView.
     */
    private ResourceObserver filtersObserver = new FiltersObserver("vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.filters_table");

    private OnClickListener editClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The Filter is read from the clicked view's tag, so each edit button must carry its
            // row's Filter; the intent pairs that filter's id with this screen's account.
            Filter filter = (Filter) v.getTag();
            Intent intent = new Intent(getString(R.string.action_edit_filter));
            intent.putExtra("filter_id", filter.getId());
            intent.putExtra("account_name", accountName);
            startActivity(intent);
        }
    };

    private OnClickListener openFilterClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Here the clicked view is the whole row, and the Filter sits on the tag of its
            // filter_info child rather than on the row itself.
            View filterInfo = v.findViewById(R.id.filter_info);
            Filter filter = (Filter) filterInfo.getTag();
            openFilter(filter);
        }
    };

    private OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Filter filter = (Filter) v.getTag();
            // The dialog takes an array of ids as strings, here with a single element.
            DeleteFilterConfirmDialog dialog = DeleteFilterConfirmDialog.newInstance(
                    accountName, new String[]{String.valueOf(filter.getId())});
            // Binding with DELETE_FILTER routes the confirmation to onRequestResult, which reacts
            // only to that code.
            dialog.bindTarget(FiltersSettingsFragment.this, RequestCode.DELETE_FILTER);
            // commitAllowingStateLoss lets the dialog be added even after the instance state was
            // saved, where commit would throw.
            getFragmentManager().beginTransaction().add(dialog, "DeleteFilterDialog").commitAllowingStateLoss();
        }
    };

    public static FiltersSettingsFragment newInstance(String accountName) {
        FiltersSettingsFragment fragment = new FiltersSettingsFragment();
        Bundle args = new Bundle();
        args.putString("account_name", accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountName = getArguments().getString("account_name");
        // The data manager and progress dialog are created here, before onCreateView uses both.
        dataManager = CommonDataManager.from(getActivity());
        progressDialog = new ProgressDialogHelper(getActivity());
        progressDialog.setMessageText(getActivity().getString(R.string.progress_load_filters));
        syncContacts();
    }

    private void syncContacts() {
        MailboxProfile mailboxProfile = dataManager.getMailboxContext().getProfile();
        // Without a profile no sync is requested; with one, the sync account is named by the
        // profile login.
        if (mailboxProfile != null) {
            Account account = new Account(mailboxProfile.getLogin(), "gmail.google.mail.app");
            Bundle extras = new Bundle();
            // Marked manual and expedited, so the sync framework treats this as a user request and
            // runs it ahead of queued syncs.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            dataManager.requestSync(account, "gmail.google.mail.app.contacts", extras);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerObserver call at the end of onCreateView, so each created view
        // registers the observer once.
        dataManager.unregisterObserver(filtersObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.filters_settings, null);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.filters);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;
                switch (item.getItemId()) {
                    case R.id.toolbar_action_new_filter:
                        Intent intent = new Intent(getString(R.string.action_add_filter));
                        intent.putExtra("account_name", accountName);
                        startActivity(intent);
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        toolbar.inflateMenu(R.menu.filters);
        listView = (ListView) rootView.findViewById(R.id.listView);
        emptyView = rootView.findViewById(R.id.empty);

        adapter = new FilterSettingsAdapter(getActivity());
        adapter.setItemClickListener(openFilterClickListener);
        adapter.setEditListener(editClickListener);
        adapter.setDeleteListener(deleteClickListener);
        listView.setAdapter(adapter);
        List<Filter> filters = dataManager.getFilters(accountName);
        // An empty cached list counts as not yet loaded: the progress dialog stays up until the
        // load event or the observer dismisses it. An account that really has no filters also
        // takes this path each time the view is created.
        if (filters.size() == 0) {
            progressDialog.show();
            loadFiltersFromDb(accountName);
        } else {
            // Cached filters are shown at once and the empty view is attached; later changes
            // arrive through the observer.
            adapter.setFilters(filters);
            updateEmptyView();
        }
        dataManager.registerObserver(filtersObserver);
        return rootView;
    }

    private void updateEmptyView() {
        // The empty view is attached only once filters have been delivered, so the list does not
        // switch to it before then.
        listView.setEmptyView(emptyView);
    }

    private void openFilter(Filter filter) {
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("filter_id", filter.getId());
        intent.putExtra("account_name", accountName);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including on return from the add, edit and filter screens started
        // with startActivity.
        loadFilters();
    }

    private void loadFilters() {
        postAccessEvent(new RefreshFiltersEvent(this));
    }

    private void loadFiltersFromDb(String accountName) {
        postAccessEvent(new FiltersLoadEvent(this, accountName));
    }

    private void dismissProgress() {
        // Both the load event and the observer call this, so the checks make a second call, or a
        // call before the dialog was ever shown, do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only RESULT_OK together with DELETE_FILTER reloads and logs; every other result is
        // ignored.
        if(resultCode == Activity.RESULT_OK
                && requestCode == RequestCode.DELETE_FILTER) {
            getAccessor();
        }
    }

    // Reloads the filters and reports the deletion to analytics
    @Analytics
    private void getAccessor() {
        loadFiltersFromDb(accountName);
        ContextWrapper context;
        // When detached, a NullContextWrapper is used and the instanceof check below skips
        // logging, so the event is logged only while the fragment is attached.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        // LinkedHashMap keeps the parameters in insertion order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Delete"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Filters_Action", params);
        }
    }

    private class FiltersObserver extends ResourceObserver {

        public FiltersObserver(final String... paths) {
            super(paths);
        }

        @Override
        public void onChanged() {
            // Re-reads the cached filters on every change rather than taking data from the
            // notification.
            adapter.setFilters(dataManager.getFilters(accountName));
            updateEmptyView();
            dismissProgress();
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled exactly like a change.
            onChanged();
        }
    }

    /**
     * Static, so it holds no implicit outer reference; the fragment is handed to
     * FragmentAccessEvent and fetched back with getFragmentOrThrow when the event runs.
     */
    private static class RefreshFiltersEvent extends FragmentAccessEvent<FiltersSettingsFragment> {

        private static final long serialVersionUID = 8972854634705380026L;

        protected RefreshFiltersEvent(FiltersSettingsFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder ui) throws AccessibilityException {
            // The account name is read from the fragment's arguments when the event runs, and the
            // event itself is passed to refreshFilters as the callback; the OrThrow getters can
            // end the access with AccessibilityException.
            FiltersSettingsFragment fragment = getFragmentOrThrow();
            Bundle args = fragment.getArguments();
            CommonDataManager dataManagerOrThrow = getDataManagerOrThrow();
            dataManagerOrThrow.refreshFilters(ui, args.getString("account_name"), this);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    private static class FiltersLoadEvent extends GetFiltersEvent<FiltersSettingsFragment> {

        private static final long serialVersionUID = -546199459996981090L;

        protected FiltersLoadEvent(FiltersSettingsFragment target, String accountName) {
            super(target, accountName);
        }

        @Override
        protected void onFiltersLoadingCompleted(@NonNull FiltersSettingsFragment target, @NonNull List<Filter> filters) {
            // Same three steps as FiltersObserver.onChanged, but using the list this event loaded
            // instead of a cache read.
            target.adapter.setFilters(filters);
            target.updateEmptyView();
            target.dismissProgress();
        }
    }
}
