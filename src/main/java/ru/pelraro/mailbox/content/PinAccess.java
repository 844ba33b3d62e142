/*
 * Access check that throws PinAccessException when a PIN is enabled and a PIN check is currently
 * due, using the timeout and last entry time read from ProtectionSettingsActivity.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.os.SystemClock;

import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "PinAccess")
public class PinAccess extends ContextualAccess {
    private final Context mContext;

    public Context getContext() {
        return mContext;
    }

    public PinAccess(Context context) {
        super(null);
        mContext = context;
    }

    @Override
    public void checkAccess() throws PinAccessException {
        if (!isPinValid()) {
            throw new PinAccessException();
        }
    }

    private boolean isPinValid() {
        return !ProtectionSettingsActivity.isPinEnabled(mContext) || !needCheckPin();
    }

    /**
     * A stored time of -1 never needs a check. Otherwise a check is due when the timeout is
     * IMMEDIATELY, when elapsedRealtime is below the stored time (that boot-relative clock
     * restarts on reboot), or when more than the timeout has passed; stored 10000 with timeout
     * 60000 needs a check after 70000.
     */
    boolean needCheckPin() {
        final ProtectionSettingsActivity.PinExpiredTimeout pinExpiredTimeout = ProtectionSettingsActivity.getPinTimeout(getContext());
        final long pinValidTime = ProtectionSettingsActivity.getLastEnteredTime(getContext());

        return pinValidTime != -1 && (pinExpiredTimeout == ProtectionSettingsActivity.PinExpiredTimeout.IMMEDIATELY
                || SystemClock.elapsedRealtime() < pinValidTime
                || SystemClock.elapsedRealtime() > pinExpiredTimeout.getTimeout() + pinValidTime);
    }

    public static class PinAccessException extends AccessibilityException {
        private static final long serialVersionUID = 7382991207582821361L;

        public PinAccessException() {
            super();
        }

        public PinAccessException(String detailMessage) {
            super(detailMessage);
        }

        public PinAccessException(Throwable throwable) {
            super(throwable);
        }

        public PinAccessException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
