package ru.pelraro.fragments.settings.pin;

/**
 * The outcome of checking an entered PIN against the stored one.
 */
public enum CheckPinStatus {
    /** The entered PIN matches the stored one. */
    VALID,
    /** The entered PIN differs from the stored one. */
    INVALID,
    /** The stored PIN could not be read. */
    ERROR
}
