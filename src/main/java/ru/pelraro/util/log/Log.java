package ru.pelraro.util.log;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.util.log.logger.FileLogger;
import ru.pelraro.util.log.logger.SendLogsService;

/**
 *    Application logger. This logger will log your calls depending on your needs. By default
 * to disable or enable debug messages you should call {@link Log#setDebugAll(boolean)} in {@link android.app.Application}
 * class. This disables or enables all loggers globally inside the application.
 *    If you want for example to log only from certain logger you can annotate for example some activity class with
 * {@link LogConfig}. While debug is enabled by {@link Log#setDebugAll(boolean)}, its log level is used for this
 * particular activity.
 *
 *    Usually the default tag is {@link Log#DBG_TAG_DEFAULT} but you can change it with {@link LogConfig#logTag()}.
 *
 */
public class Log {

    static final String DBG_TAG_DEFAULT = "MailApplication";

    /**
     * Read only inside getLog(), so changing it does not affect Log instances that already exist.
     */
    private static boolean DBG_ALL = true;

    /**
     * Copy-on-write lets the dispatch loops iterate without locking. The list is filled only in
     * the constructor.
     */
    private List<LogHandler> mHandlers = new CopyOnWriteArrayList<>();

    /**
     * Volatile so a level set on one thread is seen by FileLogHandler checks on other threads.
     */
    private static volatile int mFileLogLevel;

    /**
     * Every call fans out in this order: adb, file, then HTTP.
     */
    private Log(String tag, int level, int fileLevel) {
        mHandlers.add(new AdbLogHandler(level, tag));
        mHandlers.add(new FileLogHandler(fileLevel, tag));
        mHandlers.add(new HttpLogHandler(tag));
    }

    public static void setDebugAll(boolean debugAll) {
        DBG_ALL = debugAll;
    }

    public static void configFileLogger(Context context, String configDir, String defaultDir) {
        // The directory is applied by SendLogsService handling the intent, not here, so it changes
        // asynchronously.
        Intent setDirectoryIntent = FileLogger.instance().getSetDirectoryIntent(context, configDir, defaultDir);
        context.startService(setDirectoryIntent);
    }

    public static void setFileLogLevel(int level) {
        Log.mFileLogLevel = level;
    }

    public static int getFileLogLevel() {
        return mFileLogLevel;
    }

    public static void enableDebugMode(boolean enableDebugMode) {
        HttpLogHandler.setEnableHandler(enableDebugMode);
    }

    public void v(String msg) {
        for(LogHandler handler: mHandlers) {
            handler.v(msg);
        }
    }

    public void v(String msg, Throwable throwable) {
        for(LogHandler handler : mHandlers) {
            handler.v(msg, throwable);
        }
    }

    public void i(String msg) {
        for(LogHandler handler: mHandlers) {
            handler.i(msg);
        }
    }

    public void i(String msg, Throwable throwable) {
        for(LogHandler handler: mHandlers) {
            handler.i(msg, throwable);
        }
    }

    public void d(String msg) {
        for(LogHandler handler: mHandlers) {
            handler.d(msg);
        }
    }

    public void d(String msg, Throwable throwable) {
        for(LogHandler handler: mHandlers) {
            handler.d(msg, throwable);
        }
    }

    public void w(String msg) {
        for(LogHandler handler: mHandlers) {
            handler.w(msg);
        }
    }

    public void w(String msg, Throwable throwable) {
        for(LogHandler handler: mHandlers) {
            handler.w(msg, throwable);
        }
    }

    public void e(String msg) {
        for(LogHandler handler: mHandlers) {
            handler.e(msg);
        }
    }

    public void e(String msg, Throwable throwable) {
        for(LogHandler handler: mHandlers) {
            handler.e(msg, throwable);
        }
    }

    /**
     * Get logger for class depending of the {@link LogConfig} annotation
     * @param clazz the class to be logged
     * @return logger
     */
    public static Log getLog(Class<?> clazz) {
        // The annotation is read only from clazz itself, because getAnnotation sees an inherited
        // one only when the annotation type is marked @Inherited.
        LogConfig logConfig = clazz.getAnnotation(LogConfig.class);
        int logAns = Level.ALL.getValue();
        // When debug is disabled, the adb level is OFF whatever the annotation says. The file
        // level below does not depend on DBG_ALL.
        if(!DBG_ALL) {
            logAns = Level.OFF.getValue();
        } else if(logConfig != null) {
            logAns = logConfig.logLevel().getValue();
        }
        // Without @LogConfig the per-class file level is OFF, but FileLogHandler still takes the
        // lower of this and the global file level.
        int fileLogAns = Level.OFF.getValue();
        if (logConfig != null) {
            fileLogAns = logConfig.fileLogLevel().getValue();
        }

        String tag = DBG_TAG_DEFAULT;
        if(logConfig != null) {
            tag = logConfig.logTag();
        }
        return new Log(tag, logAns, fileLogAns);
    }

    public static void configureHttpLogger(String baseUrl, Context context) {
        HttpLogHandler.configure(baseUrl, context);
    }

    /**
     * Send log to server.
     */
    public static void sendFileLog(Context context, SendLogsService.LogDeviceInfo logDeviceInfo, String baseUrl) throws IOException{
        sendFileLog(context, logDeviceInfo, baseUrl, null, null);
    }


    /**
     * Send log to server.
     */
    public static void sendFileLog(Context context, SendLogsService.LogDeviceInfo logDeviceInfo, String baseUrl, String okMessage, String failMessage) throws IOException {
        FileLogger.instance().sendStatisticsToServer(context, logDeviceInfo, baseUrl, okMessage, failMessage);
    }
}
