/*
 * Downloads a captcha image from the c/{size} path, with the size from the params filling the
 * placeholder. It returns the decoded bitmap together with the mrcu cookie taken from the same
 * connection. isStringResponse is overridden to false, so the body is handled as binary data,
 * which onPostExecuteRequest reads with getData.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ApiPath({"c", "{size}"})
@LogConfig(logTag = "GetCaptchaRequest", logLevel = Level.V)
public class GetCaptchaCommand extends CookieNetworkCommand<GetCaptchaCommand.GetCaptchaParams, GetCaptchaCommand.GetCaptchaResult> {
    private static final Log log = Log.getLog(GetCaptchaCommand.class);

    public static class GetCaptchaParams {
        /**
         * Sent as a URL parameter that fills {size} in the path; with the value 6 used by the
         * constructor, the path becomes c/6.
         */
        @Param(headerName = "size", httpMethod = HttpMethod.URL)
        private final int size;

        public GetCaptchaParams(int size) {
            this.size = size;
        }
    }

    public static class GetCaptchaResult {
        private final Bitmap bitmap;
        private final String cookie;

        public GetCaptchaResult(Bitmap bitmap, String cookie) {
            this.bitmap = bitmap;
            this.cookie = cookie;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getCookie() {
            return cookie;
        }
    }

    public GetCaptchaCommand(Context context, ApiSettings apiSettings) {
        super(context, new GetCaptchaParams(6), apiSettings);
    }

    @NonNull
    @Override
    protected GetCaptchaResult onPostExecuteRequest(NetworkCommand.Response resp) throws NetworkCommand.PostExecuteException {
        // decodeByteArray returns null for data it cannot decode, so the bitmap in the result may
        // be null while the cookie is still set.
        Bitmap bitmap = BitmapFactory.decodeByteArray(resp.getData(), 0, resp.getData().length);
        // The cookie comes from the same connection that delivered the image, so both values in
        // the result belong to one response.
        String cookie = extractCookie(getConnection(), "mrcu");
        return new GetCaptchaResult(bitmap, cookie);
    }

    @Override
    protected boolean isStringResponse() {
        return false;
    }
}
