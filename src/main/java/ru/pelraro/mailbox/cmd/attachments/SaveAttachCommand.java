/*
 * Copies an attachment file into a destination directory under a name that does not clash with
 * existing files, then registers the copy with the system DownloadManager as a completed download.
 * onExecute goes through copyAttachment, which turns a missing destination or an IOException into
 * an ERROR status. copyAttachmentFile prepares the directory, picks a free name, and creates and
 * fills the file. Failures after the output file is chosen carry that file in the ERROR status.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.app.DownloadManager;
import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import ru.pelraro.fragments.utils.BaseRequest;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.util.FileNameUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MoveAttachCommand")
public class SaveAttachCommand extends BaseCommand<SaveAttachCommand.SaveAttachParams, CommandStatus<File>> {
    private final Context context;

    @Override
    protected CommandStatus<File> onExecute() {
        return copyAttachment();
    }

    public SaveAttachCommand(Context context, SaveAttachParams params) {
        super(params);
        this.context = context;
    }

    protected CommandStatus<File> copyAttachment() {
        // A null destination returns ERROR without touching the file system.
        if (getParams().destinationDir != null) {
            try {
                return copyAttachmentFile();
            } catch (IOException e) {
                // An IOException, for example from createNewFile or mkdirs, becomes a plain ERROR
                // with no file attached.
                return new CommandStatus.ERROR<>();
            }
        }
        return new CommandStatus.ERROR<>();
    }

    private CommandStatus<File> copyAttachmentFile() throws IOException {
        // A null or missing source falls through to the plain ERROR at the end.
        if (getParams().sourceFile != null && getParams().sourceFile.exists()) {
            File outputDirectory = new File(getParams().destinationDir);
            // A missing directory is created together with its parents; an existing path that is
            // not a directory is rejected.
            if (!outputDirectory.exists()) {
                if (!outputDirectory.mkdirs()) {
                    return new CommandStatus.ERROR<>();
                }
            } else if (!outputDirectory.isDirectory()) {
                return new CommandStatus.ERROR<>();
            }
            File output = new File(getParams().destinationDir, getParams().fileName);
            int num = 1;
            // Example: if the plain name is taken, the loop tries names numbered 1, 2 and so on,
            // built by AttachmentHelper.getNumberFileName, until one is free.
            while (output.exists()) {
                output = new File(getParams().destinationDir,
                        AttachmentHelper.getNumberFileName(getParams().fileName, num++));
            }
            // createNewFile returns false if the name was taken after the check, so an existing
            // file is not overwritten; the chosen file is still returned in the ERROR.
            if (!output.createNewFile()) {
                return new CommandStatus.ERROR<>(output);
            }
            if (!AttachmentHelper.copyFile(getParams().sourceFile, output)) {
                return new CommandStatus.ERROR<>(output);
            }
            // The download id from addToDownloads is discarded, and onErrorReturn supplies -1 as
            // the request's error value; the method returns OK whatever the request yields.
            new BaseRequest<Long, File>(output) {
                @Override
                protected Long load(File source) {
                    return addToDownloads(source);
                }
            }.onErrorReturn(-1L).get();
            return new CommandStatus.OK<File>(output);
        }
        return new CommandStatus.ERROR<>();
    }

    public Context getContext() {
        return context;
    }

    private long addToDownloads(File output) {
        final DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        final String mimeType = FileNameUtils.getMimeType(output, false, MimeTypeMap.getSingleton());
        // The file name serves as both title and description. The two true flags make the file
        // media-scannable and show a notification. The length is read from the copied file on
        // disk.
        return downloadManager.addCompletedDownload(output.getName(), output.getName(), true, mimeType,
                output.getAbsolutePath(), output.length(), true);
    }

    public static class SaveAttachParams {
        private final String fileName;
        private final String destinationDir;
        private final File sourceFile;

        public SaveAttachParams(String fileName, String destinationDir, File sourceFile) {
            this.fileName = fileName;
            this.destinationDir = destinationDir;
            this.sourceFile = sourceFile;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SaveAttachParams)) return false;

            SaveAttachParams that = (SaveAttachParams) o;

            // Two params are equal when all three fields are equal, with two nulls counting as
            // equal; hashCode combines the same fields, so the two stay consistent.
            return !(sourceFile != null ? !sourceFile.equals(that.sourceFile) : that.sourceFile != null) &&
                    !(destinationDir != null ? !destinationDir.equals(that.destinationDir) : that.destinationDir != null) &&
                    !(fileName != null ? !fileName.equals(that.fileName) : that.fileName != null);

        }

        @Override
        public int hashCode() {
            int result = fileName != null ? fileName.hashCode() : 0;
            result = 31 * result + (destinationDir != null ? destinationDir.hashCode() : 0);
            result = 31 * result + (sourceFile != null ? sourceFile.hashCode() : 0);
            return result;
        }
    }
}
