package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.preference.PreferenceManager;

import javax.annotation.Nullable;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ThreadsSettingsSaveServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends the account's stored threads setting to the server and, once it is saved, stores the
 * sync time, so the daily sync (ThreadPreferenceActivity.isSyncDue) is not due again for a day.
 */
public class ThreadsSettingSyncCommand extends AvatarChangeResult {

    private final ThreadsSettingsSaveServerCommand mSaveCommand;

    public ThreadsSettingSyncCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        boolean enabled = ThreadPreferenceActivity.isThreadsEnabled(context, mailboxContext.getProfile());
        mSaveCommand = new ThreadsSettingsSaveServerCommand(context,
                new ThreadsSettingsSaveServerCommand.Params(mailboxContext, enabled));
        addCommand(mSaveCommand);
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command == mSaveCommand && result instanceof CommandStatus.OK) {
            String login = getMailboxContext().getProfile().getLogin();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putLong(ThreadPreferenceActivity.buildThreadsTimeKey(login), System.currentTimeMillis())
                    .apply();
        }
        return result;
    }
}
