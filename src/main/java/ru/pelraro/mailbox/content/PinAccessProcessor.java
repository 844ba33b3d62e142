/*
 * Turns a PIN denial into a PIN prompt and sends the prompt's result back to the queued access
 * callbacks. A denied request is queued, and then either the host opens the PIN screen or access
 * is retried at once. onPinActivityResult later retries access, cancels it, or wipes the
 * protection.
 */
package ru.pelraro.mailbox.content;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.fragments.settings.pin.AccountManagerPinStorage;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;

public class PinAccessProcessor extends AccessProcessor<PinAccessProcessor.Host> {
    private static final long serialVersionUID = 749858828080155916L;

    /**
     * True from launching the PIN screen until its result arrives; any denial in that time only
     * queues its callback.
     */
    private boolean mWaitingPin;

    public void onPinAccessDenied(AccessCallBack callBack) {
        addAccessCallback(callBack);
        if (!mWaitingPin) {
            if(isStateGoodEnoughForProblemResolve()) {
                mWaitingPin = true;
                getHost().startPinActivity();
            } else {
                retryAccess();
            }
        }
    }

    @Override
    protected boolean isStateGoodEnoughForProblemResolve() {
        // Also requires the host activity to be on top, so the PIN screen is started only from a
        // foreground activity.
        return super.isStateGoodEnoughForProblemResolve() && getHost().isActivityOnTop();
    }

    public void onPinActivityResult(int resultCode) {
        mWaitingPin = false;
        switch (resultCode) {
            case Activity.RESULT_OK:
                retryAccess();
                break;
            // the pin activity reports that the pin is lost
            case 7629:
                cancelAccess();
                ProtectionSettingsActivity.resetProtection(getHost().getContext());
                getHost().getPinStorage().clearPin();
                getHost().resetToStartScreen();
                break;
            // Any other result, including RESULT_CANCELED, cancels access and clears the host's
            // task.
            default:
                cancelAccess();
                getHost().clearTask();
        }
    }

    public interface Host {

        void startPinActivity();

        AccountManagerPinStorage getPinStorage();

        void resetToStartScreen();

        Context getContext();

        void clearTask();

        boolean isActivityOnTop();
    }
}
