/*
 * Combines up to four quality sources (primary, secondary, a time-limited cache and a fallback)
 * into one connection quality. Each setter stores its source and subscribes a listener, so a
 * change from any source recomputes the combined value through updateConnectionQuality. The cache
 * wraps its own source and is also registered as a listener on this manager, so it can record the
 * combined quality. A downgrade seen by the cached source stops the primary, secondary and cached
 * sources before recomputing. The setters and the snapshot of source qualities share this object's
 * monitor.
 */
package ru.pelraro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CompositeConnectionClassManager")
public class CompositeConnectionClassManager extends MailRuConnectionClassManager {

    @Nullable
    private ConnectionClassProvider primaryProvider;
    @Nullable
    private CachedConnectionClassManager cachedProvider;
    @Nullable
    private ConnectionClassProvider secondaryProvider;
    @Nullable
    private ConnectionClassProvider fallbackProvider;

    /**
     * Constructs a CompositeConnectionClassManager with reasonable default parameters.
     *
     */
    public CompositeConnectionClassManager(@NonNull Context context) {
        this(context, new ActiveNetworkInfoProvider(context));
    }

    public CompositeConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider) {
        super(context, networkInfoProvider);
    }


    public void setPrimaryProvider(@NonNull final ConnectionClassProvider primaryProvider) {
        synchronized(this) {
            this.primaryProvider = primaryProvider;
            this.primaryProvider.addListener(new RefreshOnChangeListener());
        }
    }

    public void setDefaultCachedProvider(@NonNull ConnectionClassProvider cachedProvider) {
        // Five minutes gives a cache lifetime of 300000 ms on mobile networks.
        setCachedProvider(cachedProvider, TimeUnit.MINUTES.toMillis(5));
    }

    public void setCachedProvider(@NonNull ConnectionClassProvider cachedProvider, long maxAge) {
        synchronized (this) {
            this.cachedProvider = new CachedConnectionClassManager(getContext(), getNetworkStateProvider()
                    , cachedProvider, maxAge);
            // The cache wrapper forwards addListener, so this listener actually lands on the
            // wrapped source.
            this.cachedProvider.addListener(new ResetOnDowngradeListener());
            // Registers the wrapper as a listener of this manager, so combined quality changes
            // reach its onConnectionClassChanged and refresh the cached value and its timestamp.
            addListener(this.cachedProvider);
        }
    }

    public void setSecondaryProvider(@NonNull final ConnectionClassProvider secondaryProvider) {
        synchronized (this) {
            this.secondaryProvider = secondaryProvider;
            this.secondaryProvider.addListener(new RefreshOnChangeListener());
        }
    }

    public void setFallbackProvider(@NonNull final ConnectionClassProvider fallbackProvider) {
        synchronized (this) {
            this.fallbackProvider = fallbackProvider;
            this.fallbackProvider.addListener(new RefreshOnChangeListener());
        }
    }

    private ConnectionQuality computeConnectionQuality() {
        ConnectionQuality cachedQuality;
        ConnectionQuality primaryQuality;
        ConnectionQuality secondaryQuality;
        ConnectionQuality fallbackQuality;

        // Source qualities are snapshotted under the lock; the decision below uses only these
        // local copies and the current network.
        synchronized (this) {
            cachedQuality = getProviderQuality(cachedProvider);
            primaryQuality = getProviderQuality(primaryProvider);
            secondaryQuality = getProviderQuality(secondaryProvider);
            fallbackQuality = getProviderQuality(fallbackProvider);
        }

        ConnectionQuality currentQuality = ConnectionQuality.UNKNOWN;

        // Precedence: a known fallback value overrides everything. Otherwise, when light mode is
        // not enabled, the result is EXCELLENT whatever the other sources say.
        if (fallbackQuality != ConnectionQuality.UNKNOWN) {
            currentQuality = fallbackQuality;
        } else if (isLightModeDisabled()) {
            currentQuality = ConnectionQuality.EXCELLENT;
        } else if (primaryQuality == ConnectionQuality.UNKNOWN && secondaryQuality == ConnectionQuality.UNKNOWN) {
            currentQuality = cachedQuality;
        } else {
            if(primaryQuality != ConnectionQuality.UNKNOWN) {
                currentQuality = primaryQuality;
            }
            // Secondary replaces the current value when the current value is unknown or declared
            // earlier in ConnectionQuality. With the order POOR, MODERATE, GOOD, EXCELLENT,
            // primary MODERATE and secondary GOOD gives GOOD, so the higher of the two wins.
            if (secondaryQuality != ConnectionQuality.UNKNOWN &&
                    (currentQuality == ConnectionQuality.UNKNOWN
                            || currentQuality != ConnectionQuality.UNKNOWN && currentQuality.compareTo(secondaryQuality) < 0)) {
                currentQuality = secondaryQuality;
            }
            // On mobile networks a known cached value acts as a floor: primary POOR with cached
            // GOOD gives GOOD. With no cached value, anything below GOOD is replaced by the cached
            // UNKNOWN, so MODERATE becomes UNKNOWN.
            if (getNetworkInfo() != null && getNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
                if (cachedQuality != ConnectionQuality.UNKNOWN) {
                    if (currentQuality != ConnectionQuality.UNKNOWN && currentQuality.compareTo(cachedQuality) < 0) {
                        currentQuality = cachedQuality;
                    }
                } else {
                    if (currentQuality != ConnectionQuality.UNKNOWN && currentQuality.compareTo(ConnectionQuality.GOOD) < 0) {
                        currentQuality = cachedQuality;
                    }
                }
            }
        }
        return currentQuality;
    }

    private ConnectionQuality getProviderQuality(ConnectionClassProvider provider) {
        return provider != null ? provider.getQuality() : ConnectionQuality.UNKNOWN;
    }

    /**
     * Light mode counts as disabled when the cache holds no configuration with id 1, so a missing
     * configuration forces EXCELLENT.
     */
    boolean isLightModeDisabled() {
        ConfigurationContent configuration = Locator.from(getContext())
                .locate(CommonDataManager.class)
                .getOriginalCache()
                .get(ConfigurationContent.class, 1L);
        return configuration == null || !configuration.isLightModeEnabled();
    }

    @VisibleForTesting
    void updateConnectionQuality() {
        ConnectionQuality quality = computeConnectionQuality();
        updateConnectionQuality(quality);

    }

    /**
     * The fallback source keeps running; only the primary, secondary and cached sources are
     * stopped.
     */
    private void stopAllProviders() {
        synchronized (this) {
            if (primaryProvider != null) {
                primaryProvider.stop();
            }
            if (secondaryProvider != null) {
                secondaryProvider.stop();
            }
            if (cachedProvider != null) {
                cachedProvider.stop();
            }
        }
    }

    /**
     * Recomputes the combined quality whenever a primary, secondary or fallback source reports a
     * change. The reported value itself is ignored and read again through getQuality.
     */
    private class RefreshOnChangeListener implements ConnectionClassProvider.ConnectionClassListener {
        @Override
        public void onConnectionClassChanged(ConnectionQuality connectionQuality) {
            updateConnectionQuality();
        }
    }

    /**
     * Listens to the cached source. If the combined quality is UNKNOWN, or higher than the newly
     * reported value (current GOOD, reported POOR), it stops the primary, secondary and cached
     * sources before recomputing.
     */
    private class ResetOnDowngradeListener implements ConnectionClassProvider.ConnectionClassListener {
        @Override
        public void onConnectionClassChanged(ConnectionQuality connectionQuality) {
            boolean unknownQuality = getQuality() == ConnectionQuality.UNKNOWN;
            boolean qualityDowngraded = !unknownQuality && getQuality().compareTo(connectionQuality) > 0;
            if (unknownQuality || qualityDowngraded) {
                stopAllProviders();
            }
            updateConnectionQuality();
        }
    }

    /**
     * Wraps one source and, on mobile networks, answers with the last recorded quality while that
     * value is no older than maxAgeMillis. Listener registration is forwarded to the wrapped
     * source, while its own onConnectionClassChanged records values.
     */
    static class CachedConnectionClassManager extends MailRuConnectionClassManager implements ConnectionClassProvider.ConnectionClassListener {

        @NonNull
        private final ConnectionClassProvider provider;
        /**
         * Wall-clock milliseconds of the last known value. Zero means no value, which makes the
         * computed age far larger than any practical maximum.
         */
        private long lastUpdateTime;
        private long maxAgeMillis;
        private ConnectionQuality lastQuality = ConnectionQuality.UNKNOWN;

        protected CachedConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider,
                                               @NonNull ConnectionClassProvider provider, long maxAgeMillis) {
            super(context, networkInfoProvider);
            this.provider = provider;
            this.maxAgeMillis = maxAgeMillis;
        }

        @Override
        public void addListener(ConnectionClassListener connectionClassListener) {
            provider.addListener(connectionClassListener);
        }

        @Override
        public void removeListener(ConnectionClassListener connectionClassListener) {
            provider.removeListener(connectionClassListener);
        }

        @Override
        public void stop() {
            provider.stop();
            // Resetting the timestamp expires the cache, so the next mobile read goes to the
            // wrapped source.
            lastUpdateTime = 0;
        }

        @NonNull
        @Override
        public ConnectionQuality getQuality() {
            //Apply cache only for mobile connections
            NetworkInfo networkInfo = getNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // With maxAgeMillis 300000 and a last update 200000 ms ago, the age is within
                    // the limit and lastQuality is returned. At 300001 ms the wrapped source is
                    // asked instead.
                    long cacheAge = System.currentTimeMillis() - lastUpdateTime;
                    //The cache has not expired yet
                    boolean cacheNotExpired = cacheAge <= maxAgeMillis;
                    return cacheNotExpired ? lastQuality : provider.getQuality();
                } else {
                    // non-mobile connections report a fixed quality
                    return ConnectionQuality.MODERATE;
                }
            } else {
                // Without any network, the wrapped source answers directly.
                return provider.getQuality();
            }
        }

        @Override
        public void onConnectionClassChanged(ConnectionQuality connectionQuality) {
            // UNKNOWN reports are ignored, so they neither replace the last value nor renew its
            // age.
            if (connectionQuality != ConnectionQuality.UNKNOWN) {
                lastUpdateTime = System.currentTimeMillis();
                lastQuality = connectionQuality;
            }
        }
    }
}
