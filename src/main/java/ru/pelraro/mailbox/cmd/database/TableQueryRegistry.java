/*
 * Collects TableQueryBuilder instances in insertion order. getQueries returns the live list, so
 * changes made through it reach the registry.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.ArrayList;
import java.util.List;

public class TableQueryRegistry {

    private final List<TableQueryBuilder<?>> queries;

    public TableQueryRegistry() {
        queries = new ArrayList<>();
    }

    public void addQuery(TableQueryBuilder<?> query) {
        queries.add(query);
    }

    public List<TableQueryBuilder<?>> getQueries() {
        return queries;
    }
}
