package ru.pelraro;

/**
 * Application-wide sizes and limits: how many items one sync page loads, how many loaded mail
 * contents stay cached, and how long stored snippets and parsed texts may be. The snippet values
 * are set at start by {@link SnippetSizeSetup} from the screen size.
 */
public class AppSettings {

    private static final int DEFAULT_SYNC_LIMIT = 60;
    private static final int DEFAULT_CACHE_LIMIT = 7;
    private static final int DEFAULT_SNIPPET_LENGTH = 200;
    private static final int DEFAULT_TEXT_LENGTH_LIMIT = 200;

    private static volatile int sSnippetFontSize = DEFAULT_SNIPPET_LENGTH;
    private static volatile int sSnippetLineCount = 2;

    private AppSettings() {
    }

    public static int getSyncLimit() {
        return DEFAULT_SYNC_LIMIT;
    }

    public static int getCacheLimit() {
        return DEFAULT_CACHE_LIMIT;
    }

    /**
     * The number of characters of a stored snippet: the size SnippetSizeSetup worked out for the
     * screen, or the default while it has not run.
     */
    public static int getSnippetLength() {
        return sSnippetFontSize > 0 ? sSnippetFontSize : DEFAULT_SNIPPET_LENGTH;
    }

    public static int getTextLengthLimit() {
        return DEFAULT_TEXT_LENGTH_LIMIT;
    }

    public static void setSnippetFontSize(int size) {
        sSnippetFontSize = size;
    }

    public static void setSnippetLineCount(int count) {
        sSnippetLineCount = count;
    }
}
