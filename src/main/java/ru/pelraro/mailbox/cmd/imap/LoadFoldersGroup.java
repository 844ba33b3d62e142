/*
 * Loads the account's folder list: once the store is ready, a single folder-load command is queued
 * with the login, a new provider repository and the default request strategy.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import ru.pelraro.mailbox.content.MailboxContext;

class LoadFoldersGroup extends ImapCommandGroup {

    private final String login;
    private final ImapLoadFoldersCommand.RequestStrategy requestStrategy;

    public LoadFoldersGroup(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        this.login = mailboxContext.getProfile().getLogin();
        // Always DEFAULT, as no constructor accepts another strategy.
        this.requestStrategy = ImapLoadFoldersCommand.RequestStrategy.DEFAULT;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        addCommand(new ImapLoadFoldersCommand(getContext(), new ProviderRepository(getContext()), login, store, requestStrategy));
    }


}
