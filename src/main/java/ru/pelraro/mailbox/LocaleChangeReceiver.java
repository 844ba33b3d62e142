/*
 * Each time this receiver gets a broadcast, it rewrites the stored "subscript" preference with
 * default text built from string resources. It skips this when "subscript_changed" is true, so the
 * default is resolved again in the current locale.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gmail.google.mail.app.R;

public class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean("subscript_changed", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            String subscript = context.getString(R.string.default_subscript, context.getString(R.string.default_subscript_app_name));
            editor.putString("subscript", subscript);
            // apply() writes asynchronously, so the value may not be on disk yet when onReceive
            // returns.
            editor.apply();
        }
    }
}
