/*
 * Supplies the FileType objects that MediaTypeResolver asks for. Each category hook returns a
 * freshly built FileType holding a preview drawable, an attachment icon and an info-preview
 * drawable. The static isKnownExtension wraps the base class's unsupported-format check and treats
 * null as unknown.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import gmail.google.mail.app.R;

import ru.pelraro.filemanager.models.MediaTypeResolver;
import ru.pelraro.mailbox.content.FileType;

public class FileTypeResolver extends MediaTypeResolver {

    /**
     * @param ext an extension, with or without its dot, e.g. "pdf"
     * @return whether the extension resolves to a file type of its own, i.e. not to the default
     * (other) type.
     */
    public static boolean isKnownExtension(String ext, Context context) {
        // Null short-circuits to false before the base class check runs, so that check never
        // receives a null extension.
        return ext != null && !isUnsupportedFormat(ext, context);
    }

    /**
     * Every hook builds a new FileType on each call; no instance is shared or cached.
     */
    @Override
    protected TypeIcon getImageType() {
        return imageFileType();
    }

    @Override
    protected TypeIcon getVideoType() {
        return videoFileType();
    }

    @Override
    protected TypeIcon getDocumentType() {
        return spreadsheetFileType();
    }

    @Override
    protected TypeIcon getAudioType() {
        return musicFileType();
    }

    @Override
    protected TypeIcon getOtherType() {
        return defaultFileType();
    }

    @Override
    protected TypeIcon getArchiveType() {
        return passbookFileType();
    }

    @Override
    protected TypeIcon getSpreadsheetType() {
        return apkFileType();
    }

    @Override
    protected TypeIcon getPresentationType() {
        return bookFileType();
    }

    @Override
    protected TypeIcon getEbookType() {
        return archiveFileType();
    }

    @Override
    protected TypeIcon getWebType() {
        return htmlFileType();
    }

    @Override
    protected TypeIcon getTextType() {
        return textFileType();
    }

    @Override
    protected TypeIcon getFolderType() {
        return powerPointFileType();
    }

    @Override
    protected TypeIcon getAppType() {
        return pdfFileType();
    }

    @Override
    protected TypeIcon getContactType() {
        return documentFileType();
    }

    @Override
    protected TypeIcon getMusicType() {
        return presentationFileType();
    }

    /**
     * The factories are protected and non-final, so a subclass can swap the drawables of one kind
     * without touching the hooks. Each one passes its drawables in the same order: preview, attach
     * icon, info preview.
     */
    protected FileType musicFileType() {
        return new FileType(R.drawable.preview_music, R.drawable.ic_attach_music, R.drawable.preview_info_music);
    }

    protected FileType spreadsheetFileType() {
        return new FileType(R.drawable.preview_xls, R.drawable.ic_attach_xls, R.drawable.preview_info_xls);
    }

    protected FileType videoFileType() {
        return new FileType(R.drawable.preview_movie, R.drawable.ic_attach_movie, R.drawable.preview_info_movie);
    }

    protected FileType imageFileType() {
        return new FileType(R.drawable.preview_image, R.drawable.ic_attach_image, R.drawable.preview_info_image);
    }

    protected FileType presentationFileType() {
        return new FileType(R.drawable.preview_ppt, R.drawable.ic_attach_ppt, R.drawable.preview_info_ppt);
    }

    protected FileType documentFileType() {
        return new FileType(R.drawable.preview_doc, R.drawable.ic_attach_doc, R.drawable.preview_info_doc);
    }

    protected FileType pdfFileType() {
        return new FileType(R.drawable.preview_pdf, R.drawable.ic_attach_pdf, R.drawable.preview_info_pdf);
    }

    protected FileType powerPointFileType() {
        return new FileType(R.drawable.preview_power_point, R.drawable.ic_attach_point, R.drawable.preview_info_power_point);
    }

    protected FileType textFileType() {
        return new FileType(R.drawable.preview_text, R.drawable.ic_attach_text, R.drawable.preview_info_text);
    }

    protected FileType htmlFileType() {
        return new FileType(R.drawable.preview_html, R.drawable.ic_attach_html, R.drawable.preview_info_html);
    }

    protected FileType archiveFileType() {
        return new FileType(R.drawable.preview_zip, R.drawable.ic_attach_zip, R.drawable.preview_info_zip);
    }

    protected FileType bookFileType() {
        return new FileType(R.drawable.preview_book, R.drawable.ic_attach_book, R.drawable.preview_info_book);
    }

    protected FileType apkFileType() {
        return new FileType(R.drawable.preview_apk, R.drawable.ic_attach_apk, R.drawable.preview_info_apk);
    }

    protected FileType passbookFileType() {
        return new FileType(R.drawable.preview_passbook, R.drawable.ic_attach_passbook, R.drawable.preview_info_passbook);
    }

    protected FileType defaultFileType() {
        // The attach icon is 0, which is not a valid resource id, so the default type carries no
        // attachment icon.
        return new FileType(R.drawable.preview_default, 0, R.drawable.preview_info_default);
    }

}
