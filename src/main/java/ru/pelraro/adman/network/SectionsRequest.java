/*
 * URL fixed at construction: UrlCreator appends device and advertising query parameters to the
 * caller's base Uri.Builder, and BaseRequest.execute fetches the result.
 */
package ru.pelraro.adman.network;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SectionsRequest")
public class SectionsRequest extends BaseRequest {

    private final String url;

    private static final Log log = Log.getLog(SectionsRequest.class);

    public SectionsRequest(Uri.Builder baseUri, Context context) {
        super();
        url = UrlCreator.buildUrl(baseUri, context);
    }

    @Override
    protected String getUrl() {
        return url;
    }
}
