/*
 * Application object that wires the app at startup and then hands shared services to the rest of
 * the code. onCreate passes itself to each initializer from a SetUpRegistry in turn, and its
 * fields are filled through package-private setters rather than in the constructor. Most services
 * are looked up by class through a single Locator. The class also redirects two third-party ad
 * activities to local ones when they are started from this context, schedules a database shrink
 * alarm, and can swap in custom resources.
 */
package ru.pelraro;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.text.format.DateUtils;

import gmail.google.mail.app.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ru.pelraro.adman.cache.DatabaseHelper;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailGcmNetworkManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.service.ShrinkAlarmReceiver;
import ru.pelraro.util.LicenceInfo;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushUpdater;

@LogConfig(logLevel = Level.V)
public class MailApplication extends MultiDexApplication implements AppServicesProvider {

    /**
     * Local hour of day used for the first shrink alarm.
     */
    private static final int DB_SHRINK_HOUR = 4;

    /**
     * Wait 2 days before next shrink.
     */
    private static final long DB_SHRINK_INTERVAL = DateUtils.DAY_IN_MILLIS * 2;

    /**
     * Fixed 24-hour step in milliseconds, used to push a start time that has already passed to the
     * next day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    public static final String PREF_KEY_CURRENT_ACCOUNT = "cur_account_login";
    public static final String KEY_PREF_APP_VERSION = "app_version";
    public static final String EXTRA_LOGIN = "account_login";

    public static final String PREF_KEY_SHOW_TUTORIAL_EDIT_MODE = "tutorial_edit_menu_key";

    public static final boolean DEBUG = false;

    /**
     * Created with the application, so getLocator never returns null.
     */
    private final Locator mLocator = new Locator();

    private CachingAccountManager mAccountManagerWrapper;

    private PermissionAccess.History mPermissionAccessHistory;

    private boolean mAppUpgraded = false;

    private DatabaseHelper mAdmanDataBaseHelper;

    private ShrinkAlarmReceiver mShrinkAlarmReceiver;
    private net.hockeyapp.android.c mCrashListener;
    private AvatarImageLoader mImageLoader;

    private MailResources mMailResources;

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate() {
        super.onCreate();
        SetUpRegistry factory = createSetUpFactory();
        // Initializers run in the order allSetups returns them, each receiving this instance. One
        // that throws stops the loop and with it application startup.
        for (ApplicationInitializer setup : factory.allSetups()) {
            setup.initialize(this);
        }
    }

    @Override
    public void onLowMemory() {
        // Goes through getImageLoader, so a low-memory call can first create the loader and then
        // clear its memory cache.
        getImageLoader().getImageCache().clearMemoryCache();
        super.onLowMemory();
    }

    @Override
    public AccountManagerFacade getAccountManagerWrapper() {
        return mAccountManagerWrapper;
    }

    /**
     * Package-private and non-final, so a subclass can supply a different registry of
     * initializers.
     */
    SetUpRegistry createSetUpFactory() {
        return new SetUpRegistry();
    }

    @Override
    public void startActivity(Intent intent) {
        // Both startActivity overloads rewrite the intent before delegating, so ad activities
        // launched through the application context open the local replacements.
        forwardIntent(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        forwardIntent(intent);
        super.startActivity(intent, options);
    }

    /**
     * Changes only explicit intents whose component class name exactly matches one of the two ad
     * activity names, pointing the new component at a class in this app through this context.
     * Other intents, and implicit ones with no component, pass through untouched.
     */
    private void forwardIntent(Intent intent) {
        if (intent != null && intent.getComponent() != null && !TextUtils.isEmpty(intent.getComponent().getClassName())) {
            if ((intent.getComponent().getClassName().equals("com.google.android.gms.ads.AdActivity"))) {
                intent.setComponent(new ComponentName(this, "ru.pelraro.fragments.mailbox.GoogleInterstitialActivity"));
            } else if (intent.getComponent().getClassName().equals("com.facebook.ads.InterstitialAdActivity")) {
                intent.setComponent(new ComponentName(this, "ru.pelraro.fragments.mailbox.FbInterstitial"));
            }
        }
    }


    public PermissionAccess.History getPermissionsAccessHistory() {
        return mPermissionAccessHistory;
    }

    /**
     * Synchronized like enableShrinkScheduler and disableShrinkScheduler, so swapping the receiver
     * cannot interleave with setting or cancelling the alarm.
     */
    synchronized void setShrinkAlarmReceiver(ShrinkAlarmReceiver receiver) {
        mShrinkAlarmReceiver = receiver;
    }

    void setCrashListener(net.hockeyapp.android.c crashListener) {
        this.mCrashListener = crashListener;
    }

    void setAdmanDataBaseHelper(DatabaseHelper admanDataBaseHelper) {
        this.mAdmanDataBaseHelper = admanDataBaseHelper;
    }

    void setAccountManagerWrapper(CachingAccountManager accountManagerWrapper) {
        this.mAccountManagerWrapper = accountManagerWrapper;
    }

    void setAppUpgraded(boolean upgraded) {
        this.mAppUpgraded = upgraded;
    }

    void setPermissionAccessHistory(PermissionAccess.History permissionAccessHistory) {
        this.mPermissionAccessHistory = permissionAccessHistory;
    }

    public void updatePushTransport() {
        getLocator().locate(PushUpdater.class).update();
    }

    public PushMessagesTransport getPushTransport() {
        return getLocator().locate(PushMessagesTransport.class);
    }

    public List<LicenceInfo> getComponentLicences() {
        return getLocator().locate(LicenceHolder.class).getLicenceInfos();
    }

    static class LicenceHolder {
        private final List<LicenceInfo> licenceInfos;

        public LicenceHolder(List<LicenceInfo> licenceInfos) {
            this.licenceInfos = licenceInfos;
        }

        public List<LicenceInfo> getLicenceInfos() {
            // A read-only view over the list given to the constructor, not a copy, so later
            // changes to that list show through.
            return Collections.unmodifiableList(licenceInfos);
        }
    }

    @Override
    public Locator getLocator() {
        return mLocator;
    }

    public ActivityTracker getLifecycleHandler() {
        return getLocator().locate(ActivityTracker.class);
    }

    private void initImageLoader() {
        ImageCache.ImageCacheParams config = new ImageCache.ImageCacheParams(this, "images");
        config.setMemCacheSizePercent(0.05f);
        mImageLoader = new AvatarImageLoader(getApplicationContext());
        mImageLoader.setCacheParams(config);
        mImageLoader.setPlaceholderImage(R.drawable.avatar);
    }

    public CommonDataManager getDataManager() {
        return getLocator().locate(CommonDataManager.class);
    }

    public MailGcmNetworkManager getGcmNetworkManager() {
        return getLocator().locate(MailGcmNetworkManager.class);
    }

    public MailboxContext getMailboxContext() {
        return getDataManager().getMailboxContext();
    }

    /**
     * Lazy and unsynchronized, so two threads calling at once may each build a loader.
     */
    public AvatarImageLoader getImageLoader() {
        if (mImageLoader == null) {
            initImageLoader();
        }
        return mImageLoader;
    }

    public DatabaseHelper getAdmanDataBaseHelper() {
        return mAdmanDataBaseHelper;
    }

    public boolean getAppUpgraded() {
        return mAppUpgraded;
    }

    /**
     * Replaces only the hour and keeps the current minute, second and millisecond. At 10:30,
     * today's 04:30 has passed, so tomorrow at 04:30 is returned; at 02:15, the result is today at
     * 04:15.
     */
    private long getShrinkScheduleStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, DB_SHRINK_HOUR);
        long expectedStartTime = calendar.getTimeInMillis();
        if (expectedStartTime < System.currentTimeMillis()) {
            expectedStartTime += DAY;
        }
        return expectedStartTime;
    }

    public synchronized void enableShrinkScheduler() {
        // Requires setShrinkAlarmReceiver to have been called first, or this throws
        // NullPointerException. The computed start time and DB_SHRINK_INTERVAL are passed to the
        // receiver.
        mShrinkAlarmReceiver.setAlarm(this, getShrinkScheduleStartDate(), DB_SHRINK_INTERVAL);
    }

    public synchronized void disableShrinkScheduler() {
        mShrinkAlarmReceiver.cancelAlarm();
    }

    @Override
    public AnalyticsLogger getAnalyticsLogger() {
        return mLocator.locate(AnalyticsLogger.class);
    }

    public void setMailResources(MailResources resources) {
        mMailResources = resources;
    }

    public MailResources getMailResources() {
        return mMailResources;
    }

    @Override
    public Resources getResources() {
        // Custom resources are returned only while they are set and enabled in settings; otherwise
        // the platform resources are used. The check runs on every call, so toggling the setting
        // affects the next lookup.
        return getMailResources() != null && BaseSettingsActivity.isMailResourcesEnabled(this) ? getMailResources() : super.getResources();
    }

    /**
     * Startup step contract used by onCreate; each implementation is handed the application once
     * per onCreate.
     */
    public interface ApplicationInitializer {
        void initialize(MailApplication app);
    }
}
