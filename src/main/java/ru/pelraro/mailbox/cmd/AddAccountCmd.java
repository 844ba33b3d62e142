/*
 * Registers a device account under a given name when executed. The params object carries the
 * Context and the account name. onExecute delegates to addAccount, which builds an Account with a
 * fixed type string and passes it to the Authenticator's account manager facade with no password
 * and no extras.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.os.Handler;

import ru.pelraro.auth.Authenticator;

public class AddAccountCmd extends BaseCommand<AddAccountCmd.AddAccountParams, Void> {

    public AddAccountCmd(AddAccountParams params) {
        super(params);
    }

    @Override
    protected Void onExecute() {
        return addAccount();
    }

    protected Void addAccount() {
        Account account = new Account(getParams().getAccountName(), "gmail.google.mail.app");
        Authenticator.getAccountManagerFacade(getParams().getContext()).addAccountExplicitly2(account, null, null);
        // The value type is Void, so the command always yields null and the outcome of the
        // registration call is not reported.
        return null;
    }

    public static class AddAccountParams {
        private final Context context;
        private final String accountName;

        public AddAccountParams(Context context, String accountName) {
            this.context = context;
            this.accountName = accountName;
        }

        public Context getContext() {
            return context;
        }

        public String getAccountName() {
            return accountName;
        }

    }


}
