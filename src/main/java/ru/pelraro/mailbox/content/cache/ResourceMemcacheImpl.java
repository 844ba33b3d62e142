package ru.pelraro.mailbox.content.cache;

import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.StringResEntry;

/**
 * Keeps the server's resource values in memory, several per resource, and picks for a device
 * configuration the entry that names the most of it (language, country, orientation, screen
 * size) without contradicting it.
 */
public class ResourceMemcacheImpl implements ResourceMemcache {

    private final Map<String, List<StringResEntry>> mStrings = new HashMap<String, List<StringResEntry>>();
    private final Map<String, List<DrawableResEntry>> mDrawables = new HashMap<String, List<DrawableResEntry>>();
    private final Map<String, List<MailResources.ResourceLoadingObserver>> mObservers =
            new HashMap<String, List<MailResources.ResourceLoadingObserver>>();

    /**
     * "package:type/entry" and "entry" both give "entry", the key the server uses.
     */
    static String keyOf(String resourceName) {
        if (resourceName == null) {
            return null;
        }
        int slash = resourceName.lastIndexOf('/');
        return slash >= 0 ? resourceName.substring(slash + 1) : resourceName;
    }

    @Override
    public synchronized String getString(String resourceName, Configuration configuration) {
        List<StringResEntry> entries = mStrings.get(keyOf(resourceName));
        StringResEntry best = null;
        int bestScore = -1;
        if (entries != null) {
            for (StringResEntry entry : entries) {
                int score = score(entry, configuration);
                if (score > bestScore) {
                    best = entry;
                    bestScore = score;
                }
            }
        }
        return best != null ? best.getValue() : null;
    }

    /**
     * The number of configuration parts the entry names, or -1 when one of them differs.
     */
    private static int score(StringResEntry entry, Configuration configuration) {
        int score = 0;
        String lang = safeLang(entry);
        if (!TextUtils.isEmpty(lang)) {
            if (configuration.locale == null || !lang.equalsIgnoreCase(configuration.locale.getLanguage())) {
                return -1;
            }
            score++;
            String country = safeCountry(entry);
            if (!TextUtils.isEmpty(country)) {
                if (!country.equalsIgnoreCase(configuration.locale.getCountry())) {
                    return -1;
                }
                score++;
            }
        }
        if (!TextUtils.isEmpty(entry.getOrientation())) {
            String orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
            if (!orientation.equalsIgnoreCase(entry.getOrientation())) {
                return -1;
            }
            score++;
        }
        if (!TextUtils.isEmpty(entry.getWidth())) {
            if (!fits(entry.getWidth(), configuration.screenWidthDp)) {
                return -1;
            }
            score++;
        }
        if (!TextUtils.isEmpty(entry.getHeight())) {
            if (!fits(entry.getHeight(), configuration.screenHeightDp)) {
                return -1;
            }
            score++;
        }
        return score;
    }

    private static String safeLang(StringResEntry entry) {
        try {
            return entry.getLang();
        } catch (StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static String safeCountry(StringResEntry entry) {
        try {
            return entry.getCountry();
        } catch (StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * A size bound in dp is met by a screen at least that large.
     */
    private static boolean fits(String minimum, int actual) {
        try {
            return actual >= Integer.parseInt(minimum.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public synchronized String getDrawable(String resourceName, Configuration configuration) {
        List<DrawableResEntry> entries = mDrawables.get(keyOf(resourceName));
        if (entries == null) {
            return null;
        }
        String screenSize = screenSizeOf(configuration);
        DrawableResEntry general = null;
        for (DrawableResEntry entry : entries) {
            if (TextUtils.isEmpty(entry.getScreenSizeType())) {
                general = entry;
            } else if (entry.getScreenSizeType().equalsIgnoreCase(screenSize)) {
                return entry.getDrawableUrl();
            }
        }
        return general != null ? general.getDrawableUrl() : null;
    }

    private static String screenSizeOf(Configuration configuration) {
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "normal";
        }
    }

    @Override
    public synchronized String putString(StringResEntry entry) {
        String key = keyOf(entry.getKey());
        List<StringResEntry> entries = mStrings.get(key);
        if (entries == null) {
            entries = new ArrayList<StringResEntry>();
            mStrings.put(key, entries);
        }
        entries.remove(entry);
        entries.add(entry);
        return key;
    }

    @Override
    public synchronized String putDrawable(DrawableResEntry entry) {
        String key = keyOf(entry.getKey());
        List<DrawableResEntry> entries = mDrawables.get(key);
        if (entries == null) {
            entries = new ArrayList<DrawableResEntry>();
            mDrawables.put(key, entries);
        }
        entries.remove(entry);
        entries.add(entry);
        return key;
    }

    @Override
    public synchronized void addObserver(String resourceName, MailResources.ResourceLoadingObserver observer) {
        String key = keyOf(resourceName);
        List<MailResources.ResourceLoadingObserver> observers = mObservers.get(key);
        if (observers == null) {
            observers = new CopyOnWriteArrayList<MailResources.ResourceLoadingObserver>();
            mObservers.put(key, observers);
        }
        observers.add(observer);
    }

    @Override
    public synchronized void removeObserver(String resourceName, MailResources.ResourceLoadingObserver observer) {
        List<MailResources.ResourceLoadingObserver> observers = mObservers.get(keyOf(resourceName));
        if (observers != null) {
            observers.remove(observer);
        }
    }

    /**
     * Tells each observer that its resource is in (when the server gave it) and that loading
     * ended.
     */
    @Override
    public void notifyAllObservers() {
        Map<String, List<MailResources.ResourceLoadingObserver>> observers;
        synchronized (this) {
            observers = new HashMap<String, List<MailResources.ResourceLoadingObserver>>(mObservers);
        }
        for (Map.Entry<String, List<MailResources.ResourceLoadingObserver>> entry : observers.entrySet()) {
            boolean loaded;
            synchronized (this) {
                loaded = mDrawables.containsKey(entry.getKey()) || mStrings.containsKey(entry.getKey());
            }
            for (MailResources.ResourceLoadingObserver observer : entry.getValue()) {
                if (loaded) {
                    observer.onResourceLoaded();
                }
                observer.onFinishLoading();
            }
        }
    }

    @Override
    public synchronized void invalidate() {
        mStrings.clear();
        mDrawables.clear();
    }
}
