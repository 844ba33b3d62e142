/*
 * Turns log calls into Event objects and hands them to a destination chosen by the subclass. Every
 * level method goes through one of two private helpers, which first ask enableSendLog whether the
 * level is wanted and only then build an Event and pass it to send, so filtered calls never create
 * an Event or render a stack trace. The Event is named after the handler's tag and carries the
 * level and message, plus the throwable's message and printed stack trace for the two-argument
 * forms.
 */
package ru.pelraro.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.pelraro.util.log.logger.Event;

abstract class EventLogHandler implements LogHandler {
    /**
     * Becomes the Event name, stored under its "event" key.
     */
    private final String mName;

    protected EventLogHandler(String name) {
        mName = name;
    }

    @Override
    public void v(String msg) {
        writeToLog(mName, Level.V, msg);
    }

    @Override
    public void v(String msg, Throwable throwable) {
        writeToFileLog(mName, Level.V, msg, throwable);
    }

    @Override
    public void i(String msg) {
        writeToLog(mName, Level.I, msg);
    }

    @Override
    public void i(String msg, Throwable throwable) {
        writeToFileLog(mName, Level.I, msg, throwable);
    }

    @Override
    public void d(String msg) {
        writeToLog(mName, Level.D, msg);
    }

    @Override
    public void d(String msg, Throwable throwable) {
        writeToFileLog(mName, Level.D, msg, throwable);
    }

    @Override
    public void w(String msg) {
        writeToLog(mName, Level.W, msg);
    }

    @Override
    public void w(String msg, Throwable throwable) {
        writeToFileLog(mName, Level.W, msg, throwable);
    }

    @Override
    public void e(String msg) {
        writeToLog(mName, Level.E, msg);
    }

    @Override
    public void e(String msg, Throwable throwable) {
        writeToFileLog(mName, Level.E, msg, throwable);
    }

    private void writeToLog(String tag, Level level, String msg) {
        if(enableSendLog(level)) {
            Event event = EventLogHandler.getEvent(tag, level, msg);
            send(event);
        }
    }

    private void writeToFileLog(String tag, Level level, String msg, Throwable throwable) {
        if(enableSendLog(level)) {
            Event event = EventLogHandler.getEvent(tag, level, msg, throwable);
            send(event);
        }
    }

    /**
     * Called before any Event is built; returning false drops the call.
     */
    protected abstract boolean enableSendLog(Level level);

    protected abstract void send(Event event);

    protected static Event getEvent(final String tag, final Level level, final String msg) {
        final Event event = new Event(tag);
        event.addParam("type", level.toString());
        event.addParam("message", msg);
        return event;
    }

    /**
     * throwable must be non-null: getMessage and printStackTrace are called on it directly, so
     * null throws NullPointerException.
     */
    protected static Event getEvent(final String tag, final Level level, final String msg, final Throwable throwable) {
        final Event event = EventLogHandler.getEvent(tag, level, msg);
        event.addParam("throwableMessage", throwable.getMessage());
        event.addParam("throwableStackTrace", EventLogHandler.throwableToString(throwable));
        return event;
    }

    /**
     * Captures the text printStackTrace would write to standard error, cause chain included, as a
     * String.
     */
    protected static String throwableToString(Throwable e) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter( stringWriter );
        e.printStackTrace( printWriter );
        return stringWriter.toString();
    }
}
