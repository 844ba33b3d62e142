package ru.pelraro.ui;

/**
 * Told by a mail list when it enters or leaves edit mode.
 */
public interface VisibilityListener {
    void onEditModeChanged(boolean editMode);
}
