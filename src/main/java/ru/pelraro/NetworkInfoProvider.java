package ru.pelraro;

import android.net.NetworkInfo;
import android.support.annotation.Nullable;

/**
 * Tells which network the device uses now.
 */
public interface NetworkInfoProvider {

    /**
     * The active network, or null when there is no usable connection.
     */
    @Nullable
    NetworkInfo getActiveNetworkInfo();
}
