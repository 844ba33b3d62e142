/*
 * Progress dialog that creates a mail filter for an account. newInstance stores the
 * FilterParameters and account name in the arguments, and startAction posts a CreateFilterEvent
 * whose access call passes them to the data manager's createFilter. When the command completes,
 * the dialog is dismissed and handleResult turns the AddFilterWithLimitCheck result into toasts.
 * It also sets a RESULT_OK result code on success and logs an analytics event when the limit was
 * exceeded. The other callbacks only dismiss the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.AddFilterWithLimitCheck;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.util.ErrorDetails;
import ru.pelraro.util.FileSizeFormatter;

public class CreateFilterDialog extends ActionDialog {

    public static CreateFilterDialog newInstance(FilterParameters filterParameters, String accountName) {
        CreateFilterDialog dialog = new CreateFilterDialog();
        Bundle args = createArguments(0, R.string.filter_creating_progress);
        // Stored with putSerializable, so FilterParameters must be Serializable; access casts it
        // back.
        args.putSerializable("filter_parameters", filterParameters);
        args.putString("account_name", accountName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void startAction() {
        postAccessEvent(new CreateFilterEvent(this));
    }

    private void handleResult(AddFilterWithLimitCheck result) {
        // Filters that already exist are announced first in a plural-aware toast, whether or not
        // creation succeeded. For example, two duplicates pick the plural form for 2, and the text
        // from FileSizeFormatter.format fills its placeholder.
        if (result.getExistingFilters() != null && result.getExistingFilters().size() > 0) {
            String message = getResources().getQuantityString(R.plurals.filterAlreadyExist, result.getExistingFilters().size());
            Toast.makeText(getActivity(), String.format(message, FileSizeFormatter.format(result.getExistingFilters())), Toast.LENGTH_LONG).show();
        }

        if (CommandStatusHelper.statusOK(result.getResult())) {
            Toast.makeText(getActivity(), R.string.filter_has_been_added, Toast.LENGTH_LONG).show();
            sendResultCode(Activity.RESULT_OK);
        } else if (result.isOverLimit()) {
            reportError(result);
        }
    }

    @Analytics
    private void reportError(AddFilterWithLimitCheck result) {
        if (result.isOverLimit()) {
            Toast.makeText(getActivity(), R.string.filter_over_limit_error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.unable_to_create_filter, Toast.LENGTH_LONG).show();
        }

        // When the fragment is detached there is no activity, so a NullContextWrapper is used and
        // the check below then skips logging.
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<String, String>();
        ErrorDetails errorDetails = new ErrorDetails();
        params.put("Error", String.valueOf(errorDetails.describe(result)));
        // hasError is read after describe has run; the event is logged only when the fragment was
        // attached and hasError is false.
        boolean hasAnalyticsError = errorDetails.hasError();
        if (!(context instanceof NullContextWrapper) && !hasAnalyticsError) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Filters_Error", params);
        }
    }

    private static class CreateFilterEvent extends DialogFragmentAccessEvent<CreateFilterDialog> {

        /**
         * Pins the serialization version of this event class.
         */
        private static final long serialVersionUID = 922771239715859105L;

        protected CreateFilterEvent(CreateFilterDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallback) throws AccessibilityException {
            Bundle arguments = getFragmentOrThrow().getArguments();
            FilterParameters parameters = (FilterParameters) arguments.getSerializable("filter_parameters");
            String accountName = arguments.getString("account_name");
            getDataManagerOrThrow().createFilter(accountName, accessCallback, parameters, CreateFilterEvent.this);
        }

        @Override
        public void onComplete(CreateFilterDialog dialog, BaseCommand command) {
            // Dismissed before handling, so the spinner closes whatever the result. The cast
            // throws ClassCastException unless createFilter completes with an
            // AddFilterWithLimitCheck command.
            dialog.dismissAllowingStateLoss();
            dialog.handleResult((AddFilterWithLimitCheck) command);
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            CreateFilterDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            // Unlike onAccessed and onCancelled, this does not check for a missing fragment.
            getFragmentOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public boolean onCancelled() {
            CreateFilterDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }
    }
}
