/*
 * Confirms signing out of the current account. The message text is built from a string resource
 * formatted with the profile login taken from CommonDataManager. On confirmation, signOut asks the
 * data manager to log out, passing the hosting activity as the listener, and logs Sign_Out_Action
 * when the dialog is attached. Confirmation is always required and the checkbox is always hidden.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ExitDialog")
public class ExitDialog extends RepeatConfirmDialogFragment {

    /**
     * Assigned in onAttach. getMessageText and signOut dereference it, so they rely on onAttach
     * having run first.
     */
    private CommonDataManager dataManager2;

    public static ExitDialog newInstance() {
        ExitDialog dialog = new ExitDialog();
        // The title and message come from the mapp_exit resources; the empty string and 0L are
        // passed to the base createArguments as given.
        dialog.setArguments(createArguments("", 0L, R.string.mapp_exit, R.string.mapp_exit_confirm));
        return dialog;
    }

    @Override
    protected String getMessageText() {
        Bundle arguments = getArguments();
        // The message resource id comes from the arguments and is formatted with one argument, the
        // login of the current profile.
        return getString(arguments.getInt("message"), dataManager2.getMailboxContext().getProfile().getLogin());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataManager2 = CommonDataManager.from(activity);
    }

    @Override
    protected void onConfirmed() {
        signOut();
    }

    @Analytics
    private void signOut() {
        // The hosting activity is cast to DataManager.LogoutLastAccountListener, so a host that
        // does not implement it fails here with a ClassCastException.
        dataManager2.requestLogout((DataManager.LogoutLastAccountListener) getActivity());
        ContextWrapper context;
        if (isAdded()) {
            context = (ContextWrapper) getActivity();
        } else {
            context = new NullContextWrapper();
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The event is logged with an empty parameter map, and only when a real activity context
        // was found.
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Sign_Out_Action", params);
        }
    }

    @Override
    public boolean isCheckboxShown() {
        return false;
    }

    @Override
    boolean isConfirmationRequired() {
        return true;
    }
}
