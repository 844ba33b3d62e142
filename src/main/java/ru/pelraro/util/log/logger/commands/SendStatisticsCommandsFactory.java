package ru.pelraro.util.log.logger.commands;

import ru.pelraro.util.log.logger.data.Data;

/**
 * Makes the commands that upload log data.
 */
public interface SendStatisticsCommandsFactory {
    SendStatisticsCommand createCommand(Data data, String url, CommandCompleteListener listener);
}
