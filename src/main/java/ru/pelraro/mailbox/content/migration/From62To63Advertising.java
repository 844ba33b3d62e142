package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * Upgrade step 62 to 63: creates the advertising tables (the 63 to 64 step already alters
 * advertising_banners and updates advertising_settings). The columns that recorded later steps
 * add (close_timestamp, placement_id, the google colors, content_type) are left out here, so
 * those steps find the tables as they expect.
 */
public class From62To63Advertising extends MigrationWithContext implements Migration {

    public From62To63Advertising(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        ConnectionSource connectionSource = new AndroidConnectionSource(db);
        for (Class<?> entity : From85To86DropAds.ADVERTISING_ENTITIES) {
            String table = DatabaseTableConfig.extractTableName(connectionSource.getDatabaseType(), entity);
            SchemaAlignmentMigration.createTable(db, connectionSource, entity,
                    SchemaAlignmentMigration.laterColumnsOf(table));
        }
    }
}
