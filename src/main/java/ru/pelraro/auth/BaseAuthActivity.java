package ru.pelraro.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import gmail.google.mail.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.webview.AuthWebViewFragment;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Base of the sign-in and registration screens. It runs a sign-in the fragments ask for (an
 * AUTHENTICATE message) as an {@link AuthorizeTask}, tells the fragments of its progress and
 * outcome through messages, hands a succeeded sign-in to the {@link AuthDelegate} (which adds
 * the account) and answers the AccountManager request that opened the screen, if any.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseAuthActivity")
public abstract class BaseAuthActivity extends AppCompatActivity implements MessageHandler, ResultCallback2 {

    private static final Log LOG = Log.getLog(BaseAuthActivity.class);

    private static final int REQUEST_RECOVER_AUTH = 3467;
    private static final String KEY_TYPE = "mailru_accountType";
    static final String WEB_VIEW_TAG = "auth_web_view";

    private AccountAuthenticatorResponse mResponse;
    private Bundle mResultBundle;
    private AuthDelegate mDelegate;
    private AuthorizeTask mTask;
    private Bundle mPendingAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mResponse != null) {
            mResponse.onRequestContinued();
        }
        mDelegate = createDelegate();
    }

    protected abstract AuthDelegate createDelegate();

    public AuthDelegate getAuthDelegate() {
        return mDelegate;
    }

    /**
     * Makes the toolbar of the layout the action bar, with an up arrow that goes back.
     */
    protected void initActionBar() {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar instanceof Toolbar) {
            setSupportActionBar((Toolbar) toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onToolbarBackClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onToolbarBackClicked() {
        onBackPressed();
    }

    /**
     * The part of the screen that handles the back key itself, or null.
     */
    protected BackPressedCallback findBackPressedCallback() {
        return null;
    }

    @Override
    public void onBackPressed() {
        BackPressedCallback callback = findBackPressedCallback();
        if (callback == null || !callback.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Makes the account the current one of the app.
     */
    public void switchToAccount(String accountName) {
        CommonDataManager dataManager = ((MailApplication) getApplicationContext()).getDataManager();
        MailboxProfile profile = dataManager.getAccount(accountName);
        if (profile != null) {
            dataManager.setAccount(profile);
        } else {
            android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(MailApplication.PREF_KEY_CURRENT_ACCOUNT, accountName).apply();
        }
    }

    @Override
    public void onMessageHandle(Message message) {
        if (message.getId() == Message.Id.AUTHENTICATE) {
            Bundle bundle = message.getBundle();
            startAuthenticate(bundle.getString(AccountManager.KEY_ACCOUNT_NAME), bundle.getString("password"),
                    Authenticator.Type.valueOf(bundle.getString(KEY_TYPE)), bundle.getBundle("extra_bundle"));
        }
    }

    /**
     * Signs in; an OAuth type without a credential first goes through the provider's web page.
     */
    public void startAuthenticate(String login, String password, Authenticator.Type type) {
        startAuthenticate(login, password, type, null);
    }

    protected void startAuthenticate(String login, String password, Authenticator.Type type, Bundle extras) {
        if (password == null && type.isWebOAuth()) {
            if (login != null) {
                getIntent().putExtra("add_account_login", login);
            }
            startWebView(type.toString());
            return;
        }
        if (mTask != null) {
            mTask.cancel(true);
        }
        Bundle taskExtras = extras != null ? new Bundle(extras) : new Bundle();
        mPendingAuth = new Bundle();
        mPendingAuth.putString(AccountManager.KEY_ACCOUNT_NAME, login);
        mPendingAuth.putString("password", password);
        mPendingAuth.putString(KEY_TYPE, type.toString());
        mPendingAuth.putBundle("extra_bundle", extras);
        mTask = new AuthorizeTask(getApplicationContext(), this, type, login, taskExtras, password);
        onMessageHandle(new Message(Message.Id.AUTH_STARTED, null, mTask));
        mTask.execute();
    }

    /**
     * Shows the provider's sign-in page of the OAuth type over the screen.
     */
    protected void startWebView(String accountType) {
        Fragment fragment = createWebViewFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TYPE, accountType);
        args.putString("add_account_login", getIntent().getStringExtra("add_account_login"));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, WEB_VIEW_TAG)
                .addToBackStack(WEB_VIEW_TAG)
                .commitAllowingStateLoss();
    }

    protected Fragment createWebViewFragment() {
        return new AuthWebViewFragment();
    }

    /**
     * The outcome of the sign-in task.
     */
    @Override
    public void onResult(Bundle result) {
        mTask = null;
        if (result.getString(AccountManager.KEY_AUTHTOKEN) != null) {
            onMessageHandle(new Message(Message.Id.AUTH_SUCCEEDED, result));
            onAuthSucceeded(result);
        } else if (result.getParcelable(AccountManager.KEY_INTENT) != null) {
            // The user must first allow the access; the sign-in is repeated afterwards.
            startActivityForResult((Intent) result.getParcelable(AccountManager.KEY_INTENT), REQUEST_RECOVER_AUTH);
        } else if (result.getBoolean(Authenticator.EXTRA_SECOND_STEP)) {
            // The second step completes the same sign-in: it needs its login, credential and type.
            if (mPendingAuth != null) {
                Bundle args = new Bundle(mPendingAuth);
                args.putAll(result);
                result = args;
            }
            onMessageHandle(new Message(Message.Id.START_SECOND_STEP, result));
        } else if (result.getSerializable(Authenticator.EXTRA_DOREGISTRATION) != null) {
            // The outside account is registered with the service first, then signed in again.
            Bundle args = mPendingAuth != null ? new Bundle(mPendingAuth) : new Bundle();
            args.putAll(result);
            onMessageHandle(new Message(Message.Id.START_DO_REGISTRATION, args));
        } else if (result.getInt(AccountManager.KEY_ERROR_CODE) == AccountManager.ERROR_CODE_BAD_AUTHENTICATION) {
            onMessageHandle(new Message(Message.Id.AUTH_FAILED, result));
        } else {
            LOG.w("sign-in failed: " + result.getString(AccountManager.KEY_ERROR_MESSAGE));
            onMessageHandle(new Message(Message.Id.AUTH_ERROR, result, null));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECOVER_AUTH) {
            if (resultCode == Activity.RESULT_OK && mPendingAuth != null) {
                startAuthenticate(mPendingAuth.getString(AccountManager.KEY_ACCOUNT_NAME), mPendingAuth.getString("password"),
                        Authenticator.Type.valueOf(mPendingAuth.getString(KEY_TYPE)), mPendingAuth.getBundle("extra_bundle"));
            } else {
                onMessageHandle(new Message(Message.Id.AUTH_CANCELLED, null));
            }
        }
    }

    /**
     * A sign-in or registration succeeded: the delegate adds the account.
     */
    @SuppressWarnings("unchecked")
    protected void onAuthSucceeded(Bundle result) {
        mResultBundle = new Bundle();
        mResultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, result.getString(AccountManager.KEY_ACCOUNT_NAME));
        mResultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
        mDelegate.onAuthSucceeded(this, result);
    }

    /**
     * The account is added: the screen ends with it as its result.
     */
    public void onAccountAdded() {
        Intent data = new Intent();
        if (mResultBundle != null) {
            data.putExtras(mResultBundle);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void finish() {
        if (mResponse != null) {
            if (mResultBundle != null) {
                mResponse.onResult(mResultBundle);
            } else {
                mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mResponse = null;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (mTask != null && isFinishing()) {
            mTask.cancel(true);
            mTask = null;
        }
        super.onDestroy();
    }
}
