/*
 * Base class for the PIN screens. It builds a four-dot indicator and a ten-digit keypad, and takes
 * its presenter, router, tag provider and action listener from the host activity while attached. A
 * full PIN reaches the subclass through onPinEntered. checkPin2 posts a PinAccessEvent that asks
 * the data manager to check the PIN, and the result comes back through onCheckResult. The progress
 * view appears only if the check takes longer than 300 ms. Entered digits survive recreation
 * through the saved instance state.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CheckPinStatusCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.util.FileSizeFormatter;

public abstract class PinBaseFragment extends AccessFragment implements PinKeyboard.PinEnteredListener {
    private PinFragmentListener presenter;
    private PinStateListener pinRouter;
    private PinTagProvider prefsProvider;
    private PinActionListener validationListener;
    /**
     * Used only to delay showing the progress view.
     */
    private final Handler handler = new Handler();
    private PinKeyboard pinKeyboard;
    private PinDotsView dotsView;
    private TextView titleView;
    private TextView errorView;
    private TextView titleErrorView;
    private View progressView;
    private final Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable can fire after the fragment has left its activity, so it touches the
            // view only while attached.
            if (isAdded()) {
                progressView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_change_fragment, container, false);
        // Dot ids in display order; PinDotsView fills them left to right.
        dotsView = new PinDotsView(view, new int[]{R.id.pin_dot1, R.id.pin_dot2, R.id.pin_dot3, R.id.pin_dot4});
        // Order matters: the view at position i becomes digit i.
        pinKeyboard = new PinKeyboard(view, new int[]{R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9});
        // The keyboard calls this only for an accepted digit, so exactly one dot fills per stored
        // digit.
        pinKeyboard.setExtraClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dotsView.addDot();
            }
        });

        view.findViewById(R.id.delete_button).setOnClickListener(new DeleteClickListener());
        pinKeyboard.setPinListener(this);
        titleView = (TextView) view.findViewById(R.id.title);
        errorView = (TextView) view.findViewById(R.id.error);
        titleErrorView = (TextView) view.findViewById(R.id.title_error);
        progressView = view.findViewById(R.id.progress);
        // Restores the partial PIN and fills the same number of dots without animation.
        if (savedInstanceState != null) {
            String code = savedInstanceState.getString("extra_entered_pin_code");
            if (!TextUtils.isEmpty(code)) {
                pinKeyboard.restorePin(code);
                dotsView.setFilled(code.length());
            }
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each collaborator is looked up from the activity through
        // FileSizeFormatter.getImplementation. They are null again after onDetach.
        presenter = FileSizeFormatter.getImplementation(activity, PinFragmentListener.class);
        prefsProvider = FileSizeFormatter.getImplementation(activity, PinTagProvider.class);
        pinRouter = FileSizeFormatter.getImplementation(activity, PinStateListener.class);
        validationListener = FileSizeFormatter.getImplementation(activity, PinActionListener.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity. The getters return
        // null after this.
        presenter = null;
        prefsProvider = null;
        pinRouter = null;
        validationListener = null;
    }

    @Override
    public void onStop() {
        // Stops a pending progress show from firing after the screen has stopped.
        cancelProgress();
        super.onStop();
    }

    public PinActionListener getValidationListener() {
        return validationListener;
    }

    protected String getAccessor() {
        // Valid only while attached, since prefsProvider is null otherwise.
        return prefsProvider.getTagName();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        saveEnteredPin(bundle);
    }

    protected void saveEnteredPin(Bundle bundle) {
        bundle.putString("extra_entered_pin_code", pinKeyboard.getPin());
    }

    public abstract String getFragmentTag();

    protected void notifyPresenter(PinBaseFragment pinFragment) {
        if (presenter != null) {
            presenter.onFragmentSelected(pinFragment);
        }
    }

    /**
     * Showing is delayed through the handler. Hiding cancels any pending show and hides at once.
     * Example: a check that finishes 100 ms after checkPin2 never shows the progress view.
     */
    protected void setProgressVisible(boolean visible) {
        if (visible) {
            scheduleProgress();
        } else {
            cancelProgress();
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    private void scheduleProgress() {
        handler.postDelayed(showProgressRunnable, 300);
    }

    private void cancelProgress() {
        handler.removeCallbacks(showProgressRunnable);
    }

    @Analytics
    protected void onPinSuccess() {
        // The activity finishes with RESULT_OK first. The analytics event is then logged only if
        // the fragment is still attached.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();

        // A NullContextWrapper marks the detached case, and the check below then skips logging.
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Result", String.valueOf("Success"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("PinEnter_Action",
                    params);
        }
    }

    @Analytics
    protected void onPinFailure() {
        // Shows a short toast, then logs the failed result the same way onPinSuccess logs success.
        Toast.makeText(getActivity(), R.string.pin_validating_error, Toast.LENGTH_SHORT).show();

        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Result", String.valueOf("Failed"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("PinEnter_Action",
                    params);
        }
    }

    protected void setTitle(@StringRes int title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    protected void setTitleError(@StringRes int title) {
        // hideTitle hides the normal title and shows the error title view, so only one of them is
        // visible.
        hideTitle();
        titleErrorView.setText(title);
    }

    protected void showError(int error) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(error);
    }

    protected void setErrorVisibility(int visibility) {
        errorView.setVisibility(visibility);
    }

    protected void hideTitle() {
        titleView.setVisibility(View.GONE);
        titleErrorView.setVisibility(View.VISIBLE);
    }

    protected void checkPin2(PinCode pinCode) {
        // The check runs through the access event. The progress view is scheduled right after, and
        // onCheckResult hides it again.
        postAccessEvent(new PinAccessEvent(this, pinCode));
        setProgressVisible(true);
    }

    /**
     * The base version only hides the progress view, so an override needs this call to keep that
     * behaviour.
     */
    protected void onCheckResult(CheckPinStatus valid) {
        setProgressVisible(false);
    }

    protected PinStateListener getPinListener() {
        return pinRouter;
    }

    /**
     * Carries the entered PIN to the data manager and routes the finished command back to the
     * fragment.
     */
    private static class PinAccessEvent extends FragmentAccessEvent<PinBaseFragment> {

        private static final long serialVersionUID = 143423524246214256L;

        @NonNull
        private final PinCode mPin;

        protected PinAccessEvent(PinBaseFragment fragment,
                                 @NonNull final PinCode pinCode) {
            super(fragment);
            mPin = pinCode;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Passes itself as the callback, so onComplete receives the finished command.
            getDataManagerOrThrow().checkPin(mPin, this);
        }

        @Override
        public void onComplete(PinBaseFragment pinBaseFragment, BaseCommand baseCommand) {
            // The command must be a CheckPinStatusCommand whose result is a CheckPinStatus; any
            // other type fails the cast.
            CheckPinStatus isValid = (CheckPinStatus) ((CheckPinStatusCommand) baseCommand).getResult();
            pinBaseFragment.onCheckResult(isValid);
        }

    }

    /**
     * Both calls ignore a press when no digits are entered, so the keyboard and the dots stay
     * aligned.
     */
    private class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pinKeyboard.deleteLast();
            dotsView.removeDot();
        }
    }
}
