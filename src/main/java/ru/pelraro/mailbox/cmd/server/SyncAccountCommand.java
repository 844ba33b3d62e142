package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;

import ru.pelraro.Locator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.MailGcmNetworkManager;
import ru.pelraro.sync.AdvertisingSyncTaskService;
import ru.pelraro.sync.OfflineSyncTaskService;
import ru.pelraro.sync.PollLocalPushesService;
import ru.pelraro.sync.SyncSystemContactsTaskService;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the system sync manager to sync an authority: at once, or every given number of seconds
 * when a period is set. Without an account the request goes to every account of the application.
 * An authority that no sync adapter of the app serves is the task of a GcmTaskService instead
 * ({@link #taskServiceOf}): it is scheduled through MailGcmNetworkManager, with the account in its
 * extras ("bundle_account"), once or with the period.
 */
@LogConfig(logLevel = Level.D, logTag = "SyncAccountCommand")
public class SyncAccountCommand extends BaseCommand<SyncAccountCommand.SyncAccountParams, CommandStatus<?>> {

    private final Context mContext;

    public SyncAccountCommand(Context context, SyncAccountParams params) {
        super(params);
        mContext = context;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        SyncAccountParams params = getParams();
        Class<? extends GcmTaskService> service = taskServiceOf(params.getAuthority());
        if (service != null) {
            scheduleTask(service, params);
            return new CommandStatus.OK<Void>();
        }
        for (Account account : accountsOf(mContext, params.getAccount())) {
            if (params.getPeriod() > 0) {
                ContentResolver.setSyncAutomatically(account, params.getAuthority(), true);
                ContentResolver.addPeriodicSync(account, params.getAuthority(), params.getExtras(), params.getPeriod());
            } else {
                ContentResolver.requestSync(account, params.getAuthority(), params.getExtras());
            }
        }
        return new CommandStatus.OK<Void>();
    }

    private void scheduleTask(Class<? extends GcmTaskService> service, SyncAccountParams params) {
        Bundle extras = new Bundle(params.getExtras());
        String tag = params.getAuthority();
        if (params.getAccount() != null) {
            extras.putParcelable("bundle_account", params.getAccount());
            tag += "/" + params.getAccount().name;
        }
        MailGcmNetworkManager manager = Locator.from(mContext).locate(MailGcmNetworkManager.class);
        if (params.getPeriod() > 0) {
            manager.schedule(new PeriodicTask.Builder().setService(service).setTag(tag).setExtras(extras)
                    .setPeriod(params.getPeriod()).build());
        } else {
            manager.schedule(new OneoffTask.Builder().setService(service).setTag(tag).setExtras(extras)
                    .setExecutionWindow(0L, 1L).build());
        }
    }

    /**
     * The task service of an authority that has no sync adapter of the app, or null.
     */
    static Class<? extends GcmTaskService> taskServiceOf(String authority) {
        if ("gmail.google.mail.app.offline".equals(authority)) {
            return OfflineSyncTaskService.class;
        } else if ("gmail.google.mail.app.local_pushes".equals(authority)) {
            return PollLocalPushesService.class;
        } else if ("gmail.google.mail.app.content.advertising".equals(authority)) {
            return AdvertisingSyncTaskService.class;
        } else if (ContactsContract.AUTHORITY.equals(authority)) {
            return SyncSystemContactsTaskService.class;
        }
        return null;
    }

    static Account[] accountsOf(Context context, Account account) {
        return account != null ? new Account[]{account} : AccountManager.get(context).getAccountsByType(Authenticator.ACCOUNT_TYPE);
    }

    /**
     * The account (null for all of them), the authority, the extras and the period in seconds
     * (0 for a single sync).
     */
    public static class SyncAccountParams {
        private final Account mAccount;
        private final String mAuthority;
        private final Bundle mExtras;
        private final long mPeriod;

        public SyncAccountParams(Account account, String authority, Bundle extras) {
            this(account, authority, extras, 0);
        }

        public SyncAccountParams(Account account, String authority, Bundle extras, long period) {
            mAccount = account;
            mAuthority = authority;
            mExtras = extras == null ? new Bundle() : extras;
            mPeriod = period;
        }

        public Account getAccount() {
            return mAccount;
        }

        public String getAuthority() {
            return mAuthority;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public long getPeriod() {
            return mPeriod;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SyncAccountParams that = (SyncAccountParams) o;
            return mPeriod == that.mPeriod
                    && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null)
                    && (mAuthority != null ? mAuthority.equals(that.mAuthority) : that.mAuthority == null);
        }

        @Override
        public int hashCode() {
            int result = mAccount != null ? mAccount.hashCode() : 0;
            result = 31 * result + (mAuthority != null ? mAuthority.hashCode() : 0);
            return 31 * result + (int) (mPeriod ^ (mPeriod >>> 32));
        }
    }
}
