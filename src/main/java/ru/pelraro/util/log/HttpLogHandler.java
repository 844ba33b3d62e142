package ru.pelraro.util.log;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.util.log.logger.Event;

/**
 * Sends each log event to the debug-mode log host while debug mode is on
 * ({@link Log#enableDebugMode(boolean)}). The events are posted one by one, in order, on a worker
 * thread; a failed post is dropped.
 */
public class HttpLogHandler extends EventLogHandler {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static volatile boolean sEnabled;
    private static volatile String sBaseUrl;

    public HttpLogHandler(String name) {
        super(name);
    }

    public static void configure(String baseUrl, Context context) {
        sBaseUrl = baseUrl;
    }

    public static void setEnableHandler(boolean enable) {
        sEnabled = enable;
    }

    @Override
    protected boolean enableSendLog(Level level) {
        return sEnabled && sBaseUrl != null;
    }

    @Override
    protected void send(final Event event) {
        final String url = sBaseUrl;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                post(url, event.toString());
            }
        });
    }

    private static void post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            connection.getResponseCode();
        } catch (IOException e) {
            android.util.Log.w(Log.DBG_TAG_DEFAULT, "debug log post failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
