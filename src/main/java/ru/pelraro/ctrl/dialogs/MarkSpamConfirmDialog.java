/*
 * Confirmation dialog for marking items as spam, keyed "dialog_mark_spam". Whether it asks depends
 * on the user's spam-confirmation setting. On confirmation it adds MarkSpamCompleteDialog, which
 * performs the action, passing along the editor factory, the undo-text provider and the target
 * fragment.
 */
package ru.pelraro.ctrl.dialogs;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.EditorFactory;

public class MarkSpamConfirmDialog extends RepeatConfirmDialogFragment {

    public static MarkSpamConfirmDialog newInstance(EditorFactory factory, UndoStringProvider provider) {
        MarkSpamConfirmDialog dialog = new MarkSpamConfirmDialog();
        dialog.setArguments(createArguments("dialog_mark_spam", -1L, R.string.mapp_mark_spam_dialog_title,
                R.string.mapp_mark_spam_confirm, factory, provider));
        return dialog;
    }

    @Override
    boolean isConfirmationRequired() {
        // Read on each check, so a change to the setting takes effect the next time the dialog is
        // used.
        return BaseSettingsActivity.isSpamConfirmationEnabled(getActivity());
    }

    @Override
    protected void onConfirmed() {
        UndoStringProvider undoProvider = (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
        ActionDialog dialog = MarkSpamCompleteDialog.newInstance(getEditorFactory(), undoProvider);
        // The result is routed to the same target fragment with the SPAM request code for the
        // current entity.
        dialog.bindTarget(getTargetFragment(), EntityAction.SPAM.getCode(getEntity2()));
        // The tag "MarkSpamComplete" and commitAllowingStateLoss match the address-book variant,
        // so the commit is not rejected after state is saved.
        getFragmentManager().beginTransaction()
                .add(dialog, "MarkSpamComplete")
                .commitAllowingStateLoss();
    }
}
