/*
 * Enumerates tracker events, each carrying the string name returned by getName.
 */
package ru.pelraro.adman.tracking;

public enum TrackerEvent {
    INSTALL("install"),
    REFFERER("install_referrer");

    private final String name;

    TrackerEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
