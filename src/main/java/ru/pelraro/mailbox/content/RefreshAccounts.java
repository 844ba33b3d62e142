/*
 * Reconciles the stored mailbox profiles with the profiles passed in and with the platform account
 * registry, and runs on the database pool. request first reloads every stored row into its object.
 * It then inserts each passed-in profile whose login is not yet a primary key, or reloads it if it
 * is. Last, it registers with the registry any stored profile whose login the registry lacks. The
 * result of that last step is kept in a field that getAllAccountsInAccountManager returns, so the
 * getter only reflects a check after request has run; SQL errors are printed per profile and the
 * loop goes on.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.AccountAuthRequest;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "RefreshAccounts")
@ExecutionPool(pool = "DATABASE")
public class RefreshAccounts extends AbstractDaoCommand<Collection<MailboxProfile>, MailboxProfile, String> implements CommonDataManager.DataManagerInitializationCommand {
    /**
     * Starts true, so the getter reports "all present" until request has run; each request call
     * overwrites it.
     */
    private boolean mAllAccountsInAccountManager = true;

    public RefreshAccounts(Context context, Collection<MailboxProfile> params) {
        super(context, MailboxProfile.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) {
        try {
            List<MailboxProfile> all = dao.queryForAll();
            refreshProfiles(dao, all);
        } catch (SQLException ignored) {
            ignored.printStackTrace();
        }

        refreshOrInsertProfile(dao);
        mAllAccountsInAccountManager = checkAllAccountsInAccountManager(dao);

        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(0);
    }

    private void refreshOrInsertProfile(Dao<MailboxProfile, String> dao) {
        for (MailboxProfile profile : getParams()) {
            try {
                // The login is the "_id" primary key value, so an empty result means the profile
                // is new and is created; otherwise its in-memory fields are reloaded from the
                // existing row.
                List<MailboxProfile> results = dao.queryForEq("_id", profile.getLogin());
                if (results.size() == 0) {
                    dao.create(profile);
                } else {
                    refreshProfile(dao, profile);
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void refreshProfiles(Dao<MailboxProfile, String> dao, Collection<MailboxProfile> profiles) {
        for (MailboxProfile profile : profiles) {
            refreshProfile(dao, profile);
        }
    }

    private void refreshProfile(Dao<MailboxProfile, String> dao, MailboxProfile profile) {
        try {
            // dao.refresh copies the row with the same id into this object; setRefreshed is
            // reached only when refresh did not throw.
            dao.refresh(profile);
            profile.setRefreshed();
        } catch (SQLException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * If the query throws partway, only the profiles collected before the error are passed on for
     * registration.
     */
    private boolean checkAllAccountsInAccountManager(Dao<MailboxProfile, String> dao) {

        List<MailboxProfile> profilesAbsentInAccountManager = new ArrayList<>();
        List<String> accountsFromAccountManager = getLoginsFromAccountManager();
        try {
            for (MailboxProfile profile : dao.queryForAll()) {
                if (!accountsFromAccountManager.contains(profile.getLogin())) {
                    profilesAbsentInAccountManager.add(profile);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return addAccountsToAccountManager(profilesAbsentInAccountManager);
    }


    /**
     * Tries every profile even after a failure and returns false if any one failed; for example
     * results true, false, true give false, and an empty list gives true.
     */
    private boolean addAccountsToAccountManager(List<MailboxProfile> profilesAbsentInAccountManager) {
        boolean result = true;
        for (MailboxProfile profile : profilesAbsentInAccountManager) {
            result = addAccountToAccountManager(profile) ? result : false;
        }
        return result;
    }

    /**
     * Registry account names of the app's account type; a stored profile counts as present when
     * its login equals one of these names exactly.
     */
    private List<String> getLoginsFromAccountManager() {
        List<String> accountsFromAccountManager = new ArrayList<>();
        AccountManagerFacade accountManager = Authenticator.getAccountManagerFacade(getContext().getApplicationContext());
        accountManager.clearAccounts();
        android.accounts.Account[] accounts = accountManager.getAccountsByType2("gmail.google.mail.app");
        for (android.accounts.Account account : accounts) {
            accountsFromAccountManager.add(account.name);
        }
        return accountsFromAccountManager;

    }

    /**
     * The auth request carries the password plus order number, type and transport type as string
     * params. On failure the in-memory password is cleared and false returned. On success both the
     * contacts and the content authorities are marked syncable and set to sync automatically for
     * the new account.
     */
    private boolean addAccountToAccountManager(MailboxProfile profile) {
        boolean result = true;
        AccountManagerFacade accountManager = Authenticator.getAccountManagerFacade(getContext().getApplicationContext());
        Account account = new Account(profile.getLogin(), "gmail.google.mail.app");
        AccountAuthRequest request = new AccountAuthRequest(accountManager, account, profile.getPassword());
        request.addParam("order_number",
                String.valueOf(profile.getOrderNumber()))
                .addParam("type",
                        profile.getType().toString())
                .addParam("transport_type",
                        profile.getTransportType().toString());
        boolean authSuccess = request.submit();
        if (!authSuccess) {
            profile.clearPassword();
            result = false;
        } else {
            ContentResolver.setIsSyncable(account, "gmail.google.mail.app.contacts", 1);
            ContentResolver.setSyncAutomatically(account, "gmail.google.mail.app.contacts", true);
            ContentResolver.setIsSyncable(account, "gmail.google.mail.app.content", 1);
            ContentResolver.setSyncAutomatically(account, "gmail.google.mail.app.content", true);
        }
        return result;
    }

    @Override
    public boolean getAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }

}
