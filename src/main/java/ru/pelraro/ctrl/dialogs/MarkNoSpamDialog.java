/*
 * Asks the user to confirm marking items as not spam. Whether the prompt is needed depends on a
 * shared preference. On confirmation, it adds a MarkNoSpamCompleteDialog that carries the same
 * editor factory and undo provider, bound to this dialog's target fragment under the
 * EntityAction.UNSPAM code for the entity. The checkbox is never shown.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MarkNoSpamDialog")
public class MarkNoSpamDialog extends RepeatConfirmDialogFragment {

    public static MarkNoSpamDialog newInstance(EditorFactory editorFactory,
                                               UndoStringProvider undoProvider) {
        // Uses mapp_mark_no_spam_confirm as the default message resource.
        return newInstance(editorFactory, R.string.mapp_mark_no_spam_confirm, undoProvider);
    }

    public static MarkNoSpamDialog newInstance(EditorFactory editorFactory, int message,
                                               UndoStringProvider undoProvider) {
        MarkNoSpamDialog dialog = new MarkNoSpamDialog();
        // The title is fixed to mapp_mark_no_spam_dialog_title, while the editor factory and undo
        // provider are passed to the base createArguments alongside the given message.
        dialog.setArguments(createArguments("", 0L, R.string.mapp_mark_no_spam_dialog_title, message, editorFactory, undoProvider));
        return dialog;
    }

    @Override
    public boolean isCheckboxShown() {
        return false;
    }

    @Override
    boolean isConfirmationRequired() {
        // The saved "prefs_confirm_no_spam" value wins. The bool resource of the same name is used
        // only as the default when no value is stored.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Context context = getContext();
        return preferences.getBoolean("prefs_confirm_no_spam", context.getResources().getBoolean(R.bool.prefs_confirm_no_spam));
    }

    @Override
    protected void onConfirmed() {
        // The undo provider is read from the arguments under "undo_messages_provider" and handed
        // to the complete dialog.
        UndoStringProvider undoMessage = (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
        ActionDialog complete = MarkNoSpamCompleteDialog.newInstance(getEditorFactory(), undoMessage);
        // The complete dialog reports to this dialog's target under the EntityAction.UNSPAM code
        // for the entity, so the target receives the unspam result.
        complete.bindTarget(getTargetFragment(), EntityAction.UNSPAM.getCode(getEntity2()));
        getFragmentManager().beginTransaction().add(complete, "MarkNoSpamComplete").commitAllowingStateLoss();
    }
}
