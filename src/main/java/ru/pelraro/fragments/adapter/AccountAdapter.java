/*
 * Base for list adapters that keep one application-scoped AccountManager and build a display name
 * from an account's stored name parts.
 */
package ru.pelraro.fragments.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AccountAdapter extends BaseAdapter {
    private final AccountManager accountManager;

    public AccountAdapter(Context context) {
        // The application context keeps the manager from holding on to a passed-in activity.
        Context appContext = context.getApplicationContext();
        accountManager = AccountManager.get(appContext);
    }

    protected AccountManager getAccountManager() {
        return accountManager;
    }

    /**
     * Skips null or empty parts and joins the rest with a space. A first name 'Jo' with no last
     * name gives 'Jo', and neither part gives an empty string.
     */
    protected String getDisplayName(String accountName){
        Account account = new Account(accountName, "gmail.google.mail.app");
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");

        List<String> displayNameList = new ArrayList<>();
        if(!TextUtils.isEmpty(firstName)){
            displayNameList.add(firstName);
        }
        if(!TextUtils.isEmpty(lastName)){
            displayNameList.add(lastName);
        }
        return TextUtils.join(" ", displayNameList);
    }
}
