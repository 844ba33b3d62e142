/*
 * Stand-in for ShortcutBadger (the served versions have no a(Context)): a(context) tells whether
 * a home screen is there to show a badge, applyCountOrThrow sends it the count with the
 * BADGE_COUNT_UPDATE broadcast that launchers with badges listen to.
 */
package me.leolin.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public final class ShortcutBadger {
    private ShortcutBadger() {
    }

    public static boolean a(Context context) throws ShortcutBadgeException {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        return context.getPackageManager().resolveActivity(home, 0) != null;
    }

    public static void applyCountOrThrow(Context context, int badgeCount) throws ShortcutBadgeException {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            throw new ShortcutBadgeException("No launcher activity in " + context.getPackageName());
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
