package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gmail.google.mail.app.R;

import ru.pelraro.auth.request.MailServerParameters;
import ru.pelraro.registration.ui.RegistrationMailRuFragment;

/**
 * The sign-in form of one mail service: login (completed with the service's domain) and
 * password, and for the MyCom and the own service the way to register a new mailbox. It also
 * starts a sign-in handed over from an OAuth page, and one with the mail server settings the
 * user gave.
 */
public class LoginScreenFragment extends BaseAuthFragment {

    private EditText mLogin;
    private EditText mPassword;
    private EmailServiceResources.MailServiceResources mService;

    /**
     * Whether the address is a Google mailbox.
     */
    public static boolean isGoogleAccount(String accountName) {
        String domain = Authenticator.getDomain(accountName);
        return "gmail.com".equals(domain) || "googlemail.com".equals(domain) || "google.com".equals(domain);
    }

    /**
     * Whether the device has an account of the name and type.
     */
    public static boolean isLoginAccount(Context context, String accountName, String accountType) {
        for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
            if (account.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        ImageView logo = new ImageView(context);
        mLogin = new EditText(context);
        mLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mLogin.setHint(R.string.email);
        mPassword = new EditText(context);
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPassword.setHint(R.string.password);
        Button signIn = new Button(context);
        signIn.setText(R.string.mailapp_registration_dialog_login);
        view.addView(logo);
        view.addView(mLogin);
        view.addView(mPassword);
        view.addView(signIn);
        mService = readService();
        if (mService.showLogo() && mService.getLogoResourceId() > 0) {
            logo.setImageResource(mService.getLogoResourceId());
        } else {
            logo.setVisibility(View.GONE);
        }
        String hint = getArguments() != null ? getArguments().getString("add_account_login") : null;
        if (!TextUtils.isEmpty(hint)) {
            mLogin.setText(hint);
        }
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        if (mService == EmailServiceResources.MailServiceResources.MYCOM || mService == EmailServiceResources.MailServiceResources.MAILRU) {
            // A new user registers a mailbox of the service: a MyCom one by phone (the login
            // screen's REGISTER_NEW_MYCOM_ACCOUNT start), one of the own service on its form.
            Button register = new Button(context);
            register.setText(R.string.registration_title);
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mService == EmailServiceResources.MailServiceResources.MYCOM) {
                        getActivity().getIntent().putExtra("REGISTER_NEW_MYCOM_ACCOUNT", true);
                        ((LoginActivity) getActivity()).loginMyCom();
                    } else {
                        ((LoginActivity) getActivity()).showFragment(new RegistrationMailRuFragment());
                    }
                }
            });
            view.addView(register);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        autoStartOAuth();
    }

    private EmailServiceResources.MailServiceResources readService() {
        Bundle args = getArguments();
        String service = args != null ? args.getString("EMAIL_SERVICE_TYPE") : null;
        if (service == null) {
            return EmailServiceResources.MailServiceResources.OTHER;
        }
        try {
            return EmailServiceResources.MailServiceResources.fromString(service, Authenticator.ACCOUNT_TYPE);
        } catch (IllegalArgumentException e) {
            return EmailServiceResources.MailServiceResources.OTHER;
        }
    }

    /**
     * The login as typed, with the service's domain added when it has none.
     */
    String getLogin() {
        String login = mLogin.getText().toString().trim();
        String domain = mService.getDefaultDomain();
        if (!login.contains("@") && !TextUtils.isEmpty(domain)) {
            login = login + domain;
        }
        return login;
    }

    void signIn() {
        String login = getLogin();
        Authenticator.Type type = Authenticator.getAccountType(login, null);
        if (type.isWebOAuth()) {
            // The provider signs the user in on its own page.
            startAuth(login, null, type);
            return;
        }
        String password = mPassword.getText().toString();
        if (!Authenticator.isValidCredentials(login, password)) {
            showWrongPasswordToast();
            return;
        }
        startAuth(login, password, type);
    }

    /**
     * Starts the sign-in an OAuth page handed over: login, credential, type and extras as in an
     * AUTHENTICATE bundle.
     */
    public void authenticateOAuth(Bundle bundle) {
        sendAuthRequest(bundle.getString("authAccount"), bundle.getString("password"),
                Authenticator.Type.valueOf(bundle.getString("mailru_accountType")), bundle.getBundle("extra_bundle"));
    }

    /**
     * Signs in with the mail server settings the user gave.
     */
    public void sendServerSettings(MailServerParameters params) {
        Bundle extra = new Bundle();
        Bundle settings = new Bundle();
        settings.putString("imap_host", params.getIncomingHost());
        settings.putString("imap_port", String.valueOf(params.getIncomingPort()));
        settings.putString("smtp_host", params.getOutgoingHost());
        settings.putString("smtp_port", String.valueOf(params.getOutgoingPort()));
        settings.putString("ssl", params.isSsl() ? "1" : "0");
        extra.putBundle(Authenticator.EXTRA_SERVER_SETTINGS, settings);
        sendAuthRequest(params.getLogin(), params.getPassword(), Authenticator.Type.DEFAULT, extra);
    }
}
