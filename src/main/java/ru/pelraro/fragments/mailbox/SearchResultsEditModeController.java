/*
 * Search-results edit mode. Bulk actions run as in MailsEditModeController, then each is logged as
 * a "SearchResultsListEdit_Action" event with an "Action" name and a "Count". Only the
 * one-argument constructor exists, so the base class's default move-complete dialog handling is
 * always used. Logging is skipped when getContext returns a NullContextWrapper.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.EditorFactory;

public class SearchResultsEditModeController extends MailsEditModeController{
    protected SearchResultsEditModeController(MailsAbstractFragment fragment) {
        super(fragment);
    }

    @Analytics
    @Override
    protected void markNoSpamAction(){
        // The action runs before it is logged, and the event name differs from the message list's
        // so search edits can be counted apart.
        super.markNoSpamAction();

        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        parameterMap.put("Action", String.valueOf("MarkNotSpam"));
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsListEdit_Action", parameterMap);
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
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    protected void archiveSelected(){
        // The selection count is read after the archive call has returned.
        super.archiveSelected();
        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        parameterMap.put("Action", String.valueOf("Archive"));
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    void applyMarkAndRefresh(MarkOperation markOperation, EditorFactory factory) {
        // Package-private override that covers every mark operation; the name comes from the
        // operation and the count from the factory.
        super.applyMarkAndRefresh(markOperation,factory);

        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        // getNameForLogger supplies the same action names that the other two list controllers log.
        parameterMap.put("Action", String.valueOf(markOperation.getNameForLogger()));
        parameterMap.put("Count", String.valueOf(factory.getCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsListEdit_Action", parameterMap);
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
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsListEdit_Action", parameterMap);
        }
    }

    @Analytics
    @Override
    protected void moveToTrashAction(){
        super.moveToTrashAction();
        Context context = getContext();
        Map<String, String> parameterMap = new LinkedHashMap<>();

        // Moving to the bin is logged as "MoveToBin", and permanent deletion from the bin below as
        // "Delete".
        parameterMap.put("Action", String.valueOf("MoveToBin"));
        parameterMap.put("Count", String.valueOf(getSelectedItemsCount()));

        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsListEdit_Action", parameterMap);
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
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsListEdit_Action", parameterMap);
        }
    }
}
