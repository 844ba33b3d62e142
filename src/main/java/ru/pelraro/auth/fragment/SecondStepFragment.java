package ru.pelraro.auth.fragment;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import gmail.google.mail.app.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.auth.BaseAuthFragment;
import ru.pelraro.auth.request.AuthorizeSecStepRequest;
import ru.pelraro.auth.request.BaseAuthCommand;
import ru.pelraro.auth.request.CookieNetworkCommand;
import ru.pelraro.mailbox.cmd.AsyncCommand2;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * The second step of a sign-in: the user types the code the service sent (where it went is the
 * hint), which is sent with the token that continues the sign-in; the session it opens ends the
 * sign-in as the first step would have.
 */
public class SecondStepFragment extends BaseAuthFragment {

    private EditText mCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView hintView = new TextView(context);
        String hint = getArguments() != null ? getArguments().getString(Authenticator.EXTRA_SECOND_STEP_HINT) : null;
        hintView.setText(hint != null ? hint : "");
        mCode = new EditText(context);
        mCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button confirm = new Button(context);
        confirm.setText(R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode(mCode.getText().toString().trim());
            }
        });
        view.addView(hintView);
        view.addView(mCode);
        view.addView(confirm);
        return view;
    }

    void sendCode(String code) {
        if (TextUtils.isEmpty(code) || getArguments() == null) {
            return;
        }
        final Bundle args = getArguments();
        final String login = args.getString(AccountManager.KEY_ACCOUNT_NAME);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("Token", args.getString(Authenticator.EXTRA_SECOND_STEP_TOKEN));
        fields.put("AuthCode", code);
        final AuthorizeSecStepRequest request = new AuthorizeSecStepRequest(getActivity(), login, fields,
                new CookieNetworkCommand.AuthApiFactory().createApiSettings(getActivity()));
        showProgress(request);
        new AsyncCommand2(request) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                Object status = request.getResult();
                Object data = status instanceof CommandStatus.OK ? ((CommandStatus.OK<?>) status).getData() : null;
                if (data instanceof BaseAuthCommand.RegistrationResult
                        && ((BaseAuthCommand.RegistrationResult) data).getSession() != null) {
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, login);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
                    result.putString(AccountManager.KEY_AUTHTOKEN, ((BaseAuthCommand.RegistrationResult) data).getSession());
                    result.putString("password", args.getString("password"));
                    result.putString("mailru_accountType", args.getString("mailru_accountType"));
                    ((BaseAuthActivity) getActivity()).onResult(result);
                } else {
                    onAuthFailed2();
                }
            }
        }.execute();
    }

    @Override
    protected String getAnalyticsPrefix() {
        return "LoginSecondStep";
    }
}
