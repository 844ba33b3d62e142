package ru.pelraro;

/**
 * Shows the quality one connection-class provider reports (a debug indicator); {@link
 * SignalIndicatorManager} attaches it to its provider and takes it off again.
 */
public interface SignalIndicator extends ConnectionClassProvider.ConnectionClassListener {

    /**
     * Removes what the indicator shows.
     */
    void cancelNotification();
}
