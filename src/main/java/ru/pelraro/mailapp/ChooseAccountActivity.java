/*
 * Decides which account a settings screen opens for. It reads an action and a visibility filter
 * from the launching intent, then either opens the action's activity directly or shows a list of
 * accounts. With no accounts it just finishes. With exactly one account that passes the filter, it
 * starts the target screen and finishes. Otherwise it shows the chooser, where a tap starts the
 * target only if that account passes the same filter. The chosen login reaches the target activity
 * in the "account_login" extra.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.AccountChooserAdapter;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Lets the user pick an account and opens the screen of the requested
 * {@link Action} for it. With a single suitable account the screen is opened directly.
 */
public class ChooseAccountActivity extends BaseMailActivity implements AdapterView.OnItemClickListener {

    /**
     * Maps each action to the mail feature handed to the adapter and to the activity started for
     * the chosen account; deleting the account and changing the phone pass a null feature.
     */
    public static enum Action {

        EDIT_FOLDERS_LIST(MailFeature.EDIT_FOLDERS_LIST, FoldersSettingsActivity.class),
        FILTERS(MailFeature.FILTERS, FiltersSettingsActivity.class),
        DELETE_ACCOUNT(null, DeleteAccountActivity.class),
        CHANGE_PHONE(null, AccountPhoneSettingsActivity.class);

        private final MailFeature mMailFeature;
        private final Class<?> clazz;

        Action(MailFeature mailFeature, Class<?> clazz) {
            this.mMailFeature = mailFeature;
            this.clazz = clazz;
        }
    }

    /**
     * Decides which accounts may be chosen and supplies the footer hint: ALL accepts any account
     * type and has no hint, while SMS accepts only accounts of the SMS authenticator type.
     */
    public enum VisibilityController {
        ALL(0),
        SMS(R.string.choose_activity_header_text, ru.pelraro.auth.Authenticator.Type.SMS);


        /**
         * A value of 0 means there is no hint text.
         */
        private int mPermissionsStrRes;
        /**
         * An empty list lets every account type pass.
         */
        private List<Authenticator.Type> mPermittedTypes;

        VisibilityController(int permissionsStrRes, Authenticator.Type... permittedTypes) {
            this.mPermissionsStrRes = permissionsStrRes;
            mPermittedTypes = new ArrayList<Authenticator.Type>(Arrays.asList(permittedTypes));
        }

        /**
         * Formats the hint with the short app name as its argument; for ALL, whose resource is 0,
         * it returns an empty string.
         */
        public String getPermissionsStr(Context context) {
            return mPermissionsStrRes != 0 ? context.getString(mPermissionsStrRes, context.getString(R.string.app_name_short)) : "";
        }

        /**
         * Searches the app's account type for the account with this login and checks the "type"
         * stored in its user data; a login that is not found gives false.
         */
        public boolean isEnabled(AccountManagerFacade accountManagerFacade, String accountLogin) {
            boolean enabled = false;
            for (Account currentAccount : accountManagerFacade.getAccountsByType2("gmail.google.mail.app")) {
                if (currentAccount.name.equals(accountLogin)) {
                    enabled = isEnabled(accountManagerFacade, accountLogin, accountManagerFacade.getUserData(currentAccount, "type"));
                    // Only the first account with a matching name is checked.
                    break;
                }
            }
            return enabled;
        }

        /**
         * An account passes only if its stored type is non-empty, it is not marked unauthorized,
         * and its type is permitted. For example, under SMS an account stored with type SMS and no
         * unauthorized marker passes, while under ALL any typed, authorized account passes.
         */
        protected boolean isEnabled(AccountManagerFacade accountManagerFacade, String accountLogin, String accountType) {
            return !TextUtils.isEmpty(accountType)
                    && !isUnauthorized(accountLogin, accountManagerFacade)
                    && (mPermittedTypes.isEmpty() || mPermittedTypes.contains(Authenticator.Type.valueOf(accountType)));
        }

        private boolean isUnauthorized(String accountLogin, AccountManagerFacade accountManagerFacade) {
            // The account counts as unauthorized only when its "key_unauthorized" user data equals
            // "value_unauthorized"; any other value, or none, counts as authorized.
            return "value_unauthorized".equals(accountManagerFacade.getUserData(new Account(accountLogin, "gmail.google.mail.app"), "key_unauthorized"));
        }
    }

    private AccountChooserAdapter adapter;
    private VisibilityController visibilityController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            throw new IllegalArgumentException("Should specify Action");
        }
        // The controller has to be set first because the adapter is built with it.
        initVisibilityController();
        adapter = new AccountChooserAdapter(this, visibilityController, getAction().mMailFeature);
        List<MailboxProfile> accounts = CommonDataManager.from(getApplicationContext()).getAccounts();
        if (accounts.isEmpty()) {
            finish();
        } else if (accounts.size() == 1) {
            MailboxProfile profile = accounts.get(0);
            if (visibilityController.isEnabled(Authenticator.getAccountManagerFacade(getApplication()), profile.getLogin())) {
                startAccountSettings(accounts.get(0));
                // Finishing removes this screen, which has no content view in this branch, so back
                // from the settings screen does not return here.
                finish();
            } else {
                // An ineligible single account still gets the chooser, so the user sees the hint
                // footer.
                showAccountChooser();
            }
        } else {
            showAccountChooser();
        }
        applyOrientationSetting();
    }

    @Override
    public void onDestroy() {
        // The adapter is created in onCreate before any branch, so it can be unregistered here
        // even when the activity finished right away.
        adapter.unregisterDataObserver();
        super.onDestroy();
    }

    private void initVisibilityController() {
        // A missing or empty extra falls back to ALL; any other value must exactly match an enum
        // constant name.
        String controller = getIntent().getStringExtra(getString(R.string.extra_visibility_controller));
        if (TextUtils.isEmpty(controller)){
            visibilityController = VisibilityController.ALL;
        } else {
            visibilityController = VisibilityController.valueOf(controller);
        }
    }

    private Action getAction() {
        String action = getIntent().getStringExtra(getString(R.string.extra_action));
        // The action extra holds an Action constant name; an empty or missing extra gives null.
        return TextUtils.isEmpty(action) ? null : Action.valueOf(action);
    }

    private void showAccountChooser() {
        setContentView(R.layout.account_chooser);
        ListView view = (ListView) findViewById(R.id.listView);
        // Non-selectable footer with the permissions hint
        int margin = getResources().getDimensionPixelSize(R.dimen.account_chooser_footer_margin);
        // The footer is added as not selectable, so taps on it do not reach onItemClick.
        view.addFooterView(createFooterView(this, visibilityController.getPermissionsStr(this), margin), new Object(), false);
        view.setAdapter(adapter);
        view.setOnItemClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_account);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseAccountActivity.this.finish();
            }
        });
    }


    /**
     * Inflates the footer without a parent and sets the top margin on its text view; the cast
     * holds only while that view sits in a LinearLayout.
     */
    public static View createFooterView(Context context, String header, int margin) {
        View footerView = LayoutInflater.from(context).inflate(R.layout.account_options_footer_view, null ,false);
        TextView footerTextView = (TextView) footerView.findViewById(R.id.text);
        LinearLayout.LayoutParams footerLayoutParams = (LinearLayout.LayoutParams) footerTextView.getLayoutParams();
        footerLayoutParams.topMargin = margin;
        footerTextView.setText(header);
        return footerView;
    }

    private void startAccountSettings(MailboxProfile selectedProfile) {
        // The target activity comes from the action read from the intent each time.
        Intent i = new Intent(this, getAction().clazz);
        i.putExtra("account_login", selectedProfile.getLogin());

        startActivity(i);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Eligibility is checked again on tap, so taps on ineligible accounts do nothing.
        if (visibilityController.isEnabled(Authenticator.getAccountManagerFacade(getApplication()), adapter.getProfile(position).getLogin())) {
            startAccountSettings(adapter.getProfile(position));
        }

    }


}
