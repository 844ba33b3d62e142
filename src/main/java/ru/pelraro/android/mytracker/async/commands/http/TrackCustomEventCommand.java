/*
 * Tracks a named custom event. It passes the fixed event name "custom" to the event command and
 * carries the caller's name in a separate custom_event parameter.
 */
package ru.pelraro.android.mytracker.async.commands.http;

import android.content.Context;

import java.util.Map;

import ru.pelraro.android.mytracker.TrackerSettings;

/**
 * Class for processing custom event tracks
 * 
 */
public class TrackCustomEventCommand extends TrackEventCommand {

    public TrackCustomEventCommand(String url,
                                   String customEvent,
                                   String appId,
                                   Context context,
                                   TrackerSettings trackerParams,
                                   Map<String,String> eventParams) {

        super(url, "custom", appId, context, trackerParams, eventParams);
        // Added after super returns, so it is in the params map before any request is built.
        params.put("custom_event", customEvent);
    }
}
