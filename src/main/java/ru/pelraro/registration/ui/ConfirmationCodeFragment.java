package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import ru.pelraro.auth.request.registration.RegistrationResult;
import ru.pelraro.mailbox.cmd.AsyncCommand2;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.registration.request.ConfirmPhoneCodeCmd;
import ru.pelraro.registration.request.RegistrationByPhoneCmd;
import ru.pelraro.registration.request.SendPhoneCodeCmd;
import ru.pelraro.resources.R;

/**
 * Confirms a registration with a phone: the service sends a code to the phone typed, the code
 * confirms the phone, and the mailbox of the form is registered with that phone. With no form
 * filled before (a new MyCom mailbox) the screen ends with the phone and its token instead, for
 * the form of the phone registration that follows.
 */
public class ConfirmationCodeFragment extends ConfirmationBaseFragment {

    private EditText mPhone;
    private EditText mCode;
    private String mRegToken;
    private String mPhoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirmation_code_fragment, container, false);
        mPhone = (EditText) view.findViewById(R.id.phone);
        mCode = (EditText) view.findViewById(R.id.code);
        mCode.setEnabled(false);
        view.findViewById(R.id.send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        view.findViewById(R.id.switch_confirmation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ConfirmSwitcherInterface) getActivity()).switchToQuestionFragment();
            }
        });
        view.findViewById(R.id.switch_confirmation).setVisibility(getAccountData() != null ? View.VISIBLE : View.GONE);
        return view;
    }

    private void sendCode() {
        final String phone = mPhone.getText().toString().replaceAll("[^0-9+]", "");
        run(new SendPhoneCodeCmd(getActivity(), phone), new Step() {
            @Override
            public void onOk(Object data) {
                mRegToken = (String) data;
                // the account keeps its phone in digits, as Change phone number compares and stores it
                mPhoneNumber = phone.replace("+", "");
                mCode.setEnabled(true);
                mCode.requestFocus();
            }
        });
    }

    private void confirm() {
        if (mRegToken == null) {
            sendCode();
            return;
        }
        run(new ConfirmPhoneCodeCmd(getActivity(), mRegToken, mCode.getText().toString().trim()), new Step() {
            @Override
            public void onOk(Object data) {
                if (getAccountData() != null) {
                    register((String) data);
                } else {
                    getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("phone_token", (String) data)
                            .putExtra("sms_phone", mPhoneNumber));
                    getActivity().finish();
                }
            }
        });
    }

    private void register(String phoneToken) {
        run(new RegistrationByPhoneCmd(getActivity(), getAccountData(), phoneToken), new Step() {
            @Override
            public void onOk(Object data) {
                RegistrationResult result = (RegistrationResult) data;
                getAccountData().setPassword(result.getPassword());
                onAccountRegistered(result.getEmail(), getAccountData());
            }
        });
    }

    /**
     * Runs one step with the progress shown; OK goes on to the next step, a refusal shows its
     * errors (or sends them back to the form), anything else the generic error.
     */
    @SuppressWarnings("unchecked")
    void run(final BaseCommand<?, ?> command, final Step next) {
        removeErrors();
        startProgress();
        new AsyncCommand2(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (!isAdded()) {
                    return;
                }
                stopProgress();
                Object status = command.getResult();
                if (status instanceof CommandStatus.OK) {
                    next.onOk(((CommandStatus<?>) status).getData());
                } else if (status instanceof CommandStatus.ERROR && ((CommandStatus<?>) status).getData() instanceof List) {
                    processErrors((List<ErrorValue>) ((CommandStatus<?>) status).getData());
                } else {
                    processErrors(null);
                }
            }
        }.execute();
    }

    @Override
    protected void showResErrors(List<ErrorValue> errors) {
        for (ErrorValue error : errors) {
            addError(getString(error.getErr().getErrorMsg()));
        }
        showErrors();
    }

    @Override
    protected String getAction() {
        return "confirmation_code_action";
    }

    interface Step {
        void onOk(Object data);
    }
}
