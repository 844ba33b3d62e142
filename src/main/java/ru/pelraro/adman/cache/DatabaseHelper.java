/*
 * Stores ad sections, their banners and pending statistics in a local SQLite database and rebuilds
 * Section and Banner objects from it. Sections and banners live in separate tables linked by
 * section title. Reads join the two tables ordered by section index and then banner index, and
 * readSections folds the joined rows back into sections with two banner lists. updateSections
 * replaces the stored catalogue: it deletes banners missing from the new data, empties the section
 * table, reinserts everything and then notifies the latest loader from getLoader. Every operation
 * goes through a DatabaseTask, so a database that cannot be opened yields a preset fallback value
 * instead of an exception.
 */
package ru.pelraro.adman.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.adman.entities.Statistic;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AdmanDataBaseHelper", logLevel = Level.V)
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final Log log = Log.getLog(DatabaseHelper.class);

    /**
     * Any change to this number makes SQLiteOpenHelper call onUpgrade, which drops and recreates
     * every table, so stored banners and unsent statistics are lost.
     */
    private static final int DATABASE_VERSION = 30;

    private static final String DATABASE_NAME = "adman.db";

    private static final String SECTION_TABLE = "table_sections";

    private static final String BANNER_TABLE = "table_banners";

    private static final String STATISTIC_TABLE = "table_statistic";

    /**
     * Present in both the section and banner tables. It is the join key and the section table's
     * primary key, so section titles must be unique.
     */
    private static final String SECTION_TITLE = "section_title";

    private static final String SECTION_INDEX = "section_index";

    /**
     * Flag columns are declared text but written as Java booleans. SQLite stores those as 1 or 0,
     * and text affinity turns them into "1" or "0", which is why every read compares with "1".
     */
    private static final String SECTION_HAS_NOTIFICATION = "hasNotification";

    private static final String SECTION_ICON = "icon";

    private static final String SECTION_ICON_HD = "icon_hd";

    private static final String SECTION_BUBBLE_ICON = "bubble_icon";

    private static final String SECTION_BUBBLE_ICON_HD = "bubble_icon_hd";

    //Banners table

    private static final String BANNER_IS_SUBITEM = "is_subitem";

    /**
     * Declared integer, but readBanner reads it back with getString and Long.parseLong.
     */
    private static final String BANNER_TIME_OUT = "timeout";

    private static final String BANNER_TYPE = "type";

    private static final String BANNER_STATUS = "status";

    private static final String BANNER_STATUS_ICON = "status_icon";

    private static final String BANNER_STATUS_ICON_HD = "status_icon_hd";

    private static final String BANNER_STATUS_TIP = "status_tip";

    private static final String BANNER_HAS_NOTIFICATION = "banner_has_notification";

    private static final String BANNER_LABEL_TYPE = "label_type";

    /**
     * Primary key of the banner table, so an ID is stored once. The same ID listed in two sections
     * ends up in whichever section was written last.
     */
    private static final String BANNER_BANNER_ID = "banner_id";

    private static final String BANNER_MRGS_ID = "mrgs_id";

    private static final String BANNER_TITLE = "banner_title";

    private static final String BANNER_DESCRIPTION = "description";

    /**
     * Position within the banner's own list; the main list and the all-applications list are each
     * numbered from 0.
     */
    private static final String BANNER_INDEX = "banner_index";

    private static final String BANNER_ICON = "banner_icon";

    private static final String BANNER_ICON_HD = "banner_icon_hd";

    private static final String BANNER_BUBBLE_ID = "bubble_id";

    private static final String BANNER_URL_SCHEME = "url_scheme";

    private static final String BANNER_BUNDLE_ID = "bundle_id";

    private static final String BANNER_EXTERN_ID = "extern_id";

    private static final String BANNER_TRACKING_LINK = "tracking_link";

    /**
     * This flag and need_highlight are written only when a banner is first inserted, so later
     * section refreshes keep their stored values.
     */
    private static final String BANNER_IS_MAIN = "is_main";

    private static final String BANNER_NEED_HIGHLIGHT = "need_highlight";

    private static final String BANNER_NEED_HIGHLIGHT_CATEGORY = "need_highlight_category";

    private static final String BANNER_IS_BANNER = "is_banner";

    private static final String BANNER_REQUIRE_WIFI = "require_wifi";

    private static final String BANNER_STATISTIC_ON_CLICK = "statistic_on_click";

    private static final String BANNER_STATISTIC_PLAYBACK_STARTED = "statistic_playback_started";
    //Statistic columns
    private static final String STATISTIC_ID = "statistics_id";

    private static final String STATISTIC_URL = "statistics_url";

    private static final String STATISTIC_TIME_STAMP = "statistics_time_stamp";

    private static final String STATISTIC_TRY_TIME = "statistics_try_time";

    /**
     * Projection for getStatistics. Columns are looked up by name, so their order here does not
     * matter.
     */
    private static final String[] statisticsColumns = new String[]{
            STATISTIC_ID,
            STATISTIC_TIME_STAMP,
            STATISTIC_URL,
            STATISTIC_TRY_TIME
    };
    /**
     * Set when opening fails with a corruption or cannot-open error.
     */
    private boolean corrupted;

    /**
     * The most recent loader from getLoader; only this one is told about content changes.
     */
    private AdmanCursorLoader loader;

    @Override
    public void onCreate(SQLiteDatabase db) {

        final String CREATE_SECTION_STATEMENT = "create table " + SECTION_TABLE + "(" + SECTION_TITLE
            + " text primary key not null," + SECTION_INDEX + " integer not null, " + SECTION_HAS_NOTIFICATION
            + " text not null," + SECTION_ICON + " text not null," + SECTION_ICON_HD + " text not null,"
            + SECTION_BUBBLE_ICON + " text not null," + SECTION_BUBBLE_ICON_HD + " text not null);";

        // The nullable columns are the optional banner fields. All others must be present on
        // insert, which is why insertBanner supplies is_main and need_highlight for a new row.
        final String CREATE_BANNERS_STATEMENT =
            "create table " + BANNER_TABLE + "(" + SECTION_TITLE + " text not null," + BANNER_IS_SUBITEM
                + " text not null," + BANNER_TIME_OUT + " integer not null," + BANNER_TYPE + " text not null,"
                + BANNER_STATUS + " text ," + BANNER_STATUS_ICON + " text ," + BANNER_STATUS_ICON_HD + " text ,"
                + BANNER_STATUS_TIP + " text ," + BANNER_HAS_NOTIFICATION + " text not null," + BANNER_LABEL_TYPE
                + " text ," + BANNER_BANNER_ID + " text primary key  not null," + BANNER_MRGS_ID + " text not null,"
                + BANNER_TITLE + " text not null," + BANNER_DESCRIPTION + " text not null," + BANNER_INDEX
                + " integer not null," + BANNER_ICON + " text not null," + BANNER_ICON_HD + " text not null,"
                + BANNER_BUBBLE_ID + " text ," + BANNER_URL_SCHEME + " text ," + BANNER_BUNDLE_ID + " text not null, "
                + BANNER_EXTERN_ID + " text not null, " + BANNER_TRACKING_LINK + " text not null," + BANNER_IS_MAIN
                + " text not null," + BANNER_NEED_HIGHLIGHT + " text not null," + BANNER_NEED_HIGHLIGHT_CATEGORY
                + " text not null, " + BANNER_IS_BANNER + " text not null," + BANNER_REQUIRE_WIFI
                + " text not null," + BANNER_STATISTIC_ON_CLICK + " text ," + BANNER_STATISTIC_PLAYBACK_STARTED
                + " text );";

        final String CREATE_STATISTIC_STATEMENT = "create table " + STATISTIC_TABLE + "(" + STATISTIC_ID
            + " integer primary key autoincrement, " + STATISTIC_URL + " text not null, " + STATISTIC_TRY_TIME
            + " integer not null, " + STATISTIC_TIME_STAMP + " integer not null );";

        // IF NOT EXISTS keeps onCreate from failing when this table already exists.
        final String CREATE_LOCALE_STATEMENT = "CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT)";

        db.execSQL(CREATE_SECTION_STATEMENT);
        db.execSQL(CREATE_BANNERS_STATEMENT);
        db.execSQL(CREATE_STATISTIC_STATEMENT);
        // Create the locale metadata table
        db.execSQL(CREATE_LOCALE_STATEMENT);
    }

    /**
     * Ignores both version numbers: every upgrade discards all data and rebuilds the current
     * schema through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        final String DELETE_SECTION_STATEMENT = "DROP TABLE IF EXISTS " + SECTION_TABLE;
        final String DELETE_BANNER_STATEMENT = "DROP TABLE IF EXISTS " + BANNER_TABLE;
        final String DELETE_STATISTIC_STATEMENT = "DROP TABLE IF EXISTS " + STATISTIC_TABLE;
        db.execSQL(DELETE_SECTION_STATEMENT);
        db.execSQL(DELETE_BANNER_STATEMENT);
        db.execSQL(DELETE_STATISTIC_STATEMENT);
        onCreate(db);
    }

    /**
     * A null cursor factory gives the platform's default cursors.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Writes one section row, then upserts each of its banners through insertBanner: main banners
     * first, then the all-applications ones. Returns the section row ID from insert. It returns -1
     * if SQLite rejects the row, for example a duplicate title, and 0 when no database could be
     * opened. Banners are still written when the section insert fails.
     */
    public long insertSection(final Section section, final int index) {
        log.d("put section in DB title = " + section.getTitle());
        final ContentValues values = new ContentValues();
        values.put(SECTION_TITLE, section.getTitle());
        values.put(SECTION_INDEX, index);
        values.put(SECTION_HAS_NOTIFICATION, section.hasNotification());
        values.put(SECTION_ICON, section.getIcon());
        values.put(SECTION_ICON_HD, section.getIconHd());
        values.put(SECTION_BUBBLE_ICON, section.getBubbleIcon());
        values.put(SECTION_BUBBLE_ICON_HD, section.getBubbleIconHd());

        // setResult supplies the value returned when getWritableDatabase yields null.
        long insertId = new DatabaseTask<Long>(getWritableDatabase()) {

            @Override
            public Long run(SQLiteDatabase database) {
                return insert(database);
            }

            public Long insert(SQLiteDatabase database) {
                return database.insert(SECTION_TABLE, null, values);
            }
        }.setResult(0L).execute();

        // Example: a section with banners b1 and b2 and all-applications banner b3 stores b1 at
        // index 0, b2 at 1, and b3 at 0 with is_subitem true.
        for (int i = 0; i < section.getBanners().size(); i++) {
            final Banner banner = section.getBanners().get(i);
            insertBanner(section.getTitle(), banner, i, false);
        }

        for (int i = 0; i < section.getAllApplicationsBanners().size(); i++) {
            final Banner banner = section.getAllApplicationsBanners().get(i);
            insertBanner(section.getTitle(), banner, i, true);
        }
        return insertId;
    }

    /**
     * Overwrites the content fields of the row with this banner's ID, including is_main and
     * need_highlight, but leaves section_title, is_subitem and banner_index alone. Returns the
     * number of rows changed: 1 when the ID is stored, and 0 when it is not stored or no database
     * is available.
     */
    public long updateBanner(final Banner banner) {
        final ContentValues values = new ContentValues();
        values.put(BANNER_TIME_OUT, banner.getTimeout());
        values.put(BANNER_TYPE, banner.getType());
        values.put(BANNER_STATUS, banner.getStatus());
        values.put(BANNER_STATUS_ICON, banner.getStatusIcon());
        values.put(BANNER_STATUS_ICON_HD, banner.getStatusIconHd());
        values.put(BANNER_STATUS_TIP, banner.getStatusTip());
        values.put(BANNER_HAS_NOTIFICATION, banner.isHasNotification());
        values.put(BANNER_LABEL_TYPE, banner.getLabelType());
        values.put(BANNER_MRGS_ID, banner.getMrgsId());
        values.put(BANNER_TITLE, banner.getTitle());
        values.put(BANNER_DESCRIPTION, banner.getDescription());
        values.put(BANNER_ICON, banner.getIcon());
        values.put(BANNER_ICON_HD, banner.getIconHd());
        values.put(BANNER_BUBBLE_ID, banner.getBubbleId());
        values.put(BANNER_URL_SCHEME, banner.getUrlScheme());
        values.put(BANNER_BUNDLE_ID, banner.getBundleId());
        values.put(BANNER_EXTERN_ID, banner.getExternId());
        values.put(BANNER_TRACKING_LINK, banner.getTrackingLink());
        values.put(BANNER_IS_MAIN, banner.isMain());
        values.put(BANNER_NEED_HIGHLIGHT, banner.needHighlight());
        values.put(BANNER_NEED_HIGHLIGHT_CATEGORY, banner.isNeedHighlightCategory());
        values.put(BANNER_IS_BANNER, banner.ismIsBanner());
        values.put(BANNER_REQUIRE_WIFI, banner.ismRequireWiFi());
        values.put(BANNER_STATISTIC_ON_CLICK, banner.getStatisticOnClick());
        values.put(BANNER_STATISTIC_PLAYBACK_STARTED, banner.getStatisticOnPlaybackStarted());

        return new DatabaseTask<Integer>(getWritableDatabase()) {

            @Override
            public Integer run(SQLiteDatabase database) {
                return update(database);
            }

            public Integer update(SQLiteDatabase database) {
                return database.update(BANNER_TABLE, values, BANNER_BANNER_ID + " = ?",
                                new String[]{banner.getBannerID()});
            }
        }.setResult(0).execute();
    }

    /**
     * Updates the row with the statistic's ID and inserts a new row when nothing was updated. The
     * result is a row count after an update but a new row ID after an insert. An existing ID gives
     * 1, and an unknown ID gives the inserted row's ID, or -1 if that insert fails. A missing
     * database gives 0 from both steps.
     */
    public long saveStatistic(Statistic statistic){
        long returnValue = updateStatistic(statistic);
        if(returnValue <= 0){
            returnValue = insertStatistic(statistic);
        }
        return returnValue;
    }

    /**
     * The statistic's own ID is not written, so SQLite assigns a fresh one and the object keeps
     * its old value.
     */
    private long insertStatistic(final Statistic statistic) {
        final ContentValues values = new ContentValues();
        values.put(STATISTIC_URL, statistic.getUrl());
        values.put(STATISTIC_TIME_STAMP, statistic.getTimeStamp());
        values.put(STATISTIC_TRY_TIME, statistic.getTryTime());

        return new DatabaseTask<Long>(getWritableDatabase()) {

            @Override
            public Long run(SQLiteDatabase database) {
                return insert(database);
            }

            public Long insert(SQLiteDatabase database) {
                final long insertID = database.insert(STATISTIC_TABLE, null, values);
                log.d("addStatistic in db insertId = " + insertID);
                return insertID;
            }
        }.setResult(0L).execute();
    }

    /**
     * Matches on the ID passed as a string argument. An ID absent from the table changes no row
     * and returns 0.
     */
    private long updateStatistic(final Statistic statistic) {
        final ContentValues values = new ContentValues();
        values.put(STATISTIC_URL, statistic.getUrl());
        values.put(STATISTIC_TIME_STAMP, statistic.getTimeStamp());
        values.put(STATISTIC_TRY_TIME, statistic.getTryTime());

        return new DatabaseTask<Long>(getWritableDatabase()) {

            @Override
            public Long run(SQLiteDatabase database) {
                return update(database);
            }

            public Long update(SQLiteDatabase database) {
                long updateID = database.update(STATISTIC_TABLE, values, STATISTIC_ID + "=?",
                                new String[]{String.valueOf(statistic.getId())});
                log.d("updateStatistic from db result = " + updateID);
                return updateID;
            }
        }.setResult(0L).execute();
    }

    /**
     * Returns how many rows were removed: 0 when the ID is not stored or no database is available.
     */
    public int deleteStatistic(final Statistic statistic) {
        return new DatabaseTask<Integer>(getWritableDatabase()) {

            @Override
            public Integer run(SQLiteDatabase database) {
                return delete(database);
            }

            public Integer delete(SQLiteDatabase database) {
                int deleteId = database.delete(STATISTIC_TABLE, STATISTIC_ID + "=?",
                                new String[]{String.valueOf(statistic.getId())});
                log.d("deleteStatistic from db result=" + deleteId);
                return deleteId;
            }
        }.setResult(0).execute();
    }

    /**
     * Reads every stored statistic. With no ORDER BY, the row order is whatever SQLite returns. An
     * empty table yields an empty list, and so does a missing database, through the preset result.
     */
    public List<Statistic> getStatistics() {
        return new DatabaseTask<List<Statistic>>(getReadableDatabase()) {

            @Override
            public List<Statistic> run(SQLiteDatabase database) {
                return select(database);
            }

            public List<Statistic> select(SQLiteDatabase database) {
                List<Statistic> statistics = new ArrayList<>();
                Cursor cursor = null;

                try {
                    cursor = database.query(STATISTIC_TABLE
                                    , statisticsColumns
                                    , null
                                    , null
                                    , null
                                    , null
                                    , null
                    );
                    if (cursor != null) {
                        // On an empty cursor moveToFirst fails and isAfterLast is true, so the
                        // loop body never runs.
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            final int id = cursor.getInt(cursor.getColumnIndex(STATISTIC_ID));
                            final String statisticUrl = cursor.getString(cursor.getColumnIndex(STATISTIC_URL));
                            final long statisticTimeStamp = cursor.getLong(cursor.getColumnIndex(STATISTIC_TIME_STAMP));
                            final int statisticTryTime = cursor.getInt(cursor.getColumnIndex(STATISTIC_TRY_TIME));
                            final Statistic statistic = new Statistic(id, statisticUrl, statisticTimeStamp, statisticTryTime);
                            statistics.add(statistic);
                            cursor.moveToNext();
                        }
                    }
                } finally {
                    // The cursor is closed even if reading a row throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return statistics;
            }
        }.setResult(new ArrayList<Statistic>()).execute();
    }

    /**
     * True when a row with this banner's ID exists. If no database can be opened the answer is
     * false, which sends insertBanner down the insert path.
     */
    private boolean hasBanner(final Banner banner) {
        return new DatabaseTask<Boolean>(getReadableDatabase()) {

            @Override
            public Boolean run(SQLiteDatabase database) {
                return select(database);
            }

            public Boolean select(SQLiteDatabase database) {
                boolean has = false;
                Cursor cursor = null;
                try {
                    cursor = database.query(BANNER_TABLE,
                                    new String[]{BANNER_BANNER_ID},
                                    BANNER_BANNER_ID + "=?",
                                    new String[]{banner.getBannerID()},
                                    null,
                                    null,
                                    null,
                                    null
                    );
                    if (cursor != null) {
                        cursor.moveToFirst();
                        has = !cursor.isAfterLast();
                    }
                } finally{
                    if(cursor != null)
                        cursor.close();
                }
                return has;
            }
        }.setResult(false).execute();
    }

    /**
     * Upserts one banner under the given section: existing IDs are updated and new ones inserted.
     * Example: banner b1 is stored with is_main "1" and arrives again with isMain false. Because
     * has is true, is_main is left out of the values and the update keeps "1". A new banner b2 is
     * inserted with both flags taken from the object. Returns rows updated, 1 for a successful
     * insert, and 0 for a failed insert or a missing database.
     */
    private long insertBanner(String sectionTitle, final Banner banner, final int index, final boolean isSubitem) {

        final boolean has = hasBanner(banner);

        final ContentValues values = new ContentValues();
        // Section title and the subitem flag are rewritten on update too, so a banner moved to
        // another section or list follows it.
        values.put(SECTION_TITLE, sectionTitle);
        values.put(BANNER_IS_SUBITEM, isSubitem);
        values.put(BANNER_TIME_OUT, banner.getTimeout());
        values.put(BANNER_TYPE, banner.getType());
        values.put(BANNER_STATUS, banner.getStatus());
        values.put(BANNER_STATUS_ICON, banner.getStatusIcon());
        values.put(BANNER_STATUS_ICON_HD, banner.getStatusIconHd());
        values.put(BANNER_STATUS_TIP, banner.getStatusTip());
        values.put(BANNER_HAS_NOTIFICATION, banner.isHasNotification());
        values.put(BANNER_LABEL_TYPE, banner.getLabelType());
        values.put(BANNER_BANNER_ID, banner.getBannerID());
        values.put(BANNER_MRGS_ID, banner.getMrgsId());
        values.put(BANNER_TITLE, banner.getTitle());
        values.put(BANNER_DESCRIPTION, banner.getDescription());
        values.put(BANNER_INDEX, index);
        values.put(BANNER_ICON, banner.getIcon());
        values.put(BANNER_ICON_HD, banner.getIconHd());
        values.put(BANNER_BUBBLE_ID, banner.getBubbleId());
        values.put(BANNER_URL_SCHEME, banner.getUrlScheme());
        values.put(BANNER_BUNDLE_ID, banner.getBundleId());
        values.put(BANNER_EXTERN_ID, banner.getExternId());
        values.put(BANNER_TRACKING_LINK, banner.getTrackingLink());
        // Locally stored flags of an existing banner are kept
        if(!has){
            values.put(BANNER_IS_MAIN, banner.isMain());
            values.put(BANNER_NEED_HIGHLIGHT, banner.needHighlight());
        }
        values.put(BANNER_NEED_HIGHLIGHT_CATEGORY, banner.isNeedHighlightCategory());
        values.put(BANNER_IS_BANNER, banner.ismIsBanner());
        values.put(BANNER_REQUIRE_WIFI, banner.ismRequireWiFi());
        values.put(BANNER_STATISTIC_ON_CLICK, banner.getStatisticOnClick());
        values.put(BANNER_STATISTIC_PLAYBACK_STARTED, banner.getStatisticOnPlaybackStarted());

        return new DatabaseTask<Integer>(getWritableDatabase()) {

            @Override
            public Integer run(SQLiteDatabase database) {
                return save(database);
            }

            public Integer save(SQLiteDatabase database) {
                // insert returns -1 on failure and a row ID otherwise; mapping that to 0 or 1
                // makes both branches return a row count.
                return has ? database.update(BANNER_TABLE, values, BANNER_BANNER_ID + " = ?",
                                new String[]{banner.getBannerID()}) : (database.insert(BANNER_TABLE, null, values) < 0 ? 0 : 1);

            }
        }.setResult(0).execute();
    }

    /**
     * Empties only the section table. Banner rows stay, and the inner join hides them until their
     * section is inserted again.
     */
    public void clearSections() {
        new DatabaseTask<Void>(getWritableDatabase()) {

            @Override
            public Void run(SQLiteDatabase database) {
                return clear(database);
            }

            public Void clear(SQLiteDatabase database) {
                database.execSQL("delete from " + SECTION_TABLE);
                return null;
            }
        }.execute();
    }

    /**
     * Loads all sections with their banners. Because of the inner join, a section without any
     * banner row is not returned. Rows come ordered by section index and then banner index, which
     * readSections relies on for list order.
     */
    public List<Section> getSections() {
        return new DatabaseTask<List<Section>>(getReadableDatabase()) {

            @Override
            public List<Section> run(SQLiteDatabase database) {
                return select(database);
            }

            public List<Section> select(SQLiteDatabase database) {
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery("SELECT * FROM table_sections INNER JOIN table_banners ON table_sections.section_title = table_banners.section_title ORDER BY section_index, banner_index", new String[0]);
                    if (cursor != null) {
                        // readSections does not close the cursor; the finally block below does,
                        // also after this return.
                        return readSections(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return new ArrayList<>();
            }
        }.setResult(new ArrayList<Section>()).execute();
    }

    /**
     * ВоЗвращает список объектов Section из переданного курсора. Предполагается, что курсор содержит значения из двух таблиц, sections и Banners
     * Если секция представлена несколькими строками таблицы - она возвращается в единственном экземпляре
     *
     * @param cursor строки соответствующие секциям
     * @return полноценные данные секций и и вложенные баннеры
     */
    public static List<Section> readSections(Cursor cursor){
        // Rewinds to the first row whatever the cursor's current position, so a cursor already
        // read elsewhere can be passed in.
        cursor.moveToFirst();
        // Keyed by title and kept in insertion order, so sections appear in the order of their
        // first row, which is section_index order for the join query. Example: rows (A, b1, main),
        // (A, b2, subitem), (B, b3, main) give A with banners [b1] and all-applications [b2], then
        // B with [b3].
        Map<String, Section> sectionMap = new LinkedHashMap<>();
        while (!cursor.isAfterLast()){
            String title = cursor.getString(cursor.getColumnIndex(DatabaseHelper.SECTION_TITLE));
            Section section = sectionMap.get(title);
            if(section == null) {
                // Section fields come from the first row with this title; later rows only add
                // banners.
                section = readSection(cursor);
                sectionMap.put(title, section);
            }
            Banner banner = readBanner(cursor);
            String isSubitem = cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_IS_SUBITEM));
            // Banners are appended in row order, so each list ends up sorted by banner_index.
            if (isSubitem.equals("1")) {
                section.addAllApplicationsBanner(banner);
            } else {
                section.addBanner(banner);
            }
            cursor.moveToNext();
        }

        return new ArrayList<>(sectionMap.values());
    }
    /**
     * Returns every banner reachable through the join, with both lists mixed and ordered as in
     * getSections. Banners whose section row is gone are left out.
     */
    public List<Banner> getBanners() {
        return new DatabaseTask<List<Banner>>(getReadableDatabase()) {

            @Override
            public List<Banner> run(SQLiteDatabase database) {
                return select(database);
            }

            public List<Banner> select(SQLiteDatabase database) {
                List<Banner> banners = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery("SELECT * FROM table_sections INNER JOIN table_banners ON table_sections.section_title = table_banners.section_title ORDER BY section_index, banner_index", new String[0]);
                    if(cursor!= null) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            Banner banner = readBanner(cursor);
                            banners.add(banner);
                            cursor.moveToNext();
                        }
                    }
                }finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
                return banners;
            }
        }.setResult(new ArrayList<Banner>()).execute();
    }

    /**
     * Deletes by ID one banner at a time and sums the counts; an empty list returns 0.
     */
    public long deleteBanners(final List<Banner> banners) {

        return new DatabaseTask<Long>(getWritableDatabase()) {
            @Override
            public Long run(SQLiteDatabase database) {
                return delete(database);
            }

            public Long delete(SQLiteDatabase database) {
                long deleted = 0;
                for (Banner banner : banners) {
                    deleted += database.delete(BANNER_TABLE, BANNER_BANNER_ID + "=?", new String[]{banner.getBannerID()});
                }
                return deleted;
            }
        }.setResult(0L).execute();
    }

    /**
     * Reads the section columns of the cursor's current row; readSections fills the banner lists.
     */
    private static Section readSection(Cursor cursor){
        final Section section = new Section();
        section.setTitle(cursor.getString(cursor.getColumnIndex(DatabaseHelper.SECTION_TITLE)));
        log.d("title = " + section.getTitle());
        section.setHasNotification(cursor.getString(cursor.getColumnIndex(DatabaseHelper.SECTION_HAS_NOTIFICATION)).equals("1"));
        section.setIcon(cursor.getString(cursor.getColumnIndex(DatabaseHelper.SECTION_ICON)));
        section.setIconHd(cursor.getString(cursor.getColumnIndex(DatabaseHelper.SECTION_ICON_HD)));
        section.setBubbleIcon(cursor.getString(cursor.getColumnIndex(DatabaseHelper.SECTION_BUBBLE_ICON)));
        section.setBubbleIconHd(cursor.getString(cursor.getColumnIndex(DatabaseHelper.SECTION_BUBBLE_ICON_HD)));
        return section;
    }
    /**
     * Builds a banner from the current row. The placement columns section_title, is_subitem and
     * banner_index are not read here; readSections uses is_subitem to pick the list. Optional text
     * columns come back as null.
     */
    private static Banner readBanner(Cursor cursor){
        Banner banner = new Banner();
        banner.setTimeout(Long.parseLong(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_TIME_OUT))));
        banner.setType(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_TYPE)));
        banner.setStatus(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_STATUS)));
        banner.setStatusIcon(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_STATUS_ICON)));
        banner.setStatusIconHd(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_STATUS_ICON_HD)));
        banner.setStatusTip(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_STATUS_TIP)));
        banner.setHasNotification(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_HAS_NOTIFICATION)).equals("1"));
        banner.setLabelType(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_LABEL_TYPE)));
        banner.setBannerID(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_BANNER_ID)));
        banner.setMrgsId(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_MRGS_ID)));
        banner.setTitle(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_TITLE)));
        banner.setDescription(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_DESCRIPTION)));
        banner.setIcon(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_ICON)));
        banner.setIconHd(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_ICON_HD)));
        banner.setBubbleId(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_BUBBLE_ID)));
        banner.setUrlScheme(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_URL_SCHEME)));
        banner.setBundleId(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_BUNDLE_ID)));
        banner.setExternId(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_EXTERN_ID)));
        banner.setTrackingLink(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_TRACKING_LINK)));
        banner.setMain(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_IS_MAIN)).equals("1"));
        banner.setmNeedHighlight(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_NEED_HIGHLIGHT)).equals("1"));
        banner.setNeedHighlightCategory(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_NEED_HIGHLIGHT_CATEGORY)).equals("1"));
        banner.setmIsBanner(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_IS_BANNER)).equals("1"));
        banner.setmRequireWiFi(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_REQUIRE_WIFI)).equals("1"));
        banner.setStatisticOnClick(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_STATISTIC_ON_CLICK)));
        banner.setStatisticOnPlaybackStarted(cursor.getString(cursor.getColumnIndex(DatabaseHelper.BANNER_STATISTIC_PLAYBACK_STARTED)));
        return banner;
    }

    /**
     * Each call creates a new loader and replaces the stored one, so only the last loader receives
     * notifications. Synchronized with notifyLoader, so both access the field under this helper's
     * lock.
     */
    public synchronized AdmanCursorLoader getLoader(Context context){
        loader = new AdmanCursorLoader(context, this);
        return loader;
    }

    /**
     * Replaces the stored catalogue with the given sections. The old banner list is read first,
     * because clearSections hides banners from the join. Example: with b1 and b2 stored and new
     * data holding b2 and b3, b1 is deleted. b2 is updated in place and keeps its stored is_main
     * and need_highlight, and b3 is inserted. Section indexes follow list positions 0, 1, 2 and so
     * on.
     */
    public void updateSections(List<Section> sections) {
        final List<Banner> oldBanners = getBanners();
        final List<Banner> deletedBanners = new ArrayList<>();
        for(Banner banner : oldBanners) {
            if (!containsBanner(banner.getBannerID(), sections))
                deletedBanners.add(banner);
        }
        clearSections();
        deleteBanners(deletedBanners);
        for (int i = 0; i < sections.size(); i++)
            insertSection(sections.get(i), i);
        // Runs after all writes, so a reload sees the finished state.
        notifyLoader();
    }
    /**
     * onContentChanged makes a started loader reload at once. A stopped loader records the change,
     * and takeContentChanged in onStartLoading then forces a load.
     */
    private synchronized void notifyLoader(){
        if (loader != null){
            loader.onContentChanged();
        }
    }

    /**
     * Linear search through both banner lists of every section; returns true on the first ID
     * match.
     */
    private boolean containsBanner(String bannerID, List<Section> sections) {
        for (Section section : sections) {
            for (Banner banner : section.getBanners()) {
                if (banner.getBannerID().equals(bannerID)) {
                    return true;
                }
            }
            for (Banner banner : section.getAllApplicationsBanners()) {
                if (banner.getBannerID().equals(bannerID)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Updates each banner by ID without touching its placement, then notifies the loader once for
     * the whole batch.
     */
    public void updateBanners(final Banner... banners) {
        final int size = 0;
        for (Banner banner : banners) {
            updateBanner(banner);
        }
        log.d("updateBanners size = " + size);
        notifyLoader();
    }

    /**
     * Corruption and cannot-open errors are caught first because both extend SQLiteException; they
     * set the flag, while other SQLite errors are only logged. Returning null makes every
     * DatabaseTask fall back to its preset result.
     */
    @Nullable
    @Override
    public SQLiteDatabase getReadableDatabase() {
        try{
            return super.getReadableDatabase();
        } catch (SQLiteDatabaseCorruptException | SQLiteCantOpenDatabaseException e) {
            corrupted = true;
            log.e(e.getMessage(),e);
            return null;
        }catch (SQLiteException e){
            log.e(e.getMessage(),e);
            return null;
        }
    }

    /**
     * Same failure handling as getReadableDatabase; every write goes through here.
     */
    @Nullable
    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (SQLiteDatabaseCorruptException | SQLiteCantOpenDatabaseException e) {
            corrupted = true;
            log.e(e.getMessage(),e);
            return null;
        }catch(SQLiteException e){
            log.e(e.getMessage(),e);
            return null;
        }
    }
}
