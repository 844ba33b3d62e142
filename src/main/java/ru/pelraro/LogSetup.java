/*
 * Sets up the app's logging: the static block turns off debug-all output when the class loads, and
 * configure sets the file logger, its level, an HTTP logger and debug mode from
 * BaseSettingsActivity values.
 */
package ru.pelraro;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.MobileUrlBuilder;
import ru.pelraro.util.log.Log;

class LogSetup extends AppInitializer {
    static {
        ru.pelraro.util.log.Log.setDebugAll(false);
    }

    @Override
    public void configure(MailApplication application) {
        // An IOException from any step is only printed, so app start goes on, but the steps after
        // the failing one are skipped.
        try {
            configureLogging(application.getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void configureLogging(Context context) throws IOException {
        String logTag = BaseSettingsActivity.readFileLogDirectory(context);
        Log.configFileLogger(context, BaseSettingsActivity.getLogsParentDirectory(context), logTag);
        Log.setFileLogLevel(BaseSettingsActivity.getFileLogLevel(context));
        Log.configureHttpLogger(buildLogUrl(context), context);
        boolean isDebugMode = isDebugModeEnabled(context);
        Log.enableDebugMode(isDebugMode);
    }

    private String buildLogUrl(Context context) {
        MobileUrlBuilder mobileUrlBuilder = new MobileUrlBuilder(context, "logdebugmode");
        Uri.Builder uriBuilder = mobileUrlBuilder.getUrlBuilder();
        // uriBuilder is handed to getPlatformSpecificParams before build, so whatever it adds to
        // the builder ends up in the returned string.
        mobileUrlBuilder.getPlatformSpecificParams(uriBuilder);
        return uriBuilder.build().toString();
    }

    boolean isDebugModeEnabled(Context context) {
        // In this class the result is fixed at false, so configureLogging passes false to
        // enableDebugMode.
        return false;
    }
}
