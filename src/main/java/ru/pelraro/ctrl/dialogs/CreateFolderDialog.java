/*
 * Shows progress while a folder is created and then reports the outcome. startAction posts a
 * CreateFolderAccessEvent. Its access method reads the folder from the arguments and asks the data
 * manager to create it, passing the event as the listener. On completion, handleResult either
 * shows a success toast and sends RESULT_OK to the target, or shows an error toast and may log an
 * analytics event. The dialog is dismissed after completion, denial, access or cancellation.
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
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.CommandErrorParser;

public class CreateFolderDialog extends ActionDialog {
    public static ActionDialog newInstance(MailBoxFolder folder) {
        ActionDialog dialog = new CreateFolderDialog();
        dialog.setArguments(createArguments(0, R.string.folder_creating_progress, folder));
        return dialog;
    }

    /**
     * Adds the folder under the key "folder" to the base title and message arguments. The access
     * event reads it back under the same key, so the two must match.
     */
    protected static Bundle createArguments(int title, int message, MailBoxFolder folder) {
        Bundle args = createArguments(title, message);
        args.putSerializable("folder", folder);
        return args;
    }

    @Override
    protected void startAction() {
        postAccessEvent(new CreateFolderAccessEvent(this));
    }

    private void handleResult(BaseCommand command) {
        // RESULT_OK is sent only when statusOK accepts the command result. On failure the target
        // fragment receives no result code from this method.
        if (CommandStatusHelper.statusOK(command.getResult())) {
            Toast.makeText(getActivity(), R.string.add_folder_status_ok, Toast.LENGTH_SHORT).show();
            sendResultCode(Activity.RESULT_OK);
        } else {
            showError(command);
        }
    }

    @Analytics
    private void showError(BaseCommand command) {
        Toast.makeText(getActivity(), R.string.add_folder_status_error, Toast.LENGTH_SHORT).show();
        // A detached fragment has no usable activity, so a NullContextWrapper stands in for it,
        // and the instanceof check below then skips logging.
        ContextWrapper context;
        if (isAdded()) {
            context = (ContextWrapper) getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        CommandErrorParser errorParser = new CommandErrorParser();
        // The parsed error goes into the "Error" parameter; String.valueOf turns a null error into
        // "null".
        params.put("Error", String.valueOf(errorParser.getError(command)));
        boolean isOfflineError = errorParser.isOfflineError();
        // The Settings_Folders_Error event is logged only when the dialog is attached and the same
        // parser reports the failure as not an offline error.
        if (!(context instanceof NullContextWrapper) && !isOfflineError) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Folders_Error", params);
        }
    }

    /**
     * Carries the dialog through the data manager's access flow. The callbacks that use
     * getFragment check for null before dismissing, while access and onAccessDenied use
     * getFragmentOrThrow.
     */
    private static class CreateFolderAccessEvent extends DialogFragmentAccessEvent<CreateFolderDialog> {
        private static final long serialVersionUID = -4030519178405027140L;

        protected CreateFolderAccessEvent(CreateFolderDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The folder is read from the dialog's arguments at access time rather than being
            // stored in the event.
            MailBoxFolder folder = (MailBoxFolder) getFragmentOrThrow().getArguments().getSerializable("folder");
            getDataManagerOrThrow().createFolder(accessCallBackHolder, folder, this);
        }

        @Override
        public void onComplete(CreateFolderDialog fragment, BaseCommand command) {
            // handleResult runs before the dismiss, while the dialog is still in place; showError
            // checks isAdded to choose its analytics context.
            fragment.handleResult(command);
            fragment.dismissAllowingStateLoss();
        }

        @Override
        public void onAccessDenied() {
            getFragmentOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            CreateFolderDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public boolean onCancelled() {
            CreateFolderDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }
    }
}
