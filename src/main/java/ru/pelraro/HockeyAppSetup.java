/*
 * Registers HockeyApp crash reporting with the build config's app id and stores the same
 * CrashReportListener on the application, so both share one instance.
 */
package ru.pelraro;

import ru.pelraro.util.AnalyticsManager;

class HockeyAppSetup extends AppInitializer {

    @Override
    public void configure(MailApplication application) {
        CrashReportListener listener = new CrashReportListener(application);
        net.hockeyapp.android.CrashManager.register(application, AnalyticsManager.buildConfig.hockeyappID, listener);
        application.setCrashListener(listener);
    }

}
