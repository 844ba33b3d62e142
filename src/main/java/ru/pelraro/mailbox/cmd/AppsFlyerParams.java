package ru.pelraro.mailbox.cmd;

/**
 * Result of {@link GetAppsFlyerParamsCommand}; carries no data.
 */
public class AppsFlyerParams {
}
