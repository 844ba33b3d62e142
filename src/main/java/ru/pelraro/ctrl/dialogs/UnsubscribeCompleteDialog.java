/*
 * Headless dialog that runs an unsubscribe through an editor built from the stored factory.
 * startAction posts an access event. Its access method builds the editor from the data manager,
 * with the event as completion listener and the holder as access callback, and calls unsubscribe.
 * On completion the dialog is dismissed and delivers RESULT_OK with the factory; on cancellation
 * it is only dismissed.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UnsubscribeCompleteDialog", logLevel = Level.D)
public class UnsubscribeCompleteDialog extends HeadlessDialogBase {

    public static ActionDialog newInstance(EditorFactory editorFactory) {
        ActionDialog dialog = new UnsubscribeCompleteDialog();
        Bundle args = new Bundle();
        args.putSerializable("editor_factory", editorFactory);
        dialog.setArguments(args);
        return dialog;
    }

    private EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    @Override
    protected void startAction() {
        postAccessEvent(new UnsubscribeAccessEvent(this));
    }

    private static class UnsubscribeAccessEvent extends DialogFragmentAccessEvent<UnsubscribeCompleteDialog> {

        private static final long serialVersionUID = -7140088876642732299L;

        protected UnsubscribeAccessEvent(UnsubscribeCompleteDialog dialog) {
            super(dialog);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The result of the builder chain is cast to Editor before unsubscribe is called, so
            // the factory's edit chain must return an Editor.
            UnsubscribeCompleteDialog dialog = getFragmentOrThrow();
            ((Editor) dialog.getEditorFactory()
                    .edit(getDataManagerOrThrow())
                    .withCompleteListener(this)
                    .withAccessCallBack(holder))
                    .unsubscribe();
        }

        @Override
        public void onComplete(UnsubscribeCompleteDialog dialog, BaseCommand cmd) {
            super.onComplete(dialog, cmd);
            dialog.dismissAllowingStateLoss();
            // The result carries the same editor factory under "editor_factory", so the receiver
            // gets back the factory that ran the unsubscribe.
            dialog.deliverResult(Activity.RESULT_OK, new Intent()
                    .putExtra("editor_factory", dialog.getEditorFactory()));
        }

        @Override
        public boolean onCancelled() {
            // getFragment may return null here, in which case nothing is dismissed; true is
            // returned either way.
            UnsubscribeCompleteDialog dialog = getFragment();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            return true;
        }
    }
}
