package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

import ru.pelraro.util.bitmapfun.upgrade.diskcache.DiskCacheMigrationFactory;

/**
 * The database of the image disk cache: one row of table "image_parameters" for each stored image
 * ({@link AvatarRecord#toContentValues()}), whose "_data" column names the cached file. Older
 * versions are brought up to date by the disk cache migrations.
 */
public class ActivityListenerHost extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "images_cache.db";
    static final int DATABASE_VERSION = 5;

    private final Context mContext;

    public ActivityListenerHost(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS image_parameters ("
                + "_id TEXT PRIMARY KEY, "
                + "account TEXT, "
                + "avatar_name TEXT, "
                + "avatar_email TEXT, "
                + "size INTEGER, "
                + "_data TEXT, "
                + "expired_date INTEGER, "
                + "is_local_avatar INTEGER, "
                + "etag VARCHAR, "
                + "max_age INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            new DiskCacheMigrationFactory(mContext).createMigration(oldVersion, newVersion).migrate(db);
        } catch (SQLException | RuntimeException e) {
            // The cache can be rebuilt: a failed migration starts it anew.
            db.execSQL("DROP TABLE IF EXISTS image_parameters");
            onCreate(db);
        }
    }
}
