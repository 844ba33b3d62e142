/*
 * Progress dialog that saves changes to an existing mail filter. newInstance stores the account
 * name, the new FilterParameters and the id of the filter being changed. startAction posts a
 * FilterUpdateEvent whose access call hands all three to the data manager's updateFilter. On
 * completion the dialog is dismissed, and handleResult shows toasts and delivers RESULT_OK with
 * the updated filter id on success. Any other status goes through reportError.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.FilterUpdateResult;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.util.ErrorDetails;
import ru.pelraro.util.FileSizeFormatter;

public class FilterUpdateDialog extends ActionDialog {

    public static ActionDialog newInstance(String accountName, FilterParameters filterParameters, String updatedFilterId) {
        ActionDialog dialog = new FilterUpdateDialog();
        Bundle args = createArguments(0, R.string.filter_saving_progress);
        args.putSerializable("filter_parameters", filterParameters);
        args.putString("account_name", accountName);
        // The id of the filter to change, read back in access under "filter_id".
        args.putString("filter_id", updatedFilterId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void startAction() {
        postAccessEvent(new FilterUpdateEvent(this));
    }

    private void handleResult(FilterUpdateResult result) {
        // Existing filters named in the result are announced in a plural-aware toast before the
        // outcome, whether or not the save succeeded.
        if (result.getExistingFilters() != null && result.getExistingFilters().size() > 0) {
            String message = getResources().getQuantityString(R.plurals.filterAlreadyExist, result.getExistingFilters().size());
            Toast.makeText(getActivity(), String.format(message, FileSizeFormatter.format(result.getExistingFilters())), Toast.LENGTH_LONG).show();
        }

        if (CommandStatusHelper.statusOK(result.getResult())) {
            Toast.makeText(getActivity(), R.string.filter_has_been_changed, Toast.LENGTH_LONG).show();
            Intent data = new Intent();
            // The id is taken from the command result rather than from the id passed in, and
            // callers read it under "updated_filter_id".
            data.putExtra("updated_filter_id", result.getUpdatedFilterId());
            deliverResult(Activity.RESULT_OK, data);
        } else {
            // Every non-OK status reaches reportError, unlike filter creation, which reports only
            // the over-limit case.
            reportError(result);
        }
    }

    @Analytics
    private void reportError(FilterUpdateResult result) {
        Toast.makeText(getActivity(), R.string.unable_to_change_filter, Toast.LENGTH_LONG).show();

        // A detached fragment has no activity; NullContextWrapper then makes the check below skip
        // logging.
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        ErrorDetails errorDetails = new ErrorDetails();
        params.put("Error", String.valueOf(errorDetails.describe(result)));
        boolean hasAnalyticsError = errorDetails.hasError();
        // Logged only while attached and when ErrorDetails.hasError is false after describe has
        // run.
        if (!(context instanceof NullContextWrapper) && !hasAnalyticsError) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Filters_Error", params);
        }
    }

    private static class FilterUpdateEvent extends DialogFragmentAccessEvent<FilterUpdateDialog> {

        /**
         * Pins the serialization version of this event class.
         */
        private static final long serialVersionUID = 3356667228099994405L;

        protected FilterUpdateEvent(FilterUpdateDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallback) throws AccessibilityException {
            Bundle arguments = getFragmentOrThrow().getArguments();
            FilterParameters parameters = (FilterParameters) arguments.getSerializable("filter_parameters");
            String accountName = arguments.getString("account_name");
            String updatedFilterId = arguments.getString("filter_id");
            getDataManagerOrThrow().updateFilter(accountName, accessCallback, parameters, updatedFilterId, FilterUpdateEvent.this);
        }

        @Override
        public boolean onCancelled() {
            FilterUpdateDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            FilterUpdateDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onComplete(FilterUpdateDialog fragment, BaseCommand command) {
            // Dismiss comes first so the spinner closes on every result. The cast throws
            // ClassCastException unless updateFilter completes with a FilterUpdateResult.
            fragment.dismissAllowingStateLoss();
            fragment.handleResult((FilterUpdateResult) command);
        }

        @Override
        public void onAccessDenied() {
            // Unlike onCancelled and onAccessed, there is no check for a missing fragment here.
            getFragmentOrThrow().dismissAllowingStateLoss();
        }
    }
}
