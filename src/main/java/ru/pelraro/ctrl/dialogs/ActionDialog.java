/*
 * Base for progress dialogs that each run one background action. onAttach recovers the request
 * code and fetches the CommonDataManager. onCreate starts the subclass action through startAction,
 * but only on a fresh creation. onCreateDialog shows a progress spinner whose message comes from
 * the arguments built by createArguments or createTextArguments.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.StringRes;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;

public abstract class ActionDialog extends AbstractAccessDialogFragment {

    /**
     * Set in onAttach, so it is already available to startAction, which runs later in onCreate.
     */
    private CommonDataManager dataManager;

    @Override
    public void onAttach(Activity activity) {
        // Restore the request code from the target request code if it is not set yet
        if (getRequestCode() == RequestCode.UNKNOWN) {
            setRequestCode(RequestCode.from(getTargetRequestCode()));
        }

        super.onAttach(activity);
        dataManager = CommonDataManager.from(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialogHelper helper = new ProgressDialogHelper(getActivity());
        // -1 marks a missing resource id, which is the case for bundles from createTextArguments;
        // the literal text under "message_text" is then shown instead.
        int messageId = getArguments().getInt("message_id", -1);
        String text;
        if (messageId == -1) {
            text = getArguments().getString("message_text");
        } else {
            text = getString(messageId);
        }
        helper.setMessage(text);
        // Neither factory sets "cancelable", so by default these dialogs cannot be dismissed with
        // Back or an outside touch.
        boolean cancelable = getArguments().getBoolean("cancelable", false);
        setCancelable(cancelable);
        return helper.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, such as a rotation, savedInstanceState is non-null, so the action is
        // not started a second time.
        if (savedInstanceState == null) {
            startAction();
        }
    }

    protected static Bundle createArguments(@StringRes int titleResId, @StringRes int messageResId) {
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putInt("message_id", messageResId);
        return args;
    }

    protected static Bundle createTextArguments(@StringRes int titleResId, String message) {
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putString("message_text", message);
        return args;
    }

    protected CommonDataManager getDataManager() {
        return dataManager;
    }

    protected abstract void startAction();
}
