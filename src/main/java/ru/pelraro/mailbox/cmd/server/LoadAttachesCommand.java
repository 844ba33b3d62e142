package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.AttachCommandResult;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads attachments of one message, one after another, with the attach command of the mailbox's
 * transport; with a directory given, each file is copied there under the attachment's name. The
 * result is OK with the map of each attachment to its file; the first failure ends the load with
 * its status. Progress goes to the observer per attachment.
 */
@LogConfig(logLevel = Level.D, logTag = "LoadAttachesCommand")
public class LoadAttachesCommand extends AvatarChangeResult {

    private static final Log LOG = Log.getLog(LoadAttachesCommand.class);

    private final List<AttachInformation> mAttaches;
    private final String mDestDir;
    private final ProgressObserver<AttachProgress> mObserver;
    private final Map<BaseCommand<?, ?>, AttachInformation> mLoads = new HashMap<BaseCommand<?, ?>, AttachInformation>();
    private final Map<AttachInformation, File> mFiles = new HashMap<AttachInformation, File>();

    public LoadAttachesCommand(Context context, MailboxContext mailboxContext, Collection<? extends AttachInformation> attaches,
                               String from, String msgId, @Nullable String destDir, @Nullable ProgressObserver<AttachProgress> observer) {
        super(context, mailboxContext);
        mAttaches = new ArrayList<AttachInformation>(attaches);
        mDestDir = destDir;
        mObserver = observer;
        for (final AttachInformation attach : mAttaches) {
            BaseCommand<?, ?> load = mailboxContext.getTransport().createLoadAttachCmd(context, mailboxContext, from, msgId, attach,
                    new ProgressObserver<AttachCommandResult.AttachItem>() {
                        @Override
                        public void updateProgress(AttachCommandResult.AttachItem item) {
                            if (mObserver != null) {
                                mObserver.updateProgress(new AttachProgress(attach.getFullName(), item.getSize(), attach.getFileSizeInBytes()));
                            }
                        }
                    });
            mLoads.put(load, attach);
            addCommand(load);
        }
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        AttachInformation attach = mLoads.get(command);
        if (attach != null) {
            if (NetworkCommand.statusOK(result)) {
                File file = ((AttachCommandResult.AttachLoadResult) ((CommandStatus<?>) result).getData()).getFile();
                try {
                    mFiles.put(attach, mDestDir == null ? file : copy(file, new File(mDestDir, attach.getFullName())));
                } catch (IOException e) {
                    LOG.e("Can't save " + attach.getFullName() + " to " + mDestDir, e);
                    setResult(new CommandStatus.ERROR<IOException>(e));
                    removeAllCommands();
                }
            } else {
                removeAllCommands();
            }
        }
        return result;
    }

    @Override
    protected void onDone() {
        super.onDone();
        if (!isCancelled() && mFiles.size() == mAttaches.size()) {
            setResult(new CommandStatus.OK<Map<AttachInformation, File>>(mFiles));
        }
    }

    private static File copy(File source, File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't make " + dir);
        }
        if (!AttachmentHelper.copyFile(source, target)) {
            throw new IOException("Can't copy " + source + " to " + target);
        }
        return target;
    }

    /**
     * The load of one attachment: its name, the bytes loaded and its size.
     */
    public static class AttachProgress {
        private final String mAttachName;
        private final long mDownloadedSize;
        private final long mTotalSize;

        public AttachProgress(String attachName, long downloadedSize, long totalSize) {
            mAttachName = attachName;
            mDownloadedSize = downloadedSize;
            mTotalSize = totalSize;
        }

        public String getAttachName() {
            return mAttachName;
        }

        public long getDownloadedSize() {
            return mDownloadedSize;
        }

        public long getTotalSize() {
            return mTotalSize;
        }
    }
}
