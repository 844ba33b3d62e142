package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiSettings;

/**
 * Signs in with an OAuth access token of the account's provider.
 */
public class AccessTokenLoginCommand extends LoginCommand {

    public AccessTokenLoginCommand(Context context, ApiSettings apiSettings, String login, String accessToken, String userAgent) {
        super(context, apiSettings, login, fields("access_token", accessToken, "agent", userAgent));
    }
}
