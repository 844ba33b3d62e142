package ru.pelraro.util.log.logger.commands;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.log.logger.data.Data;

/**
 * Posts one piece of log data to the statistics URL. The result keeps the data, so that a failed
 * upload can be written to the waiting file and sent again later.
 */
@LogConfig(logLevel = Level.D, logTag = "SendStatisticsCommand")
public class SendStatisticsCommand {
    private static final Log LOG = Log.getLog(SendStatisticsCommand.class);

    private final Data mData;
    private final String mUrl;
    private final CommandCompleteListener mListener;
    private Result mResult;

    public SendStatisticsCommand(Data data, String url, CommandCompleteListener listener) {
        mData = data;
        mUrl = url;
        mListener = listener;
    }

    public void executeCommand() {
        String body = null;
        boolean ok = false;
        try {
            body = mData.getData();
            ok = post(body);
        } catch (IOException e) {
            LOG.w("sending logs to " + mUrl + " failed", e);
        }
        mResult = new Result(ok, body);
    }

    private boolean post(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Tells the listener the result of {@link #executeCommand()}.
     */
    public void onComplete() {
        if (mListener != null && mResult != null) {
            mListener.onCommandComplete(mResult);
        }
    }

    public boolean isOkResult() {
        return mResult != null && mResult.isIsOk();
    }

    /**
     * The outcome of an upload, with the data that was to be sent.
     */
    public static class Result {
        private final boolean mIsOk;
        private final String mString;

        public Result(boolean isOk, String string) {
            mIsOk = isOk;
            mString = string;
        }

        public boolean isIsOk() {
            return mIsOk;
        }

        public String getString() {
            return mString;
        }
    }
}
