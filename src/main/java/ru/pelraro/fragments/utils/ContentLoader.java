package ru.pelraro.fragments.utils;

import android.content.Context;

import java.util.concurrent.Callable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Builds content, such as a screen's view, as a request: a failure while building goes to the
 * request's error handler instead of crashing the caller.
 */
@LogConfig(logLevel = Level.D, logTag = "ContentLoader")
public class ContentLoader {

    private static final Log LOG = Log.getLog(ContentLoader.class);

    private final Context mContext;

    private ContentLoader(Context context) {
        mContext = context;
    }

    public static ContentLoader with(Context context) {
        return new ContentLoader(context);
    }

    /**
     * The loader runs on the calling thread when get() is called on the result; any exception it
     * throws reaches the error handler set on the request.
     */
    public <T> Request<T> load(Callable<T> loader) {
        return new BaseRequest<T, Callable<T>>(loader) {
            @Override
            protected T load(Callable<T> source) {
                try {
                    return source.call();
                } catch (RuntimeException e) {
                    LOG.e("Content loading failed in " + mContext, e);
                    throw e;
                } catch (Exception e) {
                    LOG.e("Content loading failed in " + mContext, e);
                    return handleError(e);
                }
            }
        };
    }
}
