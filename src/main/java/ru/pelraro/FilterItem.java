package ru.pelraro;

import android.app.Activity;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The first background listener of the activity tracker: it writes to the app's log when the
 * application goes to the background and when it comes back, naming the activity concerned.
 */
@LogConfig(logLevel = Level.D, logTag = "AppVisibility")
class FilterItem implements ActivityLifecycleTracker.BackgroundListener {

    private static final Log LOG = Log.getLog(FilterItem.class);

    private final MailApplication mApplication;

    FilterItem(MailApplication application) {
        mApplication = application;
    }

    @Override
    public void onBackground(Activity activity) {
        LOG.d(mApplication.getPackageName() + " to background from " + activity.getClass().getSimpleName());
    }

    @Override
    public void onForeground(Activity activity) {
        LOG.d(mApplication.getPackageName() + " to foreground with " + activity.getClass().getSimpleName());
    }
}
