package ru.pelraro.util.push;

/**
 * Brings the push registration in line with the current state of the device and the accounts.
 */
public interface PushUpdater {
    void update();
}
