package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;

/**
 * The first step of an advertising load: its result is non-null only while advertising is
 * enabled in the settings, so a disabled app neither reads nor refreshes ads.
 */
@ExecutionPool(pool = "ADVERTISING")
class ResponseProcessor extends BaseCommand<Context, Boolean> {

    ResponseProcessor(Context context) {
        super(context.getApplicationContext());
    }

    @Override
    protected Boolean onExecute() {
        return BaseSettingsActivity.isAdvertisingEnabled(getParams()) ? Boolean.TRUE : null;
    }
}
