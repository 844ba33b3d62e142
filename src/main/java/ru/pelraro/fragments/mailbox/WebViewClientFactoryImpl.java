/*
 * Default WebViewClientFactory that builds a new MailWebViewClient per call; @Keep stops code
 * shrinkers from removing it.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.support.annotation.Keep;

import ru.pelraro.mailbox.content.MailMessageContent;

@Keep
public class WebViewClientFactoryImpl extends WebViewClientFactory {
    @Override
    public MailWebViewClient get(Activity activity, MailMessageContent mailMessageContent) {
        return new MailWebViewClient(activity, mailMessageContent);
    }
}
