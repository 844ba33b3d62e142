/*
 * Syncs push-notification settings for a list of accounts as a chain of commands that grows while
 * it runs. The constructor queues two commands: one marks every account as not synced, and a
 * PushCommand follows it. After each command finishes, onExecuteCommand queues the next step. A
 * finished PushCommand leads either to unsubscribing the expired token or straight to subscribing,
 * an unsubscribe leads to subscribing with the current token, and a finished sync leads to
 * recording each account's sync status. The initial "not synced" mark is replaced only by the
 * status updates queued after the sync.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ClassFilterCommandGroup;
import ru.pelraro.mailbox.cmd.database.UpdateAccountSyncStatus;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.MultiAccountSettings;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.UnsubscribePushSettings;

@LogConfig(logTag = "SendPushSettingsCmd", logLevel = Level.D)
public class SendPushSettingsCommand extends ClassFilterCommandGroup {

    /**
     * The same list feeds the account ids for status updates and both kinds of push settings. It
     * is kept because the subscribe and unsubscribe steps are queued after construction.
     */
    private final List<MailboxProfile> accounts;

    public SendPushSettingsCommand(Context context, MailboxContext mailboxContext, List<MailboxProfile> accounts) {
        super(context, mailboxContext, SyncPushSettingsCommand.class);
        this.accounts = accounts;
        addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(collectAccountIds(accounts), false)));
        addCommand(new PushCommand(context, new CommandParams(mailboxContext)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        // The superclass runs the command first, so each branch below sees a finished command and
        // can read its result.
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof PushCommand) {
            resubscribePush();
        } else if (cmd instanceof UnsubscribeExpiredPushCommand) {
            subscribePush();
        } else if (cmd instanceof SyncPushSettingsCommand) {
            onSyncResult((CommandStatus<?>) ((SyncPushSettingsCommand) cmd).getResult());
        }
        return result;
    }

    /**
     * Maps each profile to its id, keeping the list order.
     */
    private Collection<String> collectAccountIds(List<MailboxProfile> accounts) {
        return CollectionUtils.collect(accounts, new Transformer<MailboxProfile, String>() {
            @Override
            public String transform(MailboxProfile profile) {
                return toId(profile);
            }

            public String toId(MailboxProfile profile) {
                return profile.getId();
            }
        });
    }

    /**
     * Reads the push-enabled preference when called, so a change made while the chain is running
     * is picked up.
     */
    private MultiAccountSettings createUnsubscribeSettings(String token) {
        boolean notificationEnabled = BaseSettingsActivity.isPushEnabled(getContext());
        return new UnsubscribePushSettings(getMailboxContext(), getContext(), notificationEnabled, token, accounts);
    }

    private MultiAccountSettings createSettings(String token) {
        boolean notificationEnabled = BaseSettingsActivity.isPushEnabled(getContext());
        return new MultiAccountSettings(getMailboxContext(), getContext(), notificationEnabled, token, accounts);
    }

    private void subscribePush() {
        String token = ((MailApplication) getContext().getApplicationContext()).getPushTransport().getToken();
        MultiAccountSettings settings = createSettings(token);
        addCommand(new SyncPushSettingsCommand(getContext(), settings));
    }

    /**
     * If the expired token is "A" and the current token is "B", the old token is unsubscribed
     * first and "B" is subscribed after that command finishes. If either token is empty, or the
     * two are equal, the code subscribes with the current token right away.
     */
    private void resubscribePush() {
        PushMessagesTransport transport = ((MailApplication) getContext().getApplicationContext()).getPushTransport();
        String oldToken = transport.getExpiredToken();
        String currentToken = transport.getToken();
        if (TextUtils.isEmpty(currentToken) || TextUtils.isEmpty(oldToken) || currentToken.equals(oldToken)) {
            subscribePush();
        } else {
            MultiAccountSettings settings = createUnsubscribeSettings(oldToken);
            addCommand(new UnsubscribeExpiredPushCommand(getContext(), settings));
        }
    }

    /**
     * For accounts a, b and c where the sync reports NO_AUTH_MULTIPLE naming b, b is marked not
     * synced and a and c are marked synced. An OK status marks all three synced, and any other
     * status marks all three not synced. An id is removed only if it equals a reported account
     * name.
     */
    private void onSyncResult(CommandStatus<?> status) {
        Collection<String> notFoundAccounts = null;
        Collection<String> accountIds = collectAccountIds(accounts);
        if (CommandStatusHelper.statusOK(status)) {
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(accountIds, true)));
        } else if (status instanceof CommandStatus.NO_AUTH_MULTIPLE) {
            List<ServerErrorInfo> serverErrorInfos =
                    (List<ServerErrorInfo>) ((CommandStatus.NO_AUTH_MULTIPLE) status).getErrors();
            notFoundAccounts = collectAccountNames(serverErrorInfos);
            if (notFoundAccounts != null) {
                accountIds = CollectionUtils.subtract(accountIds, notFoundAccounts);
                addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(notFoundAccounts, false)));
            }
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(accountIds, true)));
        } else {
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(accountIds, false)));
        }
    }

    /**
     * Maps each server error to its account name, keeping the list order.
     */
    private Collection<String> collectAccountNames(List<ServerErrorInfo> serverErrorInfos) {
        return CollectionUtils.collect(serverErrorInfos, new Transformer<ServerErrorInfo, String>() {
            @Override
            public String transform(ServerErrorInfo info) {
                return toName(info);
            }

            public String toName(ServerErrorInfo info) {
                return info.getAccountName();
            }
        });
    }
}
