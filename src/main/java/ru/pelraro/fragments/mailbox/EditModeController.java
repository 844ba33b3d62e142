/*
 * Drives the multi-select (edit) mode of a mail list fragment. It inflates the action menu and
 * trims it to fit the current selection, then routes menu clicks to the read, flag, spam, trash,
 * archive, move and select-all actions. Subclasses supply the menu resource, the item ids, the
 * message strings and the EditorFactory that turns selected ids into editable entities. Mark
 * actions are posted to the fragment as a MarkAccessEvent. Spam, trash, archive and move actions
 * open dialog fragments that are bound back to the fragment with a request code. Each public menu
 * entry point requires the fragment to be in edit mode already and throws otherwise.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Keep;
import android.support.annotation.MenuRes;
import android.support.annotation.StringRes;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.ActionDialog;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.DefaultMoveCompleteDialogFactory;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.FolderSelectDialog;
import ru.pelraro.ctrl.dialogs.MarkNoSpamDialog;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.ctrl.dialogs.MoveToBinDialogFragment;
import ru.pelraro.ctrl.dialogs.RemoveFromTrashDialogFragment;
import ru.pelraro.ctrl.dialogs.RepeatConfirmDialogFragment;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "EditModeController")
public abstract class EditModeController {

    /**
     * Owning list fragment. Every action reads the selection, adapter, data manager, current
     * folder id and fragment manager from it.
     */
    private final MailsAbstractFragment fragment;
    /**
     * Handed to the trash, archive and folder dialogs, which use it to build their completion
     * dialogs.
     */
    private final MoveCompleteDialogAbstractFactory dialogFactory;

    @MenuRes
    protected abstract int getMenuResId();

    @StringRes
    protected abstract int getMoveFromTrashMessageResId();

    @StringRes
    protected abstract int getMoveToTrashMessageResId();

    @StringRes
    protected abstract int getNoSpamMessageResId();

    @IdRes
    protected abstract int getFlagItemId();

    @IdRes
    protected abstract int getUnflagItemId();

    @IdRes
    protected abstract int getUnreadItemId();

    @IdRes
    protected abstract int getReadItemId();

    @IdRes
    protected abstract int getArchiveItemId();

    @IdRes
    protected abstract int getTrashItemId();

    @IdRes
    protected abstract int getNoSpamItemId();

    @IdRes
    protected abstract int getSpamItemId();

    @IdRes
    protected abstract int getMoveToFolderItemId();

    @IdRes
    protected abstract int getUnflagSubmenuItemId();

    @IdRes
    protected abstract int getFlagSubmenuItemId();

    @IdRes
    protected abstract int getUnreadSubmenuItemId();

    @IdRes
    protected abstract int getReadSubmenuItemId();

    /**
     * Falls back to DefaultMoveCompleteDialogFactory for completion dialogs.
     */
    protected EditModeController(MailsAbstractFragment fragment) {
        this.fragment = fragment;
        dialogFactory = new DefaultMoveCompleteDialogFactory();
    }

    protected EditModeController(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory dialogFactory) {
        this.fragment = fragment;
        this.dialogFactory = dialogFactory;
    }

    /**
     * Throws IllegalStateException outside edit mode; otherwise inflates the subclass menu into
     * the given menu.
     */
    public void inflateMenu(Menu menu, MenuInflater mi) {
        ensureEditMode();
        mi.inflate(getMenuResId(), menu);
    }

    /**
     * Only removes or demotes items, so it expects a menu already filled by inflateMenu. The steps
     * run in a fixed order: read/unread, flag/unflag, archive, then spam/no-spam.
     */
    public void updateMenu(Menu menu) {
        ensureEditMode();

        updateReadMenu(menu);
        updateFlagMenu(menu);
        updateArchiveMenu(menu);
        updateTrashMenu(menu);
    }

    /**
     * Returns true when the click was consumed. The top-level unread and unflag items act only
     * when findFirstUnread or findFirstUnflagged is not -1, and otherwise return false. Their
     * submenu items, and the read and flag items, always act. Unknown ids also return false.
     */
    public boolean handleMenuItemClick(MenuItem item) {
        boolean result;
        ensureEditMode();
        int menuItemId = item.getItemId();
        result = true;
        if (menuItemId == getReadItemId() || menuItemId == getReadSubmenuItemId()) {
            setReadOnSelected();
        } else if (menuItemId == getUnreadItemId()) {
            if (getFragment().findFirstUnread() != -1) {
                setUnreadOnSelected();
            } else {
                result = false;
            }
        } else if (menuItemId == getUnreadSubmenuItemId()) {
            setUnreadOnSelected();
        } else if (menuItemId == getFlagItemId() || menuItemId == getFlagSubmenuItemId()) {
            setFlagOnSelected();
        } else if (menuItemId == getUnflagItemId()) {
            if (getFragment().findFirstUnflagged() != -1) {
                clearFlagOnSelected();
            } else {
                result = false;
            }
        } else if (menuItemId == getUnflagSubmenuItemId()) {
            clearFlagOnSelected();
        } else if (menuItemId == getMoveToFolderItemId()) {
            moveToFolderAction();
        } else if (menuItemId == getNoSpamItemId()) {
            markNoSpamAction();
        } else if (menuItemId == getSpamItemId()) {
            markSpamAction();
        } else if (menuItemId == getTrashItemId()) {
            // Uses the same comparison as moveFromTrashOrToTrash. A current folder id of 500002L
            // makes the trash item call moveFromTrashAction instead of moveToTrashAction.
            if (fragment.getCurrentFolderId3() != 500002L) {
                moveToTrashAction();
            } else {
                moveFromTrashAction();
            }
        } else if (menuItemId == getArchiveItemId()) {
            archiveSelected();
        } else if (menuItemId == R.id.toolbar_action_select_all) {
            selectAll();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The five protected actions are overridable hooks. By default each one passes the fragment's
     * current selection to its dialog.
     */
    protected void moveFromTrashAction() {
        showMoveFromTrashDialog(getSelectedItems());
    }

    protected void moveToTrashAction() {
        showMoveToTrashDialog(getSelectedItems());
    }

    protected void moveToFolderAction() {
        showFolderSelectionInCurrentFolder(getSelectedItems());
    }

    protected void markSpamAction() {
        showMarkSpamDialog(getSelectedItems());
    }

    protected void markNoSpamAction() {
        showMarkNoSpamDialog(getSelectedItems());
    }

    /**
     * Guard for the public menu methods: the controller may only be used while the fragment
     * reports edit mode.
     */
    private void ensureEditMode() {
        if (!getFragment().isEditMode()) {
            throw new IllegalStateException("fragment is not in edit mode, don`t use editModeController");
        }
    }

    protected Context getContext() {
        return fragment.getActivity();
    }

    /**
     * Returns the fragment's selected ids as given; getSelectedItemsCount is just the length of
     * this array.
     */
    private Comparable<?>[] getSelectedItems() {
        return fragment.getSelectedIds();
    }

    @Keep
    protected int getSelectedItemsCount() {
        return getSelectedItems().length;
    }

    protected MailsAbstractFragment getFragment() {
        return fragment;
    }

    /**
     * Marks the ids passed in, rather than the selection, and does not refresh the adapter, unlike
     * applyMarkAndRefresh.
     */
    void applyMark(MarkOperation op, Comparable<?>... selectedIds) {
        runMarkOperation(op, createEditorFactory(selectedIds));
    }

    /**
     * Builds the editor for the ids and creates the no-spam confirmation with the subclass
     * message. It binds the dialog to the fragment under NO_SPAM_DIALOG so the result returns
     * there. commitAllowingStateLoss commits even after the activity state is saved, in which case
     * the dialog may not survive a restore.
     */
    void showMarkNoSpamDialog(Comparable<?>... selectedIds) {
        EditorFactory editorFactory = createEditorFactory(selectedIds);
        RepeatConfirmDialogFragment df = MarkNoSpamDialog.newInstance(editorFactory,
                getNoSpamMessageResId(),
                createUndoStringProvider(editorFactory.getCount()));
        df.bindTarget(fragment, RequestCode.NO_SPAM_DIALOG);
        fragment.getFragmentManager().beginTransaction().add(df, "MarkNoSpam").commitAllowingStateLoss();
    }

    /**
     * Same flow as showMarkNoSpamDialog, but with the sender address-book dialog, no message
     * resource and the SPAM_DIALOG request code.
     */
    void showMarkSpamDialog(Comparable<?>... selectedIds) {
        EditorFactory editorFactory = createEditorFactory(selectedIds);
        CheckSenderInAddressBookCompleteDialog df = CheckSenderInAddressBookCompleteDialog.newInstance(editorFactory, createUndoStringProvider(editorFactory.getCount()));

        df.bindTarget(fragment, RequestCode.SPAM_DIALOG);
        fragment.getFragmentManager().beginTransaction().add(df, "MarkSpam").commitAllowingStateLoss();
    }

    /**
     * A current folder id of 500002L opens the remove-from-trash dialog; any other id opens the
     * move-to-trash dialog.
     */
    void moveFromTrashOrToTrash(Comparable<?>... selectedIds) {
        if (fragment.getCurrentFolderId3() == 500002L) {
            showMoveFromTrashDialog(selectedIds);
        } else {
            showMoveToTrashDialog(selectedIds);
        }
    }

    /**
     * Unlike the spam dialogs, this one also receives dialogFactory, and it reports back under
     * REMOVE_FROM_TRASH_DIALOG.
     */
    public void showMoveFromTrashDialog(Comparable<?>... selectedIds) {
        EditorFactory factory = createEditorFactory(selectedIds);
        RepeatConfirmDialogFragment df = RemoveFromTrashDialogFragment.newInstance(factory, getMoveFromTrashMessageResId(),
                createUndoStringProvider(factory.getCount()), dialogFactory);
        df.bindTarget(fragment, RequestCode.REMOVE_FROM_TRASH_DIALOG);
        fragment.getFragmentManager().beginTransaction().add(df, "MoveFromTrash").commitAllowingStateLoss();
    }

    /**
     * Same flow as showMoveFromTrashDialog, with the move-to-bin dialog and the REMOVE_DIALOG
     * request code.
     */
    public void showMoveToTrashDialog(final Comparable<?>... selectedIds) {
        EditorFactory factory = createEditorFactory(selectedIds);
        RepeatConfirmDialogFragment df = MoveToBinDialogFragment.newInstance(factory, getMoveToTrashMessageResId(),
                createUndoStringProvider(factory.getCount()), dialogFactory);

        df.bindTarget(fragment, RequestCode.REMOVE_DIALOG);
        fragment.getFragmentManager().beginTransaction().add(df, "MoveTrash").commitAllowingStateLoss();
    }

    /**
     * Asks dialogFactory for a completion dialog aimed at the fixed folder id 500009L. The request
     * code comes from EntityAction.ARCHIVE for the factory's entity, so the code depends on the
     * kind of entity being edited.
     */
    void showArchiveDialog(Comparable<?>... selectedIds) {
        EditorFactory factory = createEditorFactory(selectedIds);
        ActionDialog df = dialogFactory.createMoveCompleteDialog(500009L, factory,
                createUndoStringProvider(factory.getCount()));
        df.bindTarget(getFragment(), EntityAction.ARCHIVE.getCode(factory.getEntity()));
        getFragment().getFragmentManager().beginTransaction().add(df, "MoveCompleteDialog").commitAllowingStateLoss();
    }

    /**
     * rootFolderId is passed through to the dialog as is, including the -1 that getCommonFolderId
     * returns when there is no shared folder.
     */
    void showFolderSelectionDialog(long rootFolderId, Comparable<?>... selectedIds) {
        EditorFactory editorFactory = createEditorFactory(selectedIds);
        FolderSelectDialog df = FolderSelectDialog.newInstance(R.string.action_move_to_folder,
                rootFolderId,
                editorFactory,
                createUndoStringProvider(editorFactory.getCount()),
                dialogFactory);
        df.bindTarget(fragment, RequestCode.MOVE_DIALOG);
        fragment.getFragmentManager().beginTransaction().add(df, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
    }

    void showFolderSelectionInCurrentFolder(Comparable<?>... ids) {
        showFolderSelectionDialog(getCommonFolderId(ids), ids);
    }

    /**
     * Returns the folder shared by all ids, or -1. For example, ids in folders 7 and 7 give 7; ids
     * in folders 7 and 9 give -1 at the first mismatch. A null or empty array also gives -1.
     */
    private long getCommonFolderId(Comparable<?>[] ids) {
        long res = -1;
        if (ids != null && ids.length != 0) {
            // Assumes the adapter holds an item for every id; the first id's folder is the
            // reference, and the loop checks it again against itself.
            long folderId = getFragment().getAdapter3().getItemById(ids[0]).getFolderId();
            for (Comparable<?> id : ids) {
                if (getFragment().getAdapter3().getItemById(id).getFolderId() != folderId) {
                    return res;
                }
            }
            return folderId;
        }
        return res;
    }

    protected abstract EditorFactory createEditorFactory(Comparable<?>[] entityIds);

    /**
     * The count is ignored here; subclasses may override this to vary the undo text.
     */
    protected UndoStringProvider createUndoStringProvider(int count) {
        return new DefaultStringProvider();
    }

    private void runMarkOperation(MarkOperation markMethod, EditorFactory editorFactory) {
        // Wraps the operation and the editor in an event that the fragment runs through its access
        // mechanism.
        fragment.postAccessEvent(new MarkAccessEvent(fragment, markMethod, editorFactory));
    }

    /**
     * Refreshes the list rows right after posting the mark, so the adapter redraws the selection.
     */
    void applyMarkAndRefresh(MarkOperation markMethod, EditorFactory editorFactory) {
        runMarkOperation(markMethod, editorFactory);
        fragment.getAdapter3().notifyDataSetChanged();
    }

    private void setFlagOnSelected() {
        applyMarkAndRefresh(MarkOperation.FLAG_SET, createEditorFactory(getSelectedItems()));
    }

    private void clearFlagOnSelected() {
        applyMarkAndRefresh(MarkOperation.FLAG_UNSET, createEditorFactory(getSelectedItems()));

    }

    protected void archiveSelected() {
        showArchiveDialog(getSelectedItems());
    }

    private void setUnreadOnSelected() {
        applyMarkAndRefresh(MarkOperation.UNREAD_SET, createEditorFactory(getSelectedItems()));

    }

    /**
     * Marking as read means clearing the UNREAD mark; setUnreadOnSelected does the opposite with
     * UNREAD_SET.
     */
    private void setReadOnSelected() {
        applyMarkAndRefresh(MarkOperation.UNREAD_UNSET, createEditorFactory(getSelectedItems()));
    }

    @Analytics
    private void selectAll() {
        // The toggle runs first, so the State value logged below reflects the new selection mode.
        getFragment().getAdapter3().toggleSelectAll();
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Select_All"));
        params.put("State", String.valueOf(isSelectAllMode()));
        // Analytics is skipped when the activity context is a NullContextWrapper.
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Action", params);
        }
    }

    // for analytics
    @Keep
    private boolean isSelectAllMode() {
        return getFragment().getAdapter3().isSelectionMode();
    }

    /**
     * findFirstUnread must return -1, 0 or 1, and any other value throws. With -1 the read item is
     * removed. With 0 the unread item's submenu is emptied and the read item is removed. With 1
     * the unread item is removed.
     */
    private void updateReadMenu(Menu menu) {
        int read = getReadItemId();
        int unread = getUnreadItemId();
        switch (getFragment().findFirstUnread()) {
            case -1:
                menu.removeItem(read);
                break;
            case 0:
                final MenuItem subItem = menu.findItem(unread);
                if (subItem != null && subItem.hasSubMenu()) {
                    subItem.getSubMenu().clear();
                }
                menu.removeItem(read);
                break;
            case 1:
                menu.removeItem(unread);
                break;
            default:
                throw new IllegalArgumentException(
                        "getSelectedLettersUnread() return invalid value");
        }
    }

    /**
     * Mirrors updateReadMenu for flags: -1 removes flag; 0 empties the unflag submenu and removes
     * flag; 1 removes unflag; any other value throws.
     */
    private void updateFlagMenu(Menu menu) {
        int unflag = getUnflagItemId();
        int flag = getFlagItemId();
        switch (getFragment().findFirstUnflagged()) {
            case -1:
                menu.removeItem(flag);
                break;
            case 0:
                final MenuItem subItem = menu.findItem(unflag);
                if (subItem != null && subItem.hasSubMenu()) {
                    subItem.getSubMenu().clear();
                }
                menu.removeItem(flag);
                break;
            case 1:
                menu.removeItem(unflag);
                break;
            default:
                throw new IllegalArgumentException(
                        "getSelectedLettersUnflag() return invalid value");
        }
    }

    /**
     * When the data manager wants an archive action, one item is moved to the overflow: the trash
     * item inside the archive folder, the archive item elsewhere. Otherwise the archive item is
     * removed.
     */
    private void updateArchiveMenu(Menu menu) {

        int archive = getArchiveItemId();
        int trash = getTrashItemId();
        if (getFragment().getDataManager2().needArchiveAction()) {
            // findItem must find the chosen item in the inflated menu, since its result is used
            // without a null check.
            MenuItem item = menu.findItem(getFragment().getCurrentFolderId3() == ru.pelraro.mailbox.content.MailBoxFolder.FOLDER_ID_ARCHIVE ? trash : archive);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.removeItem(archive);
        }
    }

    /**
     * For folder ids 500000 and 500001, both the spam and no-spam items are removed. For 950, only
     * spam is removed. For any other folder, only no-spam is removed.
     */
    private void updateTrashMenu(Menu menu) {
        int callSpam = getSpamItemId();
        int notCallSpam = getNoSpamItemId();
        double folderId = getFragment().getCurrentFolderId3();
        if (folderId != 500000.0 && folderId != 500001.0) {
            if (folderId != 950) {
                menu.removeItem(notCallSpam);
            } else {
                menu.removeItem(callSpam);
            }
        } else {
            menu.removeItem(notCallSpam);
            menu.removeItem(callSpam);
        }
    }

    /**
     * Fallback undo-text provider: each method ignores its arguments and returns an empty string.
     */
    public static class DefaultStringProvider implements UndoStringProvider {
        private static final long serialVersionUID = 6533720369551506163L;

        @Override
        public String getFlagMessage(Context context) {
            return "";
        }

        @Override
        public String getUnflagMessage(Context context) {
            return "";
        }

        @Override
        public String getReadMessage(Context context) {
            return "";
        }

        @Override
        public String getUnreadMessage(Context context) {
            return "";
        }

        @Override
        public String getSpamMessage(Context context) {
            return "";
        }

        @Override
        public String getUnspamMessage(Context context) {
            return "";
        }

        @Override
        public String getMoveToFolderMessage(Context context, String folderName) {
            return "";
        }

        @Override
        public String getMoveToTrashMessage(Context context) {
            return "";
        }

        @Override
        public String getArchiveMessage(Context context) {
            return "";
        }

        @Override
        public String getDeletedMessages(Context context) {
            return "";
        }
    }

    /**
     * Carries one mark operation and its editor factory to the fragment. The event itself listens
     * for completion of the edit.
     */
    private static class MarkAccessEvent extends FragmentAccessEvent<MailsAbstractFragment> {
        private static final long serialVersionUID = -8959323581060513720L;
        final MarkOperation mMarkMethod;
        final EditorFactory mEditorFactory;

        private MarkAccessEvent(MailsAbstractFragment fragment, MarkOperation markMethod, EditorFactory editorFactory) {
            super(fragment);
            this.mMarkMethod = markMethod;
            mEditorFactory = editorFactory;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            mEditorFactory.edit(getDataManagerOrThrow())
                    .withCompleteListener(this)
                    .withAccessCallBack(holder)
                    .withoutPinAccessCheck()
                    .mark(mMarkMethod);
        }

        @Override
        public boolean onCancelled() {
            return true;
        }
    }
}
