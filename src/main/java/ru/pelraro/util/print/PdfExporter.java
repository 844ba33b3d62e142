package ru.pelraro.util.print;

import android.app.Application;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Lays a message out for printing, as {@link MailPrinter} does, in a page whose client turns
 * the loaded page into a PDF (the mail view's print client hands its print adapter on to the
 * loader that writes the file).
 */
public class PdfExporter extends MailPrinter {
    /** The page of the last export: the reader drops its exporter at once. */
    private static WebView sWebView;

    public PdfExporter(Application context, MailMessageContent message) {
        super(context, message);
    }

    /**
     * Loads the print page of the message with the given client; the page is kept until the
     * next export.
     */
    public void exportWith(WebViewClient client) {
        sWebView = createWebView(client);
    }
}
