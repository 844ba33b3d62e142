package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiSettings;

/**
 * Signs in an OAuth account with the access token a refresh gave.
 */
public class OAuthLoginCommand extends LoginCommand {

    public OAuthLoginCommand(Context context, ApiSettings apiSettings, String accessToken, String login) {
        super(context, apiSettings, login, fields("oauth_provider", "outlook", "access_token", accessToken));
    }
}
