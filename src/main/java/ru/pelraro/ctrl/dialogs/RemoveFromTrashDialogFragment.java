/*
 * A confirmation dialog for removing items from the trash, working like the move-to-bin dialog but
 * with its own confirmation setting. That setting is a preference whose default comes from a
 * boolean resource. The "show again" checkbox is hidden, so the base class never writes its state.
 * Once confirmed, it builds a completion dialog for the folder id in the arguments and binds it to
 * the target with the REMOVE_FROM_TRASH code.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;

public class RemoveFromTrashDialogFragment extends RepeatConfirmDialogFragment {

    public static RemoveFromTrashDialogFragment newInstance(final EditorFactory provider,
                                                            final UndoStringProvider stringProvider,
                                                            final MoveCompleteDialogAbstractFactory dialogFactory) {
        return newInstance(provider, R.string.mapp_delete_confirm, stringProvider, dialogFactory);
    }

    public static RemoveFromTrashDialogFragment newInstance(final EditorFactory provider,
                                                            @StringRes int removeFromTrashDialogueMessageRes,
                                                            final UndoStringProvider stringProvider,
                                                            final MoveCompleteDialogAbstractFactory dialogFactory) {
        RemoveFromTrashDialogFragment fragment = new RemoveFromTrashDialogFragment();
        // The empty preference key is never written to, because the checkbox is hidden. The folder
        // id -1 is read back in onConfirmed.
        Bundle arguments = createArguments("", -1L,
                R.string.mapp_move_to_bin_dialog_title, removeFromTrashDialogueMessageRes, provider,
                stringProvider, dialogFactory);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void onConfirmed() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // This reads the -1 stored by newInstance.
            final long folderId = getArguments().getLong("folder_id");
            final UndoStringProvider dialogFragmentProvider =
                    (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
            ActionDialog dialog = getMoveDialogFactory()
                    .createMoveCompleteDialog(folderId, getEditorFactory(), dialogFragmentProvider);
            // The request code comes from the REMOVE_FROM_TRASH action and the entity of the
            // editor factory.
            dialog.bindTarget(getTargetFragment(), EntityAction.REMOVE_FROM_TRASH.getCode(getEntity2()));
            fm.beginTransaction()
                    .add(dialog, "MoveFromTrashComplete")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    boolean isConfirmationRequired() {
        // The user's preference wins; if it is unset, the resource default decides. A false result
        // skips the dialog and confirms at once.
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("prefs_confirm_remove_from_trash",
                        getContext().getResources().getBoolean(R.bool.prefs_confirm_remove_from_trash));
    }

    @Override
    public boolean isCheckboxShown() {
        // Hiding the checkbox also makes persistCheckboxState skip writing.
        return false;
    }
}
