package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import gmail.google.mail.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * Builds avatar image URLs against the host and scheme supplied by the ApiSettings client.
 */
public class AvatarUrlCreator {
    private final ApiSettings client;

    private final String theme;

    private AvatarUrlCreator(Builder builder) {
        client = builder.client;
        theme = builder.theme;
    }

    public enum AvatarSize{
        IMAGE_SIZE_32x32(32),
        IMAGE_SIZE_45x45(45),
        IMAGE_SIZE_90x90(90),
        IMAGE_SIZE_180x180(180);

        private final int size;

        private AvatarSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * Rounds a requested width up to the nearest served size and caps it at 180; for example 40
     * gives 45, 91 gives 180, and zero or negative gives 32.
     */
    public static int roundToAvatarSize(int size) {
        if (size <= AvatarSize.IMAGE_SIZE_32x32.getSize()) {
            return AvatarSize.IMAGE_SIZE_32x32.getSize();
        }
        if (size <= AvatarSize.IMAGE_SIZE_45x45.getSize()) {
            return AvatarSize.IMAGE_SIZE_45x45.getSize();
        }
        if (size <= AvatarSize.IMAGE_SIZE_90x90.getSize()) {
            return AvatarSize.IMAGE_SIZE_90x90.getSize();
        }
        return AvatarSize.IMAGE_SIZE_180x180.getSize();
    }

    public static String createUrl(Context context, String mail, String name, int desiredWidth) {
        return new Builder(new PreferenceHostProvider(context, "avatar", R.string.avatar_default_scheme, R.string.avatar_default_host)).create().buildUrl(mail, name, desiredWidth);
    }

    /**
     * Returns null when neither mail nor name is given, so callers must handle a missing URL.
     */
    public String buildUrl(String mail, String name,  int desiredWidth) {
        String query = buildQuery(mail, name);
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        int roundedSize = roundToAvatarSize(desiredWidth);
        // The same rounded value is used for width and height, so the requested image is always
        // square.
        Uri.Builder builder = client.getUrlBuilder()
                .appendPath("pic")
                .encodedQuery(query)
                .appendQueryParameter("width", String.valueOf(roundedSize))
                .appendQueryParameter("height", String.valueOf(roundedSize));
        // The theme field only decides whether the parameter is added; the value sent is always
        // the fixed string.
        if (!TextUtils.isEmpty(theme)) {
            builder.appendQueryParameter("theme", "shan01");
        }
        return builder.build().toString();
    }

    /**
     * Produces "email=..." and/or "&name=...". With a name and no mail the query starts with "&".
     * A mail encoding failure returns null, while a name encoding failure only drops the name.
     */
    private static String buildQuery(String mail, String name) {
        StringBuilder toReturn = new StringBuilder();
        if (!TextUtils.isEmpty(mail)) {
            try {
                String q1 = new StringBuilder()
                        .append("email=")
                        .append(URLEncoder.encode(mail, "UTF-8"))
                        .toString();
                toReturn.append(q1);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }

        }
        if (!TextUtils.isEmpty(name)) {
            try {
                String q2 = new StringBuilder()
                        .append("&name=")
                        .append(URLEncoder.encode(name, "UTF-8"))
                        .toString();
                toReturn.append(q2);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return toReturn.toString();
    }

    public static class Builder {
        private final ApiSettings client;
        /**
         * Defaults to a non-empty theme, so built creators add the theme parameter unless this is
         * changed.
         */
        private String theme = "shan01";

        public Builder(ApiSettings client) {
            this.client = client;
        }

        public AvatarUrlCreator create() {
            return new AvatarUrlCreator(this);
        }
    }
}
