/*
 * Base activity for the mail screens that owns the shared CommonDataManager and a SimpleAccessor,
 * and sends every access problem (PIN, permissions, auth, folder login) to a
 * CompositeAccessProcessor. onCreate restores the processor and any pending SetAccountEvent from
 * the saved bundle, lets restored fragments visit the processor, and makes this activity its host;
 * onDestroy detaches both. Resume, pause and app-level resume callbacks notify the processor, and
 * the results of the PIN and permission screens are fed back to it. Push launch intents clear
 * their notification and can select the account and folder. Resources come from the application
 * context through a theme wrapper, updated with this activity's configuration.
 */
package ru.pelraro.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.ActivityLifecycleTracker;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.ctrl.dialogs.UndoableDialogAccessEvent;
import ru.pelraro.ctrl.dialogs.UpdateCredentialsDialog;
import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment.HeaderInfo;
import ru.pelraro.fragments.mailbox.ThreadHeaderInfo;
import ru.pelraro.fragments.settings.pin.AccountManagerPinStorage;
import ru.pelraro.fragments.settings.pin.PinValidateActivity;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.fragments.utils.LifecycleRequests;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.CompositeAccessProcessor;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.ConnectionHelper;
import ru.pelraro.util.TransitionResolver;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

/**
 * Of the callbacks below, the auth, data-manager, folder, PIN and permission denials are dropped
 * while the activity is finishing; the other callbacks always reach the access processor.
 */
@LogConfig(logTag = "BaseMailActivity", logLevel = Level.D)
public abstract class BaseMailActivity extends AnalyticActivity implements ActivityLifecycleTracker.ResumeCallbacks, ResultReceiverDialog.ResultListener, AccessibilityErrorDelegate, CompositeAccessProcessor.HostComposition, FolderLoginListener {

    /**
     * Built fresh in each onCreate and never saved; it wraps a SimpleAccessor tied to this
     * activity and the data manager.
     */
    private SimpleAccessor accessor;
    private CommonDataManager dataManager;
    /**
     * Pending account event, kept so the sign-in dialog result can reach it; saved with the state,
     * reattached in onCreate, detached in onDestroy and set to null once the sign-in result is
     * handled.
     */
    private SetAccountEvent setAccountEvent;
    /**
     * Put into the saved state as a Serializable so its pending access work outlives recreation of
     * the activity.
     */
    private CompositeAccessProcessor accessProcessor;
    /**
     * -1 means setTheme has not been called, and ensureThemeWrapper then uses R.style.Mail_Theme.
     * The wrapper is built only once, so a theme set after that is not used for it.
     */
    private int theme = -1;

    /**
     * Null until ensureThemeWrapper first runs, which may be inside getResources before onCreate.
     */
    @Nullable
    private ContextThemeWrapper themeWrapper;

    /**
     * Called on every onResume, so a change to the screen-protection setting takes effect the next
     * time the screen is resumed; FLAG_SECURE keeps the window out of screenshots.
     */
    public static void applySecureWindowFlag(Activity activity) {
        if (ProtectionSettingsActivity.isScreenProtectionEnabled(activity)) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * True when the action matches any of the three push actions or the "from_push" extra is true.
     * A null intent gives false. For example, an intent with no action and from_push=true gives
     * true.
     */
    public static boolean isPushIntent(Context context, Intent data) {
        boolean forceDraw = false;
        if (data != null) {
            boolean actionShowPushMessage = context.getString(R.string.action_show_push_message).equals(data.getAction());
            boolean actionShowPushMessageInFolder = context.getString(R.string.action_show_push_message_in_folder).equals(data.getAction());
            boolean actionShowPushMessageThreaded = context.getString(R.string.action_show_push_thread_message).equals(data.getAction());

            forceDraw = actionShowPushMessageInFolder
                    || actionShowPushMessage
                    || actionShowPushMessageThreaded
                    || data.getBooleanExtra("from_push", false);
        }
        return forceDraw;
    }

    /**
     * Returns the same instance as getCommonDataManager.
     */
    @Override
    public DataManager getDataManager() {
        return getCommonDataManager();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The data manager and accessor are needed before super.onCreate, because restored
        // fragments may use them.
        dataManager = CommonDataManager.from(getApplicationContext());
        accessor = new SimpleAccessorWrapper(new SimpleAccessor(this, dataManager));
        if (savedInstanceState != null) {
            // onAttach reconnects the restored event with this new activity instance.
            accessProcessor = (CompositeAccessProcessor) savedInstanceState.getSerializable("access_processor");
            setAccountEvent = (SetAccountEvent) savedInstanceState.getSerializable("set_account_event");
            if(setAccountEvent != null) {
                setAccountEvent.onAttach(this);
            }
        } else {
            accessProcessor = new CompositeAccessProcessor();
        }
        // Built before super.onCreate so getResources works while the superclass sets up the
        // window.
        ensureThemeWrapper();
        super.onCreate(savedInstanceState);
	    // Only after super.onCreate does the FragmentManager hold the restored fragments, so they
	    // can accept the restored processor now.
	    if (savedInstanceState != null) {
            acceptFragmentVisitors();
	    }
        // Paired with setHost(null) in onDestroy.
        getAccessProcessor().setHost(this);
        if(isLaunchFromPush()) {
            clearPushNotification();
        }
        ConnectionHelper.from(getContext()).init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyOrientationSetting();
    }

    @Override
    protected void onResume() {
        // The push transport is refreshed and the processor is told about the state change before
        // onActivityResumed runs.
        super.onResume();
        MailApplication app = (MailApplication) getApplication();
        app.updatePushTransport();
        getAccessProcessor().notifyHostStateChanged();
        applySecureWindowFlag(this);
        getAccessProcessor().onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the processor see that the host is no longer in the foreground.
        getAccessProcessor().notifyHostStateChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the host set in onCreate so the processor does not keep a destroyed activity.
        getAccessProcessor().setHost(null);
        if(setAccountEvent != null) {
            setAccountEvent.onDetach();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the keys onCreate reads. The event is written only when present, so
        // onCreate gets null otherwise.
        outState.putSerializable("access_processor", getAccessProcessor());
        if(setAccountEvent != null) {
            outState.putSerializable("set_account_event", setAccountEvent);
        }
        super.onSaveInstanceState(outState);
    }

	private void acceptFragmentVisitors() {
		// getFragments can return null, which the check below allows for; each fragment that
		// implements AccessStateVisitorAcceptor gets the processor.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if(fragments != null) {
			for(Fragment fragment : fragments) {
				if(fragment instanceof AccessStateVisitorAcceptor) {
                    ((AccessStateVisitorAcceptor) fragment).acceptVisitor(getAccessProcessor());
                }
			}
		}
	}

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public SimpleAccessor getAccessor() {
        return accessor;
    }

    public CommonDataManager getCommonDataManager() {
        return dataManager;
    }

    /**
     * Any AccessibilityException from the data manager goes back to the caller, such as
     * PinCheckAccessAction.
     */
    protected void checkPinAccess2() throws AccessibilityException {
        getCommonDataManager().checkPinAccess();
    }

    /**
     * requestPermissions exists only from API 23. The RequestCode id is what
     * onRequestPermissionsResult receives back.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void requestVitalPermissions(List<Permission> notPermittedPermissions, RequestCode requestCode) {
        requestPermissions(Permission.permissionsToNames(this, notPermittedPermissions), requestCode.id());
    }

    /**
     * For a push intent this first clears the notification. An error push then selects the account
     * from "profile_id" and the folder from "folder_id" (0 when absent). Other pushes take both
     * from the header info, and select nothing when that extra is missing.
     */
    protected void handleLaunchFromPush() throws AccessibilityException {
        Intent intent = getIntent();
        if (isPushIntent(this, intent)) {
            clearPushNotification();
            if (isErrorPush()) {
                String accountName = intent.getStringExtra("profile_id");
                long folderId = intent.getLongExtra("folder_id", 0);
                selectAccount(accountName, folderId);
            } else {
                HeaderInfo<?> info = getPushHeaderInfo();
                if (info != null) {
                    String accountName = info.getAccountName();
                    long folderId = info.getFolderId();
                    selectAccount(accountName, folderId);
                }
            }
        }
    }

    /**
     * An unknown account name throws AccessibilityException and leaves the current account and
     * folder unchanged; otherwise the account is set, then the folder.
     */
    protected void selectAccount(String accountName, long folderId) throws AccessibilityException {
        MailboxProfile account = dataManager.getAccount(accountName);
        if (account == null) {
            throw new AccessibilityException();
        }

        dataManager.setAccount(account);
        dataManager.setFolderId(folderId);
    }

    @Nullable
    private HeaderInfo<?> getPushHeaderInfo() {
        // Null when the intent has no "extra_mail_header_info" extra.
        return getIntent().getParcelableExtra("extra_mail_header_info");
    }

    /**
     * Error pushes clear the action-error notification for "profile_id". Other pushes clear the
     * notification for the header's account, or nothing when there is no header.
     */
    private void clearPushNotification() {
        Intent intent = getIntent();
        if (isErrorPush()) {
            ShowNotificationTask.clearActionErrorNotification(this,
                    intent.getStringExtra("profile_id"));
        } else {
            HeaderInfo<?> info = getPushHeaderInfo();
            if(info != null) {
                ShowNotificationTask.clearNotification(
                        new ShowNotificationTask.ClearNotificationConfig.Builder(this, info.getAccountName())
                                .build());
            }
        }
    }

    private boolean isErrorPush() {
        return getIntent().getBooleanExtra("error_push", false);
    }

    /**
     * The event is stored before it runs so that handleRequestResult can later reach it. It is
     * passed as both the action and its callback.
     */
    protected void startAccountEvent(SetAccountEvent event) {
        setAccountEvent = event;
        getAccessor().access(setAccountEvent, event);
    }

    @Keep
    protected boolean isLaunchFromPush() {
        return isPushIntent(this, getIntent());
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations turns off the closing transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Uses plain commit, which throws IllegalStateException if called after the state has been
     * saved.
     */
    protected void addFragmentToContainer(int containerId, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, fragment);
        ft.commit();
    }

    public void clearAccessState() {
        getAccessProcessor().clear();
    }

    /**
     * The cast needs the list to be Serializable, or it throws ClassCastException. The result
     * comes back through onRequestResult as GET_BASE_PERMISSIONS.
     */
    @Override
    public void startRequestPermissions(List<Permission> missed) {
        Intent intent = new Intent(this, VitalPermissionsActivity.class);
        intent.putExtra("extra_permissions", (Serializable) missed);
        startActivityForRequest(intent, RequestCode.GET_BASE_PERMISSIONS);
    }

    @Override
    public void startPinActivity() {
        Intent intent = new Intent(this, PinValidateActivity.class);
        // The result comes back through onRequestResult as VALIDATE_PIN.
        startActivityForRequest(intent, RequestCode.VALIDATE_PIN);
    }

    @Override
    public boolean isActivityOnTop() {
        return isActivityInLifecycle(this);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public AccountManagerPinStorage getPinStorage() {
        return getCommonDataManager().getPinStorage();
    }

    @Override
    public void onBackPressed() {
        // The default back handling is wrapped in a Runnable handed to LifecycleRequests, so it
        // runs when that helper runs it and not directly here.
        LifecycleRequests.create(this)
                .runAfterLifecycle(new Runnable() {
                    @Override
                    public void run() {
                        callSuperOnBackPressed();
                    }
                }).get();
    }

    // Lets the anonymous runnable reach the superclass implementation
    private void callSuperOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void resetToStartScreen() {
        // Logs out every account, then opens the splash screen in a new, cleared task and closes
        // this screen.
        CommonDataManager.from(getApplication()).requestLogoutAll();
        startSplashScreen();
        finish();
    }

    @Override
    public void clearTask() {
        Intent intent = new Intent(this, ClearTaskActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK works only together with FLAG_ACTIVITY_NEW_TASK; together they
        // replace the whole task with ClearTaskActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startSplashScreen() {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Undo is offered for every result, before the request code is checked.
        UndoableDialogAccessEvent.offerUndo(this, data);
        switch (requestCode) {
            case VALIDATE_PIN:
                getAccessProcessor().onPinActivityResult(resultCode);
                break;

            case GET_BASE_PERMISSIONS:
                // Only RESULT_OK counts as granted; a cancelled screen counts as denied.
                getAccessProcessor().onPermissionGrantedResult(RESULT_OK == resultCode);
                break;

            default:
                super.onRequestResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted as soon as any one permission is granted, for example [DENIED, GRANTED] gives
        // true. An empty result array gives false. The request code is not checked.
        boolean granted = false;
        for(int result : grantResults) {
            if(result == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                break;
            }
        }
        notifyPermissionResult(granted);
    }

    CompositeAccessProcessor getAccessProcessor() {
        return accessProcessor;
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack callback, MailboxProfile profile) {
        if (!isFinishing()) {
            getAccessProcessor().onAuthAccessDenied(callback, profile);
        }
    }

    @Override
    public void onDataManagerNotReady(AccessCallBack callback, DataManager dataManager) {
        if (!isFinishing()) {
            getAccessProcessor().onDataManagerNotReady(callback, dataManager);
        }
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack callback, MailBoxFolder requiredFolder) {
        if (!isFinishing()) {
            getAccessProcessor().onFolderAccessDenied(callback, requiredFolder);
        }
    }

    @Override
    public void onPinAccessDenied(AccessCallBack callback) {
        if (!isFinishing()) {
            getAccessProcessor().onPinAccessDenied(callback);
        }
    }

    @Override
    public void onPermissionDenied(AccessCallBack callback, List<Permission> missedPermission) {
        if (!isFinishing()) {
            getAccessProcessor().onPermissionDenied(callback, missedPermission);
        }
    }

    /**
     * This and the five callbacks below forward even while the activity is finishing.
     */
    @Override
    public void onAccessibilityException(AccessCallBack callback) {
        getAccessProcessor().onAccessibilityException(callback);
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        getAccessProcessor().onFolderLoginCancelled(folder);
    }

    @Override
    public void onActivityNotResumed(AccessCallBack callback) {
        getAccessProcessor().onActivityNotResumed(callback);
    }

    @Override
    public void onCannotResolveFolder(AccessCallBack callback, long folderId) {
        getAccessProcessor().onCannotResolveFolder(callback, folderId);
    }

    @Override
    public void onFolderLoginDenied() {
        getAccessProcessor().onFolderLoginDenied();
    }

    @Override
    public void onFolderLoginCompleted() {
        getAccessProcessor().onFolderLoginCompleted();
    }

    /**
     * Same processor entry as the GET_BASE_PERMISSIONS activity result.
     */
    public void notifyPermissionResult(boolean granted) {
        getAccessProcessor().onPermissionGrantedResult(granted);
    }

    @Override
    public Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void addFragment(Fragment fragment, String tag) {
        // commitAllowingStateLoss does not throw after the state has been saved, but the fragment
        // may then be missing when the activity is restored.
        getSupportFragmentManager().beginTransaction()
                .add(fragment, tag)
                .commitAllowingStateLoss();
    }

    public boolean openMailView(HeaderInfo<?> info) {
        // Without an event no transition extras are added.
        return openMessage(info, null);
    }

    public boolean handleGetMessageEvent(MailViewFragment.GetMessageEvent event) {
        return openMessage(event.getHeaderInfo(), event);
    }

    private boolean openMessage(HeaderInfo<?> info, MailViewFragment.GetMessageEvent event) {
        boolean result;
        // A header whose folder id is 500001 opens WriteActivity with the draft action and the
        // header as new-mail parameters, and returns false. Any other folder opens the read screen
        // and returns true.
        if (info.getFolderId() == 500001L) {
            result = false;
            startActivity(WriteActivity.createActionIntent(getString(R.string.action_draft))
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("extra_new_mail_params", (Serializable) new NewMailParameters.Builder()
                            .setHeaderInfo(info)
                            .build()));
        } else {
            result = true;
            Intent intent = buildMailViewIntent(info);
            if(event != null) {
                // Transition extras are added only when the open comes from a GetMessageEvent.
                Bundle params = buildTransitionBundle(event);
                intent.putExtras(params);
            }
            startReadMailActivity(intent);
        }
        return result;
    }

    @UseCaseAnalytics
    private Intent buildMailViewIntent(HeaderInfo<?> info) {
        Intent intent = info.getViewActivityIntent(this);
        AnalyticsInfo analyticsInfo = new AnalyticsInfo();
        String messageId = String.valueOf(analyticsInfo.computeMessageId(info));
        boolean multiMessageThread = analyticsInfo.isMultiMessageThread();
        if(!((Object) this instanceof NullContextWrapper) && !multiMessageThread) {
            AnalyticsHolder.getLogger(this)
                    .logUseCase(MailViewUseCase.MESSAGES_LIST_CLICK, messageId);
        }
        return intent;
    }

    private Bundle buildTransitionBundle(MailViewFragment.GetMessageEvent event) {
        // The event runs through the accessor and is detached before its transition type is read.
        // The type is stored as a string, for example 2 becomes "2".
        getAccessor().access(event, event);
        event.onDetach();
        Bundle params = new Bundle();
        int type = TransitionResolver.from(getContext()).getTransitionType(event);
        params.putString("extra_mail_view_transition", String.valueOf(type));
        return params;
    }

    private void startReadMailActivity(Intent intent) {
        // Uses the READ_MAIL request code, with fade animations in place of the default
        // transition.
        startActivityForRequest(intent, RequestCode.READ_MAIL);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void showSignInDialog(MailboxProfile profile) {
        // The dialog is tagged "SignIn" and reports back through handleRequestResult with
        // SIGN_IN_DIALOG.
        UpdateCredentialsDialog dialog = UpdateCredentialsDialog.newInstance(this, profile);
        dialog.setRequestCode(RequestCode.SIGN_IN_DIALOG);
        getSupportFragmentManager().beginTransaction()
                .add(dialog, "SignIn")
                .commitAllowingStateLoss();
    }

    @Override
    public void handleRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        UndoableDialogAccessEvent.offerUndo(this, data);
        // Acts only on the sign-in dialog while an account event is pending. The event is set to
        // null in both branches, so a later result for it is ignored.
        if(requestCode == RequestCode.SIGN_IN_DIALOG && setAccountEvent != null) {
            if(resultCode == RESULT_OK) {
                handleCredentialsAction((UpdateCredentialsDialog.UpdateCredentialsActions) data.getSerializableExtra("extra_item_click_action"));
            } else {
                setAccountEvent.onCancelButtonClick();
            }
            setAccountEvent = null;
        }
    }

    private void handleCredentialsAction(UpdateCredentialsDialog.UpdateCredentialsActions action) {
        // Any action other than DISCONNECT or SIGN_IN is treated as cancel.
        switch (action) {
            case DISCONNECT:
                setAccountEvent.onDisconnectButtonClick();
                break;
            case SIGN_IN:
                setAccountEvent.onSignInButtonClick();
                break;
            default:
                setAccountEvent.onCancelButtonClick();
                break;
        }
    }


    public boolean isActivityInLifecycle(Activity activity) {
        // True while the application's lifecycle handler tracks the given activity.
        return ((MailApplication) getApplication()).getLifecycleHandler().isActivityTracked(activity);
    }

    @Override
    public void onPaused() {
        //not used
    }

    @Override
    public void onResumed() {
        // Each app-level resume runs the PIN check again through the accessor, then notifies the
        // processor.
        getAccessor().access(new PinCheckAccessAction());
        getAccessProcessor().notifyHostStateChanged();
    }

    @Override
    public boolean isActivityResumed() {
        // Answers with whether the lifecycle handler lists this activity as excluded.
        return ((MailApplication) getApplicationContext()).getLifecycleHandler().isActivityExcluded(this);
    }

    @Override
    public AccountManagerFacade getAccountManager() {
        return Authenticator.getAccountManager(getApplicationContext());
    }

    public boolean hasPendingFolderAccess() {
        return getAccessProcessor().hasPendingFolderAccessEvents();
    }

    public void cancelFolderAccess2() {
        getAccessProcessor().cancelFolderAccess();
    }

    @Override
    public BaseMailActivity getActivity() {
        return this;
    }

    /**
     * Serializable access event run for an AccessFragment. It performs the builder checks with the
     * given callbacks, then applies push account selection on the hosting activity, which must be
     * a BaseMailActivity. If any step throws, onEventComplete is not reached.
     */
    public static class ChangeAccountAccessEvent extends FragmentAccessEvent<AccessFragment> {
        private static final long serialVersionUID = 7203419412310358565L;

        public ChangeAccountAccessEvent(AccessFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
            new ActionBuilderImpl<>(getFragmentOrThrow().getContext(), getDataManagerOrThrow())
                    .withAccessCallBack(callBackHolder)
                    .performChecks();
            BaseMailActivity activity = (BaseMailActivity) getFragmentOrThrow().getActivity();
            activity.handleLaunchFromPush();
            onEventComplete();
        }
    }

    /**
     * Built on demand, so resources are available even if asked for before onCreate.
     */
    @Override
    public Resources getResources() {
        ensureThemeWrapper();
        return themeWrapper.getResources();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Copies the new activity configuration into the application resources, for example after
        // a rotation.
        applyResourcesConfiguration();
    }

    public void ensureThemeWrapper() {
        if (themeWrapper == null) {
            // The wrapper field is set before applyResourcesConfiguration calls getResources, so
            // that call does not enter this branch again.
            themeWrapper = new ThemeContextWrapper(getApplicationContext(), theme == -1 ? R.style.Mail_Theme : theme);
            applyResourcesConfiguration();
        }
    }

    private void applyResourcesConfiguration() {
        // Takes the configuration and display metrics from the activity's own resources and writes
        // them into the application-wide resources that the wrapper returns.
        Resources appResources = super.getResources();
        getResources().updateConfiguration(appResources.getConfiguration(), appResources.getDisplayMetrics());
    }

    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
        // Recorded for ensureThemeWrapper, which uses it only if the wrapper has not been built
        // yet.
        theme = resId;
    }

    /**
     * Takes its theme from the given resource id, but returns the application context's resources
     * in place of its own.
     */
    private static class ThemeContextWrapper extends ContextThemeWrapper {

        private final Context baseContext;
        private final int themeResId;

        public ThemeContextWrapper(Context baseContext, int themeResId) {
            super(baseContext, themeResId);
            this.baseContext = baseContext;
            this.themeResId = themeResId;
        }

        @Override
        public Resources getResources() {
            return baseContext.getApplicationContext().getResources();
        }
    }

    /**
     * multiMessageThread is false until computeMessageId sets it, as a side effect, for a thread
     * header with more than one message.
     */
    private static class AnalyticsInfo {

        private boolean multiMessageThread;

        public String computeMessageId(HeaderInfo<?> info) {
            multiMessageThread = info instanceof ThreadHeaderInfo && !((ThreadHeaderInfo) info).hasOnlyOneMessage();
            return info.getMailMessageId();
        }

        public boolean isMultiMessageThread() {
            return multiMessageThread;
        }
    }

    /**
     * An inner class so it can call the enclosing activity's checkPinAccess2; the PIN check's
     * AccessibilityException goes back to the accessor.
     */
    protected class PinCheckAccessAction implements AccessibilityAction {

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
            checkPinAccess2();
        }
    }

}
