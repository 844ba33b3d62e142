/*
 * Confirmation dialog for marking address-book entries as spam. It always uses the mark-spam title
 * and the caller's message text, always asks for confirmation and never shows a checkbox. On
 * confirmation it starts MarkSpamCompleteDialog, which performs the action, and hands it the same
 * editor factory, the undo-text provider and the target fragment.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MarkSpamAddressbookDialog", logLevel = Level.D)
public class MarkSpamAddressbookDialog extends RepeatConfirmDialogFragment {

    public static MarkSpamAddressbookDialog newInstance(String message, EditorFactory factory, UndoStringProvider provider) {
        MarkSpamAddressbookDialog dialog = new MarkSpamAddressbookDialog();
        dialog.setArguments(createArguments(R.string.mapp_mark_spam_dialog_title, message, factory, provider));
        return dialog;
    }

    /**
     * Builds the argument bundle; onConfirmed reads "undo_messages_provider" back under the same
     * key, so renaming a key here breaks that lookup.
     */
    protected static Bundle createArguments(int titleResId, String message, EditorFactory factory, UndoStringProvider provider) {
        Bundle b = new Bundle();
        b.putInt("title", titleResId);
        b.putString("message", message);
        b.putSerializable("editor_factory", factory);
        b.putSerializable("undo_messages_provider", provider);
        return b;
    }

    @Override
    protected String getMessageText() {
        return getArguments().getString("message");
    }

    @Override
    public boolean isCheckboxShown() {
        return false;
    }

    @Override
    boolean isConfirmationRequired() {
        // Unlike MarkSpamConfirmDialog, which asks the spam-confirmation setting, this variant
        // demands confirmation on every use.
        return true;
    }

    @Override
    protected void onConfirmed() {
        UndoStringProvider undoProvider = (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
        ActionDialog dialog = MarkSpamCompleteDialog.newInstance(getEditorFactory(), undoProvider);
        // The request code comes from EntityAction.SPAM for the current entity, so the target
        // fragment receives the result as a spam action.
        dialog.bindTarget(getTargetFragment(), EntityAction.SPAM.getCode(getEntity2()));
        // The follow-up dialog is added without a container under the tag "MarkSpamComplete";
        // commitAllowingStateLoss lets the commit go through even after the activity has saved its
        // state.
        getFragmentManager().beginTransaction()
                .add(dialog, "MarkSpamComplete")
                .commitAllowingStateLoss();
    }
}
