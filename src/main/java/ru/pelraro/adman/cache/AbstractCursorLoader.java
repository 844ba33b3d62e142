/*
 * A base Loader that runs the subclass's query on a background thread and caches the last cursor
 * it was handed. Each new cursor replaces the cached one through swapCursor, which delivers it
 * only while started and then closes the old one. After a reset, late results are closed instead
 * of kept. Starting redelivers the cached cursor and loads again only when none exists or the
 * content changed.
 */
package ru.pelraro.adman.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.content.AsyncTaskLoader;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AbstractCursorLoader", logLevel = Level.V)
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {

    private static final Log log = Log.getLog(AbstractCursorLoader.class);

    /**
     * Owned by this loader: it is closed when replaced or on reset.
     */
    Cursor cursor = null;

    public AbstractCursorLoader(Context context) {
        super(context);
    }

    protected abstract Cursor query();

    @Override
    public Cursor loadInBackground() {
        return loadCursor();
    }

    public Cursor loadCursor() {
        final Cursor cursor = query();
        if (cursor != null) {
            // Forces the cursor window to be filled on the background thread
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor result) {
        swapCursor(result);
    }

    public void swapCursor(Cursor newCursor){
        // Only the latest data is to be delivered, delete older data as it is no longer needed.

        if (isReset()) {
            // After reset nobody will read this cursor, so it is closed rather than cached.
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;

        // A stopped loader only caches the cursor; onStartLoading hands it over later.
        if (isStarted()) {
            super.deliverResult(newCursor);
        }

        // Closed only after delivery, so the client has moved to the new cursor; the identity
        // check keeps a redelivered cursor open.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            swapCursor(cursor);
        }

        // takeContentChanged also clears the flag that onContentChanged set while the loader was
        // stopped.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A result that arrives after cancellation is never delivered, so it is closed here.
        closeCursor(cursor);
    }

    public void closeCursor(Cursor cursor){
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
