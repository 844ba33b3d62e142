/*
 * Maps a file extension to one of fifteen type icons supplied by subclasses. resolveType tries
 * fourteen tests in a fixed order and returns the first match. Most tests compare the argument
 * case-insensitively against a string array resource; the video, audio, image and text tests ask
 * Android's MimeTypeMap for a MIME type instead. isOtherType runs the same fourteen tests and is
 * true exactly when resolveType would fall through to getOtherType.
 */
package ru.pelraro.filemanager.models;

import android.content.Context;
import android.webkit.MimeTypeMap;

import ru.filemanager.R;

public abstract class MediaTypeResolver<T extends MediaTypeResolver.TypeIcon> {
    
    /**
     * Order decides overlaps. For example, an extension listed both as music and as an audio MIME
     * type resolves as music, because isMusicExt runs first. The argument needs its leading dot
     * for the MIME tests to match.
     */
    public T resolveType(String fileName, Context context) {
        return isFolderExt(fileName, context)
                                    ? getFolderType()
                                    : isArchiveExt(fileName, context)
                                    ? getArchiveType()
                                    : isPresentationExt(fileName, context)
                                    ? getPresentationType()
                                    : isContactExt(fileName, context)
                                    ? getContactType()
                                    : isDocumentExt(fileName, context)
                                    ? getDocumentType()
                                    : isMusicExt(fileName, context)
                                    ? getMusicType()
                                    : isAppExt(fileName, context)
                                    ? getAppType()
                                    : isSpreadsheetExt(fileName, context)
                                    ? getSpreadsheetType()
                                    : isEbookExt(fileName, context)
                                    ? getEbookType()
                                    : isVideoMime(fileName)
                                    ? getVideoType()
                                    : isAudioMime(fileName)
                                    ? getAudioType()
                                    : isImageMime(fileName)
                                    ? getImageType()
                                    : isWebExt(fileName, context)
                                    ? getWebType()
                                    : isTextMime(fileName)
                                    ? getTextType()
                                    : getOtherType();
    }
    
    public static String getMimeType(String ext) {
        // Only the text after a leading dot is looked up, so ".mp4" queries "mp4". An argument
        // without the dot is not looked up under its own text.
        String name = ext.startsWith(".") ? ext.substring(1) : "";
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name);
        return type;
    }
    
    public static boolean isContactExt(String ext, Context context) {
        // Each test of this kind loads its string array from resources on every call, so
        // resolveType may load several arrays for one file.
        return containsIgnoreCase(ext, context.getResources().getStringArray(R.array.contact_extensions));
    }
    
    public static boolean isDocumentExt(String ext, Context context) {
        return containsIgnoreCase(ext, context.getResources().getStringArray(R.array.document_extensions));
    }
    
    public static boolean isMusicExt(String ext, Context context) {
        return containsIgnoreCase(ext, context.getResources().getStringArray(R.array.music_extensions));
    }
    
    public static boolean isFolderExt(String ext, Context context) {
        return containsIgnoreCase(ext, context.getResources().getStringArray(R.array.folder_extensions));
    }
    
    public static boolean isPresentationExt(String ext, Context context) {
        return containsIgnoreCase(ext, context.getResources().getStringArray(R.array.presentation_extensions));
    }
    
    public static boolean isArchiveExt(String ext, Context context) {
        return containsIgnoreCase(ext, context.getResources().getStringArray(R.array.archive_extensions));
    }
    
    public static boolean isAppExt(String ext, Context context) {
        return containsIgnoreCase(ext, context.getResources().getStringArray(R.array.app_extensions));
    }
    
    public static boolean isEbookExt(String ext, Context context) {
        return containsIgnoreCase(ext, context.getResources().getStringArray(R.array.ebook_extensions));
    }
    
    public static boolean isSpreadsheetExt(String ext, Context context) {
        return containsIgnoreCase(ext, context.getResources().getStringArray(R.array.spreadsheet_extensions));
    }
    
    public static boolean isVideoMime(String ext) {
        String mime = getMimeType(ext);
        // Matches by MIME prefix, so any "video/..." type counts.
        return mime != null && mime.startsWith("video");
    }
    
    public static boolean isAudioMime(String ext) {
        String mime = getMimeType(ext);
        return mime != null && mime.startsWith("audio");
    }
    
    public static boolean isImageMime(String ext) {
        String mime = getMimeType(ext);
        return mime != null && mime.startsWith("image");
    }
    
    public static boolean isTextMime(String ext) {
        String mime = getMimeType(ext);
        return mime != null && mime.startsWith("text");
    }
    
    public static boolean isWebExt(String ext, Context context) {
        return containsIgnoreCase(ext, context.getResources().getStringArray(R.array.web_extensions));
    }
    
    /**
     * Compares whole strings, so the argument must match a resource entry exactly apart from
     * letter case. An empty array gives false.
     */
    public static boolean containsIgnoreCase(String ext, String[] stringArray) {
        boolean res = false;
        for (String string : stringArray) {
            if (string.equalsIgnoreCase(ext)) {
                res = true;
                break;
            }
        }
        return res;
    }
    
    /**
     * Subclasses supply one icon per category, and resolveType calls exactly one of these methods
     * per file.
     */
    protected abstract T getImageType();
    
    protected abstract T getVideoType();
    
    protected abstract T getDocumentType();
    
    protected abstract T getAudioType();
    
    protected abstract T getOtherType();

    protected abstract T getArchiveType();

    protected abstract T getSpreadsheetType();

    protected abstract T getPresentationType();

    protected abstract T getEbookType();

    protected abstract T getWebType();

    protected abstract T getTextType();

    protected abstract T getFolderType();

    protected abstract T getAppType();

    protected abstract T getContactType();

    protected abstract T getMusicType();

    public static boolean isOtherType(String ext, Context c) {
        // Each test here mirrors one branch of resolveType, so a new category must be added to
        // both to keep them in step.
        return !isFolderExt(ext, c) && !isArchiveExt(ext, c) && !isPresentationExt(ext, c) && !isContactExt(ext, c) && !isDocumentExt(ext, c)
               && !isMusicExt(ext, c)
               && !isAppExt(ext, c)
               && !isSpreadsheetExt(ext, c)
               && !isEbookExt(ext, c)
               && !isVideoMime(ext)
               && !isAudioMime(ext)
               && !isImageMime(ext)
               && !isWebExt(ext, c)
               && !isTextMime(ext);
    }
    
    /**
     * @param ext an extension, with or without its dot, e.g. "jpg"
     * @return whether files with it are images.
     */
    public static boolean isImageExtension(String ext) {
        // Adds the dot the MIME lookup needs: "jpg" becomes ".jpg", which is then looked up as
        // "jpg".
        return isImageMime(ext.startsWith(".") ? ext : "." + ext);
    }

    /**
     * @param ext an extension without its dot, e.g. "xyz"
     * @return whether the application knows no kind of file with it, so it cannot show one.
     */
    public static boolean isUnsupportedFormat(String ext, Context context) {
        // Adds the dot before testing, so "xyz" and ".xyz" give the same answer.
        return isOtherType(ext.startsWith(".") ? ext : "." + ext, context);
    }

    public interface TypeIcon {
        /**
         * @return the drawable of the type's icon, 0 for none.
         */
        int getRes();

        /**
         * @return the drawable behind the type's info text, 0 for none.
         */
        int getTextInfoBackground();
    }
}
