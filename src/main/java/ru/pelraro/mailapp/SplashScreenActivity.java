/*
 * Runs the launch screen: it shows a splash interstitial, refreshes stale configuration, starts a
 * network sync and sends launch analytics. It then routes the user to the main screen, an account
 * sign-in or a no-accounts dialog. On a qualifying start, onCreate posts StartupAccessEvent, whose
 * action schedules startRunnable after the splash delay. That runnable calls
 * clearPushNotification, which picks the route from the stored profiles and the account manager.
 * Account manager requests report back through loginCallback and authCallback. The main screen
 * opens either directly or through the two-call interstitial handshake in onInterstitialDone,
 * which posts MainScreenAccessEvent.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.View;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.Distributors;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.deviceinfo.DeviceIdentity;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.fragments.mailbox.InterstitialsFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.NetworkSyncCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.ClearMailContentCmd;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.sync.AccountManagerCallbackHandler;
import ru.pelraro.ui.AccessActivity;
import ru.pelraro.ui.MailboxHostFragment;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.uikit.dialog.CustomDialog;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SplashScreenActivity")
public class SplashScreenActivity extends AccessActivity implements InterstitialsFragment.Host {

    /**
     * Main-thread handler that runs startRunnable after the splash delay. onDestroy removes the
     * pending callback, so the routing step does not run after the activity is destroyed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first onInterstitialDone call or by openInterstitialOrMain. Once it is true, the
     * next onInterstitialDone call (directly or from onResumed) may open the main screen.
     */
    private boolean interstitialReady = false;

    /**
     * Scheduled by StartupAccessEvent's action. It runs the routing in clearPushNotification first
     * and sets postResumeAccessed only afterwards, so the routing sees the flag's earlier value.
     */
    private final Runnable startRunnable = new Runnable() {

        @Override
        public void run() {
            clearPushNotification();
            postResumeAccessed = true;
        }
    };

    /**
     * Shared data manager for profiles, the current account and caches. It is set in onCreate and
     * read by the routing and analytics methods below.
     */
    private CommonDataManager dataManager3;

    /**
     * Account manager facade created in onCreate. It is used for adding accounts, requesting
     * tokens and checking profile validity.
     */
    private AccountManagerFacade authenticator;

    /**
     * Saved across recreation under extra_post_resume_accessed. clearPushNotification takes the
     * logout branch only while this flag is false.
     */
    private boolean postResumeAccessed;
    /**
     * Login to select or authorize. It is lower-cased from the account_login intent extra, or
     * replaced by the string that loginCallback receives. Null means no particular account was
     * requested.
     */
    private String accountLogin;
    private DeviceInfo deviceInfo;

    @Override
    @SuppressLint("NewApi")
    @UseCaseAnalytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        dataManager3 = CommonDataManager.from(getApplicationContext());

        // The splash interstitial is added before any routing starts. Its completion feeds
        // onInterstitialDone.
        InterstitialsFragment.show(this,
                new SelectInterstitial.Params(Advertising.Location.SPLASH),
                true);

        authenticator = Authenticator.getAccountManagerFacade(this);

        // Startup runs on a fresh launch, or on a recreation whose saved flag is true. A
        // recreation that saved false skips posting StartupAccessEvent.
        if (savedInstanceState == null || savedInstanceState.getBoolean("extra_post_resume_accessed")) {
            postResumeAccessed = true;

            checkConfiguration();
            postAccessEvent(new StartupAccessEvent(getAccessorFragment()));
        }

        // deviceInfo must be set here because onPostCreate, which runs after onCreate, reads it
        // for the install analytics.
        deviceInfo = DeviceIdentity.create(this).getDeviceInfo();
        AnalyticsHolder.getLogger(this)
                .logUseCase(MailListUseCase.SPLASHSCREEN_ONCREATE, "");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_post_resume_accessed", postResumeAccessed);
    }

    private void checkConfiguration() {
        requestConfigurationIfStale();
    }

    private void requestConfigurationIfStale() {
        // configuration older than one day is requested again
        final boolean isStale = (86400000L + BaseSettingsActivity.getConfigurationTimestamp(this)) < System.currentTimeMillis();
        // Example: a timestamp taken 25 hours ago plus one day is still earlier than now, so a new
        // configuration is requested. A timestamp from 2 hours ago is not stale, so nothing is
        // requested.
        if (isStale) {
            getCommonDataManager().requestConfiguration(getApplicationContext());
        }
    }

    /**
     * Left empty, so this activity's PIN access check neither throws AccessibilityException nor
     * does any work.
     */
    @Override
    protected void checkPinAccess2() throws AccessibilityException {
    }

    /**
     * Returns null below API 24. String.valueOf then records it as the text "null" in the launch
     * event.
     */
    public Boolean getNotificationsEnabled(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return NotificationManagerCompat.from(SplashScreenActivity.this).areNotificationsEnabled();
        } else {
            return null;
        }
    }

    @Override
    @Analytics
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Starts a network sync on every post-create, recreations included, before the analytics
        // maps are built.
        RequestArbitor.from(getApplicationContext()).execute4(new NetworkSyncCommand(getApplicationContext(), null));
        // getFromSource stays true until sendInstallAnalytics stores app_first_launch as false, so
        // the install event is sent once per preference store.
        if (getFromSource()) {
            sendInstallAnalytics();
        }
        // LinkedHashMap keeps the keys in insertion order in the logged event.
        Map<String, String> mapAppOpenAnalytics = new LinkedHashMap<>();
        mapAppOpenAnalytics.put("Orientation", String.valueOf(getOrientationStr()));
        mapAppOpenAnalytics.put("Mailboxes_connected", String.valueOf(getAccountsCount()));
        mapAppOpenAnalytics.put("Mailboxes_domains", String.valueOf(getAccountsDomains()));
        mapAppOpenAnalytics.put("Threads", String.valueOf(isThreadsEnabled()));
        mapAppOpenAnalytics.put("areNotificationsEnabled", String.valueOf(getNotificationsEnabled()));
        AnalyticsHolder.getLogger(this)
                .logEvent("AppLaunch_State", mapAppOpenAnalytics);
    }

    @Analytics
    private void sendInstallAnalytics() {
        // The first-launch flag is cleared before the event is built, so a failure while logging
        // does not make the next launch send the event again.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("app_first_launch", false)
                .apply();
        Map<String, String> mapAppInstallAnalytics = new LinkedHashMap<>();
        mapAppInstallAnalytics.put("Version", String.valueOf(getAppVersion()));
        mapAppInstallAnalytics.put("Platform", String.valueOf(getPlatform()));
        mapAppInstallAnalytics.put("OS_Version", String.valueOf(getOsVersion()));
        mapAppInstallAnalytics.put("Language", String.valueOf(getLanguage()));
        mapAppInstallAnalytics.put("Device_Model", String.valueOf(getDeviceName()));
        mapAppInstallAnalytics.put("getRegion", String.valueOf(getRegion()));
        AnalyticsHolder.getLogger(this)
                .logEvent("AppInstall_State", mapAppInstallAnalytics);
    }

    /**
     * Reads the first-launch flag; a missing key counts as a first launch.
     */
    private boolean getFromSource() {
        return  PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("app_first_launch", true);
    }

    /**
     * This getter and the ones below it read deviceInfo, so they require onCreate to have set that
     * field.
     */
    @Keep
    private String getAppVersion() {
        return deviceInfo.getAppVersion();
    }

    @Keep
    private String getPlatform() {
        return deviceInfo.getOs();
    }

    @Keep
    private String getOsVersion() {
        return deviceInfo.getOsVersion();
    }

    @Keep
    private String getLanguage() {
        return deviceInfo.getLanguage();
    }

    @Keep
    private String getDeviceName() {
        return DeviceInfo.getDeviceName();
    }

    @Keep
    private String getRegion() {
        return deviceInfo.getCountry();
    }

    /**
     * Any orientation other than portrait, including an undefined one, is reported as Landscape.
     */
    @Keep
    private String getOrientationStr() {
        return getOrientation() == Configuration.ORIENTATION_PORTRAIT ?
                "Portrait" : "Landscape";
    }

    @Keep
    private int getAccountsCount() {
        // Counts the profiles known to the data manager, not the accounts held by the account
        // manager.
        return dataManager3.getAccounts().size();
    }

    /**
     * Joins the domain of each profile login with commas. For example, two profiles give
     * "domainA,domainB", and no profiles give an empty string.
     */
    @Keep
    private String getAccountsDomains() {
        List<String> domains = new ArrayList<>();
        for (final MailboxProfile mailboxProfile : dataManager3.getAccounts()) {
            domains.add(Authenticator.getDomain(mailboxProfile.getLogin()));
        }
        return TextUtils.join(",", domains);
    }

    /**
     * Each iteration overwrites b, so the result is the thread setting of the last profile in
     * getAccounts order. It is false when there are no profiles.
     */
    @Keep
    private boolean isThreadsEnabled() {
        boolean b = false;
        for (final MailboxProfile mailboxProfile : dataManager3.getAccounts()) {
            b = ThreadPreferenceActivity.isThreadsEnabled(this, mailboxProfile);
        }
        return b;
    }

    /**
     * Asks the account manager facade to add an account with the login and service type
     * pre-filled. The result arrives in authCallback, which re-checks the current profile.
     */
    private void addAccount(String email, String type) {
        Bundle params = new Bundle();
        params.putString("add_account_login", email);
        params.putString("EMAIL_SERVICE_TYPE", type);
        authenticator.addAccount2(
                "gmail.google.mail.app",
                "ru.pelraro",
                null,
                params,
                this,
                authCallback,
                null);
        // Passing zero for both animations removes the transition into the account-adding screen.
        overridePendingTransition(0, 0);
    }

    /**
     * The same account-adding request as addAccount, but with no pre-filled options. It is used
     * when no valid account exists or a sign-in is cancelled.
     */
    private void getSettings() {
        authenticator.addAccount2(
                "gmail.google.mail.app",
                "ru.pelraro",
                null,
                null,
                this,
                authCallback,
                null);
        overridePendingTransition(0, 0);
    }

    /**
     * A null or empty login falls back to accountLogin. The token request reports to
     * loginCallback, whose success path routes through callSuperOnBackPressed again.
     */
    private void authorizeAccount(String login) {
        Account acc = new Account(TextUtils.isEmpty(login) ? accountLogin : login,
                "gmail.google.mail.app");
        authenticator
                .getAuthToken2(acc, "ru.pelraro", null, this, loginCallback, null);
        overridePendingTransition(0, 0);
    }

    /**
     * Routing step run by startRunnable. It records the requested login, sends the distributor
     * analytics once, then chooses a path. When isAllAccountsInAccountManager is false it shows a
     * no-accounts dialog. Otherwise it re-adds the account for a logout, handles an existing
     * current profile, or falls back when there is no current profile.
     */
    private void clearPushNotification() {
        String login = getIntent().getStringExtra("account_login");
        if (login != null) {
            accountLogin = login.toLowerCase();
        }
        checkDistributor();
        if (!dataManager3.isAllAccountsInAccountManager()) {
            // commitAllowingStateLoss lets the dialog be added even if state was already saved,
            // since this runs from a delayed callback.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(new NoAccountsDialog(), "tag_no_accounts_dialog")
                    .commitAllowingStateLoss();
        } else {
            MailboxProfile profile = dataManager3.getMailboxContext().getProfile();
            if ("ru.pelraro.mailapp.ACTION_LOGOUT".equals(getIntent().getAction()) && !postResumeAccessed) {
                String type = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
                addAccount(accountLogin, type);
            } else if (applyResourcesConfiguration()) {
                // An unauthorized current profile is replaced by another valid, registered account
                // when one exists. Otherwise the user is offered a sign-in for that profile.
                if (isUnauthorized(profile.getLogin())) {
                    if (hasValidAccount()) {
                        selectFirstValidAccount();
                    } else {
                        startAccountEvent(new SplashScreenActivity.AccountSignInEvent(this, profile));
                    }
                } else {
                    dataManager3.setUpSessionInBrowser();
                    callSuperOnBackPressed();
                }
            } else {
                // There is no current profile here, so the first valid account is used, or adding
                // a new account starts.
                if (hasValidAccount()) {
                    selectFirstValidAccount();
                } else {
                    getSettings();
                }
            }
        }
    }

    /**
     * Two-step handshake: the first call only records readiness, and a later call opens the main
     * screen through MainScreenAccessEvent. The main screen opens only while the activity is on
     * top; otherwise the flag stays set so onResumed can retry.
     */
    @Override
    public void onInterstitialDone() {
        if (interstitialReady) {
            if (isActivityOnTop()) {
                isErrorPush();
            }
        } else {
            interstitialReady = true;
        }
    }

    private void isErrorPush() {
        postAccessEvent(new MainScreenAccessEvent(getAccessorFragment()));
    }

    /**
     * Replays the handshake on resume, so a completion that arrived while another activity was on
     * top still opens the main screen.
     */
    @Override
    public void onResumed() {
        super.onResumed();
        if (interstitialReady) {
            onInterstitialDone();
        }
    }

    /**
     * With no requested login, or one matching a stored profile (which hasAccountWithLogin also
     * selects), the interstitial or main screen follows. An unknown login triggers a token request
     * for it.
     */
    private void callSuperOnBackPressed() {
        if (accountLogin == null || hasAccountWithLogin()) {
            openInterstitialOrMain();
        } else {
            authorizeAccount(accountLogin);
        }
    }

    /**
     * Matches accountLogin exactly and case-sensitively against profile logins. The first match
     * becomes the current account as a side effect.
     */
    private boolean hasAccountWithLogin() {
        boolean result = false;
        List<MailboxProfile> profiles = dataManager3.getAccounts();
        for (MailboxProfile profile : profiles) {
            if (profile.getLogin().equals(accountLogin)) {
                dataManager3.setAccount(profile);
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Only checks that the mailbox context has a current profile.
     */
    private boolean applyResourcesConfiguration() {
        return dataManager3.getMailboxContext().getProfile() != null;
    }

    /**
     * Called after an account was added. It requests a token again while the current profile is
     * still marked unauthorized; otherwise it opens the main screen directly, skipping the
     * interstitial.
     */
    private void reauthorizeCurrentProfile() {
        String login = dataManager3.getMailboxContext().getProfile().getLogin();
        if (isUnauthorized(login)) {
            authorizeAccount(login);
        } else {
            openMainScreen();
        }
    }

    /**
     * A profile counts as unauthorized when its account holds the text value_unauthorized under
     * the token type key_unauthorized.
     */
    private boolean isUnauthorized(String login) {
        final String authTokenValueUnauthorized = Authenticator.getAccountManagerFacade(getApplication())
                .peekAuthToken2(new Account(login, "gmail.google.mail.app"),
                        "key_unauthorized");
        return "value_unauthorized".equals(authTokenValueUnauthorized);
    }

    /**
     * Without an INTERSTITIAL fragment the main screen opens at once. Otherwise readiness is set
     * and the fragment is told it was shown, leaving the final step to onInterstitialDone.
     */
    private void openInterstitialOrMain() {
        final InterstitialsFragment fragment = (InterstitialsFragment) findFragmentByTag("INTERSTITIAL");
        if (fragment == null) {
            openMainScreen();
        } else {
            interstitialReady = true;
            fragment.onShown();
        }
    }

    private void openMainScreen() {
        // CLEAR_TOP removes any activities above an existing SlideStackActivity. Calling finish
        // keeps the splash out of the back stack.
        startActivity(new Intent(this, SlideStackActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void checkDistributor() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The presence of distributor_key, not its value, marks the distributor event as sent.
        if (!preferences.contains("distributor_key")) {
            sendDistributorAnalytics(preferences);
        }
    }

    @Analytics
    public void sendDistributorAnalytics(SharedPreferences preferences) {
        // The key is written before the event is sent, so the event is not repeated on the next
        // launch.
        preferences.edit().putString("distributor_key", "yes").apply();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Current", String.valueOf("gmail-app"));
        map.put("First", String.valueOf(getFirstDistributor()));
        AnalyticsHolder.getLogger(this)
                .logEvent("PartnerBuild_Event", map);
    }

    @Keep
    private Distributors.ValidDistributor getFirstDistributor() {
        final Distributors.ValidDistributor validDistributor = Distributors.getValidDistributor(this);
        // NOT_VALID is mapped to null, which the event then records as the text "null".
        return validDistributor == Distributors.ValidDistributor.NOT_VALID ? null : validDistributor;
    }

    /**
     * Caches and the saved login are cleared and the accounts removed before the splash is
     * restarted. The widget counter, push registration and data manager registrations are dropped
     * afterwards, while this instance finishes.
     */
    private void logoutAndClear() {
        clearMailCache();
        dataManager3.clearCache();
        removeCurrentAccountLogin();
        removeAllAccounts();
        restartApp();
        finish();
        AppWidgetHelper.hideCounter(this);
        ((MailApplication) getApplicationContext()).getPushTransport().unregister();
        dataManager3.unregisterAll();
    }

    /**
     * Each removal is started without a callback, so its completion is not awaited.
     */
    private void removeAllAccounts() {
        final Account[] accounts =
                authenticator.getAccountsByType2("gmail.google.mail.app");
        for (Account account : accounts) {
            authenticator.removeAccountAsync(account, null, null);
        }
    }

    private void removeCurrentAccountLogin() {
        final SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.remove("cur_account_login");
        editor.apply();
    }

    /**
     * Starts the splash again with CLEAR_TOP, which clears any activities above an existing
     * instance.
     */
    private void restartApp() {
        Intent intent =  new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The mail content is cleared by a batch command run through the request arbiter.
     */
    private void clearMailCache() {
        final CompositeCommand savingCommand = BatchCommand.createBatch(
                new ClearMailContentCmd(getApplication(), null));
        RequestArbitor.from(getApplicationContext()).execute4(savingCommand);
    }

    /**
     * A profile qualifies only when isValid passes and the account manager holds an account whose
     * name equals its login exactly. The sort uses the profiles' natural order, the same order
     * selectFirstValidAccount walks.
     */
    private boolean hasValidAccount() {
        List<MailboxProfile> accounts = dataManager3.getAccounts();
        Collections.sort(accounts);
        for (final MailboxProfile profile : accounts) {
            AccountManagerFacade accountManager = Authenticator.getAccountManagerFacade(getApplication());
            if (profile.isValid(authenticator) && isProfileRegistered(profile, accountManager)) {
                return true;
            }
        }
        return false;
    }

    private boolean isProfileRegistered(final MailboxProfile profile,
                                        AccountManagerFacade accountManager) {
        return CollectionUtils.exists(Arrays.asList(
                accountManager.getAccountsByType2("gmail.google.mail.app")),
                new Predicate<Account>() {
                    @Override
                    public boolean evaluate(Account account) {
                        return account.name.equals(profile.getLogin());
                    }
                });
    }

    /**
     * Selects the first profile in sorted order that passes isValid, without the registration
     * check used in hasValidAccount. If no profile passes, nothing is selected and no screen
     * opens.
     */
    private void selectFirstValidAccount() {
        List<MailboxProfile> accounts = dataManager3.getAccounts();
        Collections.sort(accounts);
        for (final MailboxProfile profile : accounts) {
            if (profile.isValid(authenticator)) {
                dataManager3.setAccount(profile);
                openMainScreen();
                break;
            }
        }
    }

    /**
     * Result of getAuthToken2. On success the string handed to onSuccess becomes accountLogin, and
     * routing continues in callSuperOnBackPressed; an auth or network failure closes the splash.
     */
    final AccountManagerCallback<Bundle> loginCallback = new AccountManagerCallback<Bundle>() {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            new AccountManagerCallbackHandler(future) {

                @Override
                public void onSuccess(String token) {
                    accountLogin = token;
                    callSuperOnBackPressed();
                }

                @Override
                public void onAuthFail() {
                    SplashScreenActivity.this.finish();
                }

                @Override
                public void onNetworkException() {
                    SplashScreenActivity.this.finish();
                }
            };
        }
    };

    /**
     * Result of addAccount2. Success re-checks the current profile through
     * reauthorizeCurrentProfile; an auth or network failure closes the splash.
     */
    final AccountManagerCallback<Bundle> authCallback = new AccountManagerCallback<Bundle>() {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            new AccountManagerCallbackHandler(future) {

                @Override
                public void onSuccess(String token) {
                    reauthorizeCurrentProfile();
                }

                @Override
                public void onAuthFail() {
                    SplashScreenActivity.this.finish();
                }

                @Override
                public void onNetworkException() {
                    SplashScreenActivity.this.finish();
                }
            };
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(startRunnable);
    }

    /**
     * Opens the splash for a logout, carrying the login and the logout action that
     * clearPushNotification checks. CLEAR_TOP drops any activities above an existing splash.
     */
    public static void startLogoutActivity(Context context, String login) {
        Intent i = new Intent(context, SplashScreenActivity.class);
        i.putExtra("account_login", login);
        i.setAction("ru.pelraro.mailapp.ACTION_LOGOUT");

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Startup event whose builder skips the authorized access check. Its action hides the progress
     * views and schedules startRunnable after the configured splash delay.
     */
    private static class StartupAccessEvent extends SplashAccessEvent {

        private static final long serialVersionUID = 6950053165241164469L;

        protected StartupAccessEvent(MailboxHostFragment fragment) {
            super(fragment);
        }

        @Override
        protected ActionBuilderImpl<?> prepareBuilder(AccessCallBackHolder holder,
                                                      CommonDataManager dataManager) {
            return super.prepareBuilder(holder, dataManager).withoutAuthorizedAccessCheck();
        }

        @NonNull
        @Override
        protected ActionBuilder.AccessAction getAction(final MailboxHostFragment fragment) {
            return new ActionBuilder.AccessAction() {

                @Override
                public void run() {
                    // The fragment's activity is this splash, so the cast gives access to its
                    // private handler and startRunnable.
                    final SplashScreenActivity activity =
                            (SplashScreenActivity) fragment.getActivity();
                    activity.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    activity.findViewById(R.id.textView1).setVisibility(View.GONE);
                    activity.handler.postDelayed(activity.startRunnable,
                            BaseSettingsActivity.getSplashDelay(activity));
                }
            };
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    /**
     * Base event. access resolves the fragment and data manager, both of which throw
     * AccessibilityException when unavailable. It then runs the subclass action through a builder
     * bound to the callback holder and marks the event complete.
     */
    private static abstract class SplashAccessEvent extends FragmentAccessEvent<MailboxHostFragment> {

        private static final long serialVersionUID = 8837108892653391093L;

        protected SplashAccessEvent(MailboxHostFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            final MailboxHostFragment fragment = getFragmentOrThrow();
            prepareBuilder(accessCallBackHolder, getDataManagerOrThrow())
                    .doAction(getAction(fragment));
            onEventComplete();
        }

        protected ActionBuilderImpl<?> prepareBuilder(AccessCallBackHolder accessCallBackHolder,
                                                      final CommonDataManager dataManager) {
            return new ActionBuilderImpl<>(dataManager.getApplicationContext(), dataManager).
                    withAccessCallBack(accessCallBackHolder);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }

        @NonNull
        protected abstract ActionBuilder.AccessAction getAction(final MailboxHostFragment fragment);
    }

    /**
     * Posted by the interstitial handshake. Its action opens the main screen with the builder's
     * default checks.
     */
    private static class MainScreenAccessEvent extends SplashAccessEvent {

        private static final long serialVersionUID = 6950053165241164469L;

        protected MainScreenAccessEvent(MailboxHostFragment fragment) {
            super(fragment);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }

        @NonNull
        @Override
        protected ActionBuilder.AccessAction getAction(final MailboxHostFragment fragment) {
            return new ActionBuilder.AccessAction() {

                @Override
                public void run() throws AccessibilityException {
                    ((SplashScreenActivity) fragment.getActivity()).openMainScreen();
                }
            };
        }
    }

    /**
     * Non-cancelable dialog shown when isAllAccountsInAccountManager is false. Continue wipes all
     * data and restarts the splash; Cancel finishes the activity.
     */
    @SuppressLint("ValidFragment")
    private class NoAccountsDialog extends DialogFragment {

        public NoAccountsDialog() {
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
            builder.setTitle(getString(R.string.error));
            builder.setMessage(getString(R.string.error_no_profiles_message));
            builder.setPositiveButton(getString(R.string.dialog_continue),
                    new DialogInterface.OnClickListener() {

                @Analytics
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logoutAndClear();

                    // logoutAndClear finishes the activity, so the fragment may already be
                    // detached. The event is logged only while the fragment is still added.
                    Context context = isAdded() ? getActivity() : new NullContextWrapper();
                    Map<String, String> map = new LinkedHashMap<>();
                    map.put("Action", String.valueOf("Continue"));
                    if (!(context instanceof NullContextWrapper)) {
                        AnalyticsHolder.getLogger(context)
                                .logEvent("No_Accounts_In_Account_Manager_Action", map);
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Analytics
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();

                    // getActivity is read before this check; the event is logged only if the
                    // fragment is still added after finish.
                    Context context = isAdded() ? getActivity() : new NullContextWrapper();
                    Map<String, String> map = new LinkedHashMap<>();
                    map.put("Action", String.valueOf("Cancel"));
                    if (!(context instanceof NullContextWrapper)) {
                        AnalyticsHolder.getLogger(context)
                                .logEvent("No_Accounts_In_Account_Manager_Action", map);
                    }
                }
            });
            return builder.create().getDialog();
        }
    }

    /**
     * Sign-in prompt for an unauthorized profile. Sign-in requests a token for the profile's
     * login; cancel starts adding a new account through getSettings.
     */
    private static class AccountSignInEvent extends SetAccountEvent<SplashScreenActivity> {

        private static final long serialVersionUID = -8353169265988414299L;

        public AccountSignInEvent(SplashScreenActivity fragment, MailboxProfile profile) {
            super(fragment, profile);
        }

        @Override
        public void onSignInButtonClick() {
            ((SplashScreenActivity) getActivity()).authorizeAccount(getLogin());
        }

        @Override
        public void onCancelButtonClick() {
            ((SplashScreenActivity) getActivity()).getSettings();
        }
    }
}
