/*
 * Runs the last step of registration confirmation and owns one progress dialog that fragments
 * drive through showProgress, updateProgress and dismissProgress. When a confirmation fragment
 * reports a registered account, onAccountRegistered sets the registration flag in the default
 * shared preferences, packs the credentials into a Bundle and passes it to onAuthSucceeded. That
 * method shows an indeterminate sign-in progress before the base auth flow runs. onAccountAdded or
 * onStop later dismisses the dialog, and a registration success event is logged to analytics after
 * onAuthSucceeded returns.
 */
package ru.pelraro.registration.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.registration.Statistic;
import ru.pelraro.resources.R;
import ru.pelraro.widget.FileSendingProgressDialog;

public abstract class BaseRegistrationConfirmActivity extends BaseAuthActivity implements ConfirmationActivityInterface, ProgressActivityInterface {
    private FileSendingProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created here, so every show, update and dismiss call relies on onCreate
        // having run; the empty string is only the initial message, and each showProgress replaces
        // it.
        mProgressDialog = new FileSendingProgressDialog(this, getString(R.string.action_bar_progress_title), "");
    }

    @Override
    protected void onStop() {
        // Dismissing before the activity stops keeps the dialog from staying up over a window that
        // is leaving the screen.
        dismissProgress();
        super.onStop();
    }

    @Override
    public void showProgress(String message) {
        // Indeterminate and non-cancelable, so the user cannot back out while the work runs; the
        // title is not reset, so it keeps whatever was last set.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void showProgress(String progressTitle, String progressMessage, String cancelText, DialogInterface.OnClickListener cancelListener) {
        mProgressDialog.setTitle(progressTitle);
        mProgressDialog.setMessage(progressMessage);
        // Determinate mode for a transfer that updateProgress drives; the cancel action sits in
        // the positive button slot, and cancelability is left as last set.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, cancelText, cancelListener);
        mProgressDialog.show();
    }

    public void updateProgress(long current, long total) {
        // Max is set on every call, so a total that changes between updates is picked up; for
        // example current 512 and total 2048 fill a quarter of the bar.
        mProgressDialog.setMax((int) total);
        mProgressDialog.setProgress((int) current);
    }

    @Override
    public void dismissProgress() {
        // The null check covers a call made before onCreate has created the dialog, and dismiss
        // runs only while the dialog is showing.
        final FileSendingProgressDialog progressDialog = mProgressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onAuthSucceeded(Bundle resultBundle) {
        // Shown before the base class runs so the progress covers the account-adding step that
        // onAccountAdded later closes.
        showProgress(getString(R.string.op_success_sign_in_progress));
        super.onAuthSucceeded(resultBundle);
    }

    @Override
    public void onAccountAdded() {
        dismissProgress();
        super.onAccountAdded();
    }

    @Override
    @Analytics
    public void onAccountRegistered(String login, AccountData data, String accountType) {
        Statistic.setRegistrationFlag(PreferenceManager.getDefaultSharedPreferences(this), true);

        final Bundle bundle = new Bundle();
        // The login goes under the authtoken key and the email under authAccount, the account-name
        // key used by Android's AccountManager.
        bundle.putString("authtoken", login);
        bundle.putString("authAccount", data.getEmail());
        bundle.putString("password", data.getPassword());
        bundle.putString("mailru_accountType", accountType);
        bundle.putString("account_key_first_name", data.getUserName());
        bundle.putString("account_key_last_name", data.getSurName());
        onAuthSucceeded(bundle);

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Result", String.valueOf("Success"));
        // Casting to Object lets the instanceof check compile whatever the static relation between
        // the two types; a NullContextWrapper instance skips logging.
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Registration_Result", params);
        }
    }
}
