/*
 * Receiver that, on each broadcast it gets, has DateFormatter reset its time zone and then its
 * formatters.
 */
package ru.pelraro.timezone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.util.DateFormatter;

public class TimeZoneChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DateFormatter.resetTimeZone();
        DateFormatter.resetFormatters();
    }
}
