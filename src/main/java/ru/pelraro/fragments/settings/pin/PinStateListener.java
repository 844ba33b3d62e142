/*
 * Host callback for resetting PIN state, which PinBaseFragment gets from the activity.
 */
package ru.pelraro.fragments.settings.pin;

interface PinStateListener {
    void onReset();
}
