/*
 * Creates a new, uniquely named PDF file in the default attachment directory and opens it for
 * writing. openDescriptor builds the name from the app name and the subject, with unsafe file-name
 * characters removed, and falls back to "Letter" when that leaves nothing. It then creates the
 * file and returns a write-only descriptor. getOutputDirectory gives the folder used and stays
 * null until openDescriptor has run.
 */
package ru.pelraro.util.print;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import gmail.google.mail.app.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "OutFileFactory", logLevel = Level.D)
public class OutFileFactory {
    private final String subject;

    private final Context context;
    private String outputDirectory;

    public OutFileFactory(String subject, Context context) {
        this.subject = subject;
        this.context = context;
    }

    public ParcelFileDescriptor openDescriptor() {
        String sanitizeSubject = sanitizeFileName(subject);
        String fileName = TextUtils.isEmpty(sanitizeSubject)
                ? uniqueFileName(defaultFileName()) : uniqueFileName(buildFileName(sanitizeSubject));
        File file = createFile(fileName);
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY);
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, it is deleted and replaced with a fresh default-named
            // file. If deletion fails, the same file is tried again. A second failure leaves the
            // descriptor null.
            if (file.delete()) {
                file = createDefaultFile();
            }
            try {
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY);
            } catch (FileNotFoundException e1) {
            }
        }
        outputDirectory = file.getParentFile().getAbsolutePath();
        return descriptor;
    }

    private String defaultFileName() {
        return buildFileName("Letter");
    }

    private String buildFileName(String aDefaultFileName) {
        return new StringBuilder(context.getString(R.string.app_name))
                .append(" - ")
                .append(sanitizeFileName(aDefaultFileName))
                .append(".pdf")
                .toString();
    }

    private String sanitizeFileName(String aSubject) {
        // Removes runs of / ? : | * < > characters; null or empty input comes back unchanged.
        return !TextUtils.isEmpty(aSubject) ? aSubject.replaceAll("[\\/?:|*<>]+", "") : aSubject;
    }

    private File createDefaultFile() {
        return createFile(uniqueFileName(defaultFileName()));
    }

    private String uniqueFileName(String aDefaultFileName) {
        File attachDirectory = new File(AttachmentHelper.getDefaultAttachDirectory());
        int index = 1;
        String fullName = new StringBuilder(attachDirectory.getAbsolutePath())
                .append(File.separator)
                .append(aDefaultFileName)
                .toString();
        File attachFile = new File(fullName);
        File uniqueFileName = attachFile;
        // Tries numbered variants from index 1 upward until one is absent, and returns just the
        // file name, not the path.
        while (uniqueFileName.exists()) {
            String name = AttachmentHelper.getNumberFileName(aDefaultFileName, index);
            uniqueFileName = new File(attachDirectory, name);
            ++index;
        }
        return uniqueFileName.getName();
    }


    public String getOutputDirectory() {
        return this.outputDirectory;
    }

    private File createFile(String aDefaultFileName) {
        File file = new File(AttachmentHelper.getDefaultAttachDirectory(), aDefaultFileName);
        // Creating the empty file at once makes later uniqueness checks treat the name as taken; a
        // failed creation is ignored and the File is still returned.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        return file;
    }

}
