package ru.pelraro.adman.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "OnClickRedirectRequest")
public class OnClickRedirectRequest extends BaseRequest {
    private final String url;
    private static final Log log = Log.getLog(OnClickRedirectRequest.class);

    public OnClickRedirectRequest(String url) {
        super();
        this.url = url;
    }

    @Override
    public Response execute() throws IOException {
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try {
            final String statPath = getUrl();
            log.d("BaseRequest url=" + statPath);
            String urlpath = statPath;
            // Seeding the status with 302 makes the loop run at least once, unless the starting
            // URL is already a store link, which is then returned without any request.
            int statusCode = HttpURLConnection.HTTP_MOVED_TEMP;
            // follow redirects by hand until a store link is reached
            while (isRedirectCode(statusCode) && !isMarketUrl(urlpath)) {
                URL urlObj = new URL(urlpath);
                conn = (HttpURLConnection) urlObj.openConnection();
                configureConnection(conn);
                conn.setInstanceFollowRedirects(false);

                conn.connect();
                statusCode = conn.getResponseCode();
                urlpath = getRedirectLocation(conn);
                log.d("status code : " + statusCode);
                log.d("urlpath : " + urlpath);
            }
            if (isMarketUrl(urlpath)) {
                return new Response(HttpURLConnection.HTTP_OK, urlpath, null);
            } else {
                return new Response(-2, new byte[0], null);
            }

        } catch (MalformedURLException e) {
            log.e("executeRequest error", e);
            return new Response(-2, new String(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }

        }



    }
    private String getRedirectLocation(final HttpURLConnection conn) {
        // Header names are matched case-insensitively by scanning the keys; a null key, as for the
        // status line, simply fails the comparison.
        for (String header : conn.getHeaderFields().keySet()) {
            if ("location".equalsIgnoreCase(header)) {
                return conn.getHeaderField(header);
            }
        }
        return null;
    }
    public static boolean isMarketUrl(final String str) {
        // An http or https Play link counts only if it points at the details page and carries a
        // query string.
        return str != null && (str.startsWith("market://")
                || str.startsWith("http://play.google.com/store/apps/details?")
                || str.startsWith("https://play.google.com/store/apps/details?")
        )
                ;
    }
    public static boolean isRedirectCode(final int code) {
        switch (code) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_USE_PROXY:
            // 307 is written as a literal because HttpURLConnection defines no constant for it.
            case 307:
                return true;
        }
        return false;
    }
    @Override
    protected String getUrl() {
        return url;
    }
}
