/*
 * Lists the mailbox accounts valid for the authenticator and lets the user end sessions for one of
 * them. A tap, when online, opens TerminateSessionsDialog bound to this fragment. An OK result
 * carries the login, and terminateSession posts a TerminateSessionEvent that asks the data manager
 * to terminate it. On completion, and only while attached, success refreshes the list, requests an
 * auth token for that login and shows a toast; failure shows an error toast and logs it.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SecuritySettingsFragment")
public class SecuritySettingsFragment extends AccessFragment {

    /**
     * Fragment-manager tag for the confirmation dialog.
     */
    private static String terminateSessionsTag = "TERMINATE_SESSIONS_TAG";

    protected CommonDataManager dataManager;
    private AccountListAdapter accountsAdapter;
    private AccountManagerFacade authenticator;
    private ChooseAccountActivity.VisibilityController visibilityController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, because getValidProfiles needs both dataManager and
        // authenticator.
        dataManager = CommonDataManager.from(getActivity());
        authenticator = Authenticator.create(getContext());
        // Supplies the permissions text for the footer and is passed to the list adapter.
        visibilityController = ChooseAccountActivity.VisibilityController.SMS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup layoutView = (ViewGroup) inflater.inflate(R.layout.security_settings_fragment, container, false);
        Toolbar toolbar = (Toolbar) layoutView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.security);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        ListView accountsList = (ListView) layoutView.findViewById(R.id.accounts_list);
        // Footer is the tap hint, a blank line, then the permissions text for this controller.
        String footerText = getString(R.string.tap_to_terminate) + "\n\n" + visibilityController.getPermissionsStr(getActivity());
        int height = getResources().getDimensionPixelSize(R.dimen.account_security_footer_margin);
        View footerView = ChooseAccountActivity.createFooterView(getActivity(), footerText, height);
        setupAccountList(accountsList, footerView);
        return layoutView;
    }

    /**
     * Keeps only profiles for which isValid(authenticator) returns true; if none do, the list is
     * empty and only the footer shows.
     */
    private List<MailboxProfile> getValidProfiles() {
        List<MailboxProfile> accounts = new ArrayList<MailboxProfile>();
        for (MailboxProfile mailboxProfile : dataManager.getAccounts()) {
            if (mailboxProfile.isValid(authenticator)) {
                accounts.add(mailboxProfile);
            }
        }
        return accounts;
    }

    private void setupAccountList(ListView accountsList, View footerView) {
        AccountListAdapter.ProfileClickListener clickListener = new AccountListAdapter.ProfileClickListener() {
            @Override
            public void onProfileClick(MailboxProfile profile) {
                // Offline taps show a toast instead of opening the dialog.
                if (DeviceUtils.isNetworkAvailable(SecuritySettingsFragment.this.getActivity())) {
                    showTerminateDialog(profile.getLogin());
                } else {
                    Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
                }
            }
        };
        accountsAdapter = new AccountListAdapter(getActivity(), getValidProfiles(), clickListener, visibilityController);
        // The footer is added before setAdapter, which older ListView versions require.
        accountsList.addFooterView(footerView);
        accountsList.setAdapter(accountsAdapter);
    }

    private void showTerminateDialog(String login) {
        TerminateSessionsDialog dialog = TerminateSessionsDialog.newInstance(login);
        // Binding to this fragment with TERMINATE_SESSIONS routes the dialog's answer to
        // onRequestResult.
        dialog.bindTarget(this, RequestCode.TERMINATE_SESSIONS);
        dialog.show(getFragmentManager(), terminateSessionsTag);
    }

    @Override
    public void onRequestResult(RequestCode id, int resultCode, Intent data) {
        if (id == RequestCode.TERMINATE_SESSIONS) {
            if (resultCode == Activity.RESULT_OK) {
                terminateSession(data.getStringExtra("EXTRA_PROFILE"));
            }
        }
        super.onRequestResult(id, resultCode, data);
    }

    @Analytics
    private void terminateSession(String login) {
        // The login travels inside the event. The action is logged only while the fragment is
        // attached.
        postAccessEvent(new TerminateSessionEvent(this, login));
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> items = new LinkedHashMap<String, String>();
        items.put("Action", String.valueOf("Terminate"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Security_Action", items);
        }
    }

    public void refreshAccounts() {
        // Rebuilds the profile list from scratch, so accounts that became invalid disappear.
        accountsAdapter.setProfiles(getValidProfiles());
        accountsAdapter.notifyDataSetInvalidated();
    }

    private void onTerminateResult(String login, CommandStatus<?> commandStatus) {
        // On success the list is refreshed, an auth token is requested for the same login through
        // the application's account manager wrapper, and a success toast follows.
        if (CommandStatusHelper.statusOK(commandStatus)) {
            refreshAccounts();
            Account account = new Account(login, "gmail.google.mail.app");
            ((MailApplication)getActivity().getApplicationContext()).getAccountManagerWrapper().getAuthToken(account, "ru.pelraro", null, getActivity(), null, null);
            Toast.makeText(getActivity(), R.string.terminate_sessions_success, Toast.LENGTH_SHORT).show();
        } else {
            showTerminateError(commandStatus);
        }
    }

    @Analytics
    private void showTerminateError(CommandStatus<?> commandStatus) {
        // A connection timeout gets its own message; every other failure shows the generic one.
        if (commandStatus instanceof CommandStatus.ERROR_CONNECTION_TIMEOUT) {
            Toast.makeText(getActivity(), R.string.network_error_timeout, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.terminate_sessions_error, Toast.LENGTH_SHORT).show();
        }
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> items = new LinkedHashMap<String, String>();
        // The logged value is the status's string form.
        items.put("Error", String.valueOf(commandStatus));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Security_Error", items);
        }
    }

    /**
     * Sends session termination for the stored login and delivers the result back to the fragment.
     */
    private static class TerminateSessionEvent extends FragmentAccessEvent<SecuritySettingsFragment> {

        private final String mLogin;

        protected TerminateSessionEvent(SecuritySettingsFragment fragment, String login) {
            super(fragment);
            mLogin = login;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().terminateSession(mLogin, this);
        }

        @Override
        public void onCommandComplete(BaseCommand command) {
            // super runs first. The result is passed on only when the fragment still exists and is
            // added, because onTerminateResult uses getActivity.
            super.onCommandComplete(command);
            SecuritySettingsFragment fragment = getFragment();
            if (fragment != null && fragment.isAdded()) {
                fragment.onTerminateResult(mLogin, (CommandStatus<?>) command.getResult());
            }
        }
    }
}
