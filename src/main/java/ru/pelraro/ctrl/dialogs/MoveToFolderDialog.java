/*
 * Moves the messages described by an EditorFactory to a folder whose id is stored in the
 * arguments. startAction picks a progress or undo text for that folder id and posts a
 * MoveAccessEvent. The event performs the move through an Editor and registers itself with
 * UndoEventRegistry. It then returns the registry id to the dialog's target in a RESULT_OK intent.
 * Because the result is delivered from access(), the completion callbacks are left empty.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.UndoEventRegistry;

public class MoveToFolderDialog extends AccessActionDialog {

    public static ActionDialog newInstance(long folderId, EditorFactory factory, UndoStringProvider provider) {
        ActionDialog dialog = new MoveToFolderDialog();
        Bundle args = createArguments(factory, provider);
        args.putLong("folder_id", folderId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Bundle.getLong gives 0 if "folder_id" was never set, which falls into the named-folder
     * branch of getFolderMessage.
     */
    protected long getFolderId() {
        return getArguments().getLong("folder_id");
    }

    @Override
    protected void startAction() {
        postAccessEvent(new MoveAccessEvent(this,
                getFolderMessage(getUndoProvider(), getDataManager(), getFolderId())));
    }

    protected String getFolderMessage(UndoStringProvider undoProvider, DataManager dataManager, long folderId) {
        String message;
        if (folderId == -1L) {
            // messages are deleted
            message = undoProvider.getDeletedMessages(getContext());
        } else if (folderId == 500009L) {
            // archive folder
            message = undoProvider.getArchiveMessage(getContext());
        } else if (folderId == 500002L) {
            // trash folder
            message = undoProvider.getMoveToTrashMessage(getContext());
        } else {
            // Any other id is looked up by name, for example folderId 42 leads to getFolder(42).
            // If the folder is not found, a null name is passed to the provider.
            MailBoxFolder folder = dataManager.getFolder(new AccessCallBackHolder(null, null), folderId);
            String folderName = folder != null ? folder.getName() : null;
            message = undoProvider.getMoveToFolderMessage(getContext(), folderName);
        }
        return message;
    }

    private static class MoveAccessEvent extends UndoableDialogAccessEvent<MoveToFolderDialog> {

        private static final long serialVersionUID = 7710123174357416531L;

        protected MoveAccessEvent(MoveToFolderDialog fragmentBase,
                                  String progressMessage) {
            super(fragmentBase, progressMessage);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            super.access(accessCallBackHolder);
            // The registry hands back an int id for this event; it travels to the receiver as a
            // string under "extra_undo".
            int actionId = UndoEventRegistry.from(getAppContextOrThrow()).register(this);
            final Intent intent = getResultIntent();
            intent.putExtra("extra_undo", String.valueOf(actionId));
            // The fragment is fetched now, while the event is attached, because the runnable runs
            // later.
            final MoveToFolderDialog fragment = getFragmentOrThrow();
            // The no-argument Handler binds to the calling thread's Looper. Delivery is therefore
            // deferred until after access() returns, and access() must run on a thread that has a
            // Looper.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The event detaches before the result is delivered.
                    onDetach();
                    fragment.deliverResult(Activity.RESULT_OK, intent);
                }
            });
        }

        @Override
        Undoable getUndoableAction(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            MoveToFolderDialog fragment = getFragmentOrThrow();
            return ((Editor) fragment.getEditorFactory()
                    .edit(getDataManagerOrThrow())
                    .withAccessCallBack(accessCallBackHolder))
                    .withCompleteListener(this)
                    .withUndoListener(this)
                    .move(fragment.getFolderId());
        }

        @Override
        protected Intent getResultIntent() {
            Intent intent = new Intent();
            intent.putExtra("editor_factory", getFragmentOrThrow().getEditorFactory())
                    .putExtra("destination_folder_id", getFragmentOrThrow().getFolderId());
            // Only the first id from the factory is forwarded. With an empty array the
            // "extra_msg_id_from_complete" extra is omitted.
            String[] ids = getFragmentOrThrow().getEditorFactory().getIds();
            if (ids.length > 0) {
                intent.putExtra("extra_msg_id_from_complete", ids[0]);
            }
            return intent;
        }

        @Override
        public void onCommandComplete(BaseCommand baseCommand) {
            //nothing
        }

        @Override
        public boolean onCancelled() {
            return true;
        }

        @Override
        public void onComplete(MoveToFolderDialog fragmentBase, BaseCommand baseCommand) {
            // the result is delivered from access()
        }
    }
}
