package ru.pelraro.android.mytracker.factory;

import android.content.Context;

import java.util.Map;

import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.android.mytracker.async.commands.AsyncCommand;
import ru.pelraro.android.mytracker.async.commands.http.TrackAppsCommand;
import ru.pelraro.android.mytracker.async.commands.http.TrackEventCommand;
import ru.pelraro.android.mytracker.async.commands.http.TrackInstallOrUpdateCommand;
import ru.pelraro.android.mytracker.async.commands.http.TrackReferrerCommand;
import ru.pelraro.android.mytracker.config.UrlConfig;

/**
 * Static factory. Each method reads the endpoint from UrlConfig at call time, so a changed URL
 * applies to commands created afterwards but not to commands already built.
 */
public class CommandFactory {

    /**
     * Create command that tracks an event
     *
     * @param event         event that needs to be tracked
     * @param appId         application id from MyTracker dashboard
     * @param trackerParams tracker parameters
     * @param eventParams   event custom parameters
     * @param context       current application context
     * @return AsyncCommand instance
     */
    public static AsyncCommand createTrackEventCommand(
            String event, String appId,
            TrackerSettings trackerParams,
            Map<String, String> eventParams,
            Context context) {

        // Resolved on every call rather than cached, so each command keeps the URL that was
        // current when it was created.
        String url = UrlConfig.getUrl();

        AsyncCommand trackEventCommand = new TrackEventCommand(url, event,
                appId, context, trackerParams, eventParams);
        return trackEventCommand;
    }

    /**
     * Create command that tracks application install or update
     *
     * @param appId         application id from MyTracker dashboard
     * @param trackerParams tracker parameters
     * @param context       current application context
     * @return AsyncCommand instance
     */
    public static AsyncCommand createInstallOrUpdateCommand(
            String appId,
            TrackerSettings trackerParams,
            Context context) {

        String url = UrlConfig.getUrl();

        // The command fixes the event name to "install". When it runs it may send "update"
        // instead.
        AsyncCommand trackInstallOrUpdateCommand = new TrackInstallOrUpdateCommand(url,
                appId, context, trackerParams);
        return trackInstallOrUpdateCommand;
    }

    /**
     * Create command that tracks an install referrer
     *
     * @param referrer      referrer that needs to be tracked
     * @param trackerParams tracker parameters
     * @param context       current application context
     * @return AsyncCommand instance
     */
    public static AsyncCommand createReferrerCommand(
            String referrer,
            TrackerSettings trackerParams,
            Context context) {

        String url = UrlConfig.getUrl();

        // No app id is passed, so the referrer request carries no app_id parameter.
        AsyncCommand trackReferrerCommand = new TrackReferrerCommand(url, referrer,
                context, trackerParams);
        return trackReferrerCommand;
    }

    /**
     * Create command that tracks apps
     *
     * @param appId         application id from MyTracker dashboard
     * @param trackerParams tracker parameters
     * @param context       current application context
     * @return AsyncCommand instance
     */
    public static AsyncCommand createAppsCommand(
            String appId,
            TrackerSettings trackerParams,
            Context context) {

        String url = UrlConfig.getUrl();

        // Nothing is sent here. The returned command does its work only when it is run, for
        // example through CommandExecutor.
        AsyncCommand trackAppsCommand = new TrackAppsCommand(url, appId,
                context, trackerParams);
        return trackAppsCommand;
    }
}
