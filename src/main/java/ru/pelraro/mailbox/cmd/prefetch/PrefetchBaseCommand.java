/*
 * Base for prefetch batches. It records the mailbox context's folder at construction, exposes the
 * profile login, and provides a one-way stop switch. After stop() the queued commands are removed
 * and addCommand drops every later command. Subclass result handlers that chain new work can
 * therefore no longer extend the batch.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class PrefetchBaseCommand extends AvatarChangeResult {
    /**
     * Subclasses use this value of 20 both as the threshold for local counts and as the size
     * passed to server loads.
     */
    public static final int PREFETCH_ITEMS_LIMIT = 20;
    private long mFolder;
    /**
     * The flag is an AtomicBoolean so that a stop from one thread is seen by addCommand calls on
     * another.
     */
    private AtomicBoolean isStopped = new AtomicBoolean(false);

    public PrefetchBaseCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, false);
        mFolder = mailboxContext.getFolderId();
    }

    public PrefetchBaseCommand(Context context, MailboxContext mailboxContext, boolean isUpdate) {
        super(context, mailboxContext, isUpdate);
        mFolder = mailboxContext.getFolderId();
    }

    public PrefetchBaseCommand(CommonDataManager dataManager, MailboxContext mailboxContext) {
        this(dataManager.getApplicationContext(), mailboxContext, false);
    }

    public long getFolderId() {
        return mFolder;
    }

    protected String getLogin() {
        return getMailboxContext().getProfile().getLogin();
    }

    @Override
    public void addCommand(BaseCommand<?, ?> command) {
        // This is checked on every add, and nothing resets the flag, so a stopped batch stays
        // closed.
        if (!isStopped.get()) {
            super.addCommand(command);
        }
    }

    public void stop() {
        isStopped.set(true);
        // The flag is set before the queue is cleared, so adds that check it afterwards are
        // refused.
        removeAllCommands();
    }


}
