package ru.pelraro.fragments.mailbox.newmail;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Text and HTML pieces of a composed mail: the typed text turned into HTML, the quote of the
 * original message as a blockquote, and the signature placed below the text.
 */
public final class MailTextHelper {

    private static final String LINE_BREAK = "<br>";

    private MailTextHelper() {
    }

    /**
     * The plain text as HTML: special characters escaped, each line break a {@code <br>}. Null
     * gives an empty string.
     */
    public static String toHtml(String text) {
        if (text == null) {
            return "";
        }
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        return TextUtils.htmlEncode(normalized).replace("\n", LINE_BREAK);
    }

    /**
     * Removes the empty space the first line starts with: leading line breaks, non-breaking spaces
     * and whitespace, so the edited quote does not begin with the blank lines the editor leaves
     * for typing. Tags are matched without regard to case (in the given locale's rules).
     */
    public static String deleteIndentInFirstLine(String html, Locale locale) {
        if (html == null) {
            return "";
        }
        String lower = html.toLowerCase(locale == null ? Locale.US : locale);
        int start = 0;
        boolean advanced = true;
        while (advanced && start < html.length()) {
            advanced = false;
            if (lower.startsWith("<br>", start)) {
                start += 4;
                advanced = true;
            } else if (lower.startsWith("<br/>", start)) {
                start += 5;
                advanced = true;
            } else if (lower.startsWith("<br />", start)) {
                start += 6;
                advanced = true;
            } else if (lower.startsWith("&nbsp;", start)) {
                start += 6;
                advanced = true;
            } else if (Character.isWhitespace(html.charAt(start))) {
                start++;
                advanced = true;
            }
        }
        return html.substring(start);
    }

    /**
     * The HTML inside a {@code <blockquote>} carrying the given attributes (values escaped), in
     * the map's order.
     */
    public static String wrapBlockquote(String html, Map<String, String> attributes) {
        StringBuilder sb = new StringBuilder("<blockquote");
        if (attributes != null) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                if (attribute.getValue() != null) {
                    sb.append(' ').append(attribute.getKey()).append("=\"")
                            .append(TextUtils.htmlEncode(attribute.getValue())).append('"');
                }
            }
        }
        sb.append('>').append(html == null ? "" : html).append("</blockquote>");
        return sb.toString();
    }

    /**
     * The message HTML followed by the signature HTML, set apart by an empty line and the
     * signature delimiter.
     */
    public static String wrapSubscription(String messageHtml, String subscriptionHtml) {
        if (TextUtils.isEmpty(subscriptionHtml)) {
            return messageHtml;
        }
        return messageHtml + LINE_BREAK + LINE_BREAK + "--" + LINE_BREAK + subscriptionHtml;
    }

    /**
     * The message HTML followed by the original message's HTML body quoted in a blockquote that
     * cites the original's id.
     */
    public static String addBlockquote(String messageHtml, MailMessageContent original) {
        if (original == null) {
            return messageHtml;
        }
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("cite", original.getId());
        return messageHtml + LINE_BREAK + LINE_BREAK + wrapBlockquote(original.getBodyHTML(), attributes);
    }
}
