/*
 * Shared names for the log directory, log file pattern, waiting file, statistics event fields and
 * the statistics URL.
 */
package ru.pelraro.util.log.logger.utils;

public class Constants {

    public static final String LOG_DIR = "logs";

    public static final String LOG_FILE_NAME = "application_%u.log";

    public static final String WAITING_FILE_NAME = "waiting_file";

    public static final String EVENT = "event";

    public static final String TIME = "time";

    public static final String STATISTICS_URL = "http://stats.example/stat";
}
