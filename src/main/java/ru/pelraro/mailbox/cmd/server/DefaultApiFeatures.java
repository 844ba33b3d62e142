/*
 * Immutable holder for the three ApiFeatures flags, fixed at construction.
 */
package ru.pelraro.mailbox.cmd.server;

public class DefaultApiFeatures implements ApiSettings.ApiFeatures {
    private final boolean primary;
    private final boolean tertiary;
    private final boolean secondary;

    /**
     * Parameters come in the order primary, tertiary, secondary, not the order of the getters.
     * Callers must pass the tertiary flag second.
     */
    public DefaultApiFeatures(boolean primary, boolean tertiary, boolean secondary) {
        this.primary = primary;
        this.tertiary = tertiary;
        this.secondary = secondary;
    }

    @Override
    public boolean isPrimaryEnabled() {
        return primary;
    }

    @Override
    public boolean isSecondaryEnabled() {
        return secondary;
    }

    @Override
    public boolean isTertiaryEnabled() {
        return tertiary;
    }
}
