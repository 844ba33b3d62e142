/*
 * Confirmation step for a new phone number, built on ConfirmPhoneFragment, which this class fills
 * in with change-phone requests. Entering a code posts a ConfirmPhoneEvent that calls
 * changePhoneConfirm with the login, reg token and entered code. Asking for a call posts a
 * RequestCallEvent that calls callForChangePhone with the login, reg token and phone. Each event
 * shows progress on access, and on completion dismisses it and passes the status back, where
 * results are ignored once the fragment is no longer added.
 */
package ru.pelraro.fragments.settings;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ExpandedTornadoResponseProcessor;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.widget.PhoneEditor;
import ru.pelraro.widget.RegView;

public class NewPhoneConfirmFragment extends ConfirmPhoneFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        RegView regView = (RegView) root.findViewById(R.id.phone_layout);
        // The label above the phone is set through the RegView's error text to the new-phone
        // caption.
        regView.setErrorText(getString(R.string.account_settings_new_phone));

        TextView phoneTextView = (TextView) root.findViewById(R.id.phone);
        phoneTextView.setText(PhoneEditor.maskLastDigits(getPhone(), 0, '*'));
        return root;
    }

    @Analytics
    @Override
    protected void openContactSupport() {
        super.openContactSupport();

        ContextWrapper wrapper = isAdded() ? getActivity() : new NullContextWrapper();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("ConfirmNew_ContactSupport"));
        if (!(wrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(wrapper).logEvent("PhoneNumber_Action", params);
        }
    }

    @Analytics
    @Override
    protected void requestCall(String login, String newPhone) {
        // The request is posted before the analytics event, which is logged only while attached.
        postAccessEvent(new RequestCallEvent(this));

        ContextWrapper wrapper = isAdded() ? getActivity() : new NullContextWrapper();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("ConfirmNew_RequestCall"));
        if (!(wrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(wrapper).logEvent("PhoneNumber_Action", params);
        }
    }

    @Override
    protected void confirmCode(String login, String newPhone, String code) {
        // The parameters are not used; the event reads the login, reg token and entered code from
        // the fragment when it runs.
        postAccessEvent(new ConfirmPhoneEvent(this));
    }

    private void onCheckPhoneResult(CommandStatus<?> status) {
        if (isAdded()) {
            if (CommandStatusHelper.statusOK(status)) {
                onPhoneConfirmed(status);
            } else {
                // On failure the code field is cleared before the error is shown, so a fresh code
                // must be typed.
                getCodeInput().setText(null);
                handleError(status);
                // When the status is ATTEMPTS_EXCEEDED, the controller goes back to the
                // change-phone screen after the error toast.
                if (status instanceof ExpandedTornadoResponseProcessor.ATTEMPTS_EXCEEDED) {
                    getMailboxController().returnToChangePhone();
                }
            }
        }
    }

    @Override
    protected void onPhoneConfirmed(CommandStatus<?> result) {
        // The success data is cast to ChangePhoneConfirmResult, and its phone is reported to the
        // controller as the account's new number.
        ChangePhoneConfirmCommand.ChangePhoneConfirmResult changePhoneConfirmResult =
                (ChangePhoneConfirmCommand.ChangePhoneConfirmResult) result.getData();
        getMailboxController().onPhoneChanged(changePhoneConfirmResult.getPhone());
    }

    @Override
    protected void onRequestCallResult(CommandStatus<?> status) {
        if (isAdded()) {
            // A successful call request replaces the reg token, code length and wait seconds with
            // the result's values before the wait stage is shown, so a later confirmation uses the
            // new token.
            if (status instanceof CommandStatus.OK) {
                TokensSendCommand.TokensSendResult result =
                        (TokensSendCommand.TokensSendResult) ((CommandStatus.OK) status).getData();
                setRegToken(result.getRegToken());
                setCodeLength(result.getCodeLength());
                setWaitSeconds(result.getWaitSeconds());
                showRequestCallWaitStage();
            } else {
                handleError(status);
            }
        }
    }

    private static class RequestCallEvent extends FragmentAccessEvent<NewPhoneConfirmFragment> {

        private static final long serialVersionUID = 7265124342663981031L;

        protected RequestCallEvent(NewPhoneConfirmFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            NewPhoneConfirmFragment fragment = getFragmentOrThrow();
            CommonDataManager manager = getDataManagerOrThrow();
            // Sends the phone from arguments together with the current reg token.
            manager.callForChangePhone(holder, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getPhone(), this);
            fragment.showProgress();
        }

        @Override
        public void onComplete(NewPhoneConfirmFragment fragment, BaseCommand result) {
            fragment.getAccessor();
            fragment.onRequestCallResult((CommandStatus<?>) result.getResult());
        }
    }

    private static class ConfirmPhoneEvent extends FragmentAccessEvent<NewPhoneConfirmFragment> {

        private static final long serialVersionUID = 7265214342663981031L;

        protected ConfirmPhoneEvent(NewPhoneConfirmFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            NewPhoneConfirmFragment fragment = getFragmentOrThrow();
            CommonDataManager manager = getDataManagerOrThrow();
            manager.changePhoneConfirm(holder, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getEnteredCode(), this);
            fragment.showProgress();
        }

        @Override
        public void onComplete(NewPhoneConfirmFragment fragment, BaseCommand result) {
            // Progress is dismissed first, then the status is checked.
            fragment.getAccessor();
            fragment.onCheckPhoneResult((CommandStatus<?>) result.getResult());
        }
    }
}
