package ru.pelraro.util.log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @see Log
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LogConfig {
    /**
     * Level starting from which messages will be logged.
     * {@link Level#ALL} by default.
     */
    Level logLevel() default Level.ALL;

    /**
     * Tag which will be used to log the messages.
     * {@link Log#DBG_TAG_DEFAULT} by default.
     */
    String logTag() default Log.DBG_TAG_DEFAULT;

    /**
     * Level starting from which messages will be written in the log file.
     * The lower of this level and the one set in {@link ru.pelraro.util.log.Log#setFileLogLevel(int)} is used.
     * {@link Level#OFF} by default
     */
    Level fileLogLevel() default Level.OFF;
}
