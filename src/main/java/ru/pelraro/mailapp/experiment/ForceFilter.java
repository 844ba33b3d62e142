/*
 * Lets a stored preference override a filter's decision. The mode is read once from default shared
 * preferences at construction: without the force_filter_accept key the wrapped filter decides,
 * otherwise the key's boolean forces acceptance or denial on every accept call.
 */
package ru.pelraro.mailapp.experiment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class ForceFilter implements Filter2 {

    private final Filter2 fallback;
    private final ForceMode mode;

    public ForceFilter(Context context, Filter2 filter) {
        this.fallback = filter;
        this.mode = readMode(context);
    }

    private ForceMode readMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean acceptButtons = !"release".equals("mailUiTest") &&
                !preferences.contains("force_filter_accept");
        if (acceptButtons) {
            return ForceMode.DO_NOT_FORCE;
        }
        // The false default is never used, since this line runs only when the key exists.
        return preferences.getBoolean("force_filter_accept", false)
                ? ForceMode.FORCE_ACCEPT
                : ForceMode.FORCE_DENY;
    }

    private enum ForceMode {
        FORCE_DENY, FORCE_ACCEPT, DO_NOT_FORCE
    }

    @Override
    public boolean accept() {
        // DO_NOT_FORCE matches no case and falls through to the wrapped filter.
        switch (mode) {
            case FORCE_ACCEPT:
                return true;
            case FORCE_DENY:
                return false;
        }
        return fallback.accept();
    }
}
