package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;

import com.google.android.gms.gcm.GcmTaskService;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.MailGcmNetworkManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Stops the syncs of an authority for every account of the application: the periodic ones and
 * any that runs; for an authority served by a task service, its scheduled tasks.
 */
@LogConfig(logLevel = Level.D, logTag = "CancelSyncCommand")
public class CancelSyncCommand extends BaseCommand<CancelSyncCommand.CancelSyncParams, CommandStatus<?>> {

    private final Context mContext;

    public CancelSyncCommand(Context context, CancelSyncParams params) {
        super(params);
        mContext = context;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        String authority = getParams().getAuthority();
        Class<? extends GcmTaskService> service = SyncAccountCommand.taskServiceOf(authority);
        if (service != null) {
            Locator.from(mContext).locate(MailGcmNetworkManager.class).cancelAllTasks(service);
            return new CommandStatus.OK<Void>();
        }
        for (Account account : SyncAccountCommand.accountsOf(mContext, null)) {
            for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, authority)) {
                ContentResolver.removePeriodicSync(account, authority, sync.extras);
            }
            ContentResolver.cancelSync(account, authority);
        }
        return new CommandStatus.OK<Void>();
    }

    public static class CancelSyncParams {
        private final String mAuthority;

        public CancelSyncParams(String authority) {
            mAuthority = authority;
        }

        public String getAuthority() {
            return mAuthority;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o != null && getClass() == o.getClass()
                    && (mAuthority != null ? mAuthority.equals(((CancelSyncParams) o).mAuthority) : ((CancelSyncParams) o).mAuthority == null);
        }

        @Override
        public int hashCode() {
            return mAuthority != null ? mAuthority.hashCode() : 0;
        }
    }
}
