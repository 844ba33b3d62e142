package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import gmail.google.mail.app.R;

/**
 * Host settings under a preference key, with the mail API's scheme and host as defaults.
 */
public class DefaultHostProvider extends PreferenceHostProvider {

    public DefaultHostProvider(Context context, String key) {
        super(context, key, R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
    }
}
