package ru.pelraro;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

/**
 * Rates the connection by the round trip of a time request: the caller measures it and hands
 * it in; under 150 ms is excellent, under 550 ms good, under 2 s moderate, else poor.
 */
class NtpConnectionClassManager extends MailRuConnectionClassManager {

    protected NtpConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider) {
        super(context, networkInfoProvider);
    }

    void onRoundTrip(long roundTripMillis) {
        ConnectionQuality quality;
        if (roundTripMillis < 0) {
            quality = ConnectionQuality.UNKNOWN;
        } else if (roundTripMillis < 150) {
            quality = ConnectionQuality.EXCELLENT;
        } else if (roundTripMillis < 550) {
            quality = ConnectionQuality.GOOD;
        } else if (roundTripMillis < 2000) {
            quality = ConnectionQuality.MODERATE;
        } else {
            quality = ConnectionQuality.POOR;
        }
        updateConnectionQuality(quality);
    }
}
