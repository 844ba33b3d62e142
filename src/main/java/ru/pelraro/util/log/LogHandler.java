package ru.pelraro.util.log;

/**
 * One destination of the messages of a {@link Log}: adb, the log file or the HTTP log.
 */
public interface LogHandler {
    void v(String msg);

    void v(String msg, Throwable throwable);

    void i(String msg);

    void i(String msg, Throwable throwable);

    void d(String msg);

    void d(String msg, Throwable throwable);

    void w(String msg);

    void w(String msg, Throwable throwable);

    void e(String msg);

    void e(String msg, Throwable throwable);
}
