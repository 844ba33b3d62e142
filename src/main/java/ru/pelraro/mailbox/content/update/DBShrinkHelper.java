/*
 * Shrinks a SQLite database by copying part of its data into a fresh temporary database and then
 * exchanging the two files on disk. shrink checks free space, creates the temporary database, runs
 * the injected Transfer through a DataTransferrer, and on success closes both connections and
 * swaps the files under a static lock. Each failing stage maps to its own ShrinkResult. The
 * temporary name is deleted in a finally block on every path.
 */
package ru.pelraro.mailbox.content.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DBUpdateHelper")
public class DBShrinkHelper {
    private static final String TEMP_DB_NAME = "swap_db";
    private final Context mContext;
    private final Transfer<TransferResult, SqliteHelper> mTransfer;
    /**
     * Static, so swaps from all DBShrinkHelper instances in the process run one at a time.
     */
    private static final ReentrantLock sLock = new ReentrantLock();

    public DBShrinkHelper(Context context, Transfer<TransferResult, SqliteHelper> transfer) {
        mContext = context;
        mTransfer = transfer;
    }

    public ShrinkResult shrink(SqliteHelper helper) {
        StatFs statFs = new StatFs(helper.getWritableDatabase().getPath());
        try {
            // Free space must exceed the current file size, because the temporary copy is written
            // next to the original before the swap.
            if (isEnoughSpace(statFs, helper)) {
                SqliteHelper tmpDb = createEmptyDatabase(TEMP_DB_NAME);
                TransferResult transferResult = new DataTransferrer<SqliteHelper>(helper, tmpDb, mTransfer).transfer();
                if (transferResult == TransferResult.OK) {
                    SQLiteDatabase oldDB = helper.getWritableDatabase();
                    SQLiteDatabase tmpDB = tmpDb.getWritableDatabase();
                    // Connections are taken again here so that swap can close both before the
                    // files are moved.
                    return swap(oldDB, tmpDB) ? ShrinkResult.OK : ShrinkResult.SWAP_ERROR;
                } else {
                    return ShrinkResult.TRANSFER_ERROR;
                }
            } else {
                return ShrinkResult.NOT_ENOUGH_SPACE;
            }
        } finally {
            // Runs on every outcome, including exceptions; after a successful swap the file under
            // this name holds the old data, so deleting it discards that data.
            removeDatabase(TEMP_DB_NAME);
        }
    }

    boolean isEnoughSpace(StatFs statFs, SqliteHelper helper) {
        File database = new File(helper.getWritableDatabase().getPath());
        return getAvailableSpaceInBytes(statFs) > database.length();
    }

    SqliteHelper createEmptyDatabase(String name) {
        return new SqliteHelper(mContext, name);
    }

    boolean swap(SQLiteDatabase oldDb, SQLiteDatabase tmpDb) {
        sLock.lock();
        try {
            // Both connections are closed before moving, so neither keeps a handle on a renamed
            // file.
            closeDbIfOpen(oldDb);
            closeDbIfOpen(tmpDb);
            SwapFiles swapFiles = new SwapFiles();
            return swapFiles.swapFiles(oldDb.getPath(), tmpDb.getPath());
        } finally {
            sLock.unlock();
        }
    }

    boolean removeDatabase(String name) {
        return mContext.getApplicationContext().deleteDatabase(name);
    }

    @SuppressLint("NewApi")
    private long getAvailableSpaceInBytes(StatFs statFs) {
        // Before API 18 the result is block size times available blocks; the long cast keeps the
        // product from overflowing int, e.g. 4096 * 1,000,000 = 4,096,000,000 is above the int
        // maximum.
        return Build.VERSION.SDK_INT < 18 ? statFs.getBlockSize() * (long) statFs.getAvailableBlocks() : statFs.getAvailableBytes();
    }

    private void closeDbIfOpen(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase.isOpen()) {
            sqLiteDatabase.close();
        }
    }

    public static enum ShrinkResult {
        OK,
        NOT_ENOUGH_SPACE,
        TRANSFER_ERROR,
        SWAP_ERROR,
    }
}
