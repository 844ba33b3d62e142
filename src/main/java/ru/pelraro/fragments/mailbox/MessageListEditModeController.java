/*
 * Message-list edit mode that adds analytics to each bulk action. Every override first calls super
 * so the action itself runs, then logs a "MessageListEdit_Action" event. Each event carries an
 * "Action" name and a "Count". Logging is skipped when getContext returns a NullContextWrapper.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.EditorFactory;

public class MessageListEditModeController extends MailsEditModeController{
    /**
     * Uses the base class's default move-complete dialog handling.
     */
    protected MessageListEditModeController(MailsAbstractFragment fragment) {
        super(fragment);
    }

    /**
     * Lets subclasses choose how move-complete dialogs are made; WaitMessageEditModeController
     * passes its own factory here.
     */
    protected MessageListEditModeController(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory moveCompleteDialogAbstractFactory){
        super(fragment, moveCompleteDialogAbstractFactory);
    }

    @Analytics
    @Override
    protected void markNoSpamAction(){
        // The action runs before logging, so a failure in super leaves nothing logged.
        super.markNoSpamAction();

        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        parameterMap.put("Action", String.valueOf("MarkNotSpam"));
        // The count is read after super has run, so it is whatever the selection holds at that
        // point.
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageListEdit_Action", parameterMap);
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
            AnalyticsHolder.getLogger(context).logEvent("MessageListEdit_Action", parameterMap);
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
            AnalyticsHolder.getLogger(context).logEvent("MessageListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    void applyMarkAndRefresh(MarkOperation markOperation, EditorFactory factory) {
        // Package-private override; it wraps every mark operation, such as read, unread, flag and
        // unflag, through one method.
        super.applyMarkAndRefresh(markOperation,factory);

        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        // The action name comes from the operation itself rather than a fixed string, so one
        // override covers all mark kinds.
        parameterMap.put("Action", String.valueOf(markOperation.getNameForLogger()));
        // The count comes from the factory built for this operation, not from the current
        // selection.
        parameterMap.put("Count", String.valueOf(factory.getCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageListEdit_Action", parameterMap);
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
            AnalyticsHolder.getLogger(context).logEvent("MessageListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    protected void moveToTrashAction(){
        super.moveToTrashAction();
        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        // Moving to the bin is logged as "MoveToBin", which keeps it apart from permanent
        // deletion.
        parameterMap.put("Action", String.valueOf("MoveToBin"));
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    protected void moveFromTrashAction(){
        super.moveFromTrashAction();
        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        // Acting on items already in the bin is logged as "Delete", to match the delete
        // confirmation text the base class shows there.
        parameterMap.put("Action", String.valueOf("Delete"));
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("MessageListEdit_Action", parameterMap);
        }
    }
}
