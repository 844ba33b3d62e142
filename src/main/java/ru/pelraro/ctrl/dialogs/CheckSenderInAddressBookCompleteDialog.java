package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import gmail.google.mail.app.R;

import java.util.Set;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;

/**
 * First step of marking mails or threads as spam: looks up whether their senders are in the
 * address book (with a progress dialog when that takes long), then asks for confirmation, naming
 * those senders when there are any, and hands over to the spam dialogs under the same target and
 * request code.
 */
public class CheckSenderInAddressBookCompleteDialog extends AccessActionDialog {

    private ProgressHandler mProgressHandler;
    private ProgressDialogHelper mProgress;

    public static CheckSenderInAddressBookCompleteDialog newInstance(EditorFactory editorFactory, UndoStringProvider provider) {
        CheckSenderInAddressBookCompleteDialog dialog = new CheckSenderInAddressBookCompleteDialog();
        dialog.setArguments(createArguments(editorFactory, provider));
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mProgressHandler = new ProgressHandler(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        mProgressHandler.onDetach();
        hideProgress();
        super.onDestroy();
    }

    @Override
    protected void startAction() {
        postAccessEvent(new CheckSenderEvent(this));
    }

    void showProgress() {
        if (mProgress == null && getActivity() != null) {
            mProgress = ProgressDialogHelper.show(getActivity(), null, getString(R.string.loading));
        }
    }

    void hideProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    void onSendersChecked(Set<String> sendersInAddressBook) {
        hideProgress();
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            RepeatConfirmDialogFragment next = sendersInAddressBook == null || sendersInAddressBook.isEmpty()
                    ? MarkSpamConfirmDialog.newInstance(getEditorFactory(), getUndoProvider())
                    : MarkSpamAddressbookDialog.newInstance(getString(R.string.mapp_mark_spam_sender_in_addressbook,
                    TextUtils.join(", ", sendersInAddressBook)), getEditorFactory(), getUndoProvider());
            if (getTargetFragment() != null) {
                next.bindTarget(getTargetFragment(), getRequestCode());
            } else {
                next.setRequestCode(getRequestCode());
            }
            fm.beginTransaction().add(next, "MarkSpamConfirm").commitAllowingStateLoss();
        }
        dismissAllowingStateLoss();
    }

    /**
     * Shows the progress dialog when the lookup runs longer than a moment, and closes it when the
     * lookup ends.
     */
    public static class ProgressHandler extends ProgressDetachable<CheckSenderInAddressBookCompleteDialog, GetEmailsInAddressbookCmd.ProgressData> {

        private static final long serialVersionUID = -1405813960123946032L;

        ProgressHandler(CheckSenderInAddressBookCompleteDialog target) {
            super(target);
        }

        @Override
        protected void onProgressUpdate(GetEmailsInAddressbookCmd.ProgressData progress) {
            if (progress == GetEmailsInAddressbookCmd.ProgressData.NEED_SHOW_PROGRESS) {
                getProgressTarget().showProgress();
            } else if (progress == GetEmailsInAddressbookCmd.ProgressData.FINISH) {
                getProgressTarget().hideProgress();
            }
        }
    }

    private static class CheckSenderEvent extends DialogFragmentAccessEvent<CheckSenderInAddressBookCompleteDialog> {

        private static final long serialVersionUID = 3390461524750151296L;

        CheckSenderEvent(CheckSenderInAddressBookCompleteDialog dialog) {
            super(dialog);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CheckSenderInAddressBookCompleteDialog dialog = getFragmentOrThrow();
            dialog.getEditorFactory().checkSpamSenderInAddressbook(getDataManagerOrThrow(), holder, this,
                    dialog.mProgressHandler);
        }

        @Override
        public void onComplete(CheckSenderInAddressBookCompleteDialog dialog, BaseCommand cmd) {
            super.onComplete(dialog, cmd);
            dialog.onSendersChecked(cmd instanceof GetEmailsInAddressbookCmd
                    ? ((GetEmailsInAddressbookCmd) cmd).getEmails() : null);
        }
    }
}
