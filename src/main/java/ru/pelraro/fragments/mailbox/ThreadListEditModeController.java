/*
 * Edit-mode controller for conversation-thread lists. It extends EditModeController directly, not
 * the message controller, because actions target whole threads. Selected item ids are resolved
 * through the fragment's adapter to thread ids and wrapped in a ThreadEditorFactory. The class
 * supplies thread-specific menu and item ids, confirmation strings and undo text. Each bulk action
 * runs through super and is then logged as a "ThreadListEdit_Action" event, unless getContext
 * returns a NullContextWrapper.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class ThreadListEditModeController extends EditModeController {
    /**
     * Uses the base class's default move-complete dialog handling.
     */
    protected ThreadListEditModeController(MailsAbstractFragment fragment) {
        super(fragment);
    }

    /**
     * Lets subclasses choose how move-complete dialogs are made; WaitThreadEditModeController
     * passes its own factory here.
     */
    protected ThreadListEditModeController(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory moveCompleteDialogAbstractFactory) {
        super(fragment, moveCompleteDialogAbstractFactory);
    }

    @Override
    protected EditorFactory createEditorFactory(Comparable<?>[] itemIds) {
        // One thread id per selected item, in input order; an empty selection gives a factory with
        // no ids.
        final String availableItemIds[] = new String[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            final Comparable<?> item = itemIds[i];
            // Every adapter item for a selected id must be a MailThreadRepresentation, or this
            // cast throws ClassCastException; the id sent on is the inner thread's, not the item
            // id.
            MailThreadRepresentation mailThreadRepresentation = (MailThreadRepresentation)getFragment().getAdapter3().getItemById(item);
            availableItemIds[i] = mailThreadRepresentation.getMailThread().getId();
        }
        return new EditorFactory.ThreadEditorFactory(availableItemIds);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.threads_edit_mode;
    }

    /**
     * Declared public, wider than the protected item-id getters beside it.
     */
    @Override
    public int getFlagItemId() {
        return R.id.toolbar_thread_action_unflag;
    }

    @Override
    protected int getUnflagItemId() {
        return R.id.toolbar_thread_action_flag;
    }

    @Override
    protected int getUnreadItemId() {
        return R.id.toolbar_thread_action_unread;
    }

    @Override
    protected int getReadItemId() {
        return R.id.toolbar_thread_action_read;
    }

    @Override
    protected int getArchiveItemId() {
        return R.id.toolbar_thread_action_archive;
    }

    @Override
    protected int getTrashItemId() {
        return R.id.toolbar_thread_action_delete;
    }

    @Override
    protected int getNoSpamItemId() {
        return R.id.toolbar_thread_action_unspam;
    }

    @Override
    protected int getSpamItemId() {
        return R.id.toolbar_thread_action_spam;
    }

    @Override
    protected int getMoveToFolderItemId() {
        return R.id.toolbar_thread_action_move;
    }

    @Override
    protected int getUnflagSubmenuItemId() {
        return R.id.toolbar_thread_sub_action_unflag;
    }

    @Override
    protected int getFlagSubmenuItemId() {
        return R.id.toolbar_thread_sub_action_flag;
    }

    @Override
    protected int getUnreadSubmenuItemId() {
        return R.id.toolbar_thread_sub_action_unread;
    }

    @Override
    protected int getReadSubmenuItemId() {
        return R.id.toolbar_thread_sub_action_read;
    }

    /**
     * Thread-specific confirmation texts are used because these actions affect every message in a
     * thread.
     */
    @Override
    protected int getMoveToTrashMessageResId() {
        return R.string.thread_move_to_bin_confirm;
    }

    @Override
    protected int getMoveFromTrashMessageResId() {
        return R.string.thread_delete_confirm;
    }

    @Override
    protected int getNoSpamMessageResId() {
        // The not-spam confirmation text is shared with the message controller.
        return R.string.mapp_mark_no_spam_confirm;
    }

    @Analytics
    @Override
    protected void markNoSpamAction(){
        // The action runs first, and logging only follows once super has returned.
        super.markNoSpamAction();

        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        parameterMap.put("Action", String.valueOf("MarkNotSpam"));
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("ThreadListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    protected void markSpamAction(){
        super.markSpamAction();
        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        parameterMap.put("Action", String.valueOf("MarkSpam"));
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("ThreadListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    protected void archiveSelected(){
        super.archiveSelected();
        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        parameterMap.put("Action", String.valueOf("Archive"));
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("ThreadListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    void applyMarkAndRefresh(MarkOperation markOperation, EditorFactory factory) {
        super.applyMarkAndRefresh(markOperation,factory);

        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        parameterMap.put("Action", String.valueOf(markOperation.getNameForLogger()));
        // The count is how many thread ids the factory holds, not how many messages the threads
        // contain.
        parameterMap.put("Count", String.valueOf(factory.getCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("ThreadListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    protected void moveToFolderAction(){
        super.moveToFolderAction();
        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        parameterMap.put("Action", String.valueOf("Move"));
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("ThreadListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    protected void moveToTrashAction(){
        super.moveToTrashAction();
        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        // Moving to the bin is logged as "MoveToBin", and deleting from the bin below as "Delete",
        // as the other list controllers do.
        parameterMap.put("Action", String.valueOf("MoveToBin"));
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("ThreadListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    protected void moveFromTrashAction(){
        super.moveFromTrashAction();
        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        parameterMap.put("Action", String.valueOf("Delete"));
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("ThreadListEdit_Action", parameterMap);
        }
    }

    @Override
    protected UndoStringProvider createUndoStringProvider(int numberOfChosenMessages) {
        return new ThreadsUndoStringProvider(numberOfChosenMessages);
    }
}
