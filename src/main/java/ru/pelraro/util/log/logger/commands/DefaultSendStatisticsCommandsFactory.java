package ru.pelraro.util.log.logger.commands;

import ru.pelraro.util.log.logger.data.Data;

/**
 * Makes commands that post the data over HTTP.
 */
public class DefaultSendStatisticsCommandsFactory implements SendStatisticsCommandsFactory {

    @Override
    public SendStatisticsCommand createCommand(Data data, String url, CommandCompleteListener listener) {
        return new SendStatisticsCommand(data, url, listener);
    }
}
