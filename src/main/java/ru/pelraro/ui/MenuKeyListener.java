package ru.pelraro.ui;

/**
 * A screen that reacts to the hardware menu key.
 */
public interface MenuKeyListener {
    void onMenuKeyPressed();
}
