/*
 * Keeps an in-memory, time-stamped list of analytics events, use-case steps and session boundaries
 * as readable text for crash reports. Each logger call turns its arguments into a LogEntry stamped
 * by the injected Clock. addEntry then prunes the list against that timestamp and appends the
 * entry under the instance lock. getLogEntries prunes against the current clock time under the
 * same lock and returns the list itself, whose entries print as their messages.
 */
package ru.pelraro.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.CrashReportListener.LogEntryProvider;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.analytics.UseCase;

public class AnalyticsQueue implements AnalyticsLogger, LogEntryProvider {

    private final LinkedList<LogEntry> entries = new LinkedList<>();
    /**
     * Source of milliseconds for entry stamps and for the one-minute age check; injecting a fixed
     * Clock makes both predictable.
     */
    private final Clock clock;

    public AnalyticsQueue(Clock clock) {
        this.clock = clock;
    }

    @Override
    public void logEvent(String eventId, Map<String, String> aParams) {
        addEntry(LogEntry.create(clock, eventId, aParams));
    }

    @Override
    public void logUseCase(UseCase useCase, String stepId) {
        addEntry(LogEntry.createStep(clock, useCase, stepId));
    }

    @Override
    public void startSession(Context aContext) {
        addEntry(LogEntry.createSessionStart(clock));
    }

    @Override
    public void endSession(Context aContext) {
        addEntry(LogEntry.createSessionEnd(clock));
    }

    /**
     * Pruning and appending share one lock with getLogEntries, so a reader never sees the list
     * mid-change; the entry's time was already taken by the caller, before the lock.
     */
    private synchronized void addEntry(LogEntry entry) {
        evictOldEntries(entry.getTimestamp());
        entries.add(entry);
    }

    /**
     * Walks from the newest entry backwards, removing each one stamped more than one minute before
     * timestamp, and stops at the first that is not; callers must hold the lock. Example: at
     * 130000 an entry stamped 60000 is 70000 ms old and is removed, while one at 80000 stays.
     */
    private void evictOldEntries(long timestamp) {
        Iterator<LogEntry> descendingIterator = entries.descendingIterator();
        while (descendingIterator.hasNext() && timestamp - descendingIterator.next().getTimestamp() > DateUtils.MINUTE_IN_MILLIS) {
            descendingIterator.remove();
        }
    }

    @Override
    public synchronized List<? extends Object> getLogEntries() {
        evictOldEntries(clock.now());
        return entries;
    }

    public interface Clock {
        long now();
    }

    public static class SystemClock implements Clock {
        @Override
        public long now() {
            return System.currentTimeMillis();
        }
    }

    private static class LogEntry {
        private final String message;
        private final long timestamp;

        /**
         * With no params the message is just eventId; otherwise "key: value" pairs joined by
         * commas follow a space, so "open" with {folder=inbox} gives "open folder: inbox". A null
         * map throws at isEmpty.
         */
        public static LogEntry create(Clock clock, String eventId, Map<String, String> aParams) {
            LogEntry logEntry;
            if (aParams.isEmpty()) {
                logEntry = new LogEntry(clock, eventId);
            } else {
                String params = TextUtils.join(", ", joinEntries(aParams.entrySet()));
                logEntry = new LogEntry(clock, String.format("%s %s", eventId, params));
            }
            return logEntry;
        }

        private static LogEntry createStep(Clock clock, UseCase useCase, String stepId) {
            // The message reads "<stage> of <name>, step: <stepName>, id: <stepId>", built from
            // the use case's getters.
            return new LogEntry(clock, String.format("%s of %s, step: %s, id: %s", useCase.getStage(), useCase.getName(), useCase.getStepName(), stepId));
        }

        private static LogEntry createSessionStart(Clock clock) {
            return new LogEntry(clock, "Session start");
        }

        private static LogEntry createSessionEnd(Clock clock) {
            return new LogEntry(clock, "Session end");
        }

        /**
         * Formats each entry as "key: value" in the set's iteration order; null keys or values
         * print as "null".
         */
        private static Iterable<String> joinEntries(Set<Map.Entry<String, String>> aParams) {
            List<String> joinedParams = new ArrayList<>(aParams.size());
            for (Map.Entry<String, String> entry : aParams) {
                joinedParams.add(entry.getKey() + ": " + entry.getValue());
            }
            return joinedParams;
        }

        private LogEntry(Clock clock, String message) {
            this.message = message;
            // Stamps the entry when it is built, so its age counts from the logger call that
            // created it.
            this.timestamp = clock.now();
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            return message;
        }
    }

}
