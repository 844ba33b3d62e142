/*
 * Shows progress while filters of an account are deleted and then reports the outcome. startAction
 * posts a DeleteFilterAccessEvent, which reads the account name and the filter array from the
 * arguments and passes both to the data manager's deleteFilter, with the event as listener. On
 * completion, success brings a toast and RESULT_OK to the target. Failure brings an error toast
 * and may log an analytics event. Every callback that has a live dialog dismisses it.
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
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.util.CommandErrorParser;

public class DeleteFilterProgressDialog extends ActionDialog {

    public static DeleteFilterProgressDialog newInstance(String accountName, String... filters) {
        DeleteFilterProgressDialog dialog = new DeleteFilterProgressDialog();
        dialog.setArguments(createArguments(0, R.string.filter_deleting_progress, accountName, filters));
        return dialog;
    }

    /**
     * Extends the base title and message arguments with "filters" and "account_name", the keys the
     * access event reads. The filters are varargs, so a single filter arrives as a one-element
     * array.
     */
    protected static Bundle createArguments(int title, int message,
                                            String accountName, String... filters) {
        Bundle args = createArguments(title, message);
        args.putStringArray("filters", filters);
        args.putString("account_name", accountName);
        return args;
    }

    @Override
    protected void startAction() {
        postAccessEvent(new DeleteFilterAccessEvent(this));
    }

    private void handleResult(BaseCommand command) {
        // RESULT_OK reaches the target only when statusOK accepts the command result. A failed
        // deletion sends no result code.
        if (CommandStatusHelper.statusOK(command.getResult())) {
            Toast.makeText(getActivity(), R.string.delete_filter_status_ok, Toast.LENGTH_SHORT).show();
            sendResultCode(Activity.RESULT_OK);
        } else {
            showError(command);
        }
    }

    @Analytics
    private void showError(BaseCommand command) {
        Toast.makeText(getActivity(), R.string.delete_filter_status_error, Toast.LENGTH_SHORT).show();
        ContextWrapper context;
        // When the dialog is no longer added, a NullContextWrapper replaces the activity, and the
        // instanceof check below then turns logging off.
        if (isAdded()) {
            context = (ContextWrapper) getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        CommandErrorParser errorParser = new CommandErrorParser();
        // The parsed error is recorded under "Error"; a null error becomes the text "null".
        params.put("Error", String.valueOf(errorParser.getError(command)));
        boolean isOfflineError = errorParser.isOfflineError();
        // Settings_Filters_Error is logged only with a real activity context and only for failures
        // the parser does not mark as offline errors.
        if (!(context instanceof NullContextWrapper) && !isOfflineError) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Filters_Error", params);
        }
    }

    /**
     * Links the dialog to the data manager's access flow. Callbacks that can run after the dialog
     * is gone fetch it with getFragment and check for null, while access and onAccessDenied use
     * getFragmentOrThrow.
     */
    private static class DeleteFilterAccessEvent extends DialogFragmentAccessEvent<DeleteFilterProgressDialog> {
        private static final long serialVersionUID = -5753297406902400706L;

        protected DeleteFilterAccessEvent(DeleteFilterProgressDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            Bundle arguments = getFragmentOrThrow().getArguments();
            // The account name and filters are read from the arguments when access runs, and the
            // event itself is passed as the completion listener.
            getDataManagerOrThrow().deleteFilter(accessCallBackHolder, this, arguments.getString("account_name"), arguments.getStringArray("filters"));
        }

        @Override
        public boolean onCancelled() {
            DeleteFilterProgressDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            DeleteFilterProgressDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            getFragmentOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public void onComplete(DeleteFilterProgressDialog fragment, BaseCommand command) {
            // The result is handled first, while the dialog is still in place, and the dialog is
            // dismissed afterwards.
            fragment.handleResult(command);
            fragment.dismissAllowingStateLoss();
        }
    }
}
