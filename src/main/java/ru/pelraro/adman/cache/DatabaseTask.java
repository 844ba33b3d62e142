package ru.pelraro.adman.cache;

import android.database.sqlite.SQLiteDatabase;

/**
 * Runs run() against a database that may be null. When it is null, run() is skipped and the preset
 * result is returned.
 */
public abstract class DatabaseTask<T> {

    private SQLiteDatabase db;
    private T result;

    public DatabaseTask(SQLiteDatabase db) {
        this.db = db;
    }

    public abstract T run(SQLiteDatabase db);

    public DatabaseTask<T> setResult(T result) {
        this.result = result;
        return this;
    }

    // Falls back to the preset result when no database could be opened
    public T execute() {
        if (db != null) {
            return run(db);
        }
        return result;
    }

}
