/*
 * Loads the mailbox profiles to keep in the mail cache, leaving out accounts that are marked
 * deleted. It asks the account manager for the accounts of one type, collects the names that
 * MailboxProfile.isAccountDeleted flags, and returns every MailboxProfile row whose id is not
 * among those names.
 */
package ru.pelraro.mailbox.cmd.database;

import android.accounts.Account;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

@ExecutionPool(pool = "DATABASE")
public class LoadAccountsInMailCacheCmd extends AbstractDaoCommand<Void, MailboxProfile, String> {

    private AccountManagerFacade authenticator;

    public LoadAccountsInMailCacheCmd(Context context) {
        super(context, MailboxProfile.class, null);
        // The facade is built from the application context, which lives as long as the process
        // does, not from the caller's context.
        authenticator = Authenticator.getAccountManager(context.getApplicationContext());
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> daoDelegate) throws SQLException {
        List<String> deletedAccounts = new ArrayList<>();
        // Only accounts of this one type are checked, so profiles of other accounts are never
        // excluded.
        for (Account account : authenticator.getAccountsByType2("gmail.google.mail.app")) {
            if (MailboxProfile.isAccountDeleted(authenticator, account.name)) {
                deletedAccounts.add(account.name);
            }
        }
        QueryBuilder<MailboxProfile, String> queryBuilder = daoDelegate.queryBuilder();
        // A profile's _id is compared with account names, so a profile is dropped when its id
        // equals the name of an account that is flagged deleted.
        queryBuilder.where().notIn("_id", deletedAccounts);
        List<MailboxProfile> list = queryBuilder.query();
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(list);
    }
}
