/*
 * Screen for entering a new phone number for an account. The submit button and keyboard submit are
 * active only while the editor reports a valid number. Submitting rejects a number equal to the
 * account's current one, checks connectivity, disables the button and posts a RequestCodeEvent.
 * That event calls the data manager's changePhone with the login, the reg token from arguments and
 * the raw number, and shows progress. On completion it hides progress and, if the fragment is
 * still added, re-enables the button and either opens the new-phone confirmation step through the
 * controller or reports the error.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.view.RegPhoneEditor;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.ui.PictureBackgroundLoader;

public class ChangePhoneFragment extends BasePhoneSettingsFragment {

    private RegPhoneEditor phoneEditor;
    private View submitButton;
    /**
     * Token from the "reg_token_check" argument; it is sent with the change request and passed on
     * to the confirmation step alongside the result's token.
     */
    private String regToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regToken = getArguments().getString("reg_token_check");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the ids read by loadAvatar and bindAccountInfo, account_avatar
        // and account_email, as well as the button and editor found below.
        View root = inflater.inflate(R.layout.change_phone_settings, null);
        loadAvatar(root);
        bindAccountInfo(root);
        submitButton = root.findViewById(R.id.change_phone_button);
        submitButton.setOnClickListener(submitClickListener);
        phoneEditor = (RegPhoneEditor) root.findViewById(R.id.phone);
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_login_phone, null);
        phoneEditor.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        phoneEditor.setLengthChangedListener(phoneValidationListener);
        // Focus is requested here so that onResume can open the soft keyboard on the editor.
        phoneEditor.requestFocus();
        PictureBackgroundLoader.create(getActivity(), (ImageView) root.findViewById(R.id.picture_background), R.color.main_background_color)
                .loadBackground();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(phoneEditor, InputMethodManager.SHOW_IMPLICIT);
    }

    @Analytics
    private void submitPhone() {
        // The raw number is compared with the phone stored for this login; a match shows a short
        // toast and sends nothing.
        if (getCurrentPhone().equals(AccountPhoneSettingsActivity.getPhoneNumber(getActivity(), getAccountLogin()))) {
            Toast.makeText(getActivity(), R.string.change_phone_phone_same, Toast.LENGTH_SHORT).show();
        } else if (checkConnection(R.string.no_internet_request_code)) {
            // Stays disabled until the result arrives, which keeps repeated taps from sending a
            // second request.
            submitButton.setEnabled(false);
            postAccessEvent(new RequestCodeEvent(this));
        }

        // The action is logged on every call, including when the number was unchanged or the
        // network was missing.
        ContextWrapper wrapper = isAdded() ? getActivity() : new NullContextWrapper();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("ConfirmNew_RequestCode"));
        if (!(wrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(wrapper).logEvent("PhoneNumber_Action", params);
        }
    }

    private String getCurrentPhone() {
        return phoneEditor.getRawNumber();
    }

    private void handleChangePhoneResult(CommandStatus<?> status) {
        // A result that arrives after the fragment was removed is ignored.
        if (isAdded()) {
            submitButton.setEnabled(true);
            if (CommandStatusHelper.statusOK(status)) {
                ChangePhoneCommand.ChangePhoneResult result = (ChangePhoneCommand.ChangePhoneResult) status.getData();
                // On success, the controller receives the argument token, the result's token, code
                // length and wait seconds, and the number currently in the editor.
                getMailboxController().showNewPhoneConfirm(regToken, result.getRegToken(), result.getCodeLength(),
                        result.getWaitSeconds(), getCurrentPhone());
            } else {
                handleError(status);
            }
        }
    }

    /**
     * Runs when the editor's validity changes, and attaches the editor action listener only while
     * the number is valid, so the keyboard cannot submit an invalid number. editorActionListener
     * is read when the callback runs, so its later declaration is fine.
     */
    private final PhoneTextLengthChanged phoneValidationListener = new PhoneTextLengthChanged() {
        @Override
        public void onPhoneValidationChanged(boolean enabled) {
            submitButton.setEnabled(enabled);
            if (enabled) {
                phoneEditor.setOnEditorActionListener(editorActionListener);
            } else {
                phoneEditor.setOnEditorActionListener(null);
            }
        }
    };

    private final View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitPhone();
        }
    };

    // Submits on "done", "next" or a plain enter key.
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true consumes the action, so the keyboard does not also perform its
            // default step.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                submitPhone();
                return true;
            }
            return false;
        }
    };

    public String getRegToken() {
        return regToken;
    }

    private static class RequestCodeEvent extends FragmentAccessEvent<ChangePhoneFragment> {

        private static final long serialVersionUID = 7265114342663981031L;

        protected RequestCodeEvent(ChangePhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The fragment and data manager are resolved when the event runs and throw if either
            // is unavailable; the progress dialog is shown after changePhone is called.
            CommonDataManager manager = getDataManagerOrThrow();
            ChangePhoneFragment fragment = getFragmentOrThrow();
            manager.changePhone(holder, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getCurrentPhone(), this);
            fragment.showProgress();
        }

        @Override
        public void onComplete(ChangePhoneFragment fragment, BaseCommand result) {
            // Progress is dismissed first, whatever the outcome.
            fragment.getAccessor();
            fragment.handleChangePhoneResult((CommandStatus<?>) result.getResult());
        }
    }
}
