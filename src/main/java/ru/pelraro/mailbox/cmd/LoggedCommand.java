/*
 * Base command that holds a mutable map of logger parameters. getParamsForLogger returns that same
 * map on every call, so subclasses fill it in directly. Each subclass supplies its own event name.
 */
package ru.pelraro.mailbox.cmd;

import java.util.HashMap;
import java.util.Map;

public abstract class LoggedCommand<P, V> extends BaseCommand<P, V> implements LoggableCommand  {

    private final Map<String, String> mLoggerParams = new HashMap<String, String>();

    public LoggedCommand(P params) {
        super(params);
    }

    @Override
    public Map<String, String> getParamsForLogger() {
        return mLoggerParams;
    }

}
