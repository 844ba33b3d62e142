package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiSettings;

/**
 * Signs in a Google account with the code the auth service gave for it, and the Google access
 * token when there is one.
 */
public class GoogleLoginCommand extends LoginCommand {

    public GoogleLoginCommand(Context context, ApiSettings apiSettings, String code, String login, String accessToken) {
        super(context, apiSettings, login, fields("oauth_provider", "google", "code", code, "access_token", accessToken));
    }
}
