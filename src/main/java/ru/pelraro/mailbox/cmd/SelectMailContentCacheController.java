package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;

import ru.pelraro.AppSettings;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

/**
 * Holds listeners for successful content loads in a bounded FIFO instead of completing them right
 * away.
 */
public class SelectMailContentCacheController extends RequestArbitor.DefaultCacheController {
    private final Queue<RequestArbitor.CompletionListener> pendingRequests = new LinkedList<>();

    @Override
    public void onCommandFinished(BaseCommand<?, ?> command, RequestArbitor.CompletionListener listener) {
        // Only SelectMailContent commands are accepted. Any other command type throws
        // IllegalArgumentException.
        if (!(command instanceof SelectMailContent)) {
            throw new IllegalArgumentException(command + " should be instance of " + SelectMailContent.class.getSimpleName());
        }
        AsyncDbHandler.CommonResponse<MailMessageContent, Integer> result = (AsyncDbHandler.CommonResponse) ((SelectMailContent) command).getResult();
        // Only a successful non-null result is queued. Failures and empty results fall back to the
        // default handling.
        if (AbstractDaoCommand.statusOK(result) && result.getItem() != null) {
            enqueue(((SelectMailContent) command).getContext(), listener);
        } else {
            super.onCommandFinished(command, listener);
        }
    }

    private void enqueue(Context context, RequestArbitor.CompletionListener listener) {
        // Adding and trimming happen under one lock, so concurrent completions cannot overfill the
        // queue.
        synchronized (this) {
            pendingRequests.add(listener);
            trimQueue(context);
        }
    }

    // keeps at most the configured number of listeners, completing the oldest ones (which lets
    // their commands run again)
    private void trimQueue(Context context) {
        int limit = AppSettings.getCacheLimit();
        // A setting of 0 is treated as unset and falls back to 7. For example, with limit 7 the
        // eighth listener added completes the oldest one.
        if (limit == 0) {
            limit = 7;
        }
        while (pendingRequests.size() > limit) {
            final RequestArbitor.CompletionListener completionListener = pendingRequests.poll();
            completionListener.onComplete();
        }
    }
}
