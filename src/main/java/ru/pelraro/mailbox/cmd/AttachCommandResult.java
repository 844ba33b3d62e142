package ru.pelraro.mailbox.cmd;

import java.io.File;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * The types an attachment download works with: what to load, the progress it reports and the
 * file it ends with.
 */
public final class AttachCommandResult {

    private AttachCommandResult() {
    }

    /**
     * Names one attachment of one message: the sender and message id place its prefetch file.
     */
    public interface AttachLoadParams {
        String getFrom();

        String getMsgId();

        String getFileName();

        AttachInformation getAttach();
    }

    /**
     * A command that loads one attachment.
     */
    public interface AttachRequest {
        AttachLoadParams getAttachParams();
    }

    /**
     * Download progress: the bytes of the attachment received so far.
     */
    public static class AttachItem {
        private final long mSize;

        public AttachItem(long size) {
            mSize = size;
        }

        public long getSize() {
            return mSize;
        }
    }

    /**
     * The file the attachment was loaded to.
     */
    public static class AttachLoadResult {
        private final File mFile;

        public AttachLoadResult(File file) {
            mFile = file;
        }

        public File getFile() {
            return mFile;
        }
    }
}
