package ru.pelraro.android.mytracker;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import java.util.Map;

import ru.pelraro.android.mytracker.async.CommandExecutor;
import ru.pelraro.android.mytracker.async.commands.AsyncCommand;
import ru.pelraro.android.mytracker.async.commands.http.TrackCustomEventCommand;
import ru.pelraro.android.mytracker.config.UrlConfig;
import ru.pelraro.android.mytracker.factory.CommandFactory;

/**
 * The tracker of one application id. On start it reports the install or update, the install
 * referrer and the installed apps; with sessions enabled, a screen resumed after more than
 * {@link #SESSION_TIMEOUT_MS} in the background starts a new session, reported as "launch".
 * Every request runs on the tracker's single worker thread.
 */
public class TrackerImpl implements Tracker {
    static final long SESSION_TIMEOUT_MS = 30 * 1000;

    private final String mAppId;
    private final TrackerSettings mSettings;
    private final Context mContext;
    private long mPausedAt = -1;
    private boolean mSessionStarted;

    public TrackerImpl(String appId, TrackerSettings settings, Context context) {
        mAppId = appId;
        mSettings = settings == null ? new TrackerSettings() : settings;
        mContext = context.getApplicationContext();
    }

    @Override
    public void start() {
        if (!mSettings.isTrackingEnabled()) {
            return;
        }
        execute(CommandFactory.createInstallOrUpdateCommand(mAppId, mSettings, mContext));
        execute(CommandFactory.createReferrerCommand(null, mSettings, mContext));
        execute(CommandFactory.createAppsCommand(mAppId, mSettings, mContext));
    }

    @Override
    public void resume(Activity activity) {
        if (!mSettings.isSessionEnabled()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (!mSessionStarted || (mPausedAt >= 0 && now - mPausedAt > SESSION_TIMEOUT_MS)) {
            mSessionStarted = true;
            execute(CommandFactory.createTrackEventCommand("launch", mAppId, mSettings, null, mContext));
        }
        mPausedAt = -1;
    }

    @Override
    public void pause(Activity activity) {
        mPausedAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void trackEvent(Map<String, String> params) {
        execute(CommandFactory.createTrackEventCommand("event", mAppId, mSettings, params, mContext));
    }

    /**
     * The name of the custom event is the "event_name" entry of the parameters.
     */
    @Override
    public void trackCustomEvent(Map<String, String> params) {
        String name = params == null ? null : params.get("event_name");
        execute(new TrackCustomEventCommand(UrlConfig.getUrl(), name, mAppId, mContext, mSettings, params));
    }

    private void execute(AsyncCommand command) {
        if (mSettings.isTrackingEnabled()) {
            CommandExecutor.getInstance().execute(command);
        }
    }
}
