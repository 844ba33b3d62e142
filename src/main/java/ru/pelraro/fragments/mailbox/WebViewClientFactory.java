package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Makes the web view client that shows a mail's content in the reader. {@link #from(Context)}
 * gives the application's factory.
 */
public abstract class WebViewClientFactory {

    private static WebViewClientFactory sInstance;

    public static synchronized WebViewClientFactory from(Context context) {
        if (sInstance == null) {
            sInstance = new WebViewClientFactoryImpl();
        }
        return sInstance;
    }

    public abstract MailWebViewClient get(Activity activity, MailMessageContent mailMessageContent);
}
