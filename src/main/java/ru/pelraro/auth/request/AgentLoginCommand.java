package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiSettings;

/**
 * Signs in an account through the auth service's agent for its provider, with the code a
 * refresh gave and the provider's access token when there is one.
 */
public class AgentLoginCommand extends LoginCommand {

    public AgentLoginCommand(Context context, ApiSettings apiSettings, String code, String login, String accessToken) {
        super(context, apiSettings, login, fields("oauth_provider", "yahoo", "code", code, "access_token", accessToken));
    }
}
