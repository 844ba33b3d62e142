package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

import gmail.google.mail.app.R;
import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Uploads a picture as the account's avatar (multipart part "avatar"), telling its observer how
 * much was sent. A refusal of the picture ({"status": 400, "error": "too_small" |
 * "unknown_format" | "size_limit"}) gives an ERROR with the {@link DetailErrorCode}.
 */
@ApiPath({"api", "v1", "user", "avatar"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "ChangeAvatarCommand")
public class ChangeAvatarCommand extends MultipartUploadCommand<ChangeAvatarCommand.Params, AppsFlyerParams> {

    private final ProgressObserver<UploadProgress> mObserver;

    public ChangeAvatarCommand(Context context, Params params, ProgressObserver<UploadProgress> observer) {
        super(context, params, null);
        mObserver = observer;
    }

    @Override
    protected void addFileBody(MultipartEntityBuilder builder) throws IOException {
        File file = new File(getParams().getFilePath());
        if (!file.canRead()) {
            throw new IOException("Can't read " + file);
        }
        builder.addBinaryBody("avatar", file, ContentType.create("image/jpeg"), file.getName());
    }

    @Override
    protected void reportProgress(long transferred, long transferredByThisChunk, long total) {
        if (mObserver != null && !isCancelled()) {
            mObserver.updateProgress(new UploadProgress(transferred, total));
        }
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new TornadoDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject errors) {
                DetailErrorCode code = errors == null ? null : DetailErrorCode.of(errors.optString("error"));
                return code != null ? new CommandStatus.ERROR<DetailErrorCode>(code) : super.onBadRequest(errors);
            }
        };
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }

    /**
     * The file of the picture.
     */
    public static class Params extends ServerCommandEmailParams {
        private final String mFilePath;

        public Params(MailboxContext context, String filePath) {
            super(context);
            mFilePath = filePath;
        }

        public String getFilePath() {
            return mFilePath;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && (mFilePath != null ? mFilePath.equals(((Params) o).mFilePath) : ((Params) o).mFilePath == null);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mFilePath != null ? mFilePath.hashCode() : 0);
        }
    }

    /**
     * Bytes sent so far of the total.
     */
    public static class UploadProgress {
        private final long mCurrent;
        private final long mTotal;

        public UploadProgress(long current, long total) {
            mCurrent = current;
            mTotal = total;
        }

        public long getCurrent() {
            return mCurrent;
        }

        public long getTotal() {
            return mTotal;
        }
    }

    /**
     * Why a picture is refused, with the message to show.
     */
    public enum DetailErrorCode {
        PHOTO_TOO_SMALL("too_small", R.string.avatar_photo_too_small),
        UNKNOWN_FORMAT("unknown_format", R.string.avatar_unknown_format),
        AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED("size_limit", R.string.avatar_size_limit_exceeded);

        private final String mServerCode;
        private final int mResId;

        DetailErrorCode(String serverCode, int resId) {
            mServerCode = serverCode;
            mResId = resId;
        }

        public int getResId() {
            return mResId;
        }

        static DetailErrorCode of(String serverCode) {
            for (DetailErrorCode code : values()) {
                if (code.mServerCode.equals(serverCode)) {
                    return code;
                }
            }
            return null;
        }
    }
}
