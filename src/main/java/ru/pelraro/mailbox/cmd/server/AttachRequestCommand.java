package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

import ru.pelraro.mailbox.cmd.AttachCommandResult;
import ru.pelraro.mailbox.cmd.FileReceiver;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads one attachment over HTTP into its prefetch file (FileReceiver), from the URL the
 * attachment builds, with the account's session; a file loaded before is used as it is. A 404
 * gives ERROR_ATTACH_NOT_FOUND.
 */
@CacheableCommand
@CommandProtocol(name = "LEGACY_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "AttachRequestCommand")
public class AttachRequestCommand extends AbstractGzipCommand<AttachRequestCommand.Params, AttachCommandResult.AttachLoadResult>
        implements ProgressObservable<AttachCommandResult.AttachItem>, AttachCommandResult.AttachRequest {

    private final FileReceiver mReceiver;
    private volatile boolean mDownloaded;

    public AttachRequestCommand(Context context, Params params) {
        super(context, params);
        mReceiver = new FileReceiver(context, params.getMailboxContext(), params);
    }

    @Override
    protected CommandStatus<?> onExecute() {
        if (mReceiver.hasPrefetchedFile()) {
            mReceiver.notifyProgress(new AttachCommandResult.AttachItem(mReceiver.getFile().length()));
            return new CommandStatus.OK<AttachCommandResult.AttachLoadResult>(new AttachCommandResult.AttachLoadResult(mReceiver.getFile()));
        }
        return super.onExecute();
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        try {
            return getParams().getAttach().buildUri(builder);
        } catch (UnsupportedEncodingException e) {
            throw new BadSessionException("Bad attach uri", e);
        }
    }

    @Override
    protected boolean needPlatformParams() {
        return false;
    }

    @Override
    protected boolean isStringResponse() {
        return false;
    }

    @Override
    protected byte[] getResponseData(InputStream inputStream) throws IOException {
        mReceiver.receive(inputStream);
        mDownloaded = true;
        return new byte[0];
    }

    @Override
    protected CommandStatus<?> processResponse(Response response) {
        if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            return new MailCommandStatus.ERROR_ATTACH_NOT_FOUND();
        }
        return super.processResponse(response);
    }

    @Override
    protected AttachCommandResult.AttachLoadResult onPostExecuteRequest(Response response) throws PostExecuteException {
        if (mReceiver.isWritten() && mReceiver.hasPrefetchedFile()) {
            return new AttachCommandResult.AttachLoadResult(mReceiver.getFile());
        }
        throw new PostExecuteException("Attach " + getParams().getFileName() + " not received");
    }

    @Override
    public void cancel() {
        super.cancel();
        mReceiver.cancel();
    }

    /**
     * Whether the file came from the network by this command (not from an earlier load).
     */
    public boolean isDownloaded() {
        return mDownloaded;
    }

    /**
     * Whether the attachment's request and download counters are to count this load.
     */
    public boolean isUpdateRequired() {
        return getParams().isUpdateRequired();
    }

    @Override
    public AttachCommandResult.AttachLoadParams getAttachParams() {
        return getParams();
    }

    @Override
    public void addObserver(ProgressObserver<AttachCommandResult.AttachItem> observer) {
        mReceiver.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<AttachCommandResult.AttachItem> observer) {
        mReceiver.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachCommandResult.AttachItem>> getObservers() {
        return mReceiver.getObservers();
    }

    @Override
    public void notifyObservers(AttachCommandResult.AttachItem item) {
        mReceiver.notifyProgress(item);
    }

    /**
     * The attachment, its message and sender (which place its file), and whether the load counts.
     */
    public static class Params extends CommandParams implements AttachCommandResult.AttachLoadParams {
        private final String mFrom;
        private final String mMsgId;
        private final AttachInformation mAttach;
        private final boolean mUpdateRequired;

        public Params(MailboxContext context, String from, String msgId, AttachInformation attach, boolean updateRequired) {
            super(context);
            mFrom = from;
            mMsgId = msgId;
            mAttach = attach;
            mUpdateRequired = updateRequired;
        }

        @Override
        public String getFrom() {
            return mFrom;
        }

        @Override
        public String getMsgId() {
            return mMsgId;
        }

        @Override
        public String getFileName() {
            return mAttach.getFullName();
        }

        @Override
        public AttachInformation getAttach() {
            return mAttach;
        }

        public boolean isUpdateRequired() {
            return mUpdateRequired;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return mUpdateRequired == params.mUpdateRequired
                    && (mFrom != null ? mFrom.equals(params.mFrom) : params.mFrom == null)
                    && (mMsgId != null ? mMsgId.equals(params.mMsgId) : params.mMsgId == null)
                    && (mAttach != null ? mAttach.equals(params.mAttach) : params.mAttach == null);
        }

        @Override
        public int hashCode() {
            int result = 31 * super.hashCode() + (mMsgId != null ? mMsgId.hashCode() : 0);
            return 31 * result + (mAttach != null ? mAttach.hashCode() : 0);
        }
    }
}
