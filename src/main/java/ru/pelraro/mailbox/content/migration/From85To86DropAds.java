package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Upgrade step 85 to 86: drops the advertising tables and creates them anew with the schema of
 * the advertising entities; the stored ads are loaded again from the server.
 */
public class From85To86DropAds implements Migration {

    static final List<Class<?>> ADVERTISING_ENTITIES = Collections.unmodifiableList(Arrays.<Class<?>>asList(
            BannersContent.class, AdvertisingSettingsImpl.class, AdvertisingBanner.class,
            AdsStatistic.class, AdsProvider.class, AdvertisingUrl.class, Interstitial.class));

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        ConnectionSource connectionSource = new AndroidConnectionSource(db);
        for (Class<?> entity : ADVERTISING_ENTITIES) {
            String table = DatabaseTableConfig.extractTableName(connectionSource.getDatabaseType(), entity);
            db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
        for (Class<?> entity : ADVERTISING_ENTITIES) {
            SchemaAlignmentMigration.createTable(db, connectionSource, entity, new HashSet<String>());
        }
    }
}
