package ru.pelraro.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * File names, their MIME types, content URIs for handing files to other apps, and walks over a
 * folder's files. Files are shared through the application's FileProvider, whose authority is
 * the package name followed by ".fileprovider".
 */
public final class FileNameUtils {

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private FileNameUtils() {
    }

    /**
     * @return the text after the last dot of the name, or "" when it has none.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        return dot < 0 || dot < slash ? "" : name.substring(dot + 1);
    }

    /**
     * @return the MIME type known for the name's extension, or null.
     */
    public static String getMimeType(String name) {
        String extension = getExtension(name).toLowerCase(Locale.US);
        return extension.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * @param nullIfUnknown whether an unknown type gives null rather than
     *                      "application/octet-stream"
     * @param map the map to look the extension up in; the system's when null
     */
    public static String getMimeType(File file, boolean nullIfUnknown, MimeTypeMap map) {
        MimeTypeMap types = map == null ? MimeTypeMap.getSingleton() : map;
        String extension = getExtension(file.getName()).toLowerCase(Locale.US);
        String type = extension.isEmpty() ? null : types.getMimeTypeFromExtension(extension);
        if (type == null && !nullIfUnknown) {
            type = DEFAULT_MIME_TYPE;
        }
        return type;
    }

    /**
     * @return the name with the characters that a file name may not hold replaced by "_".
     */
    public static String sanitizeFileName(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    /**
     * @return a content URI through which other apps may read the file.
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static Uri getUri(Context context, File file) {
        return getUriForFile(context, file);
    }

    public static Uri getShareUri(Context context, File file) {
        return getUriForFile(context, file);
    }

    /**
     * Hands every file under the folder, in all its subfolders, to the accumulator.
     */
    public static void traverse(String folder, Accumulator<?> accumulator) {
        traverse(new File(folder), accumulator);
    }

    private static void traverse(File file, Accumulator<?> accumulator) {
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                traverse(child, accumulator);
            } else {
                accumulator.accept(child);
            }
        }
    }

    /**
     * Collects a result over the files of a {@link #traverse} walk.
     */
    public interface Accumulator<T> {
        void accept(File file);

        T getResult();
    }

    /**
     * Sums the sizes of the files in bytes.
     */
    public static class SizeAccumulator implements Accumulator<Long> {
        private long mSize;

        @Override
        public void accept(File file) {
            mSize += file.length();
        }

        @Override
        public Long getResult() {
            return mSize;
        }
    }

    /**
     * Counts the files.
     */
    public static class CountAccumulator implements Accumulator<Long> {
        private long mCount;

        @Override
        public void accept(File file) {
            mCount++;
        }

        @Override
        public Long getResult() {
            return mCount;
        }
    }
}
