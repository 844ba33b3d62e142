/*
 * Shows a list of folders for choosing a move destination. The adapter is created empty, and a
 * LoadFoldersAccessEvent fills it with the real folders, minus "all mail". The adapter calls
 * onFoldersChanged to reload. Picking a folder starts a follow-up dialog chosen by folder id,
 * delivers the id and editor factory as a RESULT_OK Intent when shown as a dialog, and logs
 * FolderSelectDialog_Action. The editor factory, undo provider, move dialog factory and folder ids
 * all live in the arguments Bundle.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.adapter.FolderMoveListAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter2;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.CustomDialog;

public class FolderSelectDialog extends DataManagerDialog
        implements MailFoldersAdapter2.FolderChangeListener {

    /**
     * Created in onCreateDialog. The load event writes the folder list into it, and the click
     * listener maps a position back to a folder through it.
     */
    private MailFoldersAdapter2 adapter;

    /**
     * The single skipFolderId becomes a one-element "folder_ids" array through the varargs
     * createArguments overload.
     */
    public static FolderSelectDialog newInstance(int title, long skipFolderId,
                                                 EditorFactory editorFactory,
                                                 UndoStringProvider undoProvider,
                                                 MoveCompleteDialogAbstractFactory messageFactory) {
        FolderSelectDialog dialog = new FolderSelectDialog();
        dialog.setArguments(createArguments(title, editorFactory, undoProvider, messageFactory, skipFolderId));
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
        // The adapter is created before the list is loaded; onFoldersChanged fills it later through
        // the access event.
        adapter = createAdapter(builder.getContext());
        builder.setTitle(getArguments().getInt("title"))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        onFolderSelected(adapter.getFolder(which));
                    }
                });
        // Triggers the first load after the adapter exists, because the access event writes into
        // that adapter field.
        onFoldersChanged();
        return builder.create().getDialog();
    }

    public MailFoldersAdapter2 getAdapter() {
        return adapter;
    }

    protected MailFoldersAdapter2 createAdapter(Context context) {
        // The adapter receives the folder ids from getFolderIds and this dialog as its
        // FolderChangeListener, which is how onFoldersChanged gets called later.
        return new FolderMoveListAdapter(context, getFolderIds(), this);
    }

    private UndoStringProvider getUndoStringProvider() {
        return (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
    }

    private MoveCompleteDialogAbstractFactory getMoveDialogFactory() {
        return (MoveCompleteDialogAbstractFactory) getArguments().getSerializable("move_dialog_factory");
    }

    @Analytics
    protected void onFolderSelected(MailBoxFolder folder) {
        long id = folder.getId();
        // Folder id 950 opens a CheckSenderInAddressBookCompleteDialog tagged "MarkSpam" under
        // RequestCode.SPAM_DIALOG. This branch does not call returnResult, so no RESULT_OK Intent
        // is delivered for it.
        if (id == 950L) {
            CheckSenderInAddressBookCompleteDialog dialog = CheckSenderInAddressBookCompleteDialog.newInstance(getEditorFactory(),
                    getUndoStringProvider());
            dialog.bindTarget(getTargetFragment(), RequestCode.SPAM_DIALOG);
            getFragmentManager().beginTransaction().add(dialog, "MarkSpam").commitAllowingStateLoss();
        } else {
            // Any other id goes to the move dialog factory from the arguments. The resulting
            // dialog reports under the EntityAction.MOVE code for the editor factory's entity, and
            // then the selection is returned to the target.
            ActionDialog complete = getMoveDialogFactory().createMoveCompleteDialog(id, getEditorFactory(),
                    getUndoStringProvider());
            complete.bindTarget(getTargetFragment(), EntityAction.MOVE.getCode(getEditorFactory().getEntity()));
            getFragmentManager().beginTransaction().add(complete, "MoveCompleteDialog").commitAllowingStateLoss();
            returnResult(id, getEditorFactory());
        }
        ContextWrapper context;
        if (isAdded()) {
            context = (ContextWrapper) getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        // The folder name is logged through String.valueOf, so a null name is recorded as "null".
        params.put("SelectedFolder", String.valueOf(folder.getName()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("FolderSelectDialog_Action", params);
        }
    }

    /**
     * Copies the "folder_ids" argument in order and inserts 950 right after each 500001 or 500000.
     * For example, [500000, 7] becomes [500000, 950, 7]. A missing array yields an empty list.
     */
    protected List<Long> getFolderIds() {
        List<Long> folderIds = new ArrayList<Long>();
        long[] skipFolders = getArguments().getLongArray("folder_ids");
        if (skipFolders != null) {
            for (long id : skipFolders) {
                folderIds.add(id);
                if (id == 500001L || id == 500000L) {
                    folderIds.add(950L);
                }
            }
        }
        return folderIds;
    }

    private void returnResult(long folderId, EditorFactory editorFactory) {
        // The Intent with "folder_id" and "editor_factory" is delivered only when the fragment is
        // shown as a dialog.
        if (getShowsDialog()) {
            Intent intent = new Intent();
            intent.putExtra("folder_id", folderId);
            intent.putExtra("editor_factory", editorFactory);
            deliverResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * This overload leaves out the undo provider and the move dialog factory, so
     * getUndoStringProvider and getMoveDialogFactory return null for dialogs built from it.
     */
    protected static Bundle createArguments(int title, EditorFactory editorFactory, long... folderIds) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putSerializable("editor_factory", editorFactory);
        args.putLongArray("folder_ids", folderIds);
        return args;
    }

    protected static Bundle createArguments(int title, EditorFactory editorFactory,
                                            UndoStringProvider undoProvider,
                                            MoveCompleteDialogAbstractFactory messageFactory,
                                            long... folderIds) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putSerializable("editor_factory", editorFactory);
        args.putLongArray("folder_ids", folderIds);
        args.putSerializable("undo_messages_provider", undoProvider);
        args.putSerializable("move_dialog_factory", messageFactory);
        return args;
    }

    private EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    @Override
    public void onFoldersChanged() {
        postAccessEvent(new LoadFoldersAccessEvent(this));
    }

    /**
     * Loads the folder list through the data manager and puts it straight into the dialog's
     * adapter.
     */
    private static class LoadFoldersAccessEvent extends DialogFragmentAccessEvent<FolderSelectDialog> {
        private static final long serialVersionUID = 4919152619948761596L;

        protected LoadFoldersAccessEvent(FolderSelectDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder)
                throws AccessibilityException {
            // getRealFolders is called with the access callback holder, and the filtered result
            // replaces the adapter's folders.
            List<MailBoxFolder> realFolders = getDataManagerOrThrow().getRealFolders(accessCallBackHolder);
            getFragmentOrThrow().adapter.setFolders(excludeAllMail(realFolders));
        }

        /**
         * Builds a new list keeping the original order and dropping each folder that
         * MailBoxFolder.isAllMail accepts; the input list is left unchanged.
         */
        private List<MailBoxFolder> excludeAllMail(List<MailBoxFolder> folders) {
            List<MailBoxFolder> excludedFolders = new ArrayList<MailBoxFolder>();
            for (MailBoxFolder folder : folders) {
                if (!MailBoxFolder.isAllMail(folder)) {
                    excludedFolders.add(folder);
                }
            }
            return excludedFolders;
        }
    }
}
