/*
 * An action dialog that renames a mail folder through the data manager. The folder is serialized
 * into the arguments. startAction posts an access event that reads the folder back and calls
 * updateFolder, with the event itself as the callback. Each outcome the event handles dismisses
 * the dialog. On completion, it sends RESULT_OK and then shows a success or failure toast;
 * failures are logged to analytics. If access to the folder is denied, it delivers result code 101
 * with the folder and shows an error toast.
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
import ru.pelraro.util.CommandErrorEvaluator;

public class RenameFolderDialogFragment extends ActionDialog {

    public static RenameFolderDialogFragment newInstance(MailBoxFolder folder) {
        RenameFolderDialogFragment fragment = new RenameFolderDialogFragment();
        Bundle arguments = createArguments(0, R.string.folder_renaming_progress, folder);
        fragment.setArguments(arguments);
        return fragment;
    }

    protected static Bundle createArguments(int title, int message, MailBoxFolder folder) {
        Bundle bundle = ActionDialog.createArguments(title, message);
        bundle.putSerializable("extra_folder", folder);
        return bundle;
    }

    @Override
    protected void startAction() {
        // The event keeps a reference to this fragment, and the access itself runs through the
        // accessor.
        postAccessEvent(new RenameFolderAccessEvent(this));
    }

    private void handleResult(BaseCommand command) {
        // Only an OK status gives the success toast. On success, sendResultCode(RESULT_OK) runs a
        // second time, after the call in onComplete.
        if (CommandStatusHelper.statusOK(command.getResult())) {
            Toast.makeText(getActivity(), R.string.rename_folder_status_ok, Toast.LENGTH_SHORT).show();
            sendResultCode(Activity.RESULT_OK);
        } else {
            showRenameError(command);
        }
    }

    @Analytics
    private void showRenameError(BaseCommand command) {
        boolean isFolderNotExist = false;
        // A missing folder gets its own message; every other failure gets the generic one.
        if (command.getResult() instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
            Toast.makeText(getActivity(), R.string.rename_folder_status_not_exits, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.rename_folder_status_error, Toast.LENGTH_SHORT).show();
        }

        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<String, String>();
        CommandErrorEvaluator errorType = new CommandErrorEvaluator();
        params.put("Error", String.valueOf(errorType.evaluate(command)));
        // Errors the evaluator marks as ignored are not logged, and neither is anything logged
        // when the fragment is not added.
        isFolderNotExist = errorType.isIgnored();
        if (!(context instanceof ru.pelraro.analytics.NullContextWrapper || isFolderNotExist)) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Folders_Error", params);
        }
    }

    private static class RenameFolderAccessEvent extends DialogFragmentAccessEvent<RenameFolderDialogFragment> {

        /**
         * A fixed serialVersionUID keeps the serialized form stable when the class changes.
         */
        private static final long serialVersionUID = -7126642548028962846L;

        protected RenameFolderAccessEvent(RenameFolderDialogFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The folder is the one stored under "extra_folder" by newInstance.
            final MailBoxFolder folder = (MailBoxFolder) getFragmentOrThrow().getArguments().getSerializable("extra_folder");
            getDataManagerOrThrow().updateFolder(accessCallBackHolder, folder, this);
        }

        @Override
        public void onAccessed() {
            // The dialog is closed once access has taken place.
            super.onAccessed();
            RenameFolderDialogFragment fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            RenameFolderDialogFragment fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
            // Unlike the other callbacks, this one takes the fragment without a null check.
            final RenameFolderDialogFragment fragment = getFragmentOrThrow();
            fragment.dismissAllowingStateLoss();
            Intent data = new Intent();
            data.putExtra("extra_folder", (Serializable) folder);
            // Result code 101 carries the affected folder back to the target in the "extra_folder"
            // extra.
            fragment.deliverResult(101, data);
            Toast.makeText(fragment.getActivity(), R.string.rename_folder_status_error, Toast.LENGTH_LONG).show();
            // The event is flagged logically complete after it has handled the denial.
            setIsLogicallyComplete(true);
        }

        @Override
        public boolean onCancelled() {
            RenameFolderDialogFragment fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            // Returns true after dismissing, whether or not a fragment was still there.
            return true;
        }

        @Override
        public void onComplete(RenameFolderDialogFragment target, BaseCommand command) {
            // The dialog is dismissed before the result is sent and the toast is shown.
            target.dismissAllowingStateLoss();
            target.sendResultCode(Activity.RESULT_OK);
            target.handleResult(command);
        }
    }
}
