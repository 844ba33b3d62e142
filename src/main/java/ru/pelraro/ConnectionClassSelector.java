package ru.pelraro;

import android.content.Context;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the callable that fits the current connection quality: the one added for the best
 * quality that the connection reaches (a callable added for GOOD runs on GOOD and EXCELLENT), or
 * else the fallback. With an unknown quality only the fallback runs. {@link #select()} returns
 * what the callable returned, or null when none ran.
 */
public class ConnectionClassSelector<T> {

    private final Context mContext;
    private final Map<ConnectionQuality, Callable<T>> mCallables;
    private final Callable<T> mFallback;

    private ConnectionClassSelector(Builder<T> builder) {
        mContext = builder.mContext;
        mCallables = new EnumMap<>(builder.mCallables);
        mFallback = builder.mFallback;
    }

    public T select() {
        ConnectionQuality quality = Locator.from(mContext).locate(ConnectionClassProvider.class).getQuality();
        Callable<T> chosen = mFallback;
        if (quality != ConnectionQuality.UNKNOWN) {
            for (Map.Entry<ConnectionQuality, Callable<T>> entry : mCallables.entrySet()) {
                // EnumMap iterates POOR to EXCELLENT, so the last fitting entry is the best one.
                if (entry.getKey() != ConnectionQuality.UNKNOWN && entry.getKey().compareTo(quality) <= 0) {
                    chosen = entry.getValue();
                }
            }
        }
        if (chosen == null) {
            return null;
        }
        try {
            return chosen.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static class Builder<T> {
        private final Context mContext;
        private final Map<ConnectionQuality, Callable<T>> mCallables = new EnumMap<>(ConnectionQuality.class);
        private Callable<T> mFallback;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder<T> addCallable(ConnectionQuality quality, Callable<T> callable) {
            mCallables.put(quality, callable);
            return this;
        }

        public Builder<T> setFallback(Callable<T> fallback) {
            mFallback = fallback;
            return this;
        }

        public ConnectionClassSelector<T> build() {
            return new ConnectionClassSelector<>(this);
        }
    }
}
