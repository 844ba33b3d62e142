/*
 * Downloads a message's attachments in the background, one at a time. Construction queues a local
 * read of the message content, but only when external storage is available. That read's result
 * supplies the sender and message id, which drive a local query for the message's attachments. The
 * returned list becomes the attachments queue, and each finished attachment load pulls the next
 * entry, so at most one attachment download is queued at a time. The fields are shared state
 * between these steps and are overwritten as each result arrives.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.LoadAttachesCommand;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailAttachmentsPrefetch", logLevel = Level.I)
public class AttachmentsPrefetch2 extends PrefetchBaseCommand {

    private final Context context;
    /**
     * These are the pending attachments, consumed from the front by prefetchNextAttachment. The
     * list is synchronized because results may be handled off the constructing thread.
     */
    private List<Attach> attachments;
    /**
     * This starts as the caller's id and is later replaced with the id reported by the stored
     * content.
     */
    private String messageId;
    /**
     * The sender is taken from the stored content's From value. It is needed to check whether an
     * attachment is already prefetched and to load it.
     */
    private String sender;

    public AttachmentsPrefetch2(CommonDataManager dataManager, String messageId, MailboxContext mailboxContext) {
        this(dataManager.getApplicationContext(), mailboxContext, messageId);
    }

    public AttachmentsPrefetch2(Context context, MailboxContext mailboxContext, String messageId) {
        super(context, mailboxContext);
        this.context = context;
        attachments = Collections.synchronizedList(new ArrayList<Attach>());
        this.messageId = messageId;
        loadMessageContent();
    }

    private void loadMessageContent() {
        // Without external storage nothing is queued at all, so the command finishes without doing
        // any work.
        if (AttachmentHelper.isExternalStorageAvailable(context)) {
            SelectMailContent.Params params = new SelectMailContent.Params(messageId, profileLogin());
            addCommand(new SelectMailContent(context, params));
        }
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        @CheckForNull T executeResult = super.onExecuteCommand(command);
        if (command instanceof SelectMailContent && executeResult != null) {
            AsyncDbHandler.CommonResponse<MailMessageContent, ?> result = (AsyncDbHandler.CommonResponse<MailMessageContent, ?>) executeResult;
            MailMessageContent item = result.getItem();
            if (item != null) {
                sender = item.getFrom();
                // Every later query and load uses the id the stored content reports, not the one
                // passed to the constructor.
                messageId = item.getId();
                SelectAttachments cmd = new SelectAttachments(context, new AccountIdParams<>(messageId, profileLogin()));
                addCommand(cmd);
            }
        } else if (command instanceof SelectAttachments && executeResult != null) {
            AsyncDbHandler.CommonResponse<Attach, ?> result =
                    (AsyncDbHandler.CommonResponse<Attach, ?>) executeResult;

            // A failed query or a null list leaves the queue as it was and starts no download.
            if (result != null && !result.isFailed() && result.getList() != null) {
                // The whole pending list is replaced, not appended to, and it is copied so later
                // removals do not touch the query's own list.
                attachments = Collections.synchronizedList(new ArrayList<>(result.getList()));
                prefetchNextAttachment();
            }

        } else if (command instanceof LoadAttachesCommand && executeResult != null && !(executeResult instanceof MailCommandStatus.ERROR_ATTACH_NOT_FOUND)) {
            // Any non-null result other than ERROR_ATTACH_NOT_FOUND moves on to the next
            // attachment. A not-found result or a null result ends the chain and leaves the
            // remaining entries unloaded.
            prefetchNextAttachment();
        }
        return executeResult;
    }

    private String profileLogin() {
        return getMailboxContext().getProfile().getLogin();
    }

    private void prefetchNextAttachment() {
        // This takes the head of the queue, or null when the queue is empty, which ends the chain.
        Attach next = !attachments.isEmpty() ? attachments.remove(0) : null;

        if (next != null &&
                !AttachmentHelper.isAttachPrefetched(context, getMailboxContext().getProfile().getLogin(), messageId, sender, next)) {
            // Each load gets a single-element list, so each completion triggers exactly one step
            // in prefetchNextAttachment.
            addCommand(new LoadAttachesCommand(context, getMailboxContext(), Collections.singletonList(next), sender, messageId, null, null));
        }
    }
}
