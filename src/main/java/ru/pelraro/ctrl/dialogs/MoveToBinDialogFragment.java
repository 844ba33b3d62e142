/*
 * A confirmation dialog for moving items to the bin. Whether it asks at all depends on a settings
 * flag; if the flag is off, the base class confirms without showing anything. Once confirmed, it
 * builds a completion dialog from the factory stored in the arguments. That dialog is bound to the
 * same target fragment and added through the fragment manager.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.EditorFactory;

public class MoveToBinDialogFragment extends RepeatConfirmDialogFragment {

    public static MoveToBinDialogFragment newInstance(final EditorFactory provider,
                                                      final UndoStringProvider stringProvider,
                                                      final MoveCompleteDialogAbstractFactory dialogFactory) {
        // Uses the standard move-to-bin confirmation text as the message.
        return newInstance(provider, R.string.mapp_move_to_bin_confirm, stringProvider, dialogFactory);
    }

    public static MoveToBinDialogFragment newInstance(final EditorFactory provider,
                                                      @StringRes int moveToBinDialogMessageRes,
                                                      final UndoStringProvider stringProvider,
                                                      final MoveCompleteDialogAbstractFactory dialogFactory) {
        MoveToBinDialogFragment fragment = new MoveToBinDialogFragment();
        // The base class writes the "show again" checkbox state under the key
        // "dialog_move_to_bin". 500002L is stored as the folder id, and the same value is passed
        // again to the completion dialog in onConfirmed.
        Bundle arguments = createArguments("dialog_move_to_bin", 500002L,
                R.string.mapp_move_to_bin_dialog_title, moveToBinDialogMessageRes, provider,
                stringProvider, dialogFactory);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    boolean isConfirmationRequired() {
        // When this returns false, the base onCreate skips the dialog and confirms immediately.
        return BaseSettingsActivity.isMoveToBinConfirmationEnabled(getActivity());
    }

    @Override
    protected void onConfirmed() {
        FragmentManager fm = getFragmentManager();
        // With no fragment manager, for example after detaching, no completion dialog is shown.
        if (fm != null) {
            final UndoStringProvider dialogFragmentProvider =
                    (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
            ActionDialog dialogTrashCompleteFragment =
                    getMoveDialogFactory().createMoveCompleteDialog(500002L, getEditorFactory(), dialogFragmentProvider);
            // The request code comes from the REMOVE action and the entity of the editor factory.
            dialogTrashCompleteFragment.bindTarget(getTargetFragment(), EntityAction.REMOVE.getCode(getEntity2()));
            // commitAllowingStateLoss lets this run even after the activity has saved its state;
            // the added dialog may then be lost on restore.
            fm.beginTransaction()
                    .add(dialogTrashCompleteFragment, "MoveTrashComplete")
                    .commitAllowingStateLoss();
        }
    }
}
