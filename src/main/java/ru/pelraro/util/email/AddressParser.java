package ru.pelraro.util.email;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a header text such as {@code "Ann" <ann@x.ru>, bob@y.ru (Bob)} into its addresses.
 * Addresses are separated by commas or semicolons outside quotes, angle brackets and comments.
 * A part with an e-mail in angle brackets takes the text before them as its name; text in
 * parentheses is the comment. Parts without an e-mail are skipped. A missing name or comment is
 * the empty string.
 */
public final class AddressParser {

    private AddressParser() {
    }

    /**
     * @return the addresses of the text, never null.
     */
    public static EmailAddress[] parse(CharSequence text) {
        List<EmailAddress> result = new ArrayList<>();
        if (text == null) {
            return new EmailAddress[0];
        }
        for (String part : split(text.toString())) {
            EmailAddress address = parsePart(part);
            if (address != null) {
                result.add(address);
            }
        }
        return result.toArray(new EmailAddress[result.size()]);
    }

    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        int angle = 0;
        int paren = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quoted && i + 1 < text.length()) {
                current.append(c).append(text.charAt(++i));
                continue;
            }
            if (c == '"' && paren == 0) {
                quoted = !quoted;
            } else if (!quoted) {
                if (c == '<') {
                    angle++;
                } else if (c == '>' && angle > 0) {
                    angle--;
                } else if (c == '(') {
                    paren++;
                } else if (c == ')' && paren > 0) {
                    paren--;
                } else if ((c == ',' || c == ';') && angle == 0 && paren == 0) {
                    parts.add(current.toString());
                    current.setLength(0);
                    continue;
                }
            }
            current.append(c);
        }
        parts.add(current.toString());
        return parts;
    }

    private static EmailAddress parsePart(String part) {
        StringBuilder rest = new StringBuilder();
        StringBuilder comment = new StringBuilder();
        boolean quoted = false;
        int paren = 0;
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (!quoted && c == '(') {
                if (paren++ > 0) {
                    comment.append(c);
                }
            } else if (!quoted && c == ')' && paren > 0) {
                if (--paren > 0) {
                    comment.append(c);
                }
            } else if (paren > 0) {
                comment.append(c);
            } else {
                if (c == '"') {
                    quoted = !quoted;
                }
                rest.append(c);
            }
        }
        String body = rest.toString().trim();
        String name = "";
        String email;
        int open = body.lastIndexOf('<');
        int close = body.lastIndexOf('>');
        if (open >= 0 && close > open) {
            email = body.substring(open + 1, close).trim();
            name = unquote(body.substring(0, open).trim());
        } else {
            email = body;
        }
        if (email.isEmpty()) {
            return null;
        }
        return new EmailAddress(name, email, comment.toString().trim());
    }

    private static String unquote(String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        return text.replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
