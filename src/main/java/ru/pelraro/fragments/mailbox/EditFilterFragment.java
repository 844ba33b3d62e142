/*
 * Edits an existing mail filter. On first creation it asks for the filter by the id and account
 * stored in the arguments. When the query completes it fills the form with sender chips, the
 * mark-as-read box and the target folder. The loaded Filter is kept in a field and written to the
 * instance-state bundle under "filter", so a recreated fragment can compare against it without
 * asking again. Saving builds parameters from the form. If they differ from the loaded filter, an
 * update dialog is shown and its successful result is passed to the activity; otherwise the
 * activity finishes.
 */
package ru.pelraro.fragments.mailbox;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.ActionDialog;
import ru.pelraro.ctrl.dialogs.FilterUpdateDialog;
import ru.pelraro.fragments.mailbox.newmail.RecipientChip;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.GetFilterEvent;
import ru.pelraro.ui.RequestCode;

public class EditFilterFragment extends NewFilterFragment implements GetFilterEvent.OnCompleteListener {
    /**
     * The filter as loaded from the server, used as the baseline for change detection; it stays
     * null until onQueryComplete runs or state is restored.
     */
    private Filter filter;

    /**
     * Adds one chip per condition whose isFrom is true and skips the rest, the same rule
     * hasSameFroms uses, so the comparison is made against exactly what was shown.
     */
    private void applyFromConditions(Filter filter) {
        for (FilterCondition condition : filter.getFrom()) {
            if (condition.isFrom()) {
                getFromView().addBubble(new RecipientChip(condition.getValue()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("filter", filter);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // On first creation there is no bundle, and the filter comes from the query posted in
        // onCreateView instead.
        if (savedInstanceState != null) {
            super.restoreState(savedInstanceState);
            readFilterFromBundle(savedInstanceState);
        }
    }

    private void readFilterFromBundle(Bundle bundle) {
        filter = (Filter) bundle.getSerializable("filter");
    }

    /**
     * The "filter_id" and "account_name" keys are read again in onCreateView and saveFilter, so
     * they must be set here.
     */
    public static Fragment newInstance(String filterId, String accountName) {
        Fragment fragment = new EditFilterFragment();
        Bundle args = new Bundle();
        args.putString("filter_id", filterId);
        args.putString("account_name", accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Only a fresh fragment queries the filter; a recreated one already has it from the bundle
        // through restoreState.
        if (savedInstanceState == null) {
            String id = getArguments().getString("filter_id");
            String account = getArguments().getString("account_name");
            AccountIdParams accountIdParams = new AccountIdParams<>(id, account);
            postAccessEvent(new GetFilterEvent(this, accountIdParams));
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter_edit, menu);
    }

    @Override
    protected int getTitleResId() {
        return R.string.edit_filter;
    }

    @Override
    @Analytics
    protected void saveFilter() {
        // isFilterChanged reads the filter field, so this depends on the query having completed or
        // on state having been restored.
        FilterParameters parameters = buildFilterParameters();
        if (isFilterChanged(parameters)) {
            ActionDialog progressDialog = FilterUpdateDialog.newInstance(getArguments().getString("account_name"), parameters, getArguments().getString("filter_id"));
            progressDialog.bindTarget(this, RequestCode.FILTER_ADDED_SUCCESS);
            progressDialog.show(getFragmentManager(), "progress_dialog");
        } else {
            getActivity().finish();
        }

        // Logging still runs after finish(), because the fragment can stay added until the
        // activity is actually torn down.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> parameterMap = new LinkedHashMap<>();

        // The action is always "Edit" here, which tells this event apart from other filter actions
        // logged under the same event name.
        parameterMap.put("Action", String.valueOf("Edit"));
        parameterMap.put("MarkAsRead", String.valueOf(isMarkAsRead()));
        parameterMap.put("ApplyToAll", String.valueOf(isApplyToInbox()));

        // nothing is logged once the fragment is detached
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Filters_Action", parameterMap);
        }
    }

    private boolean isFilterChanged(FilterParameters parameters) {
        // A checked apply-to-inbox box always counts as a change, even when every stored field
        // matches; the folder, read flag and senders are compared field by field.
        return filter.getDestFolder() != parameters.getMoveFolderId() ||
                filter.isRead() != parameters.isMarkAsRead() ||
                isApplyToInbox() ||
                !hasSameFroms(filter, parameters.getFroms());
    }

    /**
     * The comparison depends on order: stored ["a","b"] against form ["b","a"] counts as different
     * and triggers an update.
     */
    private static boolean hasSameFroms(Filter filter, List<String> newFroms) {
        List<String> targetFroms = new ArrayList<>();
        for (FilterCondition filterCondition : filter.getFrom()) {
            if (filterCondition.isFrom()) {
                targetFroms.add(filterCondition.getValue());
            }
        }

        return targetFroms.equals(newFroms);
    }

    @Override
    public void onRequestResult(RequestCode code, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. The update result is put on the activity so its caller
        // receives the data, and super still handles the code in every case.
        if (resultCode == -1 && code == RequestCode.FILTER_ADDED_SUCCESS && data != null) {
            getActivity().setResult(-1, data);
        }
        super.onRequestResult(code, resultCode, data);
    }

    @Override
    public void onQueryComplete(Filter filter) {
        this.filter = filter;
        applyFromConditions(filter);
        getMarkAsReadCheckBox().setChecked(filter.isRead());
        getFolderView().setText(filter.getDestFolderName(getActivity()));
        // The folder id is stored apart from the label text, because buildFilterParameters and the
        // change check use the id.
        setFolderId(filter.getDestFolder());
        // The options menu is rebuilt once the filter has loaded.
        invalidateOptions();
    }
}
