/*
 * Shared base for phone-number settings screens. It supplies the account login from the activity
 * intent, the phone from fragment arguments, masked phone text, account name and avatar binding, a
 * network check, error handling and a progress dialog. The PhoneSettingsCallbacks controller is
 * taken from the activity on attach and cleared on detach, so getMailboxController returns null
 * outside that window. Subclasses call showProgress when a request starts and getAccessor when it
 * completes, and send failures through handleError, which shows a toast and logs an analytics
 * event.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.fragments.mailbox.PhoneSettingsCallbacks;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ExpandedTornadoResponseProcessor;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.ui.CountryCode;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.widget.PhoneEditor;

public class BasePhoneSettingsFragment extends AccessFragment {

    private DataManager dataManager;
    private PhoneSettingsCallbacks mailboxController;
    /**
     * Set by showProgress and dismissed and cleared by getAccessor; protected so subclasses share
     * one dialog.
     */
    protected ProgressDialogHelper progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = CommonDataManager.from(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement PhoneSettingsCallbacks; the controller is obtained by
        // passing the activity and that interface to FileSizeFormatter.castActivity.
        mailboxController = FileSizeFormatter.castActivity(activity, PhoneSettingsCallbacks.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mailboxController = null;
    }

    /**
     * Read from the host activity's intent extra "account_login".
     */
    protected String getAccountLogin() {
        return getActivity().getIntent().getStringExtra("account_login");
    }

    protected String getPhone() {
        return getArguments().getString("phone");
    }

    protected String getMaskedPhone() {
        // Without a phone argument, the mask starts from PhoneEditor's default hint and uses a
        // count equal to the detected country's code length plus number length; for example, a
        // 1-digit code and a 10-digit number give 11. With a phone argument the count is fixed at
        // 4.
        if (TextUtils.isEmpty(getPhone())) {
            CountryCode countryCode = PhoneEditor.detectCountry(getActivity());
            String prevPhone = PhoneEditor.getDefaultHint(getActivity());
            int highlightNumeralCount = countryCode.getPhoneCodeLength() + countryCode.getPhoneNumberLength();
            return PhoneEditor.maskLastDigits(prevPhone, highlightNumeralCount, '*');
        } else {
            return PhoneEditor.maskLastDigits(getPhone(), 4, '*');
        }
    }

    protected void bindAccountInfo(View root) {
        TextView email = (TextView) root.findViewById(R.id.account_email);
        email.setText(getAccountLogin());

        TextView name = (TextView) root.findViewById(R.id.account_name);
        // The name view is optional in the layout; when it is present, it is hidden for an empty
        // name.
        if (name != null) {
            String fullName = getAccountName(getAccountLogin());
            if (TextUtils.isEmpty(fullName)) {
                name.setVisibility(View.GONE);
            } else {
                name.setText(fullName);
                name.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Joins the first and last name from account user data with a space and trims the result, as
     * the account list adapter does.
     */
    private String getAccountName(String accountLogin) {
        Account account = new Account(accountLogin, "gmail.google.mail.app");
        AccountManager accountManager = AccountManager.get(getActivity().getApplicationContext());
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");
        return (firstName + " " + lastName).trim();
    }

    protected void loadAvatar(View root) {
        AccountManager accountManager = AccountManager.get(getActivity().getApplicationContext());
        Account account = new Account(getAccountLogin(), "gmail.google.mail.app");
        // Only the first name is passed to the avatar loader as the user name, together with the
        // login.
        String userName = accountManager.getUserData(account, "account_key_first_name");
        AvatarImageLoader imageLoader = ((MailApplication) getActivity().getApplicationContext()).getImageLoader();
        ImageView imageView = (ImageView) root.findViewById(R.id.account_avatar);
        imageLoader.setAvatar(imageView, getAccountLogin(), userName, getActivity());
    }

    /**
     * When no network is available, shows a long toast with the given message and returns false,
     * so callers can skip sending the request.
     */
    protected boolean checkConnection(int errorMessageId) {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), errorMessageId, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Chooses the toast text and analytics reason from the status. A connection timeout gives
     * "connection_timeout" with the timeout message. Integer data is itself the message resource,
     * with reason "request_error". ErrorDetails data supplies both the reason and the message.
     * Anything else gives the generic message with "request_error".
     */
    protected void handleError(CommandStatus<?> status) {
        String errorInfo = "request_error";
        int messageResId;
        if (status instanceof CommandStatus.ERROR_CONNECTION_TIMEOUT) {
            errorInfo = "connection_timeout";
            messageResId = R.string.request_timed_out;
        } else if (status.getData() instanceof Integer) {
            messageResId = (Integer) status.getData();
        } else if (status.getData() instanceof ExpandedTornadoResponseProcessor.ErrorDetails) {
            ExpandedTornadoResponseProcessor.ErrorDetails errorDetails = (ExpandedTornadoResponseProcessor.ErrorDetails) status.getData();
            errorInfo = errorDetails.reason;
            messageResId = errorDetails.messageResId;
        } else {
            messageResId = R.string.unable_to_complete_request;
        }
        showErrorAndLog(messageResId, errorInfo);
    }

    @Analytics
    private void showErrorAndLog(int messageResId, String errorInfo) {
        Toast.makeText(getActivity(), messageResId, Toast.LENGTH_LONG).show();

        // The analytics event is sent only while the fragment is attached; otherwise a
        // NullContextWrapper is used and logging is skipped.
        ContextWrapper wrapper = isAdded() ? getActivity() : new NullContextWrapper();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("Error", String.valueOf(errorInfo));
        if (!(wrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(wrapper).logEvent("PhoneNumber_Error", params);
        }
    }

    protected void showProgress() {
        progressDialog = ProgressDialogHelper.create(getActivity(), null, getString(R.string.loading));
        progressDialog.show();
    }


    /**
     * Dismisses and clears any progress dialog, so a second call, or a call with no dialog shown,
     * does nothing.
     */
    protected void getAccessor() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public PhoneSettingsCallbacks getMailboxController() {
        return mailboxController;
    }
}
