/*
 * Shows progress while a folder is deleted and then reports the outcome. startAction posts a
 * DeleteFolderAccessEvent, which reads the folder from the arguments and calls the data manager's
 * deleteFolder with the event as listener. On completion, success gives a toast and RESULT_OK.
 * Failure gives one of two error toasts, depending on whether the result is
 * ERROR_FOLDER_NOT_EXIST, plus optional analytics. A folder-level access denial takes its own path
 * and delivers result code 101 with the folder.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.CommandErrorParser;

public class DeleteFolderProgressDialog extends ActionDialog {

    public static DeleteFolderProgressDialog newInstance(MailBoxFolder folder) {
        DeleteFolderProgressDialog dialog = new DeleteFolderProgressDialog();
        dialog.setArguments(createArguments(0, R.string.folder_deleting_progress, folder));
        return dialog;
    }

    /**
     * The folder is stored under "extra_folder", the key the access event reads and the key
     * onFolderAccessDenied uses for the folder in its result Intent.
     */
    protected static Bundle createArguments(int title, int message, MailBoxFolder folder) {
        Bundle args = createArguments(title, message);
        args.putSerializable("extra_folder", folder);
        return args;
    }

    @Override
    protected void startAction() {
        postAccessEvent(new DeleteFolderAccessEvent(this));
    }

    private void handleResult(BaseCommand command) {
        // Only a result that statusOK accepts sends RESULT_OK to the target fragment.
        if (CommandStatusHelper.statusOK(command.getResult())) {
            Toast.makeText(getActivity(), R.string.delete_folder_status_ok, Toast.LENGTH_SHORT).show();
            sendResultCode(Activity.RESULT_OK);
        } else {
            showError(command);
        }
    }

    @Analytics
    private void showError(BaseCommand command) {
        // A result of type ERROR_FOLDER_NOT_EXIST gets its own message. Both error branches go on
        // to the same analytics logging below.
        if (command.getResult() instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
            Toast.makeText(getActivity(), R.string.delete_folder_status_not_exist, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.delete_folder_status_error, Toast.LENGTH_SHORT).show();
        }
        ContextWrapper context;
        // Without an attached activity, a NullContextWrapper is used, and that prevents the log
        // call below.
        if (isAdded()) {
            context = (ContextWrapper) getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        CommandErrorParser errorParser = new CommandErrorParser();
        params.put("Error", String.valueOf(errorParser.getError(command)));
        boolean isOfflineError = errorParser.isOfflineError();
        // Settings_Folders_Error is logged with the parsed error only when attached and when the
        // parser does not report an offline error.
        if (!(context instanceof NullContextWrapper) && !isOfflineError) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Folders_Error", params);
        }
    }

    /**
     * Event bridging the dialog and the data manager. Besides the usual completion, access and
     * cancel callbacks, it handles onFolderAccessDenied, which reports the affected folder back to
     * the target.
     */
    private static class DeleteFolderAccessEvent extends DialogFragmentAccessEvent<DeleteFolderProgressDialog> {
        private static final long serialVersionUID = -8745089087703422957L;

        protected DeleteFolderAccessEvent(DeleteFolderProgressDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The folder is read from the arguments under "extra_folder" when access runs.
            MailBoxFolder folder = (MailBoxFolder) getFragmentOrThrow().getArguments().getSerializable("extra_folder");
            getDataManagerOrThrow().deleteFolder(accessCallBackHolder, folder, this);
        }

        @Override
        public void onComplete(DeleteFolderProgressDialog fragment, BaseCommand command) {
            // The result is handled before the dismiss so that the toast and the result code are
            // sent while the dialog is still in place.
            fragment.handleResult(command);
            fragment.dismissAllowingStateLoss();
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            DeleteFolderProgressDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            getFragmentOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack accessCallBackHolder, MailBoxFolder folder) {
            DeleteFolderProgressDialog fragment = getFragmentOrThrow();
            fragment.dismissAllowingStateLoss();
            Intent intent = new Intent();
            intent.putExtra("extra_folder", (Serializable) folder);
            fragment.deliverResult(101, intent);
            Toast.makeText(fragment.getActivity(), R.string.delete_folder_status_error, Toast.LENGTH_LONG).show();
            setIsLogicallyComplete(true);
        }

        @Override
        public boolean onCancelled() {
            DeleteFolderProgressDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }
    }
}
