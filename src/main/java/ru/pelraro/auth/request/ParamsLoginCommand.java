package ru.pelraro.auth.request;

import android.content.Context;

import java.util.Map;

import ru.pelraro.mailbox.cmd.server.ApiSettings;

/**
 * Signs in with the given fields, e.g. a password or a phone token.
 */
public class ParamsLoginCommand extends LoginCommand {

    public ParamsLoginCommand(Context context, String login, Map<String, String> params, ApiSettings apiSettings) {
        super(context, apiSettings, login, params);
    }
}
