package ru.pelraro.ui;

/**
 * A screen that reloads what it shows when one of its fragments asks.
 */
public interface Reloadable {
    void reload();
}
