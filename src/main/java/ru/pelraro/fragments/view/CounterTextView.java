package ru.pelraro.fragments.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label with a countdown: "label 0:42" counting down the seconds, for example until a code may
 * be asked for again. When it reaches zero it stops and tells its listeners.
 */
public class CounterTextView extends TextView {

    /**
     * Where the countdown is.
     */
    public enum Status {
        IDLE, RUNNING, FINISHED
    }

    /**
     * Told when a countdown has finished.
     */
    public interface Listener {
        void onFinished();
    }

    private String mLabel = "";
    private Status mStatus = Status.IDLE;
    private CountDownTimer mTimer;
    private Listener mListener;

    public CounterTextView(Context context) {
        this(context, null);
    }

    public CounterTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CounterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLabel(String label) {
        mLabel = label == null ? "" : label;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Counts down from the given number of seconds, showing the label and the time left.
     */
    public void start(int seconds) {
        stop();
        mStatus = Status.RUNNING;
        showSeconds(seconds);
        mTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                showSeconds((int) Math.ceil(millisUntilFinished / 1000.0));
            }

            @Override
            public void onFinish() {
                finish();
            }
        };
        mTimer.start();
    }

    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mStatus == Status.RUNNING) {
            mStatus = Status.IDLE;
        }
    }

    private void finish() {
        mTimer = null;
        mStatus = Status.FINISHED;
        setText(mLabel);
        if (mListener != null) {
            mListener.onFinished();
        }
    }

    private void showSeconds(int seconds) {
        setText(String.format("%s %d:%02d", mLabel, seconds / 60, seconds % 60).trim());
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
