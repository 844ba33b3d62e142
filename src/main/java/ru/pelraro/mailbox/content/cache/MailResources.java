/*
 * Serves strings and drawables from a memory cache filled from configuration content, falling back
 * to the wrapped platform resources for strings the cache lacks. Lookups are keyed by the
 * resource's full name together with the current configuration. The inner observer is registered
 * with the data manager at construction. On each configuration change it pushes every string and
 * drawable entry into the cache and notifies the loading observers, and it logs an analytics error
 * when the resulting config state is not configured.
 */
package ru.pelraro.mailbox.content.cache;

import android.content.Context;
import android.content.res.Resources;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.StringResEntry;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.ResourcesWrapper;

public class MailResources extends ResourcesWrapper {

    private CommonDataManager mDataManager;
    private final ResourceObserver mObserver;
    private final ResourceMemcache mMemcache;

    public MailResources(CommonDataManager dataManager, Resources resources) {
        super(resources);
        mDataManager = dataManager;
        mObserver = new ConfigurationContentObserver();
        mDataManager.registerObserver(mObserver);
        mMemcache = new ResourceMemcacheImpl();
    }

    @Override
    public String getString(int id) throws NotFoundException {
        String resId = getResId(id);
        String string = mMemcache.getString(resId, getConfiguration());
        if (string == null) {
            string = super.getString(id);
        }
        return string;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        return getString(id);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        String str = getString(id);
        if (str != null) {
            return str;
        } else {
            return def;
        }
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        // Formats with the current configuration's locale rather than the JVM default, for cached
        // and platform strings alike.
        String raw = getString(id);
        return String.format(getConfiguration().locale, raw, formatArgs);
    }

    public String putString(StringResEntry entry) {
        return mMemcache.putString(entry);
    }

    public String putDrawable(DrawableResEntry entry) {
        return mMemcache.putDrawable(entry);
    }

    public String getResId(int id) {
        return getResourceName(id);
    }
    /**
     * Returns only what the cache holds for the drawable's name under the current configuration;
     * there is no platform fallback.
     */
    public String getDrawableUrl(int id) {
        return mMemcache.getDrawable(getResourceName(id), getConfiguration());
    }

    public void addResourceLoadingObserver(int resource, ResourceLoadingObserver observer) {
        mMemcache.addObserver(getResourceName(resource), observer);
    }

    public void removeResourceLoadingObserver(int resource, ResourceLoadingObserver observer) {
        mMemcache.removeObserver(getResourceName(resource), observer);
    }

    void invalidate() {
        mMemcache.invalidate();
    }

    ResourceMemcache getMemcache() {
        return mMemcache;
    }

    public class ConfigurationContentObserver extends ResourceObserver {
        private ConfigurationContent mContent;
        public ConfigurationContentObserver() {
            super("vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.configuration",
                    "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.configuration");
        }

        @Override
        public void onChanged() {
            mContent = mDataManager.getConfiguration();
            refreshResources(mContent);
        }

        @Analytics
        private void refreshResources(ConfigurationContent content) {
            if(content != null) {
                for (StringResEntry entry : content.getStrings()) {
                    putString(entry);
                }

                for (DrawableResEntry entry : content.getDrawables()) {
                    putDrawable(entry);
                }

                mMemcache.notifyAllObservers();
            }
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<String, String>();
            LoginActivity.ConfigState configState = new LoginActivity.ConfigState();
            // The parameter records what applySettings returned for this content; the event is
            // sent only when the context is not a NullContextWrapper and the state reports it is
            // not configured.
            params.put("mail_resources", String.valueOf(configState.applySettings(content)));
            boolean configured = configState.isConfigured();
            if (!(context instanceof NullContextWrapper) && !configured) {
                AnalyticsHolder.getLogger(context).logEvent("Config_content_not_found_event_Error", params);
            }
        }

        Context getContext() {
            return mDataManager.getApplicationContext();
        }
    }

    /**
     * Registered per resource through addResourceLoadingObserver, which keys it by the resource's
     * full name.
     */
    public interface ResourceLoadingObserver {
        void onResourceLoaded();
        void onFinishLoading();
    }
}
