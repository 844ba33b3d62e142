/*
 * Runs one HTTP fetch whose address a subclass supplies through getUrl. execute opens the
 * connection, applies the shared timeouts and User-Agent, and reads the whole body into a
 * Response. Non-200 statuses give an empty body. A malformed URL gives status -2 with the
 * exception attached, and other IOExceptions reach the caller. The body is inflated when the
 * server declares gzip encoding, and Response keeps raw bytes until getBody first asks for text.
 */
package ru.pelraro.adman.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "BaseRequest")
public abstract class BaseRequest {

    private static final Log log = Log.getLog(BaseRequest.class);

    /**
     * Computed once when the class loads from the system http.agent property with NUL characters
     * stripped, so every request sends the same header.
     */
    public static final String userAgent = buildUserAgent();
    protected abstract String getUrl();



    public BaseRequest() {
    }





    public Response execute() throws IOException, SecurityException {
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try {
            final String url = getUrl();
            log.d("BaseRequest url=" + url);

            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            configureConnection(conn);


            conn.connect();

            final int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes such as 204, returns an empty
            // byte body without reading the stream.
            if (code != HttpURLConnection.HTTP_OK) {
                return new Response(code, new byte[0], null);
            }

            inputStream = openStream(conn);
            final byte[] data = readStreamSafely(inputStream);
            return new Response(code, data, null);


        } catch (MalformedURLException e) {
            log.e("executeRequest error", e);
            // -2 marks a URL that could not be parsed; the body is an empty string and the
            // exception travels in the Response instead of being thrown.
            return new Response(-2, new String(), e);
        } finally {
            // The finally block runs on every path, including the early non-200 return; a failed
            // close is swallowed so it cannot replace the result.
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

    /**
     * An EOFException, which GZIPInputStream can raise on truncated data, becomes an empty body
     * rather than a failed request; other IOExceptions still propagate.
     */
    protected byte[] readStreamSafely(InputStream inputStream) throws IOException {
        final byte[] empty = new byte[0];
        byte[] ret;
        try {
            ret = readStream(inputStream);
        } catch (EOFException e) {
            e.printStackTrace();
            ret = empty;
        }
        return ret;
    }

    protected byte[] readStream(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream bin = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bin);
        byte[] buffer = new byte[4048];
        int r = 0;
        // Loops until read reports -1; a zero-length read is skipped without ending the loop, and
        // the collected bytes are returned in order.
        while (r != -1) {
            r = inputStream.read(buffer, 0, buffer.length);
            if (r > 0) {
                dos.write(buffer, 0, r);
            }
        }
        return bin.toByteArray();
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public static String buildUserAgent() {
        return getUserAgent().replace("\0", "");
    }




    protected static InputStream openStream(HttpURLConnection conn)
            throws IOException {
        // Content-Encoding is compared case-insensitively; a missing header is null, which
        // equalsIgnoreCase treats as no match, so the raw stream is used.
        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
            return new GZIPInputStream(conn.getInputStream());
        } else {
            return conn.getInputStream();
        }
    }



    protected static void configureConnection(HttpURLConnection conn) {
        // Timeouts are in milliseconds: 20 seconds to connect and 30 seconds for each read.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(30000);
        conn.addRequestProperty("User-Agent", userAgent);
        log.d("adman user agent : " +userAgent);

        conn.setDoInput(true);
    }


    @LogConfig(logLevel = Level.V, logTag = "Response")
    public static final class Response {
        private static final Log log = Log.getLog(Response.class);
        private int statusCode;
        private String body;
        private byte[] bodyBytes;
        private Exception error;

        /**
         * Byte form, used for network bodies; only one of body and bodyBytes is set by each
         * constructor.
         */
        public Response(int statusCode, byte[] body, Exception error) {
            this.statusCode = statusCode;
            this.bodyBytes = body;
            this.error = error;
        }

        /**
         * String form, used for error results and for the redirect target from
         * OnClickRedirectRequest.
         */
        public Response(int statusCode, String body, Exception error) {
            this.statusCode = statusCode;
            this.body = body;
            this.error = error;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String  getBody()  {
            // Decodes lazily on the first call using the platform default charset, caches the
            // string and swaps the bytes for an empty array; later calls return the cached text,
            // and with neither set the result is "".
            if (body == null) {
                if (bodyBytes == null) {
                    body = new String();
                } else {
                    body = new String(bodyBytes);
                    bodyBytes = new byte[0];
                }
            }
            return body;
        }
    }
}
