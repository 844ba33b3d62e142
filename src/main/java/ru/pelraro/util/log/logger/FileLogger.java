package ru.pelraro.util.log.logger;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *     Class for logging events into cycled files. Logs are sent
 * to the server through {@link SendLogsService}.
 *
 * @see Event
 */
public class FileLogger {

    /**
     * Each log file rotates at about 100000 bytes and at most 20 files are kept, so a directory
     * holds roughly 2 MB at most.
     */
    public static final int FILE_SIZE_BYTES_LIMIT = 100000;

    public static final int MAX_FILES_COUNT = 20;

    /**
     * Created lazily inside the synchronized instance(), so only one FileLogger is ever made.
     */
    private static FileLogger sInstance;

    private String mLogsDirectoryName;
    private String mDefaultLogsDirectory;

    private Logger mLogger;

    private FileHandler mFileHandler;

    /**
     * Guards the directory fields and the handler. log() takes it too, so a write never reaches a
     * handler while it is being swapped.
     */
    private final Object mLock = new Object();

    private FileLogger() {
        mLogger = Logger.getLogger(FileLogger.class.getName());
    }

    /**
     * @return Singleton instance of this class.
     */
    public static synchronized FileLogger instance() {
        if (sInstance == null ) {
            sInstance = new FileLogger();
        }
        return sInstance;
    }

    /**
     * Sets the logs directory to the "logs" subdirectory of the given
     * home dir, creating it if needed.
     * @param logsDirectoryName Home dir.
     */
    private void setLogsDirectoryName(String logsDirectoryName) throws IOException {
        // Always appends "/logs", so the caller passes the parent directory. The field changes
        // only after the directory exists.
        final String logDir = logsDirectoryName + "/logs";
        final File logFileDir = new File(logDir);
        if (!logFileDir.exists() && !logFileDir.mkdirs()) {
            throw new IOException("fail to create logs dir:" + logDir);
        }
        mLogsDirectoryName = logDir;
    }

    /**
     * @return Directory, that contains logs.
     */
    private String getLogsDirectoryName() {
        // The lock is reentrant, so calling this from setFileHandler, which already holds mLock,
        // does not deadlock.
        synchronized (mLock) {
            return mLogsDirectoryName;
        }
    }

    /**
     * Recreate file handler.
     * @return Current time.
     * @see FileLogger#setFileHandler
     * @see FileLogger#resetFileHandler
     */
    public long updateFileHandler() {
        // The old handler is closed before the new one opens, which releases its file lock before
        // the same pattern is opened again.
        synchronized (mLock) {
            resetFileHandler();
            return setFileHandler();
        }
    }

    /**
     * Flushes, closes and detaches the current file handler.
     */
    private void resetFileHandler() {
        // Flush before close so buffered records reach the file. The handler is then detached so
        // the logger stops writing to it.
        if (mFileHandler != null) {
            mFileHandler.flush();
            mFileHandler.close();
            mLogger.removeHandler(mFileHandler);
        }
    }

    /**
     * Creates file handler, falling back to the default directory,
     * and binds format, does not set level.
     * @return Current time.
     */
    private long setFileHandler() {
        // %u is FileHandler's uniqueness counter, so a second process gets a separate file set
        // instead of failing on the lock.
        mFileHandler  = createFileHandler(getLogsDirectoryName() + "/application_%u.log");
        if (mFileHandler == null) {
            // On fallback the recorded directory switches to the default, so getIntent sends logs
            // from where they were actually written. If both attempts fail, no handler is attached
            // and log() writes nowhere.
            mFileHandler = createFileHandler(mDefaultLogsDirectory + "/application_%u.log");
            mLogsDirectoryName = mDefaultLogsDirectory;
        }
        if(mFileHandler != null) {
            mFileHandler.setFormatter(new LogMessageFormatter());
            mLogger.addHandler(mFileHandler);
        }
        return System.currentTimeMillis();
    }

    /**
     * Creates file handler.
     * @return Created instance of FileHandler, or null if it can't be created.
     */
    FileHandler createFileHandler(final String pattern) {
        FileHandler fileHandler;
        try {
            // false means existing files are truncated, not appended to, when the handler is
            // created.
            fileHandler = new FileHandler(pattern, FILE_SIZE_BYTES_LIMIT, MAX_FILES_COUNT, false);
        } catch (IOException ex1) {
            fileHandler = null;
        }
        return fileHandler;
    }

    /**
     * Closes the current file handler.
     */
    public void close() {
        synchronized (mLock) {
            resetFileHandler();
        }
    }

    /**
     * Starts {@link SendLogsService} to send logs to server.
     */
    public void sendStatisticsToServer(Context context, SendLogsService.LogDeviceInfo deviceInfo, String baseUrl, String okMessage, String failMessage) throws IOException {
        context.startService(getIntent(context, deviceInfo, baseUrl, okMessage, failMessage));
    }

    /**
     * Builds intent for {@link SendLogsService} to send logs to server.
     */
    public Intent getIntent(Context context, SendLogsService.LogDeviceInfo deviceInfo, String baseUrl, String okMsg, String failMsg) {
        Intent intent = new Intent(context, SendLogsService.class);
        intent.setAction("ru.pelraro.util.log.ACTION_SEND_LOGS");
        intent.putExtra("base_url", baseUrl);
        intent.putExtra("device_info_extra", deviceInfo);
        // The directory is captured now, so a later setDirectory does not change intents that were
        // already built.
        intent.putExtra("logs_dir_extra", getLogsDirectoryName());
        // Extras are added only when non-null, so the service can tell an absent message from an
        // empty one.
        if(okMsg != null) {
            intent.putExtra("send_ok_message_extra", okMsg);
        }

        if(failMsg != null) {
            intent.putExtra("send_fail_message_extra", failMsg);
        }
        return intent;
    }

    public Intent getSetDirectoryIntent(Context context, String configDir, String defaultDir) {
        Intent intent = new Intent(context, SendLogsService.class);
        intent.setAction("ru.pelraro.util.log.ACTION_SET_DIRECTORY");
        intent.putExtra("logs_dir_extra", configDir);
        intent.putExtra("logs_default_dir_extra", defaultDir);
        return intent;
    }


    /**
     * Builds intent for {@link SendLogsService} to send logs to server.
     */
    public Intent getIntent(Context context, SendLogsService.LogDeviceInfo deviceInfo, String baseUrl) {
        return getIntent(context, deviceInfo, baseUrl, null, null);
    }

    /**
     * Write to log event.
     * @param eventObj Event object
     */
    public void log(Event eventObj) {
        synchronized (mLock) {
            // Every event is logged at INFO, so the Logger's level must let INFO through or
            // nothing is written. The event's own level travels in its "type" param.
            mLogger.log(Level.INFO, eventObj.toString());
        }
    }

    public void setDirectory(String newDir, String defaultDir) {
        synchronized (mLock) {
            mDefaultLogsDirectory = defaultDir;
            resetFileHandler();
            // If the directory cannot be created, the old name is kept and setFileHandler may fall
            // back to defaultDir.
            try {
                setLogsDirectoryName(newDir);
            } catch (IOException ex) {
            }
            setFileHandler();
        }
    }
}
