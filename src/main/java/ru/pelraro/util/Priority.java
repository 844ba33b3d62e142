package ru.pelraro.util;

/**
 * Priority of a queued command, from the most urgent to the least.
 */
public enum Priority {
    HIGH,
    MEDIUM,
    LOW
}
