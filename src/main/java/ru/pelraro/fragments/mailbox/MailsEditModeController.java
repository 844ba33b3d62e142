/*
 * Edit-mode controller for lists of single mail messages. The base EditModeController gets
 * message-specific menu and item ids, confirmation strings and an undo-text provider from it. For
 * a bulk action, the selected item ids are looked up in the fragment's adapter, and two parallel
 * arrays are built from them, message ids and folder ids, to make a MailsEditorFactory.
 */
package ru.pelraro.fragments.mailbox;

import gmail.google.mail.app.R;

import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailMessage;

public abstract class MailsEditModeController extends EditModeController {

    protected MailsEditModeController(MailsAbstractFragment fragment) {
        super(fragment);
    }

    protected MailsEditModeController(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory moveCompleteDialogAbstractFactory){
        super(fragment, moveCompleteDialogAbstractFactory);
    }

    @Override
    protected EditorFactory createEditorFactory(Comparable<?>[] itemIds) {
        // Both arrays come from the same itemIds in the same order, so index i in each refers to
        // the same message.
        return new EditorFactory.MailsEditorFactory(getCommonFolderId(itemIds), getFolderIds(itemIds));
    }

    /**
     * Returns each selected message's id, one per input id and in input order; an empty selection
     * gives an empty array.
     */
    private String[] getCommonFolderId(Comparable<?>[] itemIds) {
        String availableItemIds[] = new String[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            final Comparable<?> item = itemIds[i];
            // Every adapter item for a selected id must be a MailMessage, or this cast throws
            // ClassCastException.
            MailMessage mail = (MailMessage)getFragment().getAdapter3().getItemById(item);
            availableItemIds[i] = mail.getId();
        }
        return availableItemIds;
    }

    /**
     * Holds the folder of each selected item at the same index as getCommonFolderId, for example
     * ids [m1, m2] giving folders [f1, f2].
     */
    private long[] getFolderIds(Comparable<?>[] itemIds) {
        final long[] folderIds = new long[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            final Comparable<?> item = itemIds[i];
            final long folderId = getFragment().getAdapter3().getItemById(item).getFolderId();
            folderIds[i] = folderId;
        }
        return folderIds;
    }

    @Override
    protected int getMenuResId(){
        return  R.menu.mails_edit_mode;
    }

    @Override
    protected int getUnflagSubmenuItemId() {
        return R.id.toolbar_sub_action_unflag;
    }

    @Override
    protected int getFlagSubmenuItemId() {
        return R.id.toolbar_sub_action_flag;
    }

    @Override
    protected int getUnreadSubmenuItemId() {
        return R.id.toolbar_sub_action_unread;
    }

    @Override
    protected int getReadSubmenuItemId() {
        return R.id.toolbar_sub_action_read;
    }
    @Override
    protected int getFlagItemId() {
        return R.id.toolbar_action_unflag;
    }

    @Override
    protected int getUnflagItemId() {
        return R.id.toolbar_action_flag;
    }

    @Override
    protected int getUnreadItemId() {
        return R.id.toolbar_action_unread;
    }

    @Override
    protected int getReadItemId() {
        return R.id.toolbar_action_read;
    }

    @Override
    protected int getArchiveItemId() {
        return R.id.toolbar_action_archive;
    }

    @Override
    protected int getTrashItemId() {
        return R.id.toolbar_action_delete;
    }

    @Override
    protected int getNoSpamItemId() {
        return R.id.toolbar_action_unspam;
    }

    @Override
    protected int getSpamItemId() {
        return R.id.toolbar_action_spam;
    }

    @Override
    protected int getMoveToFolderItemId() {
        return R.id.toolbar_action_move;
    }

    @Override
    protected int getMoveToTrashMessageResId() {
        return R.string.mapp_move_to_bin_confirm;
    }

    @Override
    protected int getMoveFromTrashMessageResId() {
        return R.string.mapp_delete_confirm;
    }

    @Override
    protected int getNoSpamMessageResId() {
        return R.string.mapp_mark_no_spam_confirm;
    }

    /**
     * The count of chosen messages is passed through so the undo text can match how many items
     * were acted on.
     */
    @Override
    protected UndoStringProvider createUndoStringProvider(int numberOfChosenMessages){
        return new MailsUndoStringProvider(numberOfChosenMessages);
    }
}
