package ru.pelraro.ctrl;

import android.content.Context;
import android.preference.PreferenceManager;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Keeps the unread counter on the app's launcher icon: it shows the number of unread mails while
 * notifications and the icon counter are on, and nothing once the accounts are gone.
 */
@LogConfig(logLevel = Level.D, logTag = "AppWidgetHelper")
public final class AppWidgetHelper {

    private static final Log LOG = Log.getLog(AppWidgetHelper.class);
    static final String KEY_COUNTER_ON_APP_ICON = "enable_counter_on_app_icon";

    private AppWidgetHelper() {
    }

    public static void updateCounter(Context context, int unreadCount) {
        boolean shown = BaseSettingsActivity.isPushEnabled(context)
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_COUNTER_ON_APP_ICON, true);
        applyCount(context, shown ? Math.max(0, unreadCount) : 0);
    }

    public static void hideCounter(Context context) {
        applyCount(context, 0);
    }

    private static void applyCount(Context context, int count) {
        try {
            ShortcutBadger.applyCountOrThrow(context.getApplicationContext(), count);
        } catch (ShortcutBadgeException e) {
            LOG.d("launcher has no badge: " + e.getMessage());
        }
    }
}
