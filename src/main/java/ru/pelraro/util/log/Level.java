package ru.pelraro.util.log;

/**
 * Levels of the application logger, used by {@link LogConfig} and the log handlers. A handler
 * passes a message when its threshold value is at or below the message level's value: {@link #ALL}
 * passes everything, {@link #OFF} nothing. The message levels keep the values of android.util.Log.
 */
public enum Level {
    ALL(Integer.MIN_VALUE),
    V(android.util.Log.VERBOSE),
    D(android.util.Log.DEBUG),
    I(android.util.Log.INFO),
    W(android.util.Log.WARN),
    E(android.util.Log.ERROR),
    OFF(Integer.MAX_VALUE);

    private final int mValue;

    Level(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @return the name of the level with the given value, or the name of the nearest level above it
     * when no level has exactly that value.
     */
    public static String valueToName(int value) {
        for (Level level : values()) {
            if (level.getValue() >= value) {
                return level.name();
            }
        }
        return OFF.name();
    }
}
