/*
 * Sends one event request. The constructor flattens optional event parameters into a single
 * custom_params value. execute sends a GET request only when the base checks passed, and copies
 * the request outcome into the result.
 */
package ru.pelraro.android.mytracker.async.commands.http;

import android.content.Context;

import java.util.Map;

import ru.pelraro.android.mytracker.MyTrackerLog;
import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.android.mytracker.async.commands.CommandResult;

/**
 * Class for processing event tracks
 * 
 */
public class TrackEventCommand extends HttpAsyncCommand {
    private String event;

    public TrackEventCommand(String url,
                             String event,
                             String appId,
                             Context context,
                             TrackerSettings trackerParams,
                             Map<String,String> eventParams) {

        super(url, event, appId, context, trackerParams);
        this.event = event;

        if (eventParams != null) {
            // Values stay unencoded here because getFinalUrl encodes the whole string once as a
            // single value. For {level=3} this stores level=3, which is sent as level%3D3.
            String customParamsString = getQueryString(eventParams, false);
            // An empty map yields an empty string, so no custom_params key is added.
            if (customParamsString != null && !customParamsString.equals("")) {
                params.put("custom_params", customParamsString);
            }
        }
    }

    @Override
    protected CommandResult execute() {
        CommandResult result = super.execute();
        if (result.getSuccess()) {
            boolean res = sendRequest();
            result.setSuccess(res);
            if (res) {
                MyTrackerLog.debug(event + " event tracked successfully");
            }
            else {
                MyTrackerLog.debug(event + " event track failed");
            }
        }
        return result;
    }
}
