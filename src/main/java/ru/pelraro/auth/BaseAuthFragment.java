/*
 * Base class for sign-in screens. It sends credentials to its host Activity as AUTHENTICATE
 * messages and reacts to the auth results the host sends back. The host must implement
 * MessageHandler: onAttach keeps it as the listener, and sendAuthRequest needs that listener to
 * still be set. Incoming messages go through an inner MessageAdapter to protected hooks, which
 * subclasses override. The hooks show or hide one shared progress dialog, show toasts, and log
 * error events while the fragment is added.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.auth.request.ProgressStep;
import ru.pelraro.mailapp.R;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.registration.ui.CustomProgress;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BaseAuthFragment")
public abstract class BaseAuthFragment extends Fragment implements MessageHandler {

    private static final Log LOG = Log.getLog(LoginScreenFragment.class);
    private CustomProgress progressDialog;
    private MessageHandler listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host Context does not implement
        // MessageHandler. The reference is cleared in onDetach.
        listener = (MessageHandler) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public MessageHandler getListener() {
        return listener;
    }

    protected void loginWithIntentType(String intentType) {
        // Reads the login from the Activity's intent. intentType must be an exact
        // Authenticator.Type name, or valueOf throws.
        String login = getActivity().getIntent().getStringExtra("add_account_login");
        startAuth(login, null, Authenticator.Type.valueOf(intentType));
    }

    /**
     * Send auth request to {@link #getListener()} without extra
     *
     * @param login    login
     * @param password password
     * @param account  account type
     */
    public void startAuth(String login, String password, Authenticator.Type account) {
        sendAuthRequest(login, password, account, null);
    }

    /**
     * Send auth request to {@link #getListener()}
     *
     * @param login    login
     * @param password password
     * @param account  account type
     * @param extra    extra params
     */
    protected void sendAuthRequest(String login, String password, Authenticator.Type account, Bundle extra) {
        // Bundle keys read by the AUTHENTICATE handler: the login, the password (null for OAuth
        // starts), the type name from toString(), and the caller's extra Bundle, which may be
        // null.
        Bundle bundle = new Bundle();
        bundle.putString("authAccount", login);
        bundle.putString("password", password);
        bundle.putString("mailru_accountType", account.toString());
        bundle.putBundle("extra_bundle", extra);
        // Needs the fragment to be attached; after onDetach the listener is null and this call
        // throws.
        getListener().onMessageHandle(new Message(Message.Id.AUTHENTICATE, bundle));

    }

    protected boolean isOAuthType(String type) {
        // YAHOO_OAUTH is not in this check, so autoStartOAuth starts a login without the form only
        // for the Google and Outlook types.
        return Authenticator.Type.OAUTH.toString().equals(type) || Authenticator.Type.OUTLOOK_OAUTH.toString().equals(type);
    }

    protected void autoStartOAuth() {
        String accountType = getActivity().getIntent().getStringExtra("mailru_accountType");
        if (isOAuthType(accountType)) {
            loginWithIntentType(accountType);
        }
    }

    /**
     * Force focus to {@code view} and show keyboard
     *
     * @param view view to focus
     */
    protected void focusAndShowKeyboard(View view) {
        view.requestFocus();
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onStop() {
        // Dismissing before super.onStop keeps the dialog from staying on screen while the
        // fragment is stopped.
        hideProgress();
        super.onStop();
    }

    @Override
    public void onMessageHandle(Message message) {
        // Each message is routed by its own dispatch to a new FragmentMessageListener. Message
        // kinds that listener does not override fall through to MessageAdapter's empty methods.
        message.dispatch(new FragmentMessageListener());
    }

    @Analytics
    protected void onAuthError2(String errorDescription) {
        LOG.d("onAuthError()");
        hideProgress();
        // A null description shows the default error text. The analytics value is still
        // String.valueOf(null), the text "null".
        if (errorDescription != null) {
            showToast(errorDescription);
        } else {
            showToast(getResources().getString(R.string.mailapp_error_default));
        }
        // When the fragment is not added, the NullContextWrapper only marks that state: the check
        // below skips the analytics event.
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        // Event name is the prefix plus "_Error", which gives "Login_Error" with the default
        // getAnalyticsPrefix. Subclasses change it by overriding the prefix.
        String loginEventName = new StringBuffer().append(getAnalyticsPrefix()).append("_Error").toString();
        Map<String, String> error = new LinkedHashMap<>();
        error.put("Error", String.valueOf(errorDescription));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent(loginEventName, error);
        }
    }

    @Analytics
    protected void onAuthFailed2() {
        LOG.d("onAuthFailed()");
        hideProgress();
        showWrongPasswordToast();
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> error = new LinkedHashMap<>();
        error.put("Error", String.valueOf("invalid_login_or_password"));
        if (!(context instanceof NullContextWrapper)) {
            // Unlike onAuthError2, this event name is fixed and does not use getAnalyticsPrefix.
            AnalyticsHolder.getLogger(context).logEvent("Login_Error", error);
        }
    }

    protected void onAuthSucceeded3(Bundle result) {
        LOG.d("onAuthSucceeded()");
    }

    protected void onAuthStarted2(ProgressObservable<ProgressStep> task) {
        LOG.d("onAuthStarted()");
        showProgress(task);
    }

    protected void onAuthCancelled2() {
        LOG.d("onAuthCancelled()");
        hideProgress();
    }

    protected String getAnalyticsPrefix() {
        return "Login";
    }

    protected void showProgress(ProgressObservable<ProgressStep> task) {
        // The dialog is created once and reused by later calls. Cancelling it (back key or touch
        // outside) calls onCancelRequested.
        if (progressDialog == null) {
            progressDialog = new CustomProgress(getActivity());
            progressDialog.getTextView().setText(R.string.mailapp_registration_dialog_login);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LOG.d("Auth cancelled");
                    onCancelRequested();
                }
            });
        }
        // Each call with a task adds another observer to that task, so calling twice with one task
        // feeds the dialog twice.
        if (task != null) {
            task.addObserver(new CustomProgress.Listener(progressDialog));
        }
        progressDialog.show();
    }

    // Called when the user cancels the progress dialog; subclasses may override
    protected void onCancelRequested() {

    }

    public void hideProgress() {
        // Safe to call before any progress was shown, and again when the dialog is already
        // dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showWrongPasswordToast() {
        showToast(getResources().getString(R.string.mailapp_wrong_name_password));
    }

    protected void showToast(String message) {
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Lets a caller take over a sign-in attempt; returning true means it was handled.
     * NoOpInterceptor always returns false.
     */
    public interface Interceptor {

        boolean intercept(Context context, String login, String password, Authenticator.Type type, String serviceProvider);

    }

    public static class NoOpInterceptor implements BaseAuthFragment.Interceptor {
        @Override
        public boolean intercept(Context context, String login, String password, Authenticator.Type type, String serviceProvider) {
            return false;
        }
    }

    /**
     * Bridges Message callbacks to the fragment's protected hooks. The message's extra must be a
     * ProgressObservable for auth-started and a String for auth-error, or the casts throw
     * ClassCastException.
     */
    private class FragmentMessageListener extends MessageAdapter {

        @Override
        public void onAuthSucceeded(Message message) {
            onAuthSucceeded3(message.getBundle());
        }

        @Override
        public void onAuthStarted(Message message) {
            // The raw ProgressObservable cast passes a null extra through; showProgress then shows
            // the dialog without an observer.
            onAuthStarted2((ProgressObservable) message.getExtra());
        }

        @Override
        public void onAuthCancelled(Message message) {
            onAuthCancelled2();
        }

        @Override
        public void onAuthError(Message message) {
            String error = (String) message.getExtra();
            onAuthError2(error);
        }

        @Override
        public void onAuthFailed(Message message) {
            onAuthFailed2();
        }

    }

}
