/*
 * A text preference for a per-account subscript whose value is read from the default shared
 * preferences under its key, falling back to a subscript built from the account. buildSubscript
 * picks an SMS-specific template filled with the account's names and login when the account's
 * stored type is SMS, and the generic default otherwise. The summary shows the text or a not-set
 * string, its colour is dimmed when the text is empty, and setText forces a redraw so both follow
 * a change.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmail.google.mail.app.R;

import ru.pelraro.auth.Authenticator;

public class LoginPreference extends EditTextPreference {

    private String accountName;

    /**
     * Found in onCreateView and used in onBindView, which the preference framework calls after it.
     */
    private TextView summaryView;

    public LoginPreference(Context context, String accountName) {
        super(context);
        this.accountName = accountName;
        setLayoutResource(R.layout.subscript_preference);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        updateSummaryColor();
    }

    private void updateSummaryColor() {
        // Empty text, including a stored empty string, is drawn in the disabled colour.
        if (TextUtils.isEmpty(getText())) {
            summaryView.setTextColor(getContext().getResources().getColor(R.color.text_primary_inverse_disabled));
        } else {
            summaryView.setTextColor(getContext().getResources().getColor(R.color.text_primary_inverse));
        }
    }

    @Override
    public CharSequence getSummary() {
        return TextUtils.isEmpty(getText()) ? getContext().getResources().getString(R.string.not_set) : getText();
    }

    @Override
    public String getText() {
        // The fallback is rebuilt from the account on every read, so an unset key shows the
        // subscript for the account's current type and names.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), buildSubscript(getContext(), accountName));
    }

    public static String getDefaultSubscript(Context context) {
        return context.getResources().getString(R.string.default_subscript, context.getString(R.string.default_subscript_app_name));
    }

    public static String buildSubscript(Context context, String login) {
        Account account = new Account(login, "gmail.google.mail.app");
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        String type = accountManager.getUserData(account, "type");
        // Enum valueOf throws IllegalArgumentException for a non-empty type that matches no
        // constant; an absent or empty type counts as non-SMS.
        boolean smsAccount = !TextUtils.isEmpty(type) && Authenticator.Type.SMS == Authenticator.Type.valueOf(type);
        return smsAccount ? context
                .getString(R.string.sms_auth_default_subscript, getFirstName(context, login), getLastName(context, login), login, context.getString(R.string.default_subscript_app_name), context.getString(R.string.main_domain)) : getDefaultSubscript(context);
    }

    private static String getLastName(Context context, String accountName) {
        Account account = new Account(accountName, "gmail.google.mail.app");
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        return accountManager.getUserData(account, "account_key_last_name");
    }

    private static String getFirstName(Context context, String accountName) {
        Account account = new Account(accountName, "gmail.google.mail.app");
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        return accountManager.getUserData(account, "account_key_first_name");
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // notifyChanged makes the framework rebind the view, so the summary text and its colour
        // refresh.
        notifyChanged();
    }

    public static String getSubscriptKey(String accountName) {
        // Appends the account name to a fixed prefix, giving one key per account.
        return "subscript-prefix-" + accountName;
    }
}
