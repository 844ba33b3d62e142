/*
 * Uses the given statistics path unchanged as the URL, so it must already be absolute; otherwise
 * execute returns status -2.
 */
package ru.pelraro.adman.network;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "StatisticRequest")
public class StatisticRequest extends BaseRequest {

    private final String url;

    private static final Log log = Log.getLog(StatisticRequest.class);

    public StatisticRequest(String statPath) {
        super();
        this.url = statPath;
    }

    @Override
    protected String getUrl() {
        return url;
    }
}
