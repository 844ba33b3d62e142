package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ResultReceiverDialog", logLevel = Level.D)
public class ResultReceiverDialog extends DialogFragment {
    /**
     * Null until onAttach finds an Activity listener with a known request code, and cleared again
     * in onDetach.
     */
    private ResultListener listener;
    private RequestCode requestCode = RequestCode.UNKNOWN;
    /**
     * Lifecycle events in arrival order. It starts empty on each attach, so it only ever holds the
     * events of the current attachment.
     */
    private final Set<String> lifecycleEvents = new LinkedHashSet<>();

    /**
     * Callback interface from {@link ResultReceiverDialog} when dialog completes
     *
     * You must implement this interface to receive when any error or success situation
     * happened in background. Typically you implement it in your {@link android.app.Activity}.
     *
     * In case you want to target a result to
     * {@link android.support.v4.app.Fragment} you may use
     * {@link android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)}
     * It works in the same manner it works for activity result receiver.
     */
    public interface ResultListener {
        /**
         * Called when dialog completed its work with some exit code
         *
         * @param requestCode operation that was processed in background
         * @param resultCode {@link android.content.DialogInterface.OnClickListener} like. Possible values
         *                  is in range from -1 to inner resource result contract
         * @param intent if some data was received. In case of error entire error descriptor may be
         *               sent there
         */
        void handleRequestResult(RequestCode requestCode, int resultCode, Intent intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh instance keeps UNKNOWN. A restored one takes the code written by
        // onSaveInstanceState, and a missing key reads as 0.
        if (savedInstanceState != null) {
            final int code = savedInstanceState.getInt("request_code", 0);
            requestCode = RequestCode.from(code);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity is used as the listener only when no target fragment is set. Targeted
        // results go through onActivityResult instead.
        if (getTargetFragment() == null && activity instanceof ResultListener) {
            // An UNKNOWN request code leaves listener null, so a dialog whose code was never set
            // delivers nothing to the Activity.
            if (requestCode != RequestCode.UNKNOWN) {
                listener = (ResultListener) activity;
            }
        }
        // Clearing here resets the event history per attachment, which isAttachedAndSaved depends
        // on.
        lifecycleEvents.clear();
        lifecycleEvents.add(LifecycleEvent.ATTACH.toString());
    }

    @Override public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override public void onDetach() {
        super.onDetach();
        listener = null;
        lifecycleEvents.add(LifecycleEvent.DETACH.toString());
    }

    /**
     * Sets request code to dialog
     * @param requestCode use it to keep track work flow you currently process
     */
    public void setRequestCode(RequestCode requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Returns dialog request code
     * @return request code value provided by setRequestCode call
     */
    public RequestCode getRequestCode() {
        return requestCode;
    }

    /**
     * Cancelling still reports RESULT_OK.
     */
    protected void cancelResult() {
        sendResultCode(Activity.RESULT_OK);
    }

    protected void finishWithDismiss() {
        // Only a dialog shown as a dialog reports RESULT_CANCELED on dismiss; an embedded fragment
        // sends nothing.
        if (getShowsDialog()) {
            sendResultCode(Activity.RESULT_CANCELED);
        }
    }

    protected void sendResultCode(int resultCode) {
        deliverResult(resultCode, new Intent());
    }

    /**
     * Results are dropped silently if no receiver is reachable. There is no queueing for later
     * delivery.
     */
    protected void deliverResult(int resultCode, Intent intent) {
        if (getTargetFragment() == null) {
            if (listener != null) {
                listener.handleRequestResult(requestCode, resultCode, intent);
            }
        } else {
            // A target that is not added still gets the result when this dialog was attached and
            // then saved, with nothing else in between.
            if (getTargetFragment().isAdded() || isAttachedAndSaved()) {
                // The event history is attached as a list of enum names, so the receiver can see
                // the lifecycle path behind the result.
                intent.putExtra("state_meta_data_key", new ArrayList<>(lifecycleEvents));
                getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
            }
        }
    }

    private enum LifecycleEvent {
        SAVE_STATE,
        RESTORE_STATE,
        ATTACH,
        DETACH;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("request_code", requestCode.id());
        lifecycleEvents.add(LifecycleEvent.SAVE_STATE.toString());
    }

    protected ResultListener getListener() {
        return listener;
    }

    public void bindTarget(Fragment fragment, RequestCode requestCode) {
        setTargetFragment(fragment, requestCode.id());
    }

    /**
     * True only for exactly [ATTACH, SAVE_STATE]. Any DETACH, or a second save, makes it false.
     */
    private boolean isAttachedAndSaved() {
        List<String> list = new ArrayList<>(lifecycleEvents);
        return list.size() == 2 &&
                list.get(0).equals(LifecycleEvent.ATTACH.toString()) &&
                list.get(1).equals(LifecycleEvent.SAVE_STATE.toString());
    }
}
