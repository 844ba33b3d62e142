package ru.pelraro.ui;

/**
 * Told when the mail panel of a two-panel screen collapses or expands.
 */
public interface PanelStateListener {
    void onPanelStateChanged(boolean collapsed);
}
