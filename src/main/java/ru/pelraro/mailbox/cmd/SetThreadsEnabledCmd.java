package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.preference.PreferenceManager;

import javax.annotation.Nullable;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ThreadsSettingsSaveServerCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Turns threads on or off for an account: the server setting is saved first, and only when the
 * server accepts it the account's threads preference and its sync time are stored.
 */
public class SetThreadsEnabledCmd extends AvatarChangeResult implements AccountCommand {

    private final ThreadsSettingsSaveServerCommand mSaveCommand;
    private final boolean mEnabled;

    public SetThreadsEnabledCmd(Context context, ThreadsSettingsSaveServerCommand.Params params) {
        super(context, params.getMailboxContext());
        mEnabled = params.isThreadsEnabled();
        mSaveCommand = new ThreadsSettingsSaveServerCommand(context, params);
        addCommand(mSaveCommand);
    }

    @Override
    public CommonDataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command == mSaveCommand && result instanceof CommandStatus.OK) {
            String login = getMailboxContext().getProfile().getLogin();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putBoolean(ThreadPreferenceActivity.buildThreadsValueKey(login), mEnabled)
                    .putLong(ThreadPreferenceActivity.buildThreadsTimeKey(login), System.currentTimeMillis())
                    .apply();
        }
        return result;
    }
}
