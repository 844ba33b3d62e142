/*
 * Uploads a list of mail attachments as a group of upload commands and reports their combined
 * progress to an optional listener. The constructor queues one upload command per attachment, with
 * this object as that command's progress observer. Each chunk update arrives in updateProgress,
 * which grows the running amount and forwards the completed-plus-current byte count together with
 * the current file's name. When an upload finishes with an OK status, its amount is folded into
 * the completed total. Most other upload results drop the remaining commands.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.UploadAttachmentCmd;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AttachmentsUploader")
public class AttachmentEvents extends AvatarChangeResult implements ProgressObserver {

    @Nullable
    private final ProgressObserver<AttachmentProgress> progressListener;
    /**
     * Sum of the amounts of uploads that finished with an OK status; only onExecuteCommand adds to
     * it.
     */
    private float completedProgress;
    /**
     * Amount for the upload now running; it is reset to 0 once that upload succeeds.
     */
    private float currentProgress;

    /**
     * The argument must be a Float, or the cast throws ClassCastException.
     */
    @Override
    public void updateProgress(Object currentProgress) {
        // Each update is the share of one written chunk; the running upload's amount is their sum.
        setCurrentProgress(this.currentProgress + (Float) currentProgress);
    }

    protected AttachmentEvents(Context context, MailboxContext mailboxContext, String accountName,
            List<MailAttacheEntry> attaches, ProgressObserver<AttachmentProgress> observer) {
        super(context, mailboxContext);
        progressListener = observer;
        for (MailAttacheEntry attach : attaches) {
            // Each upload command gets this object as its observer, so every chunk update flows
            // back into updateProgress.
            addCommand(new UploadAttachmentCmd(context,
                    new UploadAttachmentCmd.Params(mailboxContext, accountName, attach), this));
        }
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Example: after a 1000-byte file succeeds, completed is 1000; chunks of 200 and 300 from
        // the next file make current 500, so 1500 is reported.
        if (command instanceof UploadAttachmentCmd && statusOK() && !isCancelled()) {
            completedProgress = completedProgress + currentProgress;
            currentProgress = 0;
        } else if (command instanceof UploadAttachmentCmd && !(result instanceof CommandStatus.NO_AUTH)
                && !(result instanceof CommandStatus.BAD_SESSION)) {
            // Any other upload result drops all remaining uploads, including an OK that arrives
            // after cancelling; NO_AUTH and BAD_SESSION leave the queue as it is.
            removeAllCommands();
        }
        return result;
    }

    public void setCurrentProgress(Float currentProgress) {
        this.currentProgress = currentProgress;
        if (progressListener != null) {
            // The reported value is the whole group's total truncated to long; the cast assumes an
            // upload command is current when progress is set.
            progressListener.updateProgress(new AttachmentProgress(
                    (long) (completedProgress + this.currentProgress),
                    ((UploadAttachmentCmd) getCurrentCommand()).getAttachEntry().getFullName()));
        }
    }

    public static class AttachmentProgress {
        private final long bytesUploaded;
        private final String fileName;
        private final long totalBytes;

        public AttachmentProgress(long bytesUploaded, String fileName) {
            this.bytesUploaded = bytesUploaded;
            this.fileName = fileName;
            // -1 marks an unknown total, which hasTotalBytes checks for.
            totalBytes = -1;
        }

        public AttachmentProgress(long bytesUploaded, String fileName, long totalBytes) {
            this.bytesUploaded = bytesUploaded;
            this.fileName = fileName;
            this.totalBytes = totalBytes;
        }

        public String getFileName() {
            return fileName;
        }

        public long getBytesUploaded() {
            return bytesUploaded;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public boolean hasTotalBytes() {
            return totalBytes != -1;
        }
    }

}
