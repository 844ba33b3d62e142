/*
 * Runs one server request for a command on the network pool and turns the HTTP reply into a
 * CommandStatus. onExecute calls executeRequest, which resolves the session holder and host
 * settings, builds the URL in onCreateUrl from annotated path segments and parameters, opens a
 * connection with headers, timeouts and session, and reads the body only for HTTP 200.
 * processResponse hands the Response to a processor from the api factory together with a
 * ResponseDelegate, whose hooks map each outcome to a status; onResponseOk calls the subclass's
 * onPostExecuteRequest. IOExceptions are retried up to getMaxAttemptCount times, session or token
 * failures become BAD_SESSION or NO_AUTH, and logger parameters record attempt count, HTTP code
 * and result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoggedCommand;
import ru.pelraro.mailbox.cmd.server.CommandProtocol.ApiFactory;
import ru.pelraro.mailbox.cmd.server.CommandProtocol.ApiInterface;
import ru.pelraro.mailbox.cmd.server.CommandProtocol.ApiProvider;
import ru.pelraro.mailbox.cmd.server.CommandProtocol.FileHolder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "NETWORK")
@LogConfig(logTag = "NetworkCommand", logLevel = Level.D)
public abstract class NetworkCommand<P, T> extends LoggedCommand<P, CommandStatus<?>> {

    /**
     * Marks a path segment as a placeholder: a segment written as {name} is replaced by the value
     * of the URL-path parameter called name.
     */
    public static final String URL_PATH_PARAM_PREFIX = "{";
    public static final String URL_PATH_PARAM_SUFFIX = "}";

    private static final Log LOG = Log.getLog(NetworkCommand.class);
    private final Context mContext;

    /**
     * By the Param attributes, the User-Agent header is read through getUserAgent(), which
     * dereferences this field. executeRequest assigns it through getHostProvider() before
     * onPrepareConnection adds headers, so that order must be kept.
     */
    @Param(getterName = "getUserAgent", headerName = PARAM_HEADER_USER_AGENT, httpMethod = HttpMethod.HEADER_ADD, required = true)
    private ApiSettings mHostProvider;
    /**
     * Created anew for every attempt in executeRequest. It applies the session to both the URL
     * (onSetupSessionInUrl) and the connection (setUpSession), so it must be set before either
     * runs.
     */
    private FileHolder mSessionSetter;

    /**
     * Negative pseudo status codes can never clash with real HTTP codes. -1 is mapped to
     * ERROR_CONNECTION_TIMEOUT by getErrorResponse, and -2 marks a malformed URL.
     */
    private static final int STATUS_CODE_TIMEOUT = -1;
    private static final int STATUS_CODE_ERROR = -2;
    private String mUrl;
    private HttpURLConnection mConnection;

    /**
     * Timeouts are in milliseconds. A timeout surfaces as an IOException, which feeds the retry
     * loop in onExecute.
     */
    private static final int PARAM_CONNECT_TIMEOUT = 20 * 1000;
    private static final int PARAM_READ_TIMEOUT = 30 * 1000;
    private static final int MAX_ATTEMPT_COUNT = 3;

    public static final String PARAM_HEADER_USER_AGENT = "User-Agent";

    private String mAuthToken;

    public NetworkCommand(final Context context, final P params) {
        this(context, params, null);
    }

    public NetworkCommand(final Context context, final P params, final ApiSettings hostProvider) {
        super(params);
        mHostProvider = hostProvider;
        mContext = context;
    }

    private ApiSettings getHostProviderFromMeta() {
        CommandConfig annotation = getClass().getAnnotation(CommandConfig.class);
        if (annotation != null) {
            return createHostProvider(annotation);
        }
        return null;
    }

    protected ApiSettings createHostProvider(final CommandConfig providerAnnotation) {
        if (providerAnnotation == null) {
            throw new IllegalArgumentException("Cmd " + this.getClass().getCanonicalName() + ", HostProviderAnnotation undefined, please, add HostProviderAnnotation for your cmd");
        }
        return new PreferenceHostProvider(getContext(), providerAnnotation.name(), providerAnnotation.schemeResId(), providerAnnotation.hostResId());
    }

    /**
     * Resolves lazily and caches the result: an explicit constructor argument wins, then a
     * CommandConfig annotation on the class, then the api factory's default settings.
     */
    protected ApiSettings getHostProvider() {
        if (mHostProvider == null) {
            mHostProvider = getHostProviderFromMeta();
            if (mHostProvider == null) {
                mHostProvider = getApiInterface().getApiFactory().createApiSettings(mContext);
            }
        }
        return mHostProvider;
    }

    /**
     * Each pass runs one attempt. With the default limit of 3, the tries counter goes 0→1→2 on
     * IOExceptions; at the third failure 2+1<3 is false, so the loop ends with
     * ERROR_CONNECTION_TIMEOUT and attemptCount "3". Cancellation stops retrying at once.
     */
    @Override
    protected CommandStatus<?> onExecute() {
        CommandStatus<?> result;

        int tries = 0;

        outward: while (true) {
            try {
                Response response = executeRequest();
                // When the command was cancelled during the request, the response is ignored and
                // CANCELLED is returned without processing.
                if (!isCancelled()) {
                    result = processResponse(response);
                    if (result == null) {
                        throw new IllegalStateException("processResponse() must return CommandStatus<?> NOT NULL!");
                    }
                    saveTryCountForLogger(tries + 1);
                    break;
                } else {
                    LOG.w("onExecute() CommandStatus.CANCELLED()");
                    saveTryCountForLogger(tries + 1);
                    result = new CommandStatus.CANCELLED<>();
                    break;
                }

            } catch (IOException timeout) {

                LOG.w("IOException while requesting server: " + (tries + 1) + "attempt", timeout);

                // A MalformedURLException never reaches here, because executeRequest turns it into
                // a Response with code -2, so a bad URL is not retried.
                if (!isCancelled() && tries + 1 < getMaxAttemptCount()) {
                    tries++;
                    continue outward;
                }
                final IOException exceptionWithClearMsg = new IOException("Connection time out " + getMaxAttemptCount() + " times :(");
                LOG.e("Error while sending request to the server", exceptionWithClearMsg);

                saveTryCountForLogger(tries + 1);

                result = new CommandStatus.ERROR_CONNECTION_TIMEOUT<>(exceptionWithClearMsg);
                break;
            } catch (BadSignTokenException badToken) {
                LOG.w("Invalid security token", badToken);
                saveTryCountForLogger(tries + 1);
                result = new CommandStatus.NO_AUTH<>(getNoAuthInfo());
                break;
            } catch (BadSessionException badSession) {
                LOG.w("No session specified in the context of request", badSession);
                saveTryCountForLogger(tries + 1);
                result = new CommandStatus.BAD_SESSION<>(getNoAuthInfo());
                break;
            }
        }
        return result;
    }

    @Override
    protected  synchronized void setResult(CommandStatus<?> result) {
        super.setResult(result);
        if(result != null){
            addLoggerParam("result", result.getClass().getSimpleName());
        }
    }

    private void saveTryCountForLogger(int count) {
        addLoggerParam("attemptCount", String.valueOf(count));
    }

    protected boolean statusOK() {
        return statusOK(getResult());
    }

    protected int getMaxAttemptCount() {
        return MAX_ATTEMPT_COUNT;
    }

    public String getUserAgent() {
        return mHostProvider.getUserAgent();
    }

    public static boolean statusOK(final Object result) {
        return result instanceof CommandStatus.OK;
    }

    public static boolean statusRedirect(final Object result) {
        return result instanceof CommandStatus.REDIRECT;
    }

    /**
     * The cast is unchecked: the OK payload is assumed to be of type T, as produced by
     * onResponseOk.
     */
    protected T getOkData() {
        if (!statusOK()) {
            throw new IllegalStateException("you try to get result not for OK status !");
        }
        return ((CommandStatus.OK<T>) getResult()).getData();
    }

    public T getOkData(final CommandStatus<?> result) {
        if (!statusOK(result)) {
            throw new IllegalStateException("you try to get result not for OK status !");
        }
        return ((CommandStatus.OK<T>) result).getData();
    }

    /**
     * A null return makes processResponse fall back to the delegate that the api factory creates
     * for this command.
     */
    protected ResponseDelegate getCustomDelegate() {
        return null;
    }

    protected ResponseProcessor getResponseProcessor(final Response response, final ApiFactory factory, final ResponseDelegate delegate) {
        return factory.createResponseProcessor(response, delegate);
    }

    protected CommandStatus<?> processResponse(final Response response) {
        final ApiFactory apiFactory = getApiInterface().getApiFactory();
        final ResponseDelegate responseDelegate = getCustomDelegate();
        final ResponseProcessor processor = getResponseProcessor(response, apiFactory, responseDelegate == null ? apiFactory.createResponseDelegate(this) : responseDelegate);
        return processor.process();
    }

    /**
     * A new provider instance is created by reflection on every call, from the class named in the
     * command's CommandProtocol annotation. Instantiation failures are logged and reported as
     * IllegalArgumentException.
     */
    protected ApiInterface getApiInterface() {
        Class<? extends ApiProvider> providerClass = CommandProtocol.Attributes.providerClass(getAuthInfo());
        try {
            final ApiProvider apiProvider = providerClass.newInstance();
            return apiProvider.createApiInterface(CommandProtocol.Attributes.apiName(getAuthInfo()));
        } catch (InstantiationException e) {
            LOG.e("InstantiationException", e);
        } catch (IllegalAccessException e) {
            LOG.e("IllegalAccessException", e);
        }
        throw new IllegalArgumentException("unknow api:" + CommandProtocol.Attributes.apiName(getAuthInfo()));
    }

    /**
     * Example: -1 gives ERROR_CONNECTION_TIMEOUT, while 500 gives ERROR carrying the integer 500.
     */
    protected CommandStatus<?> getErrorResponse(final int code) {
        return code == NetworkCommand.STATUS_CODE_TIMEOUT ? new CommandStatus.ERROR_CONNECTION_TIMEOUT<T>() : new CommandStatus.ERROR<Integer>(code);
    }

    /**
     * Only HTTP 200 has its body read; every other code gets an empty body, and the processor
     * decides by status code. The finally block always closes the stream and disconnects, even
     * when an exception escapes.
     */
    private Response executeRequest() throws IOException, BadSessionException {
        InputStream inputStream = null;
        try {
            mSessionSetter = getApiInterface().getApiFactory().createFileHolder(this);
            mHostProvider = getHostProvider();
            // onCreateUrl needs both mSessionSetter and mHostProvider, which is why these two are
            // assigned first.
            mUrl = onCreateUrl();
            LOG.d(this + " url: " + trimPassword(mUrl));
            mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
            onPrepareConnection(mConnection);
            mConnection.connect();
            LOG.d(this + " connected");
            final int responseCode = mConnection.getResponseCode();
            addLoggerParam("httpStatusCode", String.valueOf(responseCode));
            Response responseData;
            if (responseCode == HttpStatus.SC_OK) {
                inputStream = getInputStream();
                byte[] data = getResponseData(inputStream);
                responseData = new Response(responseCode, data, null);
            } else {
                responseData = new Response(responseCode, new byte[0], null);
            }
            return responseData;
        } catch (MalformedURLException exception) {
            LOG.e("Url encoding error", exception);
            return new Response(STATUS_CODE_ERROR, new byte[0], exception);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.e("Exception while closing input stream", e);
                }
            }
            if (mConnection != null) {
                LOG.d(this + " disconnected");
                mConnection.disconnect();
            }
        }
    }

    /**
     * Hides the value up to the next '&' before logging. For example, "a?Password=x1&b=2" becomes
     * "a?Password=***&b=2". The match is case sensitive.
     */
    private String trimPassword(String url) {
        return url.replaceAll("Password=[^&]+", "Password=***");
    }

    protected boolean isStringResponse() {
        return true;
    }

    protected boolean needPlatformParams() {
        return true;
    }

    /**
     * The order is path, query parameters, the onPrepareUrl hook, then session and platform
     * parameters, and signing comes last. sign receives a SignContext built from the Uri as it
     * stands at that point, so every other parameter is already in place.
     */
    public final String onCreateUrl() throws BadSessionException {
        Uri.Builder builder = appendUrlPath(mHostProvider.getUrlBuilder());
        builder = appendGetParameters(builder);
        // onPrepareUrl returns a Uri, so buildUpon turns it back into a Builder for the steps that
        // follow.
        builder = onPrepareUrl(builder).buildUpon();
        if (needPlatformParams()) {
            onSetupSessionInUrl(builder);
            mHostProvider.getPlatformSpecificParams(builder);
        }
        mHostProvider.sign(builder, new SignContext(builder.build()));
        return builder.build().toString();
    }

    /**
     * Segments resolving to an empty string are skipped, so an empty placeholder value adds no
     * "//" to the path.
     */
    private Builder appendUrlPath(Builder builder) {
        final String[] path = ApiPath.Segments.of(getClass());
        if (path != null) {
            for (String segment : path) {
                segment = getSegmentValue(segment);
                if (!TextUtils.isEmpty(segment)) {
                    builder.appendPath(segment);
                }
            }
        }
        return builder;
    }

    private Builder appendGetParameters(Builder builder) {
        final List<NameValuePair> params = HttpMethod.parseGetParams(getParams());
        for (NameValuePair pair : params) {
            builder.appendQueryParameter(pair.getName(), pair.getValue());
        }
        return builder;
    }

    /**
     * Header pairs come first from this command's own annotated fields, then from the params
     * object; addRequestProperty keeps earlier values for the same name.
     */
    private void addHeaders(HttpURLConnection connection) {
        final List<NameValuePair> headers = HttpMethod.parseHeadersAdd(this);
        headers.addAll(HttpMethod.parseHeadersAdd(getParams()));
        for (NameValuePair pair : headers) {
            connection.addRequestProperty(pair.getName(), pair.getValue());
        }
    }

    /**
     * onPrepareConnection runs this before addHeaders, so set values are replaced per name while
     * added ones are appended after them.
     */
    private void setHeaders(HttpURLConnection connection) {
        final List<NameValuePair> headers = HttpMethod.parseHeadersSet(this);
        headers.addAll(HttpMethod.parseHeadersSet(getParams()));
        for (NameValuePair pair : headers) {
            connection.setRequestProperty(pair.getName(), pair.getValue());
        }
    }


    /**
     * Example: "{id}" is stripped to "id" and looked up, while "messages" is returned unchanged.
     */
    private String getSegmentValue(String initialValue) {
        return initialValue.startsWith(URL_PATH_PARAM_PREFIX) && initialValue.endsWith(URL_PATH_PARAM_SUFFIX)
                ? getUrlPathParam(initialValue.substring(URL_PATH_PARAM_PREFIX.length(), initialValue.length() - URL_PATH_PARAM_SUFFIX.length())) : initialValue;
    }

    /**
     * The first pair with a matching name wins; a missing name fails the whole URL build with
     * IllegalArgumentException.
     */
    private String getUrlPathParam(String paramName) {
        final List<NameValuePair> params = HttpMethod.parseUrlPathParams(getParams());

        for (NameValuePair pair : params) {
            if (pair.getName().equals(paramName)) {
                return pair.getValue();
            }
        }
        throw new IllegalArgumentException("Can't find param with name " + paramName);
    }

    CommandProtocol getAuthInfo() {
        return getClass().getAnnotation(CommandProtocol.class);
    }

    @NonNull
    protected Uri onPrepareUrl(Builder urlBuilder) throws BadSessionException {
        return urlBuilder.build();
    }

    protected void onSetupSessionInUrl(Builder builder) throws BadSessionException {
        mSessionSetter.applySession(builder);
    }

    /**
     * Gzip bodies are unwrapped here, so getResponseData always sees plain bytes.
     */
    private InputStream getInputStream() throws IOException {
        return "gzip".equalsIgnoreCase(mConnection.getContentEncoding()) ?
                new GZIPInputStream(mConnection.getInputStream()) :
                mConnection.getInputStream();
    }

    /**
     * On EOFException the error is logged and null is returned instead of any partial bytes.
     */
    protected byte[] getResponseData(InputStream inputStream) throws IOException {
        byte[] data = null;
        try {
            data = readByParts(inputStream);
        } catch (EOFException e) {
            LOG.e("EOFException occurs while reading response on request '" + mUrl + "'", e);
        }
        return data;
    }

    /**
     * Reads in 4048-byte chunks until end of stream. If the command is cancelled mid-read, the
     * bytes read so far are returned as a truncated body.
     */
    private byte[] readByParts(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        byte[] rds = new byte[4048];
        int read = 0;
        while (!isCancelled() && read != -1) {
            read = inputStream.read(rds, 0, rds.length);
            if (read > 0) {
                dos.write(rds, 0, read);
            }
        }
        final byte[] data = baos.toByteArray();
        return data;
    }

    private byte[] readWhole(InputStream inputStream, int count) throws IOException {
        byte[] data = new byte[count];
        int pos = 0;
        int read = 0;
        while (!isCancelled() && pos != count && read != -1) {
            read = inputStream.read(data, pos, count - pos);
            pos += read;
        }
        return data;
    }

    /**
     * setUpSession may throw BadSessionException, which stops the attempt before connect() and is
     * not retried.
     */
    protected void onPrepareConnection(final HttpURLConnection connection) throws BadSessionException {
        setHeaders(connection);
        addHeaders(connection);
        connection.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
        connection.setReadTimeout(PARAM_READ_TIMEOUT);
        connection.setDoInput(true);
        setUpSession(connection);
    }

    protected FileHolder getSessionSetter() {
        return mSessionSetter;
    }

    protected void setUpSession(final URLConnection connection) throws BadSessionException {
        mSessionSetter.applySession(connection);
    }

    @Override
    public String getNameForEventLogger() {
        //выкидываем наружу только имя команды
        StringBuilder logName = new StringBuilder();
        // Raw segments are joined with "_", and placeholders are not substituted. For example,
        // {"folder","{id}"} gives "folder_{id}".
        final String[] path = ApiPath.Segments.of(getClass());
        if (path != null) {
            for (String segment : path) {
                if (logName.length() != 0) {
                    logName.append("_");
                }
                logName.append(segment);
            }
        }
        String loggerName = logName.toString();
        if (TextUtils.isEmpty(loggerName)) {
            loggerName = this.getClass().getSimpleName();
        }
        return loggerName;
    }

    protected void addLoggerParam(final String name, final String value) {
        getParamsForLogger().put(name, value);
    }

    @NonNull
    abstract protected T onPostExecuteRequest(final Response response) throws PostExecuteException;

    /**
     * An immutable-looking holder: data is copied on the way in and on the way out, so callers
     * cannot change the stored bytes.
     */
    public static final class Response {
        private int statusCode;
        private byte[] data;
        private String text;
        private Exception exception;

        public Response(int statusCode, byte[] data, Exception exception) {
            super();
            this.statusCode = statusCode;
            this.exception = exception;
            this.data = Arrays.copyOf(data, data.length);
        }

        public int getStatusCode() {
            return statusCode;
        }

        public byte[] getData() {
            return Arrays.copyOf(data, data.length);
        }

        @Deprecated
        public void decodeTextLegacy() {
            decodeText();
        }

        /**
         * Decodes once as UTF-8 and caches the text, then empties data. After the first getText(),
         * getData() returns zero bytes. If the charset were unsupported, text would stay null.
         */
        private void decodeText() {
            if (data == null) {
                text = "";
            } else if (text == null) {
                try {
                    text = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                data = new byte[0];
            }
        }

        public String getText() {
            if (text == null) {
                decodeText();
            }
            return text;
        }

    }

    public static class PostExecuteException extends Exception {

        private static final long serialVersionUID = -534233124L;

        public PostExecuteException() {
            super();
        }

        public PostExecuteException(final String detailMessage, final Throwable throwable) {
            super(detailMessage, throwable);
        }

        public PostExecuteException(final String detailMessage) {
            super(detailMessage);
        }

        public PostExecuteException(final Throwable throwable) {
            super(throwable);
        }
    }

    public static class BadSessionException extends Exception {

        private static final long serialVersionUID = -3035311927929667680L;

        public BadSessionException() {
            super();
        }

        public BadSessionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public BadSessionException(String detailMessage) {
            super(detailMessage);
        }

        public BadSessionException(Throwable throwable) {
            super(throwable);
        }

    }

    public static final class BadSignTokenException extends BadSessionException {

        private static final long serialVersionUID = 6050969192085384354L;

        public BadSignTokenException() {
            super();
        }

        public BadSignTokenException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public BadSignTokenException(String detailMessage) {
            super(detailMessage);
        }

        public BadSignTokenException(Throwable throwable) {
            super(throwable);
        }

    }

    protected HttpURLConnection getConnection() {
        return mConnection;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Treats 300, 301, 302, 303, 304, 305 and 307 as redirects; all other codes return false.
     */
    public boolean isRedirect(int status) {

        if (status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == HttpURLConnection.HTTP_MULT_CHOICE
                || status == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return true;
        }

        if (status == HttpURLConnection.HTTP_USE_PROXY
                || status == HttpStatus.SC_TEMPORARY_REDIRECT) {
            return true;
        }

        return false;
    }
    /**
     * As an inner class, it reaches the enclosing command's logger parameters, error mapping and
     * onPostExecuteRequest.
     */
    public abstract class ResponseDelegate {

        /**
         * Records whatever the implementation returns under the "status" logger key.
         */
        final String getResponseStatus(final String url) {
            final String responseUrl = getResponseStatusImpl(url);
            addLoggerParam("status", responseUrl);
            return responseUrl;
        }

        protected abstract String getResponseStatusImpl(final String url);

        protected abstract CommandStatus<?> onFolderAccessDenied();

        boolean isStringResponse() {
            return NetworkCommand.this.isStringResponse();
        }

        protected CommandStatus<?> onError(final Response response) {
            LOG.d("response status code: " + response.statusCode);
            return getErrorResponse(response.statusCode);
        }

        protected CommandStatus<?> onUnauthorized() {
            return new CommandStatus.NO_AUTH<>(getNoAuthInfo());
        }

        /**
         * A null payload throws IllegalStateException, which is not caught here. A
         * PostExecuteException becomes an ERROR status carrying that exception.
         */
        protected CommandStatus<?> onResponseOk(Response response) {
            CommandStatus<?> result;
            try {
                final T productData = onPostExecuteRequest(response);
                if (productData == null) {
                    throw new IllegalStateException("result must not be null!");
                }
                result = new CommandStatus.OK<T>(productData);
            } catch (PostExecuteException e) {
                result = new CommandStatus.ERROR<PostExecuteException>(e);
            }
            return result;
        }

        protected CommandStatus<?> onNotModified() {
            return new CommandStatus.NOT_MODIFIED<Void>();
        }

        protected CommandStatus<?> onBadRequest(JSONObject object) {
            return new CommandStatus.ERROR_WITH_STATUS_CODE(HttpStatus.SC_BAD_REQUEST);
        }

    }

    /**
     * The default throws, so any command whose session or token can fail must override this to
     * supply the NO_AUTH and BAD_SESSION payload.
     */
    public ServerErrorInfo getNoAuthInfo() {
        throw new UnsupportedOperationException("Cmd hasn't auth api implementation");
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    protected void setAuthToken(String token) {
        mAuthToken = token;
    }

}
