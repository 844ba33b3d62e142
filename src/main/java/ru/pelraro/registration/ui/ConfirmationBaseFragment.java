/*
 * Shared base for the confirmation fragments: it holds the account data from the host activity's
 * intent, forwards a successful registration to the host, and routes server errors. processErrors
 * either shows the errors on this screen through the subclass's showResErrors and the errors view,
 * or ends the host activity with a cancelled result that carries the errors back. The host must
 * implement both ConfirmationActivityInterface and ProgressActivityInterface. The error helpers
 * work only after onViewCreated has found the views.
 */
package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.resources.R;
import ru.pelraro.widget.RegErrorsView;

public abstract class ConfirmationBaseFragment extends Fragment {
    private ConfirmationActivityInterface mActivity;
    private RegErrorsView mRegErrors;
    private ScrollView mScrollView;
    private AccountData mAccountData;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host does not implement
        // ConfirmationActivityInterface; the reference is cleared on detach, so
        // onAccountRegistered needs an attached fragment.
        mActivity = (ConfirmationActivityInterface) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    protected void onAccountRegistered(String login, AccountData data) {
        // This method passes the default account type string for every registration it forwards.
        mActivity.onAccountRegistered(login, data, Authenticator.Type.DEFAULT.toString());
    }

    protected void startProgress() {
        ((ProgressActivityInterface) getActivity()).showProgress(getString(R.string.phone_registration_progress_title));
    }

    protected void stopProgress() {
        ((ProgressActivityInterface) getActivity()).dismissProgress();
    }

    protected void moveInPreviousActivity(List<ErrorValue> errors) {
        final Intent intent = new Intent();
        intent.putExtra("confirmation_action", getAction());
        // The errors are copied into an ArrayList so the list goes into the intent as a
        // Serializable; getAction uses the same confirmation_action key that ConfirmationActivity
        // reads, so the receiver can tell which step returned.
        intent.putExtra("errors_list", new ArrayList<ErrorValue>(errors));
        intent.putExtra("account_data", mAccountData);
        // RESULT_CANCELED tells the caller that confirmation did not complete, and the errors and
        // account data travel back in the result intent.
        getActivity().setResult(getActivity().RESULT_CANCELED, intent);
        getActivity().finish();
    }

    protected void processErrors(List<ErrorValue> errors) {
        // A null or empty list shows the generic toast. Otherwise one error that the registration
        // form can handle is enough to send the whole list back: with two errors where only the
        // second matches, this screen is still left.
        if (errors != null && !errors.isEmpty()) {
            if (needMoveToPreviousActivity(errors)) {
                moveInPreviousActivity(errors);
            } else {
                showResErrors(errors);
            }
        } else {
            showUnknownError();
        }
    }

    private void showUnknownError() {
        Toast.makeText(getActivity(), R.string.unknown_error_text, Toast.LENGTH_SHORT).show();
    }

    protected boolean needMoveToPreviousActivity(List<ErrorValue> errors) {
        for (ErrorValue error: errors) {
            if (AbstractRegistrationFragment.canProcessError(error)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getActivity().getIntent();
        if (intent != null) {
            // Read from the host activity's intent, so each confirmation fragment sees the same
            // account data and returns it when it sends errors back.
            mAccountData = (AccountData) intent.getSerializableExtra("account_data");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRegErrors = getErrorsView(view);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll);
    }

    protected RegErrorsView getErrorsView(View view) {
        return (RegErrorsView) view.findViewById(R.id.layout_reg_errors);
    }

    protected abstract void showResErrors(List<ErrorValue> errors);

    protected abstract String getAction();

    protected AccountData getAccountData() {
        return mAccountData;
    }

    protected void addError(String text) {
        // Like showErrors and removeErrors, this needs onViewCreated to have set the errors view.
        mRegErrors.addError(text);
    }

    protected void showErrors() {
        mRegErrors.showErrors();
        // The empty Rect at the child's origin asks the scroll view to bring the top of the errors
        // view on screen; false allows a smooth rather than immediate scroll.
        mScrollView.requestChildRectangleOnScreen((View) mRegErrors, new Rect(), false);
    }

    protected void removeErrors() {
        mRegErrors.clearErrors();
    }
}
