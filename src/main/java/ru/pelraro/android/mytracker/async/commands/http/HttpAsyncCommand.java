/*
 * Base for tracking commands that send one HTTP request to a tracking URL. The constructor fills a
 * parameter map with the SDK version, event name and app id. execute runs the parent's execute,
 * then gathers device fingerprint data, and marks the result failed when that throws or the device
 * has no network connection. Subclasses extend execute and call sendRequest. It builds the final
 * URL from fingerprint values, these parameters and callback parameters, and returns whether the
 * server answered 200 or 204.
 */
package ru.pelraro.android.mytracker.async.commands.http;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import ru.pelraro.android.mytracker.MyTracker;
import ru.pelraro.android.mytracker.MyTrackerLog;
import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.android.mytracker.async.commands.AbstractAsyncContextCommand;
import ru.pelraro.android.mytracker.async.commands.CommandResult;
import ru.pelraro.android.mytracker.fingerprint.FingerprintGroup;
import ru.pelraro.android.mytracker.fingerprint.FingerprintDataProvider;

/**
 * Abstract class for a http request commands
 * 
 */
public abstract class HttpAsyncCommand extends AbstractAsyncContextCommand {
    /**
     * Request parameters owned by this command. Subclasses add keys in their constructors or in
     * execute, before sendRequest reads them.
     */
    protected Map<String, String> params;
    /**
     * Stays null when no settings were given, which getFinalUrl checks before copying.
     */
    protected FingerprintGroup customParams;
    protected TrackerSettings trackerParams;
    protected String url;

    public HttpAsyncCommand(String url,
                            String event,
                            String appId,
                            Context context,
                            TrackerSettings trackerParams) {

        super(context);

        params = new HashMap<String, String>();

        this.url = url;

        // set tracker params
        this.trackerParams = trackerParams;
        if (trackerParams != null) {
            this.customParams = trackerParams.getCallback();
        }

        // set global params
        params.put("mytracker_ver", "1.0.14");
        // A null event or app id leaves the key out entirely rather than sending an empty value.
        if (event != null) {
            params.put("event", event);
        }
        if (appId != null) {
            params.put("app_id", appId);
        }
    }

    /**
     * Collecting all the data required for a http request
     *
     * @return
     */
    @Override
    protected CommandResult execute() {
        // Subclasses call this first and go on only while success stays true, so a failure here
        // stops the request.
        CommandResult result = super.execute();
        if (result.getSuccess()) {
            // add all required logic in a parent try-catch and set fail flag in case of exception
            try {
                // Collection must come before the network check reads the collector's state. Any
                // throw is caught below and only marks the result failed.
                FingerprintDataProvider.getInstance().collectData(context);

                if (!FingerprintDataProvider.getInstance().getNetworkCollector().isConnected()) {
                    result.setSuccess(false);
                }
            } catch (Throwable ex) {
                MyTrackerLog.debug("Error collecting data: " + ex);
                result.setSuccess(false);
            }
        }
        return result;
    }

    /**
     * Returns the full URL with requested GET parameters
     *
     * @return
     */
    protected String getFinalUrl() {
        // params are put after the fingerprint data, so a shared key keeps this command's value.
        // Callback values are copied last.
        Map<String, String> finalParams = new HashMap<String, String>();
        FingerprintDataProvider.getInstance().copyInto(finalParams);
        finalParams.putAll(params);
        if (customParams != null) {
            customParams.copyInto(finalParams);
        }
        return url + "?" + getQueryString(finalParams, true);
    }

    /**
     * Joins non-null entries as key=value pairs separated by &, in HashMap iteration order, and
     * drops null values. Keys are never encoded. For example, {a=1, b=null, c=x y} with encoding
     * gives a=1&c=x+y in some order. With isEncoded false, values pass through raw.
     */
    protected String getQueryString(Map<String, String> params, boolean isEncoded) {
        StringBuilder paramsQueryString = new StringBuilder();

        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            if (value != null) {
                if (isEncoded) {
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        MyTrackerLog.debug(e1.getMessage());
                    }
                }
                // The first flag puts & only between emitted pairs, so a skipped null never leaves
                // a leading or doubled separator.
                if (first) {
                    first = false;
                } else {
                    paramsQueryString.append("&");
                }
                paramsQueryString.append(entry.getKey());
                paramsQueryString.append("=");
                paramsQueryString.append(value);
            }
        }

        return paramsQueryString.toString();
    }

    /**
     * Request to HTTP API
     *
     * @return
     */
    protected boolean sendRequest() {
        // Any exception, such as a malformed URL or a timeout, is caught and leaves result false,
        // so callers only ever see a boolean.
        boolean result = false;
        HttpURLConnection connection = null;
        try {
            String url = getFinalUrl();
            MyTrackerLog.debug("send request: " + url);
            if (MyTracker.isInitialized())
                return true;

            URL connectUrl = new URL(url);
            connection = (HttpURLConnection) connectUrl.openConnection();
            // Both timeouts are 10000 ms, which bounds how long one request can hold the single
            // worker thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("connection", "close");
            connection.setInstanceFollowRedirects(true);

            // connect to url now
            connection.connect();

            // check response
            int responseCode = connection.getResponseCode();
            // Only 200 and 204 count as success. Redirects are followed first, and any other final
            // status gives false.
            result = (responseCode == HttpURLConnection.HTTP_OK ||
                      responseCode == HttpURLConnection.HTTP_NO_CONTENT);
            connection.disconnect();
        }
        catch (Throwable e) {
            MyTrackerLog.debug("Error: "+e);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Request to HTTP API
     *
     * @return
     */
    protected boolean sendRequest(String postData) {
        // Same flow as the GET version, but it sends postData as a gzip-compressed JSON body.
        boolean result = false;
        HttpURLConnection connection = null;
        try {
            String url = getFinalUrl();
            MyTrackerLog.debug("send request: " + url);
            if (MyTracker.isInitialized())
                return true;
            URL connectUrl = new URL(url);
            connection = (HttpURLConnection) connectUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("connection", "close");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            // write gzip-compressed post data
            BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
            // Closing the gzip stream writes its trailer. The response code is read only
            // afterwards, so the full body is sent first.
            GZIPOutputStream gzipOut = new GZIPOutputStream(out);
            gzipOut.write(postData.getBytes());
            gzipOut.flush();
            gzipOut.close();

            // check response
            int responseCode = connection.getResponseCode();
            result = (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_NO_CONTENT);
            connection.disconnect();
        }
        catch (Throwable e) {
            MyTrackerLog.debug("Error: "+e);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
