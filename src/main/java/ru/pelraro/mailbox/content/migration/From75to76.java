package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Upgrade step 75 to 76: the colors of a Google native banner.
 */
public class From75to76 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SchemaAlignmentMigration.addColumn(db, "advertising_banners", "google_content_bg_color", "BIGINT default '0'");
        SchemaAlignmentMigration.addColumn(db, "advertising_banners", "google_stroke_color", "BIGINT default '0'");
    }
}
