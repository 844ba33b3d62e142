/*
 * Shows an account's masked phone number with its avatar and account info, and starts the
 * change-phone flow. A click on the change button checks connectivity, disables the button and
 * posts a CheckPhoneEvent; the event asks the data manager to check the phone for the fragment's
 * login and shows progress, and its completion hands the command status back to
 * onPhoneCheckResult. An OK status opens phone-code confirmation through the mailbox controller,
 * any other status goes to handleError, and while the fragment is added the button is enabled
 * again in both cases.
 */
package ru.pelraro.fragments.settings;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.ui.PictureBackgroundLoader;

public class PhoneSettingsFragment extends BasePhoneSettingsFragment {

    private View changePhoneButton;

    private static class CheckPhoneEvent extends FragmentAccessEvent<PhoneSettingsFragment> {

        private static final long serialVersionUID = 7265814342663981031L;


        protected CheckPhoneEvent(PhoneSettingsFragment accessor) {
            super(accessor);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // getFragmentOrThrow and getDataManagerOrThrow can throw AccessibilityException, which
            // stops access before checkPhone is sent or progress is shown.
            PhoneSettingsFragment phoneSettings = getFragmentOrThrow();
            // The event itself is passed as the completion listener, so onComplete below receives
            // the command.
            getDataManagerOrThrow().checkPhone(holder, phoneSettings.getAccountLogin(), this);
            phoneSettings.showProgress();
        }

        @Override
        public void onComplete(PhoneSettingsFragment receiver, @SuppressWarnings("rawtypes") BaseCommand result) {
            receiver.getAccessor();
            // The command's result is cast to a CommandStatus and sorted into OK or error in
            // onPhoneCheckResult.
            receiver.onPhoneCheckResult((CommandStatus<?>) result.getResult());
        }
        
    }
    
    private View.OnClickListener changePhoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onChangePhoneClicked();
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_phone_settings, null);
        loadAvatar(view);
        bindAccountInfo(view);
        changePhoneButton = view.findViewById(R.id.change_phone_button);
        changePhoneButton.setOnClickListener(changePhoneClickListener);
        PictureBackgroundLoader.create(getActivity(), (ImageView) view.findViewById(R.id.picture_background), R.color.main_background_color).loadBackground();
        return view;
    }

    protected void showPhoneNumber(View rootView) {
        TextView textView = (TextView) rootView.findViewById(R.id.phone);
        textView.setText(getMaskedPhone());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Rereads the number on every resume, so a number stored while the fragment was in the
        // background is shown.
        showPhoneNumber(getView());
    }
    
    @Override
    protected String getPhone() {
        return AccountPhoneSettingsActivity.getPhoneNumber(getActivity(), getAccountLogin());
    }

    @Analytics
    private void onChangePhoneClicked(){
        // Without a connection nothing is requested and the button stays enabled; the analytics
        // event below is logged either way.
        if(checkConnection(R.string.no_internet_request_code)) {
            // Stays disabled until the result comes back, so repeat taps do not post more checks.
            changePhoneButton.setEnabled(false);
            postAccessEvent(new CheckPhoneEvent(this));
        }

        ContextWrapper contextWrapper;
        // An activity is only available while the fragment is added; otherwise the
        // NullContextWrapper marks that no event is to be logged.
        if (isAdded()) {
            contextWrapper = getActivity();
        } else {
            contextWrapper = new NullContextWrapper();
        }
        Map<String, String> logParams = new LinkedHashMap<String, String>();
        logParams.put("Action", String.valueOf("ConfirmOld_RequestCode"));
        if (!(contextWrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(contextWrapper).logEvent("PhoneNumber_Action", logParams);
        }
    }
    
    private void onPhoneCheckResult(CommandStatus<?> status) {
        // A result that arrives after the fragment was detached is dropped.
        if (isAdded()) {
            changePhoneButton.setEnabled(true);
            if (status instanceof CommandStatus.OK<?>){
                // For an OK status the data holds the token the code is confirmed with, the code
                // length and the seconds to wait, which the confirmation screen takes.
                DeleteAccountCommand.DeleteAccountResult result = (DeleteAccountCommand.DeleteAccountResult) status.getData();
                String phone = result.getValue();
                int doorId = result.getFirst();
                int transportLimit = result.getSecond();
                getMailboxController().showPhoneCodeConfirm(phone, doorId, transportLimit);
            } else {
                handleError(status);
            }
        }
    }

}
