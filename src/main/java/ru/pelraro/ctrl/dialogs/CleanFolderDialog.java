/*
 * Progress dialog that empties one folder. startAction posts a CleanFolderEvent, whose access call
 * reads the folder id from the arguments and asks the data manager to clean it. Each outcome,
 * whether accessed, cancelled or completed, ends by dismissing the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

public class CleanFolderDialog extends ActionDialog {

    public static ActionDialog newInstance(long folderId) {
        ActionDialog dialog = new CleanFolderDialog();
        // Title id 0 with the cleaning progress text; the folder id goes under "folder", the key
        // that access reads back.
        dialog.setArguments(createFolderArguments(0, R.string.cleaning_progress, folderId));
        return dialog;
    }

    protected static Bundle createFolderArguments(int titleResId, int messageResId, long folderId) {
        Bundle args = createArguments(titleResId, messageResId);
        args.putLong("folder", folderId);
        return args;
    }

    @Override
    protected void startAction() {
        postAccessEvent(new CleanFolderEvent(this));
    }

    private static class CleanFolderEvent extends DialogFragmentAccessEvent<CleanFolderDialog> {

        protected CleanFolderEvent(CleanFolderDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallback) throws AccessibilityException {
            long folderId = getFragmentOrThrow().getArguments().getLong("folder");
            getDataManagerOrThrow().cleanFolder(accessCallback, folderId, CleanFolderEvent.this);
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            CleanFolderDialog fragment = getFragment();
            // getFragment can be null once the dialog is gone, hence the check.
            // dismissAllowingStateLoss avoids failing if the activity state was already saved when
            // the callback arrives.
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public boolean onCancelled() {
            CleanFolderDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }

        @Override
        public void onComplete(CleanFolderDialog fragment, BaseCommand command) {
            // onComplete receives the fragment directly, so no null check is made here.
            fragment.dismissAllowingStateLoss();
        }
    }
}
