/*
 * Removes two entries from the app's default shared preferences and makes no change to the
 * database it is given.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From45To46", logLevel = Level.V)
public class From45To46 extends MigrationWithContext implements Migration {

    public From45To46(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        String push = "ru.pelraro.preference_scheme_push";
        String avatar = "ru.pelraro.preference_scheme_avatar";
        // Each removal uses its own editor and apply(), so the writes reach storage
        // asynchronously; a key that is not present is simply a no-op.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove(push).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove(avatar).apply();
    }
}
