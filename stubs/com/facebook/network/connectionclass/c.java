/*
 * Stand-in for the bandwidth sampler of Facebook's connection-class library, called here by its
 * shortened name (a() the shared instance, b() start sampling, c() stop sampling). It measures the
 * bytes the device received while sampling and reports them to ConnectionClassManager.
 */
package com.facebook.network.connectionclass;

import android.net.TrafficStats;
import android.os.SystemClock;

public class c {
    private static final c INSTANCE = new c();

    private int mSamplers;
    private long mStartBytes;
    private long mStartTime;

    public static c a() {
        return INSTANCE;
    }

    /** Starts sampling; nested starts share one sample. */
    public synchronized void b() {
        if (mSamplers++ == 0) {
            mStartBytes = TrafficStats.getTotalRxBytes();
            mStartTime = SystemClock.elapsedRealtime();
        }
    }

    /** Stops sampling; the last stop reports what was received since the first start. */
    public synchronized void c() {
        if (mSamplers == 0 || --mSamplers > 0) {
            return;
        }
        long bytes = TrafficStats.getTotalRxBytes() - mStartBytes;
        long time = SystemClock.elapsedRealtime() - mStartTime;
        if (mStartBytes != TrafficStats.UNSUPPORTED && bytes > 0 && time > 0) {
            ConnectionClassManager.getInstance().addBandwidth(bytes, time);
        }
    }
}
