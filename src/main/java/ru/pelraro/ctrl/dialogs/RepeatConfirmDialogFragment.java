/*
 * A base confirmation dialog with a "show again" checkbox. During onCreate it calls
 * isConfirmationRequired. If that returns false, no dialog is shown: confirmation runs from a
 * Handler post, and then the fragment dismisses itself. Confirming, by OK or automatically, calls
 * isAttachedAndSaved. That method delivers RESULT_OK with the editor factory, runs the onConfirmed
 * hook and stores the checkbox state under the preference key in the arguments. The
 * createArguments overloads are chained, each adding one more argument entry. Cancel calls
 * finishWithDismiss and then dismisses.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.uikit.dialog.CustomDialog;

public abstract class RepeatConfirmDialogFragment extends DataManagerDialog {
    private CheckBox showAgainCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean confirmationRequired = isConfirmationRequired();
        setShowsDialog(confirmationRequired);
        if (!confirmationRequired) {
            // Without a confirmation the action is performed right away
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    isAttachedAndSaved();
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Subclasses override this; by default the dialog is always shown.
     */
    boolean isConfirmationRequired() {
        return true;
    }

    public boolean isCheckboxShown() {
        return true;
    }

    protected String getMessageText() {
        return getString(getArguments().getInt("message"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CustomDialog.DialogBuilder dialogBuilder = new CustomDialog.DialogBuilder(getActivity());
        // The view is inflated even when the checkbox is hidden, so showAgainCheckBox is always
        // set once the dialog is built.
        final View view = LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.repeat_dialog_layout, null);
        showAgainCheckBox = (CheckBox) view.findViewById(R.id.show_dialog_again);
        if (isCheckboxShown()) {
            dialogBuilder.setView(view);
        }
        return dialogBuilder.setTitle(getTitleRes()).setMessage(getMessageText())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isAttachedAndSaved();
                        dismissAllowingStateLoss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancelClicked();
                    }
                }).setFullScreen().create().getDialog();
    }

    protected int getTitleRes() {
        return getArguments().getInt("title");
    }

    public boolean isCheckboxChecked() {
        // Requires onCreateDialog to have run, since that is where showAgainCheckBox is assigned.
        return showAgainCheckBox.isChecked();
    }

    protected static Bundle createArguments(String titlePrefKey, long folderId, int title, int message) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("message", message);
        bundle.putLong("folder_id", folderId);
        // The "show again" state is later written under this key.
        bundle.putString("prefKey", titlePrefKey);
        return bundle;
    }

    protected static Bundle createArguments(String titlePrefKey, long folderId, int title, int message, EditorFactory provider) {
        Bundle bundle = createArguments(titlePrefKey, folderId, title, message);
        bundle.putSerializable("editor_factory", provider);
        return bundle;
    }

    protected static Bundle createArguments(String titlePrefKey, long folderId, int title, int message, EditorFactory provider, UndoStringProvider stringProvider) {
        Bundle bundle = createArguments(titlePrefKey, folderId, title, message, provider);
        bundle.putSerializable("undo_messages_provider", stringProvider);
        return bundle;
    }

    protected static Bundle createArguments(String titlePrefKey, long folderId, int title, int message, EditorFactory provider, UndoStringProvider stringProvider,
                                            MoveCompleteDialogAbstractFactory abstractFactory) {
        Bundle arguments = createArguments(titlePrefKey, folderId, title, message, provider, stringProvider);
        arguments.putSerializable("move_dialog_factory", abstractFactory);
        return arguments;
    }

    protected EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    protected MoveCompleteDialogAbstractFactory getMoveDialogFactory() {
        return (MoveCompleteDialogAbstractFactory) getArguments().getSerializable("move_dialog_factory");
    }

    protected EntityAction.Entity getEntity2() {
        return getEditorFactory().getEntity();
    }

    protected void isAttachedAndSaved() {
        // The result data carries the same editor factory that was passed in the arguments.
        deliverResult(Activity.RESULT_OK, new Intent().putExtra("editor_factory", getArguments()
                .getSerializable("editor_factory")));
        // Subclass work in onConfirmed runs after the result has been delivered and before the
        // checkbox state is stored.
        onConfirmed();
        persistCheckboxState();
    }

    protected void onConfirmed() {
    }

    protected void persistCheckboxState() {
        FragmentActivity activity = getActivity();
        // Nothing is written when the dialog was not shown, the checkbox is hidden, or the
        // fragment is detached. The inverse of the box is stored: a ticked box writes false, and
        // an unticked one writes true.
        if (getShowsDialog() && isCheckboxShown() && activity != null) {
            String prefKey = getArguments().getString("prefKey");
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean(prefKey, !isCheckboxChecked()).apply();
        }
    }

    protected void onCancelClicked() {
        // finishWithDismiss runs first, and then the fragment is dismissed, with no result
        // delivered and onConfirmed never called.
        finishWithDismiss();
        dismissAllowingStateLoss();
    }
}
