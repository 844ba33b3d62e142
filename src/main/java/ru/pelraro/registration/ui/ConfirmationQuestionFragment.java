package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.List;

import ru.pelraro.auth.request.CookieNetworkCommand;
import ru.pelraro.auth.request.GetCaptchaCommand;
import ru.pelraro.auth.request.registration.RegistrationResult;
import ru.pelraro.mailbox.cmd.AsyncCommand2;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.registration.request.RegistrationByQuestionCmd;
import ru.pelraro.resources.R;

/**
 * Confirms a registration with a secret question and its answer, and the captcha shown.
 */
public class ConfirmationQuestionFragment extends ConfirmationBaseFragment {

    private Spinner mQuestion;
    private EditText mAnswer;
    private EditText mCaptcha;
    private ImageView mCaptchaImage;
    private String mCaptchaCookie;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirmation_question_fragment, container, false);
        mQuestion = (Spinner) view.findViewById(R.id.question);
        ArrayAdapter<CharSequence> questions = ArrayAdapter.createFromResource(getActivity(), R.array.reg_secret_questions,
                android.R.layout.simple_spinner_item);
        questions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mQuestion.setAdapter(questions);
        mAnswer = (EditText) view.findViewById(R.id.answer);
        mCaptcha = (EditText) view.findViewById(R.id.captcha);
        mCaptchaImage = (ImageView) view.findViewById(R.id.captcha_image);
        view.findViewById(R.id.captcha_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        view.findViewById(R.id.switch_confirmation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ConfirmSwitcherInterface) getActivity()).switchToCodeFragment();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadCaptcha();
    }

    private void loadCaptcha() {
        final GetCaptchaCommand command = new GetCaptchaCommand(getActivity(),
                new CookieNetworkCommand.AuthApiFactory().createApiSettings(getActivity()));
        new AsyncCommand2(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                Object status = command.getResult();
                if (isAdded() && status instanceof CommandStatus.OK) {
                    GetCaptchaCommand.GetCaptchaResult captcha = (GetCaptchaCommand.GetCaptchaResult) ((CommandStatus<?>) status).getData();
                    mCaptchaImage.setImageBitmap(captcha.getBitmap());
                    mCaptchaCookie = captcha.getCookie();
                    mCaptcha.setText("");
                }
            }
        }.execute();
    }

    @SuppressWarnings("unchecked")
    private void register() {
        removeErrors();
        startProgress();
        final RegistrationByQuestionCmd command = new RegistrationByQuestionCmd(getActivity(), getAccountData(),
                String.valueOf(mQuestion.getSelectedItem()), mAnswer.getText().toString(),
                mCaptcha.getText().toString(), mCaptchaCookie);
        new AsyncCommand2(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (!isAdded()) {
                    return;
                }
                stopProgress();
                CommandStatus<?> status = (CommandStatus<?>) command.getResult();
                if (status instanceof CommandStatus.OK) {
                    RegistrationResult result = (RegistrationResult) status.getData();
                    getAccountData().setPassword(result.getPassword());
                    onAccountRegistered(result.getEmail(), getAccountData());
                } else {
                    // A refused captcha can not be tried again: a new one is shown.
                    loadCaptcha();
                    processErrors(status != null && status.getData() instanceof List ? (List<ErrorValue>) status.getData() : null);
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
        return "confirmation_question_action";
    }
}
