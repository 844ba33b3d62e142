/*
 * Forwards each log call to android.util.Log under a fixed tag, dropping any call whose level
 * value is below the threshold given at construction. Every method applies the same test, mLevel
 * <= that level's value, and the two-argument forms pass the throwable through so the platform
 * logger prints its stack trace.
 */
package ru.pelraro.util.log;

public class AdbLogHandler implements LogHandler {
    /**
     * Minimum level value that still reaches android.util.Log; Log.getLog passes Level.OFF's value
     * here when debugging is switched off globally.
     */
    private final int mLevel;
    /**
     * Tag passed as the first argument of every android.util.Log call.
     */
    private final String mName;

    public AdbLogHandler(int level, String name) {
        mLevel = level;
        mName = name;
    }

    @Override
    public void v(String msg) {
        if(mLevel <= Level.V.getValue()) {
            android.util.Log.v(mName, msg);
        }
    }

    @Override
    public void v(String msg, Throwable throwable) {
        if(mLevel <= Level.V.getValue()) {
            android.util.Log.v(mName, msg, throwable);
        }
    }

    @Override
    public void i(String msg) {
        if(mLevel <= Level.I.getValue()) {
            android.util.Log.i(mName, msg);
        }
    }

    @Override
    public void i(String msg, Throwable throwable) {
        if(mLevel <= Level.I.getValue()) {
            android.util.Log.i(mName, msg, throwable);
        }
    }

    @Override
    public void d(String msg) {
        if(mLevel <= Level.D.getValue()) {
            android.util.Log.d(mName, msg);
        }
    }

    @Override
    public void d(String msg, Throwable throwable) {
        if(mLevel <= Level.D.getValue()) {
            android.util.Log.d(mName, msg, throwable);
        }
    }

    @Override
    public void w(String msg) {
        if(mLevel <= Level.W.getValue()) {
            android.util.Log.w(mName, msg);
        }
    }

    @Override
    public void w(String msg, Throwable throwable) {
        if(mLevel <= Level.W.getValue()) {
            android.util.Log.w(mName, msg, throwable);
        }
    }

    @Override
    public void e(String msg) {
        if(mLevel <= Level.E.getValue()) {
            android.util.Log.e(mName, msg);
        }
    }

    @Override
    public void e(String msg, Throwable throwable) {
        if(mLevel <= Level.E.getValue()) {
            android.util.Log.e(mName, msg, throwable);
        }
    }
}
