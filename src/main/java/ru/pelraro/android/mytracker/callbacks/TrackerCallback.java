package ru.pelraro.android.mytracker.callbacks;

import ru.pelraro.android.mytracker.fingerprint.FingerprintGroup;

/**
 * Parameters that the application adds to every request of the tracker (see
 * {@link ru.pelraro.android.mytracker.TrackerSettings#setCallback}); they override the collected
 * ones of the same name.
 */
public abstract class TrackerCallback extends FingerprintGroup {
}
