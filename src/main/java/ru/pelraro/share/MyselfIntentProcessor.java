/*
 * Processes intents like its parent but builds MailToMyselfParameters, addressed to the login of
 * the current mailbox profile, which is looked up again on each build.
 */
package ru.pelraro.share;

import android.content.Context;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class MyselfIntentProcessor extends MailIntentProcessor {

    private final Context context;

    public MyselfIntentProcessor(Context context, NewMailParameters.Builder builder, IntentMatcher fallbackMatcher) {
        super(builder, fallbackMatcher);
        this.context = context;
    }

    @Override
    protected NewMailParameters build(NewMailParameters.Builder builder) {
        final String login = getLogin();
        return new MailToMyselfParameters(builder, context, login);
    }

    private String getLogin() {
        return CommonDataManager.from(context).getMailboxContext().getProfile().getLogin();
    }
}
