/*
 * Loads a cursor for one raw SQL query with bound arguments against a database helper's readable
 * database, and adds the query and its arguments to the loader's dump output.
 */
package ru.pelraro.adman.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SQLiteCursorLoader<T")
public class SQLiteCursorLoader<T extends SQLiteOpenHelper> extends AbstractCursorLoader {

    private static final Log log = Log.getLog(SQLiteCursorLoader.class);

    protected T dbHelper;
    String rawQuery;
    String[] args;

    public SQLiteCursorLoader(Context context, T dbHelper, String rawQuery, String[] args) {
        super(context);
        this.dbHelper = null;
        this.rawQuery = null;
        this.args = null;
        this.dbHelper = dbHelper;
        this.rawQuery = rawQuery;
        this.args = args;
    }

    @Override
    protected Cursor query() {
        // The query runs inside a DatabaseTask whose run returns the rawQuery cursor; execute
        // hands it back as an Object, hence the cast, and the outer-class qualifiers select the
        // loader's fields.
        return (Cursor)(new DatabaseTask(dbHelper.getReadableDatabase()) {
            public Cursor runRawQuery(SQLiteDatabase db) {
                return db.rawQuery(SQLiteCursorLoader.this.rawQuery, SQLiteCursorLoader.this.args);
            }

            @Override
            public Object run(SQLiteDatabase db) {
                return runRawQuery(db);
            }
        }).execute();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String args[]) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("rawQuery=");
        writer.println(rawQuery);
        writer.print(prefix);
        writer.print("args=");
        // this.args is needed because the dump parameter of the same name hides the field;
        // Arrays.toString prints "null" when no argument array was given.
        writer.println(Arrays.toString(this.args));
    }
}
