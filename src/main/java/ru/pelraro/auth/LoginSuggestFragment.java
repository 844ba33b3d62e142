package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment without a view that suggests signing in with an account the device already has:
 * when the settings allow it, and the device holds accounts of the allowed account types (and
 * domains) that the app has not added, it opens the account picker; the picked account goes to
 * the login screen of its service, or, when the app already has it, becomes the current one.
 */
public class LoginSuggestFragment extends Fragment {

    static final int REQUEST_PICK_ACCOUNT = 3468;
    static final String PICKER_CLASS = "ru.pelraro.mailapp.MailRuAccountManagerPickerActivity";

    /**
     * What the suggestions may offer.
     */
    public interface LoginSuggestSettings extends Serializable {
        boolean isSmartLockEnabled();

        boolean isAccountManagerEnabled();

        List<String> getDomains();

        List<String> getAccountManagerTypes();
    }

    /**
     * The screen that shows the suggestions.
     */
    public interface SuggestHost {
        void switchToAccount(String accountName);

        String getFromSource();
    }

    /**
     * Tells the sign-in type the screen is for; suggestions are made only for a new account,
     * that is while it has none.
     */
    public interface SettingsProvider {
        String getLoginType();
    }

    private LoginSuggestSettings mSettings;
    private boolean mSuggested;

    public LoginSuggestSettings getSettings() {
        return mSettings;
    }

    public void setSettings(LoginSuggestSettings settings) {
        mSettings = settings;
        suggest();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSuggested = savedInstanceState != null && savedInstanceState.getBoolean("suggested");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("suggested", mSuggested);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mSettings == null) {
            mSettings = getSettings();
        }
        suggest();
    }

    private void suggest() {
        Activity activity = getActivity();
        if (mSuggested || activity == null || !isAdded() || mSettings == null || !mSettings.isAccountManagerEnabled()) {
            return;
        }
        if (activity instanceof SettingsProvider && !TextUtils.isEmpty(((SettingsProvider) activity).getLoginType())) {
            return;
        }
        List<String> types = findSuggestedTypes(AccountManager.get(activity).getAccounts());
        if (!types.isEmpty()) {
            mSuggested = true;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(activity.getPackageName(), PICKER_CLASS));
            intent.putExtra(AccountManagerPickerActivity.EXTRA_ACCOUNT_TYPES, types.toArray(new String[types.size()]));
            startActivityForResult(intent, REQUEST_PICK_ACCOUNT);
        }
    }

    /**
     * The allowed account types of which the device has an account in an allowed domain (any
     * domain when none is listed) that the app has not added yet.
     */
    List<String> findSuggestedTypes(Account[] deviceAccounts) {
        List<String> types = new ArrayList<>();
        List<String> allowedTypes = mSettings.getAccountManagerTypes();
        List<String> domains = mSettings.getDomains();
        if (allowedTypes == null) {
            return types;
        }
        for (Account account : deviceAccounts) {
            boolean domainAllowed = domains == null || domains.isEmpty() || domains.contains(Authenticator.getDomain(account.name));
            if (allowedTypes.contains(account.type) && domainAllowed && !types.contains(account.type)
                    && !isAppAccount(account.name)) {
                types.add(account.type);
            }
        }
        return types;
    }

    private boolean isAppAccount(String name) {
        return LoginScreenFragment.isLoginAccount(getActivity(), name, Authenticator.ACCOUNT_TYPE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_ACCOUNT || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        Activity activity = getActivity();
        if (TextUtils.isEmpty(name) || activity == null) {
            return;
        }
        if (isAppAccount(name) && activity instanceof SuggestHost) {
            ((SuggestHost) activity).switchToAccount(name);
            activity.finish();
        } else if (activity instanceof MessageHandler) {
            EmailServiceResources.MailServiceResources service = EmailServiceResources.MailServiceResources.fromAccount(name);
            activity.getIntent().putExtra("add_account_login", name);
            activity.getIntent().putExtra("mailru_accountType", Authenticator.getAccountType(name, null).toString());
            ((MessageHandler) activity).onMessageHandle(new Message(Message.Id.START_LOGIN_SCREEN, null, service));
        }
    }
}
