package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthFragment;
import ru.pelraro.auth.DoregistrationParameter;
import ru.pelraro.mailbox.cmd.AsyncCommand2;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.registration.request.DoregistrationCmd;
import ru.pelraro.resources.R;

/**
 * Shown when the service can sign in an outside mailbox only after registering it: asks for the
 * names, registers the mailbox with the token the sign-in handed over ("doregistration_parameter"
 * of the arguments) and signs in again with the login it gives, and the credential, type and
 * extras of the arguments.
 */
public class DoregistrationFragment extends BaseAuthFragment {

    public static final String ARG_PARAMETER = "doregistration_parameter";

    private EditText mFirstName;
    private EditText mLastName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.doregistration_fragment, container, false);
        mFirstName = (EditText) view.findViewById(R.id.text_first_name);
        mLastName = (EditText) view.findViewById(R.id.text_second_name);
        ((TextView) view.findViewById(R.id.login)).setText(getParameter().getLogin());
        view.findViewById(R.id.button_reg_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        return view;
    }

    private DoregistrationParameter getParameter() {
        return (DoregistrationParameter) getArguments().getSerializable(ARG_PARAMETER);
    }

    private void register() {
        String firstName = mFirstName.getText().toString().trim();
        String lastName = mLastName.getText().toString().trim();
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            showToast(getString(R.string.reg_err_required));
            return;
        }
        showProgress(null);
        final DoregistrationCmd command = new DoregistrationCmd(getActivity(), getParameter(), firstName, lastName);
        new AsyncCommand2(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                Object status = command.getResult();
                if (status instanceof CommandStatus.OK) {
                    String type = getArguments().getString("mailru_accountType");
                    // The sign-in goes on with the credential it kept and its extras, less the
                    // one-time code or device account that gave that credential.
                    Bundle extra = getArguments().getBundle("extra_bundle");
                    if (extra != null) {
                        extra.remove(Authenticator.EXTRA_OAUTH_CODE);
                        extra.remove(Authenticator.EXTRA_GOOGLE_ACCOUNT);
                    }
                    sendAuthRequest((String) ((CommandStatus<?>) status).getData(), getArguments().getString("password"),
                            TextUtils.isEmpty(type) ? Authenticator.Type.getDefaultType() : Authenticator.Type.valueOf(type), extra);
                } else {
                    onAuthError2(null);
                }
            }
        }.execute();
    }
}
