/*
 * Lets a page rendered in a WebView report its height back to Java. The scripts call
 * messageHeightComputed on both DOMContentLoaded and load, passing the document's offsetHeight
 * times devicePixelRatio, and the bridge forwards that value to the FilterListener. The object has
 * to be exposed under JS_CLASS_NAME for the scripts to reach it.
 */
package ru.pelraro.fragments.mailbox;

import android.webkit.JavascriptInterface;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MessageRenderJsBridge", logLevel = Level.V)
public class MessageRenderJsBridge {

    public static final String JS_CLASS_NAME = "MessageRenderJsBridge";

    /**
     * The height is scaled to device pixels. For example, offsetHeight 500 at a ratio of 2 reports
     * 1000.
     */
    public static final String ON_HEIGHT_COMPUTED_CALLBACK = "(function() { return " + JS_CLASS_NAME + ".messageHeightComputed(document.documentElement.offsetHeight" +
            "* window.devicePixelRatio);})";

    public static final String ADD_LISTENERS_SCRIPT = "window.addEventListener('DOMContentLoaded'," + " " + ON_HEIGHT_COMPUTED_CALLBACK + ");" +
            " window.addEventListener('load'," + " " + ON_HEIGHT_COMPUTED_CALLBACK + ");";


    private FilterListener mRenderStatusListener;

    public MessageRenderJsBridge(FilterListener renderStatusListener) {
        mRenderStatusListener = renderStatusListener;
    }

    /**
     * Called from JavaScript, which runs it on the WebView's bridge thread rather than the UI
     * thread. The listener therefore runs on that thread too, and it may be called twice per page,
     * once for each event.
     */
    @JavascriptInterface
    public void messageHeightComputed(int height) {
        mRenderStatusListener.onFilterChanged(height);
    }

}
