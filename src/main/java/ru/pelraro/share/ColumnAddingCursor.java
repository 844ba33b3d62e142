/*
 * Wraps a cursor and appends up to two virtual columns, MediaStore DATA and MIME_TYPE, when the
 * wrapped cursor lacks them. The constructor fixes each virtual column's index once, just past the
 * real columns. Every override uses those indices to report the enlarged column count, names and
 * types, and to answer reads. The virtual DATA column reads as null and the virtual MIME_TYPE
 * column reads as the value passed in; every other index goes to the wrapped cursor.
 */
package ru.pelraro.share;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

import java.util.Arrays;

public class ColumnAddingCursor extends CursorWrapper {

    /**
     * Index of the virtual DATA column, or -1 when the wrapped cursor already has DATA; the same
     * convention holds for the MIME_TYPE index.
     */
    final int dataColumnIndex;

    final int mimeTypeColumnIndex;

    private final String mimeTypeValue;

    public ColumnAddingCursor(Cursor cursor, String mimeTypeValue) {
        super(cursor);
        if (cursor.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0) {
            dataColumnIndex = -1;
        } else {
            // DATA takes the first slot past the real columns, so a 3-column cursor gets DATA at
            // index 3.
            dataColumnIndex = cursor.getColumnCount();
        }
        if (cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE) >= 0) {
            mimeTypeColumnIndex = -1;
        } else if (dataColumnIndex == -1) {
            mimeTypeColumnIndex = cursor.getColumnCount();
        } else {
            mimeTypeColumnIndex = dataColumnIndex + 1;
        }
        this.mimeTypeValue = mimeTypeValue;
    }

    @Override
    public int getColumnCount() {
        int columnCount = super.getColumnCount();
        if (!hasDataColumn()) {
            columnCount++;
        }
        if (!hasMimeTypeColumn()) {
            columnCount++;
        }
        return columnCount;
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Virtual column names match ignoring case and are answered here without asking the
        // wrapped cursor.
        if (!hasDataColumn() && MediaStore.MediaColumns.DATA.equalsIgnoreCase(columnName)) {
            return dataColumnIndex;
        }
        if (!hasMimeTypeColumn() && MediaStore.MediaColumns.MIME_TYPE.equalsIgnoreCase(columnName)) {
            return mimeTypeColumnIndex;
        }

        return super.getColumnIndex(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex == dataColumnIndex) {
            return MediaStore.MediaColumns.DATA;
        }
        if (columnIndex == mimeTypeColumnIndex) {
            return MediaStore.MediaColumns.MIME_TYPE;
        }
        return super.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        if (hasDataColumn() && hasMimeTypeColumn()) {
            return super.getColumnNames();
        }
        String[] superColumnNames = super.getColumnNames();
        // copyOf pads the real names with null slots up to the enlarged count, and those slots are
        // then filled by index.
        String[] columnNames = Arrays.copyOf(superColumnNames, getColumnCount());
        if (!hasDataColumn()) {
            columnNames[dataColumnIndex] = MediaStore.MediaColumns.DATA;
        }
        if (!hasMimeTypeColumn()) {
            columnNames[mimeTypeColumnIndex] = MediaStore.MediaColumns.MIME_TYPE;
        }
        return columnNames;
    }

    @Override
    public String getString(int columnIndex) {
        if (!hasDataColumn() && columnIndex == dataColumnIndex) {
            return null;
        }
        if (!hasMimeTypeColumn() && columnIndex == mimeTypeColumnIndex) {
            return mimeTypeValue;
        }
        return super.getString(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        if (!hasDataColumn() && columnIndex == dataColumnIndex || !hasMimeTypeColumn() && columnIndex == mimeTypeColumnIndex) {
            // Virtual columns report string type, even DATA, whose value is always null.
            return FIELD_TYPE_STRING;
        }
        return super.getType(columnIndex);
    }

    // -1 means the wrapped cursor already provides the column
    private boolean hasDataColumn() {
        return dataColumnIndex == -1;
    }

    private boolean hasMimeTypeColumn() {
        return mimeTypeColumnIndex == -1;
    }
}
