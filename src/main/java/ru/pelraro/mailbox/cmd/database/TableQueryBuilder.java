/*
 * Builds and caches the parameterized SQLite insert-or-replace and update statements for one table
 * from its column list, and carries the entity class and index definitions alongside. In the
 * insert statement the placeholders follow column order, which indexOfColumn reports.
 */
package ru.pelraro.mailbox.cmd.database;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class TableQueryBuilder<T> {

    private final Class<T> entityClass;
    private final String tableName;
    private final String[] columns;
    private final List<String[]> indexes;
    private String insertSql;
    private String updateSql;

    public TableQueryBuilder(Class<T> entityClass, String tableName, String[] columns, List<String[]> indexes) {
        this.entityClass = entityClass;
        this.indexes = indexes;
        this.tableName = tableName;
        // The column array is copied, so later changes to the caller's array do not alter the SQL.
        // The indexes list is kept as given.
        this.columns = Arrays.copyOf(columns, columns.length);
    }

    /**
     * Возвращает id колонки с переданным именем или -1, если такой колонки нет.
     * @param name название колонки
     * @return id, либо -1
     */
    public int indexOfColumn(String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public Class<T> getEntityClass() {
        return entityClass;
    }

    /**
     * Built on first use, or again while the cached string is null or empty. Example for table t
     * with columns a, b: insert or replace into t (`a`, `b`)  values  ( ?, ?).
     */
    public String getInsertSql() {
        if (TextUtils.isEmpty(insertSql)) {
            insertSql = buildInsertSql(tableName, columns);
        }
        return insertSql;
    }

    /**
     * Cached after the first call, so later calls return that statement whatever column they pass.
     */
    public String getUpdateSql(String s) {
        if (TextUtils.isEmpty(updateSql)) {
            updateSql = buildUpdateSql(tableName, columns, s);
        }
        return updateSql;
    }

    public List<String[]> getIndexes() {
        return indexes;
    }

    /**
     * The unique column is left out of the SET list and bound last, in WHERE. It must be one of
     * the columns; otherwise keyIndex is -1 and columns[-1] throws. Example with columns id, name,
     * date and id unique: update t set `name` = ?, `date` = ? where `id` = ?.
     */
    private String buildUpdateSql(String tableName, String[] columns, String uniqueColumn) {
        int keyIndex = indexOfColumn(uniqueColumn);
        StringBuilder builder = new StringBuilder();
        builder.append("update").append(' ');
        builder.append(tableName).append(' ');
        builder.append("set").append(' ');
        int id = 0;

        for (String column : columns) {
            if (column.equals(uniqueColumn)) {
                continue;
            }
            // id counts the columns already written, so a comma precedes every kept column but the
            // first.
            if (id > 0) {
                builder.append(", ");
            }
            builder.append("`");
            builder.append(column);
            builder.append("`");
            builder.append(" = ?");
            id += 1;
        }

        builder.append(" where").append(' ');
        builder.append("`").append(columns[keyIndex]).append("`");
        builder.append(" = ?");

        return builder.toString();
    }

    private String buildInsertSql(final String tableName, String[] columns) {
        StringBuilder builder = new StringBuilder();
        builder.append("insert or replace into").append(' ');
        builder.append(tableName).append(' ');

        StringBuilder values = new StringBuilder();

        builder.append("(");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                builder.append(", ");
                values.append(", ");
            }
            builder.append("`");
            builder.append(columns[i]);
            builder.append("`");

            values.append("?");
        }

        builder.append(") ").append(' ');

        builder.append("values").append(' ');
        builder.append(' ').append("(").append(' ');
        builder.append(values.toString()).append(")");
        return builder.toString();
    }
}
