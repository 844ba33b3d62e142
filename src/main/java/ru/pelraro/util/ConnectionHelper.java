package ru.pelraro.util;

import android.content.Context;
import android.net.http.HttpResponseCache;

import java.io.File;
import java.io.IOException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Sets up the HTTP connections of the process once: an HTTP response cache in the cache folder, so
 * that repeated requests of cacheable resources (avatars, previews) are answered locally.
 */
@LogConfig(logLevel = Level.D, logTag = "ConnectionHelper")
public final class ConnectionHelper {
    private static final Log LOG = Log.getLog(ConnectionHelper.class);
    private static final long CACHE_SIZE = 10L * 1024 * 1024;

    private final Context mContext;

    private ConnectionHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static ConnectionHelper from(Context context) {
        return new ConnectionHelper(context);
    }

    public void init() {
        synchronized (ConnectionHelper.class) {
            if (HttpResponseCache.getInstalled() != null) {
                return;
            }
            try {
                HttpResponseCache.install(new File(mContext.getCacheDir(), "http"), CACHE_SIZE);
            } catch (IOException e) {
                LOG.w("HTTP response cache is not installed", e);
            }
        }
    }
}
