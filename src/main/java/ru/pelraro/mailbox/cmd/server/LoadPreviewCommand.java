/*
 * Downloads a preview from the URL in Params as raw bytes and streams them into a caller-supplied
 * OutputStream instead of returning them, then derives caching metadata from the response headers.
 * The constructor reads a cache-seconds setting once. After the request, buildResult combines that
 * setting with the Expires, Cache-Control, ETag and X-Icon_Type headers and with the etag and
 * max-age stored in Params into a Result. A 304 reply skips the body and yields NOT_MODIFIED
 * carrying the same kind of Result, so the caller can refresh expiry without new data.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Command that loads a preview and supports the {@code If-None-Match} header.
 * Expects not string but raw byte array on response.
 * Data saved in <code>OutputStream</code>.
 */

@CacheableCommand
@LogConfig(logTag = "LoadPreviewCommand", logLevel = Level.I)
public class LoadPreviewCommand extends AbstractGzipCommand<LoadPreviewCommand.Params, LoadPreviewCommand.Result> {
    /**
     * Destination for the response body; getResponseData writes into it and closes it in its
     * finally block whatever the outcome.
     */
    private final OutputStream output;
    /**
     * Cache lifetime from app settings; any positive value takes priority over the server's
     * Expires and max-age when the expiry date is chosen.
     */
    private final int cacheSeconds;

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        return buildResult(response);
    }

    /**
     * Command params.
     */
    public static class Params extends CommandParams {
        private final String mUrl;
        @Param(method = HttpMethod.HEADER_SET, name = "If-None-Match")
        private final String mEtag;
        /**
         * Max-age previously stored for this preview; buildResult uses it as a lower bound for the
         * header's max-age. The zero set by the two-argument constructor only lifts negative
         * header values.
         */
        private final long mMaxAge;

        public Params(MailboxContext context, String url, String etag, long maxAge) {
            super(context);
            mUrl = url;
            mEtag = etag;
            mMaxAge = maxAge;
        }

        /**
         * For a first request: no etag is sent and no stored max-age floor applies.
         */
        public Params(MailboxContext context, String url) {
            this(context, url, null, 0);
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "mEtag='" + mEtag + '\'' +
                    ", mUrl='" + mUrl + '\'' +
                    ", mMaxAge=" + mMaxAge +
                    '}';
        }

        /**
         * Equality covers url, etag and max-age on top of the base params, so the same URL with a
         * different stored etag counts as different params.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (mMaxAge != params.mMaxAge) return false;
            if (mEtag != null ? !mEtag.equals(params.mEtag) : params.mEtag != null) return false;
            return !(mUrl != null ? !mUrl.equals(params.mUrl) : params.mUrl != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mEtag != null ? mEtag.hashCode() : 0);
            result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
            result = 31 * result + (int) (mMaxAge ^ (mMaxAge >>> 32));
            return result;
        }
    }

    /**
     * Command result.
     */
    public static class Result {
        /**
         * Date when the preview should be treated as stale; it is copied on the way in and out so
         * callers cannot change the stored value.
         */
        private final Date expiredDate;
        private final boolean isAvatar;
        private final String etag;
        private final long maxAge;

        public Result(Date expiredDate, boolean isAvatar, String etag, long maxAge) {
            // A null expiredDate would throw here, but buildResult always supplies one because its
            // last fallback is now plus maxAge.
            this.expiredDate = new Date(expiredDate.getTime());
            this.isAvatar = isAvatar;
            this.etag = etag;
            this.maxAge = maxAge;
        }

        public Date getExpiredDate() {
            return new Date(expiredDate.getTime());
        }

        public boolean isAvatar() {
            return isAvatar;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Result{");
            sb.append("mExpiredDate=").append(expiredDate);
            sb.append(", mIsAvatar=").append(isAvatar);
            sb.append(", etag=").append(etag);
            sb.append(", maxAge=").append(maxAge);
            sb.append('}');
            return sb.toString();
        }

        public String getEtag() {
            return etag;
        }

        public long getMaxAge() {
            return maxAge;
        }
    }

    private static final long BYTE_READ_COUNT = 1 <<10; // 1k bytes

    public LoadPreviewCommand(OutputStream outputStream, Context context, Params params) {
        this(outputStream, context, params, null);
    }

    /**
     * Package-visible variant taking explicit ApiSettings; the public constructor passes null. The
     * cache setting is read here once, so later changes to it do not affect this instance.
     */
    LoadPreviewCommand(OutputStream outputStream, Context context, Params params, ApiSettings apiSettings) {
        super(context, params, apiSettings);
        output = outputStream;
        cacheSeconds = SettingsActivity.getCacheSeconds(context);
    }

    /**
     * Expiry is chosen in order: the cache-seconds setting if positive, else a usable Expires
     * header, else now plus maxAge. maxAge is the Cache-Control max-age, two days when absent or
     * unparsable, raised to the stored Params value if smaller. Example: header max-age=3600,
     * stored 7200, no setting and no Expires gives maxAge 7200 and expiry now plus 7200 seconds. A
     * returned ETag replaces the sent one, which is kept when the reply carries none.
     */
    protected Result buildResult(Response response) {
        Date cacheExpiryDate = cacheExpiryDate();
        if(cacheExpiryDate == null){
            cacheExpiryDate = expiresHeaderDate();
        }

        long maxAge = maxAgeHeader();
        if (maxAge < getParams().mMaxAge) { //Max-age can't be smaller than stored
            maxAge = getParams().mMaxAge;
        }
        if (cacheExpiryDate == null) {
            cacheExpiryDate = dateAfterSeconds(maxAge);
        }
        String etag = etagHeader();
        if (etag == null) {
            etag = getParams().mEtag;
        }
        boolean isAvatar = isAvatarHeader();
        return new Result(cacheExpiryDate, isAvatar, etag, maxAge);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(super.toString());

        if (getParams() != null) {
            stringBuilder.append(getParams().toString());
        }

        if (getResult() != null) {
            stringBuilder.append(getResult().toString());
        }

        return stringBuilder.toString();
    }

    /**
     * A 304 has no body to read, so the result is built from headers alone and wrapped as
     * NOT_MODIFIED; every other status goes through the inherited handling.
     */
    @Override
    protected CommandStatus<?> processResponse(Response response) {
        CommandStatus<?> result;
        if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            Result resultData = buildResult(response);
            result = new CommandStatus.NOT_MODIFIED<>(resultData);
        } else {
            result = super.processResponse(response);
        }
        return result;
    }

    /**
     * Null when the setting is zero or negative, which tells buildResult to fall back to the
     * server headers.
     */
    private Date cacheExpiryDate() {
        return cacheSeconds <= 0 ? null : dateAfterSeconds(cacheSeconds);
    }

    /**
     * Parses an RFC 1123 style date with the US locale so day and month names match the HTTP
     * format. A date already past, or on today's calendar day, is replaced by now plus two days; a
     * missing or unparsable header gives null.
     */
    private Date expiresHeaderDate() {
        String expires = getConnection().getHeaderField("Expires");
        Date date = null;
        if (expires != null) {
            try {
                date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(expires);
                Date now = new Date();

                if (date.before(now) || isSameDay(date, now)) {
                    date = defaultExpiryDate();
                }
            } catch (ParseException ignored) {/*NOP*/}
        }
        return date;
    }

    private Date dateAfterSeconds(long seconds) {
        long now = new Date().getTime();
        long timeAfterSeconds = now + (seconds * 1000);
        return new Date(timeAfterSeconds);
    }

    private String etagHeader() {
        return getConnection().getHeaderField("ETag");
    }

    private Date defaultExpiryDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        return calendar.getTime();
    }

    /**
     * True only when X-Icon_Type is exactly "avatar"; a missing header simply compares false
     * because equals is called on the literal.
     */
    private boolean isAvatarHeader() {
        return "avatar".equals(getConnection().getHeaderField("X-Icon_Type"));
    }

    /**
     * Spaces are stripped before splitting on commas, so "public, max-age=60" yields the part
     * "max-age=60" and 60 is returned. The first max-age part decides: if its value is not a
     * number the loop stops and the default applies. Without any max-age the default is 172800
     * seconds, two days.
     */
    private Long maxAgeHeader() {
        String cacheControl = getConnection().getHeaderField("Cache-Control");
        if (cacheControl != null) {
            cacheControl = cacheControl.replace(" ", "");
            for (String part : cacheControl.split(",")) {
                if (part.startsWith("max-age=")) {
                    try {
                        return Long.valueOf(part.replace("max-age=", ""));
                    } catch (NumberFormatException e) {/*NOP*/}
                    break;
                }
            }
        }
        return 86400L * 2;
    }

    @Override
    protected boolean isStringResponse() {
        return false;
    }

    /**
     * Copies the body in 1024-byte chunks straight to output, so the returned array is always
     * empty and the bytes exist only in output. If the heap headroom estimate, maxMemory minus
     * totalMemory, is below the stream's available() count, nothing is copied. Both streams are
     * closed in the finally block on every path, with close failures only printed.
     */
    @Override
    @SuppressWarnings("checkstyle:AvoidInlineConditionals")
    protected byte[] getResponseData(InputStream inputStream) throws IOException {
        try {
            long maxMemory = Runtime.getRuntime().maxMemory();
            long used = Runtime.getRuntime().totalMemory();
            long available = maxMemory - used;

            if (available < inputStream.available()) {
                return new byte[0];
            }

            byte[] bytes = new byte[(int) BYTE_READ_COUNT];
            int readCount = 0;
            while ((readCount = inputStream.read(bytes, 0, bytes.length)) > 0) {
                output.write(bytes, 0, readCount);
            }
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return new byte[0];
    }

    /**
     * The base builder is ignored and the URL from Params is used as given, with nothing appended.
     */
    @Override
    protected Uri onPrepareUrl(Uri.Builder url) {
        return Uri.parse(getParams().getUrl());
    }

    @Override
    protected boolean needPlatformParams() {
        return false;
    }

    /**
     * Compares two dates for equality ignoring the time of day.
     *
     * @param date1  the first date, not altered, not null
     * @param date2  the second date, not altered, not null
     * @return true if the day of year and year of the same era are equal
     * @throws IllegalArgumentException if either date is <code>null</code>
     */
    static public boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        // Both calendars use the default time zone, so the same day means the same local day on
        // this device.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    /**
     * Compares two calendars for equality ignoring the time of day.
     *
     * @param cal1  the first calendar, not altered, not null
     * @param cal2  the second calendar, not altered, not null
     * @return true if the day of year and year of the same era are equal
     * @throws IllegalArgumentException if either calendar is <code>null</code>
     */
    static public boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }
}
