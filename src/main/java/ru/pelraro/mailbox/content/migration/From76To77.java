/*
 * Upper-cases the stored push_sound preference as the step from version 76 to 77; the database
 * argument is not touched.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import gmail.google.mail.app.R;

import java.sql.SQLException;

public class From76To77 extends MigrationWithContext implements Migration {

    protected From76To77(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        //Convert push sound values to uppercase
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When no value is stored, the default string resource is read instead, so the default is
        // written back in upper case as well.
        String id = defaultSharedPreferences.getString("push_sound", getContext().getString(R.string.prefs_push_sound_default));
        if (id != null) {
            id = id.toUpperCase();
        }
        // A new editor is taken from the default preferences, and apply() writes it
        // asynchronously.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("push_sound", id).apply();
    }
}
