/*
 * Lockout screen shown after too many wrong PINs. It counts down from 30 seconds, then marks the
 * timer finished and hands the presenter a new PIN fragment from PinFragmentFactory. The timer
 * state, the seconds left and the stop time are kept in SharedPreferences named by the accessor,
 * so the lockout continues across pause, recreation and process restarts. onPause saves this
 * state, and onResume rebuilds the remaining time from it before the first tick.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmail.google.mail.app.R;

public class ValidatePinOverflowErrorFragment extends PinBaseFragment {

    /**
     * In seconds.
     */
    private static final long OVERFLOW_LOCK_TIME = 30L;
    private static final String PREF_PIN_ENTER_TIMER_STATE = "pref_pin_enter_timer_state";
    private static final String PREF_COUNT_DOWN = "pref_count_down";
    private static final String PREF_STOP_TIMER_TIME = "pref_stop_timer_time";

    /**
     * Timer state is unknown
     */
    private static final int PREF_PIN_ENTER_TIMER_STATE_UNKNOWN = 0;
    /**
     * Countdown running, user can't enter pin
     */
    private static final int PREF_PIN_ENTER_TIMER_STATE_RUNNING = 1;
    /**
     * User can enter pin
     */
    private static final int PREF_PIN_ENTER_TIMER_STATE_FINISHED = 2;
    /**
     * Seconds still to show; tick decrements this once per second.
     */
    private long remainingSeconds;
    private Handler handler2 = new Handler();
    private Runnable countDownRunnable = new CountDownRunnable();
    private TextView errorView2;

    public static PinBaseFragment newInstance() {
        return new ValidatePinOverflowErrorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView is not called, so the base keypad, dots and progress view stay null.
        // Base helpers that use them can't be used on this screen.
        View view = inflater.inflate(R.layout.pin_validation_overflow_fragment, container, false);
        errorView2 = (TextView) view.findViewById(R.id.error);
        // Tells the host that the screen is busy.
        getValidationListener().onLoadingChanged(true);
        setupLogoutLink(view);
        return view;
    }

    private void setupLogoutLink(View view) {
        TextView logoutLink = (TextView) view.findViewById(R.id.logout_link);
        String logout = getString(R.string.error_pin_enter_overflow_link);
        SpannableString spanText = new SpannableString(logout);
        // Underlines the whole link text.
        spanText.setSpan(new UnderlineSpan(), 0, logout.length(), 0);
        logoutLink.setText(spanText);
        logoutLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getValidationListener().onLogoutClick();
            }
        });
    }

    private void scheduleTick() {
        handler2.postDelayed(countDownRunnable, 1000L);
    }

    private void cancelTick() {
        handler2.removeCallbacks(countDownRunnable);
    }

    /**
     * Shows the current value, schedules the next tick, then decrements. Starting at 30, it shows
     * 30 down to 1, once a second, and moves on at the following tick, about 30 seconds after it
     * started.
     */
    private void tick() {
        if (remainingSeconds > 0) {
            showRemaining(remainingSeconds);
            scheduleTick();
            remainingSeconds--;
        } else {
            showOverflowState();
        }
    }

    public static void resetTimer(Context context, String accessor) {
        // UNKNOWN makes the next lockout screen start a full 30 seconds.
        saveTimerState(context, accessor, PREF_PIN_ENTER_TIMER_STATE_UNKNOWN);
    }

    public static void saveTimerState(Context context, String accessor, int state) {
        SharedPreferences preferences = getTimerPrefs(context, accessor);
        putTimerState(preferences, state);
    }

    private static void putTimerState(SharedPreferences preferences, int state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_PIN_ENTER_TIMER_STATE, state);
        editor.apply();
    }

    public static boolean isTimerRunning(Context context, String accessor) {
        SharedPreferences preferences = getTimerPrefs(context, accessor);
        // Needs both RUNNING and seconds left, so a RUNNING state saved with 0 seconds counts as
        // not running.
        return preferences.getInt(PREF_PIN_ENTER_TIMER_STATE, PREF_PIN_ENTER_TIMER_STATE_UNKNOWN) == PREF_PIN_ENTER_TIMER_STATE_RUNNING && getRemainingSeconds(preferences) > 0;
    }

    private static long getRemainingSeconds(SharedPreferences preferences) {
        // Defaults are a full 30 seconds and a stop time of 0 on the clock that counts from boot.
        long startValue = preferences.getLong(PREF_COUNT_DOWN, OVERFLOW_LOCK_TIME);
        long stopTimerTime = preferences.getLong(PREF_STOP_TIMER_TIME, 0L);
        long now = SystemClock.elapsedRealtime();
        return computeRemaining(startValue, stopTimerTime, now);
    }

    static long computeRemaining(long startValue, long stopTimerTime, long now) {
        // The elapsed-realtime clock restarts at boot, so a stop time later than now means the
        // device rebooted; the full lock time then counts as passed. Example: startValue 20, stop
        // 900000 and now 40000 give validTime 10000 and 30 seconds passed, so the result is 0.
        long validTime = stopTimerTime > now ? now - (OVERFLOW_LOCK_TIME * 1000) : stopTimerTime;
        // Integer division truncates. With startValue 20, stop 5000 and now 12500, 7 seconds have
        // passed and 13 remain.
        long passedSeconds = (now - validTime) / 1000;
        long remainingSeconds = startValue - passedSeconds;
        return remainingSeconds <= 0 ? 0 : remainingSeconds;
    }

    /**
     * Stores the seconds left together with the current elapsed time, so that time spent away is
     * subtracted on resume.
     */
    private void saveTimerStopTime(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_COUNT_DOWN, remainingSeconds);
        editor.putLong(PREF_STOP_TIMER_TIME, SystemClock.elapsedRealtime());
        editor.apply();
    }

    private static SharedPreferences getTimerPrefs(Context context, String accessor) {
        return context.getSharedPreferences(accessor, Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getTimerPrefs(getActivity(), getAccessor());
        int timer_state = preferences.getInt(PREF_PIN_ENTER_TIMER_STATE, PREF_PIN_ENTER_TIMER_STATE_UNKNOWN);
        // FINISHED leaves remainingSeconds as it is, which is 0 on a new instance, so tick moves
        // straight to the PIN screen.
        if (timer_state == PREF_PIN_ENTER_TIMER_STATE_UNKNOWN) {
            remainingSeconds = OVERFLOW_LOCK_TIME;
        } else if (timer_state == PREF_PIN_ENTER_TIMER_STATE_RUNNING) {
            remainingSeconds = getRemainingSeconds(preferences);
        }
        tick();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelTick();
        // Marked RUNNING on every pause. With no seconds left, isTimerRunning still reports false.
        putTimerState(getTimerPrefs(getActivity(), getAccessor()), PREF_PIN_ENTER_TIMER_STATE_RUNNING);
        saveTimerStopTime(getTimerPrefs(getActivity(), getAccessor()));
    }

    /**
     * Never reached, because this screen has no keypad.
     */
    @Override
    public void onPinEntered(PinCode pinCode) {
    }

    private void showOverflowState() {
        // Stored before switching screens, so a later resume of this screen does not restart the
        // countdown.
        putTimerState(getTimerPrefs(getActivity(), getAccessor()), PREF_PIN_ENTER_TIMER_STATE_FINISHED);
        notifyPresenter(PinFragmentFactory.createPinFragment(getActivity()));
    }

    private void showRemaining(long seconds) {
        // The seconds value fills the format argument of the error string.
        String errorOverflow = getString(R.string.error_pin_enter_overflow, String.valueOf(seconds));
        errorView2.setText(errorOverflow);
    }

    @Override
    protected void saveEnteredPin(Bundle outState) {
        //this screen has no pin keyboard, so there is no entered pin to save
    }

    @Override
    public String getFragmentTag() {
        return "VALIDATE_PIN_ERROR_OVERFLOW_FRAGMENT";
    }

    private class CountDownRunnable implements Runnable {

        @Override
        public void run() {
            tick();
        }
    }

}
