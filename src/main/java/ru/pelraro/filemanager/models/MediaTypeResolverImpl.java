/*
 * Supplies the file browser's icons for every category MediaTypeResolver can resolve. It extends
 * the raw MediaTypeResolver, so each get*Type returns a TypeIcon. Each get*Type delegates to a
 * protected create*Type method that wraps a fixed drawable in a new IconResource. A subclass can
 * swap a single icon by overriding one create method, without touching the resolution order.
 */
package ru.pelraro.filemanager.models;

import ru.filemanager.R;

public class MediaTypeResolverImpl extends MediaTypeResolver {

    /**
     * @param ext an extension, with or without its dot, e.g. "mp3"
     * @return whether files with it are sound.
     */
    public static boolean isAudio(String ext) {
        // Adds the leading dot the MIME lookup needs, so "mp3" and ".mp3" give the same answer.
        return isAudioMime(ext.startsWith(".") ? ext : "." + ext);
    }

    
    @Override
    protected MediaTypeResolver.TypeIcon getImageType() {
        return createImageType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getVideoType() {
        return createVideoType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getDocumentType() {
        return createDocumentType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getAudioType() {
        return createAudioType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getOtherType() {
        return createOtherType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getArchiveType() {
        return createArchiveType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getSpreadsheetType() {
        return createSpreadsheetType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getPresentationType() {
        return createPresentationType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getEbookType() {
        return createEbookType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getWebType() {
        return createWebType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getTextType() {
        return createTextType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getFolderType() {
        return createFolderType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getAppType() {
        return createAppType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getContactType() {
        return createContactType();
    }
    
    @Override
    protected MediaTypeResolver.TypeIcon getMusicType() {
        return createMusicType();
    }
    
    protected IconResource createAudioType() {
        // Builds a new IconResource on every call with nothing cached, so two calls yield distinct
        // objects with the same resource id.
        return new IconResource(R.drawable.ic_file_audio);
    }
    
    protected IconResource createDocumentType() {
        return new IconResource(R.drawable.ic_file_document);
    }
    
    protected IconResource createVideoType() {
        return new IconResource(R.drawable.ic_file_video);
    }
    
    protected IconResource createImageType() {
        return new IconResource(R.drawable.ic_file_image);
    }
    
    protected IconResource createMusicType() {
        return new IconResource(R.drawable.ic_file_music);
    }
    
    protected IconResource createContactType() {
        return new IconResource(R.drawable.ic_file_contact);
    }
    
    protected IconResource createAppType() {
        return new IconResource(R.drawable.ic_file_app);
    }
    
    protected IconResource createFolderType() {
        return new IconResource(R.drawable.ic_file_folder);
    }
    
    protected IconResource createTextType() {
        return new IconResource(R.drawable.ic_file_text);
    }
    
    protected IconResource createWebType() {
        return new IconResource(R.drawable.ic_file_web);
    }
    
    protected IconResource createEbookType() {
        return new IconResource(R.drawable.ic_file_ebook);
    }
    
    protected IconResource createPresentationType() {
        return new IconResource(R.drawable.ic_file_presentation);
    }
    
    protected IconResource createSpreadsheetType() {
        return new IconResource(R.drawable.ic_file_spreadsheet);
    }
    
    protected IconResource createArchiveType() {
        return new IconResource(R.drawable.ic_file_archive);
    }
    
    protected IconResource createOtherType() {
        // The fallback icon, returned when none of resolveType's fourteen tests matches.
        return new IconResource(R.drawable.ic_file_other);
    }
}
