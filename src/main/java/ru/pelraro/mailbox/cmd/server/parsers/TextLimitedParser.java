/*
 * Holds a length limit for subclasses that truncate text.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

public abstract class TextLimitedParser<T> {

    int maxLength;

    public TextLimitedParser(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Cuts the string to maxLength/2 characters, so a limit of 101 keeps 50. Null and shorter
     * strings are returned as they are.
     */
    protected String truncate(String strin) {
        int maxLen = maxLength /2;
        if (strin != null && strin.length() > maxLen) {
            return strin.substring(0, maxLen);
        }
        return strin;
    }

}
