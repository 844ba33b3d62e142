package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.server.UpdateProfileCommandChain;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.registration.ui.AuthDelegate;

/**
 * Adds the account a sign-in or registration gave: to AccountManager (its password, type,
 * names and session, syncable like the accounts RefreshAccounts restores) and, as its profile,
 * to the app's accounts; then makes it the current account, reads its name and ends the screen.
 */
public class BaseAuthDelegate<A extends BaseAuthActivity> implements AuthDelegate<A> {

    private static final String KEY_TYPE = "mailru_accountType";

    private String mAccountType;

    @Override
    public String getAccountType() {
        return mAccountType;
    }

    @Override
    public void onAuthSucceeded(final A activity, Bundle result) {
        final String login = result.getString(AccountManager.KEY_ACCOUNT_NAME);
        String password = result.getString(AccountManager.KEY_PASSWORD);
        mAccountType = result.getString(KEY_TYPE) != null ? result.getString(KEY_TYPE) : activity.getIntent().getStringExtra(KEY_TYPE);
        Authenticator.Type type = TextUtils.isEmpty(mAccountType) ? Authenticator.Type.getDefaultType() : Authenticator.Type.valueOf(mAccountType);

        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        AccountManagerFacade facade = Authenticator.getAccountManagerFacade(activity);
        if (!facade.addAccountExplicitly2(account, password, null) && password != null) {
            facade.invalidateAuthToken2(account, password);
        }
        Bundle signIn = new Bundle(result);
        signIn.putString(KEY_TYPE, type.toString());
        // A registration gives no session: the account signs in with its password when a token
        // is first asked for.
        String session = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (session == null || session.equals(login) || session.equals(password)) {
            signIn.remove(AccountManager.KEY_AUTHTOKEN);
        }
        Authenticator.getInstance(activity).storeSignIn(account, signIn);
        facade.setAuthTokenForAccount(account, "key_unauthorized", null);
        putUserData(facade, account, result, "account_key_first_name");
        putUserData(facade, account, result, "account_key_last_name");
        ContentResolver.setIsSyncable(account, "gmail.google.mail.app.contacts", 1);
        ContentResolver.setSyncAutomatically(account, "gmail.google.mail.app.contacts", true);
        ContentResolver.setIsSyncable(account, "gmail.google.mail.app.content", 1);
        ContentResolver.setSyncAutomatically(account, "gmail.google.mail.app.content", true);

        final CommonDataManager dataManager = CommonDataManager.from(activity);
        // the requests that the sign-out of the last account suspended go on for this one
        RequestArbitor.from(activity).setSuspended(false);
        MailboxProfile profile = dataManager.getAccount(login);
        if (profile == null) {
            profile = new MailboxProfile(login, password);
            profile.setOrderNumber(dataManager.getAccounts().size());
        }
        profile.setType(type);
        dataManager.submitRequest(new UpdateProfileCommandChain(activity.getApplicationContext(), profile,
                MailContentProvider.getSessionDao(activity)), new CommandCompleteListener2() {
            @Override
            public void onCommandComplete(BaseCommand cmd) {
                activity.switchToAccount(login);
                // the account's name, which the account screens show, is read from the service
                dataManager.refreshUserDataWithoutAuth();
                activity.onAccountAdded();
            }
        });
    }

    private static void putUserData(AccountManagerFacade facade, Account account, Bundle result, String key) {
        if (result.getString(key) != null) {
            facade.setAuthTokenForAccount(account, key, result.getString(key));
        }
    }
}
