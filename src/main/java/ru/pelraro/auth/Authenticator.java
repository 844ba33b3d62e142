package ru.pelraro.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.regex.Pattern;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.request.BaseEmailCommand;
import ru.pelraro.auth.request.CookieNetworkCommand;
import ru.pelraro.auth.request.GoogleGetEmailCommand;
import ru.pelraro.auth.request.GoogleOAuthExchangeCommand;
import ru.pelraro.auth.request.LoginCommand;
import ru.pelraro.auth.request.OAuthAccessRefreshRequest;
import ru.pelraro.auth.request.OAuthLoginCode;
import ru.pelraro.auth.request.OutlookGetEmailRequest;
import ru.pelraro.auth.request.RequestCommand;
import ru.pelraro.auth.request.TokenResult;
import ru.pelraro.auth.request.YahooOAuthLoginRequest;
import ru.pelraro.auth.webview.AuthWebViewFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The account authenticator of the app's accounts (type gmail.google.mail.app): adding an
 * account or renewing its credentials opens the login screen; a missing auth token is got by
 * signing in again with the kept credential. It also gives the app its access to the account
 * manager: the {@link AccountManagerFacade} of the application, and direct reads and writes of
 * accounts, user data and tokens.
 */
@LogConfig(logLevel = Level.D, logTag = "Authenticator")
public class Authenticator extends AbstractAccountAuthenticator {

    private static final Log LOG = Log.getLog(Authenticator.class);

    public static final String ACCOUNT_TYPE = "gmail.google.mail.app";
    /**
     * Extras of an AUTHENTICATE request: the credential is the name of a Google account of the
     * device, or an authorization code from the provider's web sign-in.
     */
    public static final String EXTRA_GOOGLE_ACCOUNT = "google_account";
    public static final String EXTRA_OAUTH_CODE = "oauth_code";
    /**
     * Extra of a password sign-in: a bundle of mail server settings sent along.
     */
    public static final String EXTRA_SERVER_SETTINGS = "server_settings";
    /**
     * Result of a sign-in that needs a second step (a code sent to the user): the token that
     * continues it and a hint where the code went.
     */
    public static final String EXTRA_SECOND_STEP = "second_step";
    /**
     * Result of a sign-in of an outside account the auth service must first register: the
     * {@link DoregistrationParameter}.
     */
    public static final String EXTRA_DOREGISTRATION = "doregistration_parameter";
    public static final String EXTRA_SECOND_STEP_TOKEN = "second_step_token";
    public static final String EXTRA_SECOND_STEP_HINT = "second_step_hint";

    private static final String KEY_PASSWORD = "password";
    private static final String TOKEN_SESSION = "ru.pelraro";
    private static final String TOKEN_MPOP = "ru.pelraro.mpop.token";
    private static final String TOKEN_DIRECT_ACCESS = "ru.pelraro.oauth2.direct_access";
    private static final String KEY_TYPE = "mailru_accountType";
    private static final String USER_DATA_TYPE = "type";

    private static Authenticator sInstance;

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    public static synchronized Authenticator getInstance(Context context) {
        // One per application: a new application (as each test has) gets its own.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new Authenticator(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The application's account manager wrapper.
     */
    public static AccountManagerFacade getAccountManagerFacade(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof AccountManagerWrapperProvider
                && ((AccountManagerWrapperProvider) app).getAccountManagerWrapper() != null) {
            return ((AccountManagerWrapperProvider) app).getAccountManagerWrapper();
        }
        return new AccountManagerWrapper(app);
    }

    public static AccountManagerFacade getAccountManager(Context context) {
        return getAccountManagerFacade(context);
    }

    public static AccountManagerFacade getFacade(Context context) {
        return getAccountManagerFacade(context);
    }

    public static AccountManagerFacade create(Context context) {
        return getAccountManagerFacade(context);
    }

    /**
     * The domain of a login, lower case: "my.com" for "name@My.com"; empty without '@'.
     */
    public static String getDomain(String login) {
        if (login == null) {
            return "";
        }
        int at = login.lastIndexOf('@');
        return at < 0 ? "" : login.substring(at + 1).toLowerCase();
    }

    public static String extractDomain(String login) {
        return getDomain(login);
    }

    public static boolean isValidCredentials(String login, String password) {
        return !TextUtils.isEmpty(login) && Patterns.EMAIL.matcher(login).matches() && !TextUtils.isEmpty(password);
    }

    /**
     * The sign-in type of an address: Google, Outlook and Yahoo addresses sign in by OAuth; any
     * other one with the given type name, or DEFAULT when it is null.
     */
    public static Type getAccountType(String email, String defaultType) {
        EmailServiceResources.MailServiceResources service = EmailServiceResources.MailServiceResources.fromAccount(email);
        if (service == EmailServiceResources.MailServiceResources.GOOGLE || LoginScreenFragment.isGoogleAccount(email)) {
            return Type.OAUTH;
        } else if (service.isOutlookDomain()) {
            return Type.OUTLOOK_OAUTH;
        } else if (service.isYahooDomain()) {
            return Type.YAHOO_OAUTH;
        }
        return defaultType != null ? Type.valueOf(defaultType) : Type.getDefaultType();
    }

    /**
     * Refresh tokens handed to a sign-in that is running, by login (null for a login the auth
     * service names itself): the refresh requests of that sign-in read them.
     */
    private static final java.util.Map<String, String> sPendingRefreshTokens = new java.util.HashMap<>();

    static synchronized void setPendingRefreshToken(String login, String refreshToken) {
        sPendingRefreshTokens.put(login, refreshToken);
    }

    static synchronized void clearPendingRefreshToken(String login) {
        sPendingRefreshTokens.remove(login);
    }

    /**
     * The refresh token a refresh request of the login uses: the one handed to the running
     * sign-in, else the credential kept for the account (its password), else null.
     */
    public static String getRefreshToken(Context context, String login, OAuthParams params) {
        synchronized (Authenticator.class) {
            if (sPendingRefreshTokens.containsKey(login)) {
                return sPendingRefreshTokens.get(login);
            }
        }
        if (login == null) {
            return null;
        }
        Account account = new Account(login, ACCOUNT_TYPE);
        AccountManager manager = AccountManager.get(context);
        for (Account known : manager.getAccountsByType(ACCOUNT_TYPE)) {
            if (known.equals(account)) {
                return manager.getPassword(account);
            }
        }
        return null;
    }

    // ---- direct access to the account manager ----

    private AccountManager accountManager() {
        return AccountManager.get(mContext);
    }

    public Account[] getAccountsByType(String type) {
        return accountManager().getAccountsByType(type);
    }

    public String getUserData(Account account, String key) {
        return accountManager().getUserData(account, key);
    }

    public void setUserData(Account account, String key, String value) {
        accountManager().setUserData(account, key, value);
    }

    public void setPassword(Account account, String password) {
        accountManager().setPassword(account, password);
    }

    /**
     * The auth token of the type: the kept one, else, off the main thread, one got by signing in
     * again. Null when there is none.
     */
    public String getAuthToken(Account account, String authTokenType) {
        String token = accountManager().peekAuthToken(account, authTokenType);
        if (token != null || Looper.myLooper() == Looper.getMainLooper()) {
            return token;
        }
        try {
            return accountManager().blockingGetAuthToken(account, authTokenType, true);
        } catch (Exception e) {
            LOG.w("No token " + authTokenType + " for " + account.name, e);
            return null;
        }
    }

    /**
     * Keeps what a sign-in gave for the account: the session as its session tokens, the
     * credential to sign in again with as its password and the sign-in type.
     */
    public void storeSignIn(Account account, Bundle result) {
        AccountManager manager = accountManager();
        String session = result.getString(AccountManager.KEY_AUTHTOKEN);
        manager.setAuthToken(account, TOKEN_SESSION, session);
        manager.setAuthToken(account, TOKEN_MPOP, session);
        if (result.containsKey(KEY_PASSWORD)) {
            manager.setPassword(account, result.getString(KEY_PASSWORD));
        }
        if (result.getString(KEY_TYPE) != null) {
            manager.setUserData(account, USER_DATA_TYPE, result.getString(KEY_TYPE));
        }
    }

    // ---- the authenticator ----

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException("no account properties to edit");
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Bundle args = options != null ? options : new Bundle();
        Intent intent = LoginActivity.createLoginIntent(args.getString("EMAIL_SERVICE_TYPE"), mContext.getPackageName(), accountType);
        intent.putExtras(args);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return updateCredentials(response, account, null, options);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        AccountManager manager = accountManager();
        // A type scoped by a client ("client:kind") is served with the token of its kind.
        String kind = authTokenType.substring(authTokenType.lastIndexOf(':') + 1);
        String token = manager.peekAuthToken(account, kind);
        if (token == null && TOKEN_DIRECT_ACCESS.equals(kind)) {
            token = refreshDirectAccess(account);
        }
        if (token == null) {
            Bundle signIn = signInAgain(account);
            if (signIn != null && signIn.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                storeSignIn(account, signIn);
                token = manager.peekAuthToken(account, kind);
            }
        }
        if (token == null) {
            return updateCredentials(response, account, authTokenType, options);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    /**
     * The provider's own access token of an OAuth account (what IMAP signs in with), got at the
     * auth service's token endpoint for the kept refresh token and kept; null for other accounts.
     */
    private String refreshDirectAccess(Account account) {
        AccountManager manager = accountManager();
        String typeName = manager.getUserData(account, USER_DATA_TYPE);
        Type type = TextUtils.isEmpty(typeName) ? Type.getDefaultType() : Type.valueOf(typeName);
        OAuthParams params = type.isWebOAuth() ? AuthWebViewFragment.paramsOf(type) : null;
        String refreshToken = manager.getPassword(account);
        if (params == null || refreshToken == null) {
            return null;
        }
        Object tokens = BaseStrategy.okData(BaseStrategy.run(new OAuthAccessRefreshRequest(mContext, BaseStrategy.api(mContext), params, refreshToken), new Bundle()));
        String token = tokens instanceof TokenResult ? ((TokenResult) tokens).getAccessToken() : null;
        manager.setAuthToken(account, TOKEN_DIRECT_ACCESS, token);
        return token;
    }

    private Bundle signInAgain(Account account) {
        AccountManager manager = accountManager();
        String credential = manager.getPassword(account);
        if (credential == null) {
            return null;
        }
        String typeName = manager.getUserData(account, USER_DATA_TYPE);
        Type type = TextUtils.isEmpty(typeName) ? Type.getDefaultType() : Type.valueOf(typeName);
        try {
            return type.getMPopStrategy().authenticate(mContext, new AccountCredentials(account.name, credential), new Bundle());
        } catch (NetworkErrorException e) {
            LOG.w("Sign-in of " + account.name + " failed", e);
            return null;
        }
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Intent intent = LoginActivity.createLoginIntent(null, mContext.getPackageName(), account.type);
        intent.putExtra("add_account_login", account.name);
        String typeName = accountManager().getUserData(account, USER_DATA_TYPE);
        if (typeName != null) {
            intent.putExtra(KEY_TYPE, typeName);
        }
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    // ---- sign-in types ----

    /**
     * How an account signs in to the auth service.
     */
    public interface MPopStrategy {
        /**
         * Signs in and gives the result bundle: on success the account name and type, the
         * session as auth token, the credential to keep and the sign-in type; else an error code
         * and message, or the intent the user must go through first.
         *
         * @throws NetworkErrorException when the service could not be reached
         */
        Bundle authenticate(Context context, AccountCredentials credentials, Bundle extras) throws NetworkErrorException;
    }

    public enum Type {
        /** Login and password. */
        DEFAULT(new PasswordStrategy("Password")),
        /** Login and the token of a confirmed phone. */
        SMS(new PasswordStrategy("PhoneToken")),
        /** A Google account. */
        OAUTH(new GoogleStrategy()),
        OUTLOOK_OAUTH(new OutlookStrategy()),
        YAHOO_OAUTH(new YahooStrategy());

        private final MPopStrategy mStrategy;

        Type(MPopStrategy strategy) {
            mStrategy = strategy;
        }

        public MPopStrategy getMPopStrategy() {
            return mStrategy;
        }

        public static Type getDefaultType() {
            return DEFAULT;
        }

        /**
         * Whether a sign-in without credentials goes through the provider's web page.
         */
        public boolean isWebOAuth() {
            return this == OAUTH || this == OUTLOOK_OAUTH || this == YAHOO_OAUTH;
        }
    }

    /**
     * The account types of the app's accounts.
     */
    public enum ValidAccountTypes {
        MAIL_RU(ACCOUNT_TYPE),
        MY_COM(ACCOUNT_TYPE + ".mycom");

        private final String mValue;

        ValidAccountTypes(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * The constant of the value, or null.
         */
        public static ValidAccountTypes getEnumByValue(String value) {
            for (ValidAccountTypes type : values()) {
                if (type.mValue.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    public static final class Patterns {
        public static final Pattern EMAIL = android.util.Patterns.EMAIL_ADDRESS;

        private Patterns() {
        }
    }

    private abstract static class BaseStrategy implements MPopStrategy {

        static ApiSettings api(Context context) {
            return new CookieNetworkCommand.AuthApiFactory().createApiSettings(context);
        }

        /**
         * Runs a request with the task's progress observers and gives its status.
         */
        static CommandStatus<?> run(BaseCommand<?, ?> command, Bundle extras) {
            AuthorizeTask.executeWithListeners(new RequestCommand(command), extras);
            Object result = command.getResult();
            return result instanceof CommandStatus ? (CommandStatus<?>) result : null;
        }

        /**
         * The result bundle of the sign-in whose last command is given.
         */
        static Bundle toResult(Type type, BaseCommand<?, ?> last, String keptCredential) throws NetworkErrorException {
            Object status = last != null ? last.getResult() : null;
            // A session of no known login (the provider told none, nor did the service) makes no account.
            if (status instanceof CommandStatus.OK && ((CommandStatus.OK<?>) status).getData() instanceof LoginCommand.Result
                    && ((LoginCommand.Result) ((CommandStatus.OK<?>) status).getData()).getLogin() != null) {
                LoginCommand.Result session = (LoginCommand.Result) ((CommandStatus.OK<?>) status).getData();
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, session.getLogin());
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
                result.putString(AccountManager.KEY_AUTHTOKEN, session.getSession());
                result.putString(KEY_PASSWORD, keptCredential);
                result.putString(KEY_TYPE, type.toString());
                return result;
            }
            Bundle error = toError(status);
            if (error.containsKey(EXTRA_DOREGISTRATION)) {
                // the sign-in after the registration goes on with it (a code is spent by now)
                error.putString(KEY_PASSWORD, keptCredential);
            }
            return error;
        }

        static Bundle toError(Object status) throws NetworkErrorException {
            if (status instanceof CommandStatus.ERROR_CONNECTION_TIMEOUT) {
                throw new NetworkErrorException("the auth service cannot be reached");
            }
            Bundle result = new Bundle();
            if (status instanceof AuthCommandStatus.MAIL_SECOND_STEP_REQUIRED) {
                AuthCommandStatus.MAIL_SECOND_STEP_REQUIRED.SecondStepData data =
                        ((AuthCommandStatus.MAIL_SECOND_STEP_REQUIRED) status).getData();
                result.putBoolean(EXTRA_SECOND_STEP, true);
                result.putString(EXTRA_SECOND_STEP_TOKEN, data != null ? data.getFirst() : null);
                result.putString(EXTRA_SECOND_STEP_HINT, data != null ? data.getSecond() : null);
                return result;
            }
            if (status instanceof AuthCommandStatus.EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED) {
                result.putSerializable(EXTRA_DOREGISTRATION,
                        ((AuthCommandStatus.EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED) status).getData());
                return result;
            }
            if (status instanceof AuthCommandStatus.ERROR_INVALID_LOGIN || status instanceof CommandStatus.NO_AUTH) {
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
            } else {
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, status != null ? status.toString() : null);
            }
            return result;
        }

        static Object okData(CommandStatus<?> status) {
            return status instanceof CommandStatus.OK ? status.getData() : null;
        }
    }

    /**
     * Signs in with the login and one secret field (a password, or a phone token).
     */
    private static class PasswordStrategy extends BaseStrategy {
        private final String mField;

        PasswordStrategy(String field) {
            mField = field;
        }

        @Override
        public Bundle authenticate(Context context, AccountCredentials credentials, Bundle extras) throws NetworkErrorException {
            java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
            params.put(mField, credentials.getCredential());
            Bundle settings = extras.getBundle(EXTRA_SERVER_SETTINGS);
            if (settings != null) {
                for (String key : settings.keySet()) {
                    params.put(key, settings.getString(key));
                }
            }
            LoginCommand command = AuthorizeTask.loginWithParams(context, api(context), credentials.getLogin(), params, extras);
            Type type = "Password".equals(mField) ? Type.DEFAULT : Type.SMS;
            return toResult(type, command, credentials.getCredential());
        }
    }

    /**
     * A Google account: one of the device (its name is the credential), an authorization code of
     * the web sign-in, or, signing in again, the kept refresh token.
     */
    private static class GoogleStrategy extends BaseStrategy {
        @Override
        public Bundle authenticate(Context context, AccountCredentials credentials, Bundle extras) throws NetworkErrorException {
            OAuthParams params = OAuthParams.GOOGLE;
            if (extras.getBoolean(EXTRA_GOOGLE_ACCOUNT)) {
                try {
                    BaseCommand<?, ?> last = AuthorizeTask.loginWithGoogleAccount(context, api(context), credentials.getCredential(),
                            credentials.getLogin(), params, extras);
                    return toResult(Type.OAUTH, last, extras.getString("login_extra_refresh_token"));
                } catch (UserRecoverableAuthException e) {
                    Bundle result = new Bundle();
                    result.putParcelable(AccountManager.KEY_INTENT, e.getIntent());
                    return result;
                }
            }
            String refreshToken = credentials.getCredential();
            String login = credentials.getLogin();
            if (extras.getBoolean(EXTRA_OAUTH_CODE)) {
                GoogleOAuthExchangeCommand exchange = new GoogleOAuthExchangeCommand(context, credentials.getCredential(),
                        params.getClientId(), params.getClientSecret());
                Object tokens = okData(run(exchange, extras));
                if (!(tokens instanceof GoogleOAuthExchangeCommand.OAuthTokens)) {
                    return toError(exchange.getResult());
                }
                refreshToken = ((GoogleOAuthExchangeCommand.OAuthTokens) tokens).getRefreshToken();
                String accessToken = ((GoogleOAuthExchangeCommand.OAuthTokens) tokens).getAccessToken();
                extras.putString("login_extra_access_token", accessToken);
                if (login == null) {
                    GoogleGetEmailCommand email = new GoogleGetEmailCommand(context, accessToken);
                    Object data = okData(run(email, extras));
                    if (!(data instanceof BaseEmailCommand.EmailResult)) {
                        return toError(email.getResult());
                    }
                    login = ((BaseEmailCommand.EmailResult) data).getEmail();
                }
            }
            setPendingRefreshToken(login, refreshToken);
            try {
                BaseCommand<?, ?> last = AuthorizeTask.loginWithGoogleRefreshToken(context, api(context), login, params, extras);
                return toResult(Type.OAUTH, last, refreshToken);
            } finally {
                clearPendingRefreshToken(login);
            }
        }
    }

    /**
     * Signs in with an OAuth refresh token of the provider: the kept one, or one traded for the
     * authorization code of the web sign-in.
     */
    private abstract static class WebOAuthStrategy extends BaseStrategy {
        private final OAuthParams mParams;
        // The name: the Type constants are not made yet when their strategies are.
        private final String mType;

        WebOAuthStrategy(OAuthParams params, String type) {
            mParams = params;
            mType = type;
        }

        @Override
        public Bundle authenticate(Context context, AccountCredentials credentials, Bundle extras) throws NetworkErrorException {
            OAuthParams params = mParams;
            String refreshToken = credentials.getCredential();
            String login = credentials.getLogin();
            if (extras.getBoolean(EXTRA_OAUTH_CODE)) {
                BaseCommand<?, ?> exchange = createCodeExchange(context, params, credentials.getCredential());
                Object tokens = okData(run(exchange, extras));
                if (!(tokens instanceof TokenResult)) {
                    return toError(exchange.getResult());
                }
                refreshToken = ((TokenResult) tokens).getRefreshToken();
                extras.putString("login_extra_access_token", ((TokenResult) tokens).getAccessToken());
                if (login == null) {
                    login = findLogin(context, ((TokenResult) tokens).getAccessToken(), extras);
                }
            }
            setPendingRefreshToken(login, refreshToken);
            try {
                BaseCommand<?, ?> last = signIn(context, login, params, extras);
                return toResult(Type.valueOf(mType), last, refreshToken);
            } finally {
                clearPendingRefreshToken(login);
            }
        }

        abstract BaseCommand<?, ?> createCodeExchange(Context context, OAuthParams params, String code);

        /**
         * The address the access token belongs to, or null when the provider does not tell it
         * (the auth service then names the account).
         */
        abstract String findLogin(Context context, String accessToken, Bundle extras);

        abstract BaseCommand<?, ?> signIn(Context context, String login, OAuthParams params, Bundle extras);
    }

    private static class OutlookStrategy extends WebOAuthStrategy {
        OutlookStrategy() {
            super(OAuthParams.OUTLOOK, "OUTLOOK_OAUTH");
        }

        @Override
        BaseCommand<?, ?> createCodeExchange(Context context, OAuthParams params, String code) {
            return new OAuthLoginCode(context, api(context), params, code);
        }

        @Override
        String findLogin(Context context, String accessToken, Bundle extras) {
            OutlookGetEmailRequest request = new OutlookGetEmailRequest(context, accessToken);
            Object data = okData(run(request, extras));
            return data instanceof BaseEmailCommand.EmailResult ? ((BaseEmailCommand.EmailResult) data).getEmail() : null;
        }

        @Override
        BaseCommand<?, ?> signIn(Context context, String login, OAuthParams params, Bundle extras) {
            return AuthorizeTask.loginWithOAuthRefreshToken(context, api(context), login, params, extras);
        }
    }

    private static class YahooStrategy extends WebOAuthStrategy {
        YahooStrategy() {
            super(OAuthParams.YAHOO, "YAHOO_OAUTH");
        }

        @Override
        BaseCommand<?, ?> createCodeExchange(Context context, OAuthParams params, String code) {
            return new YahooOAuthLoginRequest(context, api(context), code, params);
        }

        @Override
        String findLogin(Context context, String accessToken, Bundle extras) {
            return null;
        }

        @Override
        BaseCommand<?, ?> signIn(Context context, String login, OAuthParams params, Bundle extras) {
            return AuthorizeTask.loginWithAgentRefreshToken(context, api(context), login, params, extras);
        }
    }
}
