package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads an image from its plain http(s) URL, as it is, keeping the cache headers of the
 * answer: ETag, the max-age of Cache-Control, and the expiry date (from max-age, else Expires).
 */
public class NetworkDownloader implements ImageDownloader {
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    private String mEtag;
    private long mMaxAge;
    private Date mExpiredDate;

    @Override
    public boolean downloadToStream(AvatarRecord record, ByteArrayOutputStream stream, Context context,
                                    int loadWidth, int loadHeight) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(record.getUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    stream.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            readCacheHeaders(connection);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void readCacheHeaders(HttpURLConnection connection) {
        mEtag = connection.getHeaderField("ETag");
        String cacheControl = connection.getHeaderField("Cache-Control");
        mMaxAge = 0;
        if (cacheControl != null) {
            Matcher matcher = MAX_AGE.matcher(cacheControl);
            if (matcher.find()) {
                mMaxAge = Long.parseLong(matcher.group(1));
            }
        }
        if (mMaxAge > 0) {
            mExpiredDate = new Date(System.currentTimeMillis() + mMaxAge * 1000);
        } else {
            long expires = connection.getExpiration();
            mExpiredDate = expires > 0 ? new Date(expires) : null;
        }
    }

    @Override
    public String getEtag() {
        return mEtag;
    }

    @Override
    public boolean isLocalAvatar() {
        return false;
    }

    @Override
    public Date getExpiredDate() {
        return mExpiredDate;
    }

    @Override
    public long getMaxAge() {
        return mMaxAge;
    }
}
