/*
 * Static logging front for the tracker; info and error always log, debug logs only while
 * debugEnabled is set, and null text is logged as "null".
 */
package ru.pelraro.android.mytracker;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.ALL, logTag = "[MyTracker]")
public class MyTrackerLog {

    private static final Log log = Log.getLog(MyTrackerLog.class);
    /**
     * Written by MyTracker.setEnabled; false until then.
     */
    protected static boolean debugEnabled = false;

    private MyTrackerLog() {
    }

    public static void debug(String text) {
        if (debugEnabled) {
            String s = (text == null) ? "null" : text;
            log.d(s);
        }
    }

    public static void info(String text) {
        String s = (text == null) ? "null" : text;
        log.i(s);
    }

    public static void error(String text) {
        String s = (text == null) ? "null" : text;
        log.e(s);
    }
}
