package ru.pelraro.android.mytracker.async.commands.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.android.mytracker.MyTrackerLog;
import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.android.mytracker.async.commands.CommandResult;

/**
 * Reports the apps the user installed (their package names, system apps left out) as a
 * compressed JSON body of the event "apps".
 */
public class TrackAppsCommand extends HttpAsyncCommand {

    public TrackAppsCommand(String url, String appId, Context context, TrackerSettings trackerParams) {
        super(url, "apps", appId, context, trackerParams);
    }

    @Override
    protected CommandResult execute() {
        CommandResult result = super.execute();
        if (result.getSuccess()) {
            try {
                boolean sent = sendRequest(collectApps().toString());
                result.setSuccess(sent);
                MyTrackerLog.debug(sent ? "apps tracked successfully" : "apps track failed");
            } catch (JSONException | RuntimeException e) {
                MyTrackerLog.debug("Error collecting apps: " + e);
                result.setSuccess(false);
            }
        }
        return result;
    }

    private JSONObject collectApps() throws JSONException {
        JSONArray apps = new JSONArray();
        List<ApplicationInfo> installed = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : installed) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.put(info.packageName);
            }
        }
        JSONObject body = new JSONObject();
        body.put("apps", apps);
        return body;
    }
}
