package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the system sync manager to sync an authority: at once, or every given number of seconds
 * when a period is set. Without an account the request goes to every account of the application.
 */
@LogConfig(logLevel = Level.D, logTag = "SyncAccountCommand")
public class SyncAccountCommand extends BaseCommand<SyncAccountCommand.SyncAccountParams, CommandStatus<?>> {

    static final String ACCOUNT_TYPE = "gmail.google.mail.app";

    private final Context mContext;

    public SyncAccountCommand(Context context, SyncAccountParams params) {
        super(params);
        mContext = context;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        SyncAccountParams params = getParams();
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

    static Account[] accountsOf(Context context, Account account) {
        return account != null ? new Account[]{account} : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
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
