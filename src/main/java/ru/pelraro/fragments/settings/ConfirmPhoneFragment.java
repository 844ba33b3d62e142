/*
 * Runs a phone-confirmation screen on which the user types a code sent to them. Once the input
 * reaches codeLength characters and a connection is present, a CheckPhoneAccessEvent sends it with
 * the account login and regToken, and success hands the returned token to the mailbox controller.
 * A countdown in counterLabel moves the screen through Stage objects. CodeWaitStage counts
 * waitSeconds and then gives way to RequestCallStage. A successful call request stores a new
 * token, code length and wait time and shows RequestCallWaitStage, whose countdown ends in
 * ContactSupportStage. The stage and the three values go into the saved-state bundle and come back
 * in onCreate, and onCreateView reapplies the stage once the views exist.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.ExpandedTornadoResponseProcessor;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.ui.PictureBackgroundLoader;
import ru.pelraro.ui.writemail.FeedbackActivity;

public class ConfirmPhoneFragment extends BasePhoneSettingsFragment {

    /**
     * Current screen stage. The two counter listeners and showRequestCallWaitStage replace it, and
     * it is saved as a Serializable so recreation resumes the same stage.
     */
    private Stage stage;

    /**
     * Token that the events read at send time; a successful call request replaces it.
     */
    private String regToken;
    /**
     * Expected code length. It caps the input through a LengthFilter and is the length at which
     * the text watcher submits the code.
     */
    private int codeLength;
    /**
     * Seconds a wait stage passes to counterLabel.start when the countdown is not already running.
     */
    private int waitSeconds;

    private EditText codeInput;
    private CounterTextView counterLabel;
    /**
     * Fires when the first countdown ends and switches the screen to the stage that offers a call
     * request.
     */
    private CounterTextView.Listener requestCallCounterListener = new CounterTextView.Listener() {
        @Override
        public void onFinished() {
            stage = new RequestCallStage();
            stage.showStage(ConfirmPhoneFragment.this);
        }
    };
    /**
     * Fires when the countdown after a call request ends and switches the screen to the stage that
     * offers contact with support.
     */
    private CounterTextView.Listener contactSupportCounterListener = new CounterTextView.Listener() {
        @Override
        public void onFinished() {
            stage = new ContactSupportStage();
            stage.showStage(ConfirmPhoneFragment.this);
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Auto-submit: with codeLength 6, typing the sixth digit sends the code, and the
            // LengthFilter stops a seventh. Clearing the text (setText(null)) fires this with
            // length 0, which does not match unless codeLength is 0.
            if (s.length() == codeLength && checkConnection(R.string.no_internet_phone_confirm)) {
                confirmCode(getEnteredCode(), getAccountLogin(), regToken);
            }
        }
    };

    private View requestCallView;
    private View contactSupportView;
    private View requestCallButton;
    private View contactSupportButton;

    private View.OnClickListener requestCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The request is sent only when checkConnection passes; the resource id is the message
            // used for the offline case.
            if (checkConnection(R.string.no_internet_request_call)) {
                requestCall(getAccountLogin(), regToken);
            }
        }
    };
    private View.OnClickListener contactSupportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openContactSupport();
        }
    };

    /**
     * Read by CheckPhoneAccessEvent when it runs, so the code sent is whatever the field holds at
     * that moment.
     */
    protected String getEnteredCode() {
        return codeInput.getText().toString();
    }

    @Analytics
    protected void openContactSupport() {
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        startActivity(intent);
        // Logging needs an attached activity as the context. When the fragment is detached, a
        // NullContextWrapper marks that case and the event is skipped.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> items = new LinkedHashMap<String, String>();
        items.put("Action", String.valueOf("ConfirmOld_ContactSupport"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("PhoneNumber_Action", items);
        }
    }

    /**
     * A fresh start takes the token, length and wait from the arguments and begins at
     * CodeWaitStage. Recreation restores them from the keys written in onSaveInstanceState. A
     * missing int key yields 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            stage = new CodeWaitStage();
            regToken = getArguments().getString("reg_token");
            codeLength = getArguments().getInt("code_length");
            waitSeconds = getArguments().getInt("wait_seconds");
        } else {
            stage = (Stage) savedInstanceState.getSerializable("state_screen_state");
            regToken = savedInstanceState.getString("reg_token");
            codeLength = savedInstanceState.getInt("code_length");
            waitSeconds = savedInstanceState.getInt("wait_seconds");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // codeInput was assigned in onCreateView, which runs before onResume, so the keyboard
        // request targets the live field.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.confirm_phone_fragment, null);
        loadAvatar(layoutView);
        bindAccountInfo(layoutView);
        
        final TextView phoneLabel = (TextView) layoutView.findViewById(R.id.phone);
        phoneLabel.setText(getMaskedPhone());
        counterLabel = (CounterTextView) layoutView.findViewById(R.id.info_counter_label);
        codeInput = (EditText) layoutView.findViewById(R.id.code_text);
        codeInput.requestFocus();

        requestCallView = layoutView.findViewById(R.id.request_call_view);
        contactSupportView = layoutView.findViewById(R.id.contact_support_view);

        // The filter uses the codeLength restored in onCreate. setCodeLength replaces it when the
        // server sends a new length.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeLength)});
        codeInput.addTextChangedListener(textWatcher);

        requestCallButton = layoutView.findViewById(R.id.request_call_btn);
        contactSupportButton = layoutView.findViewById(R.id.contact_support_btn);
        requestCallButton.setOnClickListener(requestCallClickListener);
        contactSupportButton.setOnClickListener(contactSupportClickListener);
        // Applied last because every stage writes to counterLabel, requestCallView and
        // contactSupportView, which must already be assigned above.
        stage.showStage(this);
        PictureBackgroundLoader.create(getActivity(),
                (ImageView) layoutView.findViewById(R.id.picture_background),
                R.color.main_background_color)
                .loadBackground();
        return layoutView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate.
        outState.putSerializable("state_screen_state", stage);
        outState.putString("reg_token", regToken);
        outState.putInt("code_length", codeLength);
        outState.putInt("wait_seconds", waitSeconds);
    }

    @Analytics
    protected void requestCall(String login, String regToken) {
        // The event reads the login and the current regToken from the fragment when it runs. The
        // action is then logged only while attached.
        postAccessEvent(new RequestCallAccessEvent(this));
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> items = new LinkedHashMap<String, String>();
        items.put("Action", String.valueOf("ConfirmOld_RequestCall"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("PhoneNumber_Action", items);
        }
    }

    /**
     * Results arriving after detach are dropped. On OK the TokensSendResult replaces token, code
     * length and wait time, and the screen moves to RequestCallWaitStage; any other status goes to
     * handleError.
     */
    protected void onRequestCallResult(CommandStatus<?> commandStatus) {
        if (isAdded()) {
            if (commandStatus instanceof CommandStatus.OK) {
                TokensSendCommand.TokensSendResult result = (TokensSendCommand.TokensSendResult) commandStatus
                        .getData();
                setRegToken(result.getRegToken());
                setCodeLength(result.getCodeLength());
                // waitSeconds must be stored before the stage change, because handleCount starts
                // the counter with fragment.waitSeconds.
                setWaitSeconds(result.getWaitSeconds());
                showRequestCallWaitStage();
            } else {
                handleError(commandStatus);
            }
        }
    }

    protected void showRequestCallWaitStage() {
        stage = new RequestCallWaitStage();
        stage.showStage(this);
    }

    protected void setRegToken(String regToken) {
        this.regToken = regToken;
    }

    protected void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
        // Clearing first removes any partial code of the old length; a LengthFilter only limits
        // new input and does not trim existing text.
        codeInput.setText(null);
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.codeLength)});
    }

    protected void setWaitSeconds(int waitSeconds) {
        this.waitSeconds = waitSeconds;
    }

    protected void confirmCode(String code, String login, String accToken) {
        // The event reads the code, login and token from the fragment at send time rather than
        // from these arguments.
        postAccessEvent(new CheckPhoneAccessEvent(this));
    }

    /**
     * Ignored when detached. On success the flow continues through onPhoneConfirmed. On failure
     * the input is cleared for a new try and the error is shown, and ATTEMPTS_EXCEEDED also sends
     * the user back to the change-phone step.
     */
    private void onCheckPhoneResult(CommandStatus<?> commandStatus) {
        if (isAdded()) {
            if (CommandStatusHelper.statusOK(commandStatus)) {
                onPhoneConfirmed(commandStatus);
            } else {
                codeInput.setText(null);
                handleError(commandStatus);
                if (commandStatus instanceof ExpandedTornadoResponseProcessor.ATTEMPTS_EXCEEDED) {
                    getMailboxController().returnToChangePhone();
                }
            }
        }
    }

    protected void onPhoneConfirmed(CommandStatus<?> commandStatus) {
        // The status data must be a CheckPhoneCommand.Result; its token is passed on to the
        // old-phone confirmation step.
        getMailboxController().showOldPhoneConfirm(
                ((CheckPhoneCommand.Result) commandStatus
                        .getData()).getToken());
    }

    /**
     * Asks the data manager to place a call for the fragment's login and current token and shows
     * progress. getFragmentOrThrow raises AccessibilityException when no fragment is available.
     * onComplete routes the command result to onRequestCallResult.
     */
    private static class RequestCallAccessEvent extends FragmentAccessEvent<ConfirmPhoneFragment> {

        private static final long serialVersionUID = 7265124342663981031L;

        protected RequestCallAccessEvent(ConfirmPhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            ConfirmPhoneFragment fragment = getFragmentOrThrow();
            getDataManagerOrThrow().callForCheckPhone(holder, fragment.getAccountLogin(), fragment
                    .getRegToken(), this);
            fragment.showProgress();
        }

        @Override
        public void onComplete(ConfirmPhoneFragment state, BaseCommand command) {
            state.getAccessor();
            state.onRequestCallResult((CommandStatus<?>) command.getResult());
        }
    }

    /**
     * Sends the entered code with the login and token to the data manager's phone check and shows
     * progress, then routes the result to onCheckPhoneResult.
     */
    private static class CheckPhoneAccessEvent extends FragmentAccessEvent<ConfirmPhoneFragment> {

        private static final long serialVersionUID = 7225124342663981031L;

        protected CheckPhoneAccessEvent(ConfirmPhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            ConfirmPhoneFragment fragment = getFragmentOrThrow();
            getDataManagerOrThrow().checkPhoneConfirm(holder, fragment.getAccountLogin(), fragment
                    .getRegToken(), fragment.getEnteredCode(), this);
            fragment.showProgress();
        }

        @Override
        public void onComplete(ConfirmPhoneFragment state, BaseCommand command) {
            state.getAccessor();
            state.onCheckPhoneResult((CommandStatus<?>) command.getResult());
        }
    }

    public String getRegToken() {
        return regToken;
    }

    public EditText getCodeInput() {
        return codeInput;
    }

    // Screen stage of the confirmation flow; serializable so it survives recreation.
    private static abstract class Stage implements Serializable {

        /**
         * Implementations set view visibility and counter text directly, so they can run only
         * after onCreateView has bound the views.
         */
        abstract void showStage(ConfirmPhoneFragment fragment);
    }

    /**
     * Shows the counter, hides both action panels, and counts down waitSeconds with the code-wait
     * label before switching to the call-request stage.
     */
    private static class CodeWaitStage extends Stage {

        @Override
        public void showStage(ConfirmPhoneFragment fragment) {
            fragment.counterLabel.setVisibility(View.VISIBLE);
            fragment.requestCallView.setVisibility(View.GONE);
            fragment.contactSupportView.setVisibility(View.GONE);
            handleCount(fragment, R.string.code_wait, fragment.requestCallCounterListener);
        }

        protected void handleCount(ConfirmPhoneFragment fragment, int counterLabelResId,
                                   CounterTextView.Listener listener){
            fragment.counterLabel.setLabel(fragment.getString(counterLabelResId));
            fragment.counterLabel.setListener(listener);
            if (fragment.counterLabel.getStatus() != CounterTextView.Status.RUNNING) {
                fragment.counterLabel.start(fragment.waitSeconds);
            }
        }
    }

    /**
     * Reuses the code-wait countdown with its own label. Its listener leads to the contact-support
     * stage instead of the call-request stage.
     */
    private static class RequestCallWaitStage extends CodeWaitStage {

        @Override
        public void showStage(ConfirmPhoneFragment fragment) {
            fragment.counterLabel.setVisibility(View.VISIBLE);
            fragment.contactSupportView.setVisibility(View.GONE);
            fragment.requestCallView.setVisibility(View.GONE);
            handleCount(fragment, R.string.request_call_wait, fragment.contactSupportCounterListener);
        }
    }

    /**
     * Shows the call-request panel and replaces the counter's countdown with fixed info text.
     */
    private static class RequestCallStage extends Stage {

        @Override
        public void showStage(ConfirmPhoneFragment fragment) {
            fragment.counterLabel.setVisibility(View.VISIBLE);
            fragment.contactSupportView.setVisibility(View.GONE);
            fragment.requestCallView.setVisibility(View.VISIBLE);
            fragment.counterLabel.setText(R.string.request_call_info);
        }
    }

    /**
     * Leaves counterLabel visibility as the previous stage set it and changes only its text,
     * showing the support panel in place of the call panel.
     */
    private static class ContactSupportStage extends Stage {

        @Override
        public void showStage(ConfirmPhoneFragment fragment) {
            fragment.requestCallView.setVisibility(View.GONE);
            fragment.contactSupportView.setVisibility(View.VISIBLE);
            fragment.counterLabel.setText(R.string.contact_support_info);
        }
    }

}
