/*
 * Declares the event name and the string parameters a command reports to an event logger.
 */
package ru.pelraro.mailbox.cmd;

import java.util.Map;

public interface LoggableCommand {

    String getNameForEventLogger();

    Map<String, String> getParamsForLogger();
}
