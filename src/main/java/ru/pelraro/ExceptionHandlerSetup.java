package ru.pelraro;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Puts a handler in front of the process's uncaught exception handler: it writes the crash to
 * the app's log (so file logs keep it) and then hands it on to the handler that was there before.
 */
@LogConfig(logLevel = Level.E, logTag = "UncaughtException")
class ExceptionHandlerSetup implements MailApplication.ApplicationInitializer {

    private static final Log LOG = Log.getLog(ExceptionHandlerSetup.class);

    @Override
    public void initialize(MailApplication application) {
        Thread.setDefaultUncaughtExceptionHandler(new LoggingHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }

    private static class LoggingHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler mPrevious;

        LoggingHandler(Thread.UncaughtExceptionHandler previous) {
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            LOG.e("Uncaught exception in thread " + thread.getName(), throwable);
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, throwable);
            }
        }
    }
}
