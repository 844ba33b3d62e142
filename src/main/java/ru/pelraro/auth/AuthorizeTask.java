/*
 * Runs account authentication off the main thread and holds the static helpers that the sign-in
 * strategies use to send login requests. doInBackground stores the task's observer list in the
 * extras Bundle, then hands the credentials to the type's strategy. The helpers read that list
 * back with getProgressListeners and attach it to every command they run, so progress from each
 * request reaches the task's observers. Each refresh-token helper first runs a refresh request and
 * builds the matching login command only when that request returns CommandStatus.OK. The Google
 * helper first trades a Play Services token for an access token and a refresh token.
 */
package ru.pelraro.auth;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.request.AccessTokenLoginCommand;
import ru.pelraro.auth.request.AgentLoginCommand;
import ru.pelraro.auth.request.AgentRefreshRequest;
import ru.pelraro.auth.request.GoogleLoginCommand;
import ru.pelraro.auth.request.GoogleRefreshRequest;
import ru.pelraro.auth.request.GoogleScope;
import ru.pelraro.auth.request.GoogleTokenExchangeRequest;
import ru.pelraro.auth.request.LoginCommand;
import ru.pelraro.auth.request.OAuthLoginCommand;
import ru.pelraro.auth.request.OAuthRefreshRequest;
import ru.pelraro.auth.request.ParamsLoginCommand;
import ru.pelraro.auth.request.ProgressStep;
import ru.pelraro.auth.request.RefreshRequest;
import ru.pelraro.auth.request.RequestCommand;
import ru.pelraro.auth.request.ServerRequest;
import ru.pelraro.auth.util.UserAgentProvider;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AuthorizeTask")
class AuthorizeTask extends ObservableAuthTask {

    private static final Log LOG = Log.getLog(AuthorizeTask.class);

    /**
     * The Bundle is changed in place: doInBackground adds the observer list, so the caller's
     * Bundle carries it afterwards.
     */
    private final Context context;
    private final String accountName;
    private final Bundle extras;
    private final Authenticator.Type authType;
    private final String credential;

    AuthorizeTask(Context context, ResultCallback2 callback, Authenticator.Type authType, String login, Bundle extras, String credential) {
        super(callback);
        this.context = context;
        this.authType = authType;
        this.accountName = login;
        this.extras = extras;
        this.credential = credential;
    }

    @Override
    protected Bundle doInBackground(String... params) {
        Bundle result;
        try {
            // Has to run before authenticate, because the strategy's commands find their observers
            // through this key in extras. Without it they would run with an empty observer list.
            extras.putSerializable("extra_progress_listeners", getObserverList());
            result = authType.getMPopStrategy().authenticate(context, new AccountCredentials(accountName, credential), extras);
        } catch (NetworkErrorException e) {
            e.printStackTrace();
            result = buildErrorBundle(e);
        }
        return result;
    }

    @NonNull
    private Bundle buildErrorBundle(NetworkErrorException e) {
        Bundle result = new Bundle();
        // Fixed error code with the exception's message. On success, whatever Bundle the strategy
        // returned is passed on unchanged.
        result.putInt("errorCode", 23);
        result.putString("errorMessage", e.getMessage());
        return result;
    }

    /**
     * Runs the command at once, with the observers found in extras, and returns it after
     * execute(), so the caller reads the outcome from the command itself.
     */
    static LoginCommand loginWithAccessToken(Context context, ApiSettings apiSettings, String login, String accessToken, Bundle extras) {
        String userAgent = UserAgentProvider.getUserAgent(context);
        AccessTokenLoginCommand command = new AccessTokenLoginCommand(context, apiSettings, login, accessToken, userAgent);
        executeWithListeners(command, extras);
        return command;
    }


    static LoginCommand loginWithParams(Context context, ApiSettings apiSettings, String login, Map<String, String> params, Bundle extras) {
        ParamsLoginCommand command = new ParamsLoginCommand(context, login, params, apiSettings);
        executeWithListeners(command, extras);
        return command;
    }

    /**
     * Returns null when the token exchange is not OK or when a Google, IO or security exception is
     * caught and logged. UserRecoverableAuthException is rethrown so the caller can start the
     * user's consent flow.
     */
    static BaseCommand<?, ?> loginWithGoogleAccount(Context context, ApiSettings apiSettings, String accountName, String existingLogin, OAuthParams params, Bundle extras) throws UserRecoverableAuthException {
        String scope = params.getScope();
        String clientId = params.getClientId();
        try {
            // With no known login, a new Google token is exchanged first. With an existing login,
            // the exchange is skipped and the stored refresh token is used directly.
            if (TextUtils.isEmpty(existingLogin)) {
                String token = GoogleAuthUtil.getToken(context, accountName, GoogleScope.build(scope));
                CommandStatus<?> cloudStatus = executeWithListeners(new GoogleTokenExchangeRequest(context, token, scope, clientId), extras);
                if (cloudStatus instanceof CommandStatus.OK) {
                    GoogleTokenExchangeRequest.Result data = (GoogleTokenExchangeRequest.Result) cloudStatus.getData();
                    String email = data.getEmail();
                    String accessToken = data.getAccessToken();
                    // Only this method's local variable is replaced. A caller that passed null
                    // never sees the tokens, but the refresh and login commands below do.
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    extras.putString("login_extra_access_token", accessToken);
                    // The account keeps the refresh token of the exchange (GoogleStrategy reads it).
                    extras.putString("login_extra_refresh_token", data.getRefreshToken());
                    // The Play Services token was only needed for the exchange, so it is dropped
                    // from Google's cache once the server has returned its own tokens.
                    GoogleAuthUtil.invalidateToken(context, token);
                    // The refresh request of the sign-in reads it too.
                    Authenticator.setPendingRefreshToken(email, data.getRefreshToken());
                    // finally clears the pending token even if the refresh or login throws, so it
                    // never outlives this sign-in attempt.
                    try {
                        return loginWithGoogleRefreshToken(context, apiSettings, email, params, extras);
                    } finally {
                        Authenticator.clearPendingRefreshToken(email);
                    }
                }
            } else {
                return loginWithGoogleRefreshToken(context, apiSettings, existingLogin, params, extras);
            }
        } catch (UserRecoverableAuthException e) {
            throw e;
        } catch (GoogleAuthException e) {
            LOG.e("GoogleAuthException", e);
        } catch (IOException e) {
            LOG.e("IOException in Google OAuth", e);
        } catch (SecurityException e) {
            LOG.e("SecurityException in Google OAuth", e);
        }
        return null;
    }

    /**
     * Returns the refresh request when it is not OK, and otherwise the GoogleLoginCommand,
     * whatever that command's own outcome. Callers tell which step failed by the returned type.
     */
    public static BaseCommand<?, ?> loginWithGoogleRefreshToken(Context context, ApiSettings api, String accountName, OAuthParams params, Bundle extras) {
        LOG.d("google refresh: " + accountName);
        GoogleRefreshRequest refreshRequest = new GoogleRefreshRequest(context, api, accountName, params);
        BaseCommand<?, ?> result = refreshRequest;
        CommandStatus<?> cloudStatus = executeWithListeners(refreshRequest, extras);
        if (cloudStatus instanceof CommandStatus.OK) {
            RefreshRequest.Result data = (RefreshRequest.Result) cloudStatus.getData();
            // Only the Google sign-in path puts an access token in extras. On a plain refresh, the
            // login command gets null here.
            String accessToken = extras != null ? extras.getString("login_extra_access_token") : null;
            GoogleLoginCommand googleRequest = new GoogleLoginCommand(context, api, data.getToken(), accountName, accessToken);
            result = googleRequest;
            executeWithListeners(googleRequest, extras);
        }
        return result;
    }

    /**
     * Same two steps as the Google variant, but OAuthLoginCommand receives only the refreshed
     * token and never reads an access token from extras.
     */
    public static BaseCommand<?, ?> loginWithOAuthRefreshToken(Context context, ApiSettings api, String accountName, OAuthParams params, Bundle extras) {
        OAuthRefreshRequest refreshRequest = new OAuthRefreshRequest(context, api, accountName, params);
        BaseCommand<?, ?> command = refreshRequest;
        CommandStatus<?> cloudStatus = executeWithListeners(refreshRequest, extras);
        if (cloudStatus instanceof CommandStatus.OK) {
            RefreshRequest.Result data = (RefreshRequest.Result) cloudStatus.getData();
            OAuthLoginCommand loginRequest = new OAuthLoginCommand(context, api, data.getToken(), accountName);
            executeWithListeners(loginRequest, extras);
            command = loginRequest;
        }
        return command;
    }

    public static BaseCommand<?, ?> loginWithAgentRefreshToken(Context context, ApiSettings api, String accountName, OAuthParams params, Bundle extras) {
        AgentRefreshRequest refreshRequest = new AgentRefreshRequest(context, api, accountName, params);
        BaseCommand<?, ?> result = refreshRequest;
        CommandStatus<?> cloudStatus = executeWithListeners(refreshRequest, extras);
        if (cloudStatus instanceof CommandStatus.OK) {
            RefreshRequest.Result data = (RefreshRequest.Result) cloudStatus.getData();
            String accessToken = extras != null ? extras.getString("login_extra_access_token") : null;
            AgentLoginCommand sendAgentRequest = new AgentLoginCommand(context, api, data.getToken(), accountName, accessToken);
            result = sendAgentRequest;
            executeWithListeners(sendAgentRequest, extras);
        }
        return result;
    }

    /**
     * Overload for an existing RequestCommand: attaches the observers, executes it, and returns
     * nothing; the caller keeps the command to read its result.
     */
    static void executeWithListeners(RequestCommand command, Bundle extras) {
        List<ProgressObserver<ProgressStep>> listeners = getProgressListeners(extras);
        command.addObservers(listeners);
        command.execute();
    }

    /**
     * Wraps a ServerRequest in a RequestCommand so it runs with the same observers. The status
     * returned comes from the wrapped request, not from the wrapper.
     */
    public static CommandStatus<?> executeWithListeners(ServerRequest<?, ?> command, Bundle extras) {
        RequestCommand sender = new RequestCommand(command);
        List<ProgressObserver<ProgressStep>> listeners = getProgressListeners(extras);
        sender.addObservers(listeners);
        sender.execute();
        return command.getResult();
    }

    /**
     * Missing extras or a missing key give a new empty list, so callers never get null. The stored
     * value is cast without checking what the list holds.
     */
    static List<ProgressObserver<ProgressStep>> getProgressListeners(Bundle extras) {
        Serializable serializable = extras != null ? extras.getSerializable("extra_progress_listeners") : null;
        if (serializable == null) {
            return new ArrayList<>();
        }
        return (List<ProgressObserver<ProgressStep>>) serializable;
    }

}
