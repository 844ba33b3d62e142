/*
 * Runs a phone number change flow as a stack of fragments in one container: the settings screen,
 * confirmation of the current phone, entry of a new phone and confirmation of that new phone. Each
 * step is recorded on the back stack under the name of a PhoneSettingsState, and the activity
 * keeps the state of the step being shown. Back presses go to that state, which either finishes
 * the activity or pops the back stack to an earlier step's name and makes that step's state
 * current. The state is serialized into the saved instance bundle so back handling survives
 * recreation, while the fragment manager restores the fragments themselves. A finished change is
 * written to the account's user data under phone_number.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.PhoneSettingsCallbacks;
import ru.pelraro.fragments.settings.ChangePhoneFragment;
import ru.pelraro.fragments.settings.ConfirmPhoneFragment;
import ru.pelraro.fragments.settings.NewPhoneConfirmFragment;
import ru.pelraro.fragments.settings.PhoneSettingsFragment;
import ru.pelraro.ui.BaseMailActivity;

public class AccountPhoneSettingsActivity extends BaseMailActivity implements PhoneSettingsCallbacks {

    private PhoneSettingsState state;

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_settings_activity);
        setupToolbar();
        setupInitialFragment(savedInstanceState);
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Analytics are skipped when the activity is a NullContextWrapper; the view event carries
        // no parameters.
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("PhoneNumber_View", params);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.account_settings_change_phone_title);
        // Navigation closes the whole activity, whatever the current step.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupInitialFragment(Bundle savedInstanceState) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PhoneSettingsFragment phoneSettingsFragment = createPhoneSettingsFragment();
        // On first creation the settings fragment is added under the ChangePhoneState name so
        // later pops can return to it. After recreation only the saved state is read back, because
        // the restored back stack already holds the fragments.
        if (savedInstanceState == null) {
            state = new ChangePhoneState();
            transaction.add(R.id.container, phoneSettingsFragment).addToBackStack(state.getFragmentTransactionName()).commit();
        } else {
            state = (PhoneSettingsState) savedInstanceState.getSerializable("state");
        }
    }

    @Override
    public void onBackPressed() {
        // The default is not called, so the framework never pops the back stack on its own; the
        // current state decides, and at the first step it finishes.
        state.onBackPressed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state classes are static nested classes holding only a name, so serializing them
        // does not pull in the activity.
        outState.putSerializable("state", state);
    }

    private PhoneSettingsFragment createPhoneSettingsFragment() {
        PhoneSettingsFragment phoneSettingsFragment = new PhoneSettingsFragment();
        phoneSettingsFragment.setArguments(new Bundle());
        return phoneSettingsFragment;
    }


    @Override
    public void returnToChangePhone() {
        state = new ChangePhoneState();
        // A flag of 0 pops every entry above the one named ChangePhoneState but keeps that entry,
        // which leaves the settings fragment showing. popBackStack is asynchronous, so the pop
        // runs after this method returns.
        getSupportFragmentManager().popBackStack(state.getFragmentTransactionName(), 0);
    }

    @Override
    public void showPhoneCodeConfirm(String regToken, int codeLenght, int waitSeconds) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ConfirmPhoneFragment confirmFragment = new ConfirmPhoneFragment();
        Bundle arguments = new Bundle();
        arguments.putString("reg_token", regToken);
        arguments.putInt("code_length", codeLenght);
        arguments.putInt("wait_seconds", waitSeconds);
        // The stored phone is read with the login from the account_login intent extra, so the
        // launching intent must carry it.
        arguments.putString("phone", getPhoneNumber(this, getIntent().getStringExtra("account_login")));
        confirmFragment.setArguments(arguments);
        state = new PhoneConfirmState();
        transaction.replace(R.id.container, confirmFragment).addToBackStack(state.getFragmentTransactionName()).commit();
    }

    public static String getPhoneNumber(Context context, String login) {
        // Builds the account from the login and a fixed account type and returns whatever the
        // Authenticator holds under phone_number.
        Account account = new Account(login, "gmail.google.mail.app");
        return Authenticator.getInstance(context.getApplicationContext()).getUserData(account, "phone_number");
    }

    private void saveNewPhone(String phone) {
        Account account = new Account(getIntent().getStringExtra("account_login"), "gmail.google.mail.app");
        // Overwrites the stored number on the same account that getPhoneNumber reads.
        Authenticator.getInstance(getApplication()).setUserData(account, "phone_number", phone);
    }

    @Override
    @Analytics
    public void showOldPhoneConfirm(String regTokenCheck) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ChangePhoneFragment changePhoneFragment = new ChangePhoneFragment();
        Bundle arguments = new Bundle();
        arguments.putString("reg_token_check", regTokenCheck);
        changePhoneFragment.setArguments(arguments);
        state = new NewPhoneState();
        transaction.replace(R.id.container, changePhoneFragment).addToBackStack(state.getFragmentTransactionName()).commit();
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Logged after the step change is committed; the action value marks success in confirming
        // the current phone.
        params.put("Action", String.valueOf("ConfirmOld_ConfirmSuccess"));
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("PhoneNumber_Action", params);
        }
    }

    @Override
    public void showNewPhoneConfirm(String regTokenCheck, String regToken, int codeLenght, int waitSeconds, String phone) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        NewPhoneConfirmFragment newPhoneConfirmFragment = new NewPhoneConfirmFragment();
        Bundle arguments = new Bundle();
        // Both tokens are passed on, along with code length, wait time and the new phone.
        arguments.putString("reg_token_check", regTokenCheck);
        arguments.putString("reg_token", regToken);
        arguments.putInt("code_length", codeLenght);
        arguments.putInt("wait_seconds", waitSeconds);
        arguments.putString("phone", phone);
        newPhoneConfirmFragment.setArguments(arguments);
        state = new NewPhoneConfirmState();
        transaction.replace(R.id.container, newPhoneConfirmFragment).addToBackStack(state.getFragmentTransactionName()).commit();
    }

    @Override
    @Analytics
    public void onPhoneChanged(String phone) {
        saveNewPhone(phone);
        Toast.makeText(this, R.string.phone_number_changed, Toast.LENGTH_SHORT).show();
        // finish only schedules the close, so the analytics event after it still runs.
        finish();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("ConfirmNew_ConfirmSuccess"));
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("PhoneNumber_Action", params);
        }
    }

    private static class ChangePhoneState extends PhoneSettingsState {
        ChangePhoneState() {
            super("ChangePhoneState");
        }

        @Override
        void onBackPressed(AccountPhoneSettingsActivity activity) {
            activity.finish();
        }
    }

    private static class PhoneConfirmState extends PhoneSettingsState {
        PhoneConfirmState() {
            super("PhoneConfirmState");
        }

        @Override
        void onBackPressed(AccountPhoneSettingsActivity activity) {
            activity.state = new ChangePhoneState();
            // If the stack is [ChangePhoneState, PhoneConfirmState], this pop leaves
            // [ChangePhoneState].
            activity.getSupportFragmentManager().popBackStack(activity.state.getFragmentTransactionName(), 0);
        }
    }

    private static class NewPhoneState extends PhoneSettingsState {
        NewPhoneState() {
            super("NewPhoneState");
        }

        @Override
        void onBackPressed(AccountPhoneSettingsActivity activity) {
            activity.state = new ChangePhoneState();
            // If the stack is [ChangePhoneState, PhoneConfirmState, NewPhoneState], both top
            // entries are popped, leaving [ChangePhoneState].
            activity.getSupportFragmentManager().popBackStack(activity.state.getFragmentTransactionName(), 0);
        }
    }

    private static class NewPhoneConfirmState extends PhoneSettingsState {
        NewPhoneConfirmState() {
            super("NewPhoneConfirmState");
        }

        @Override
        void onBackPressed(AccountPhoneSettingsActivity activity) {
            activity.state = new NewPhoneState();
            // Steps back one entry only: [..., NewPhoneState, NewPhoneConfirmState] becomes [...,
            // NewPhoneState], so the new phone entry screen shows again.
            activity.getSupportFragmentManager().popBackStack(activity.state.getFragmentTransactionName(), 0);
        }
    }

    private static abstract class PhoneSettingsState implements Serializable {
        /**
         * Also serves as the back stack entry name, so each subclass's name must be unique for
         * pops to land on the right step.
         */
        private final String TRANSACTION_NAME;

        PhoneSettingsState(String name) {
            this.TRANSACTION_NAME = name;
        }

        public String getFragmentTransactionName() {
            return TRANSACTION_NAME;
        }

        abstract void onBackPressed(AccountPhoneSettingsActivity accountPhoneSettingsActivity);
    }
}
