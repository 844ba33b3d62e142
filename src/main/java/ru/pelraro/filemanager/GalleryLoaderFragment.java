/*
 * Runs two MediaStore queries for a gallery screen, images under loader id 100 and videos under id
 * 200, and hands each finished cursor to subclass hooks. Loaders are restarted in
 * onActivityCreated. onLoadFinished and onLoaderReset route by loader id and throw for any other
 * id. Subclasses supply the query strings and may keep cursors through setImagesCursor and
 * setVideosCursor, which wrap them in MediaCursor objects that releaseImages and releaseVideos
 * later close.
 */
package ru.pelraro.filemanager;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import ru.pelraro.filemanager.models.MediaCursor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GalleryLoaderFragment")
public abstract class GalleryLoaderFragment extends GalleryBaseFragment
        implements LoaderManager.LoaderCallbacks {

    private final Log log4 = Log.getLog(GalleryLoaderFragment.class);
    private MediaCursor imageModel;
    private MediaCursor videoModel;

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        dispatchLoadFinished(loader, (Cursor) o);
    }

    /**
     * restartLoader drops any earlier loader with the same id and runs the query again, so each
     * call reloads both lists. Debug logging is switched on for every LoaderManager.
     */
    protected void startLoaders() {
        getActivity().getSupportLoaderManager();
        LoaderManager.enableDebugLogging(true);
        getActivity().getSupportLoaderManager().restartLoader(100, null, this);
        getActivity().getSupportLoaderManager().restartLoader(200, null, this);

    }

    /**
     * Empty by default; a subclass can override it to drop its references when the images loader
     * is reset.
     */
    protected void onImagesReset() {
    }

    protected void onVideosReset() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoaders();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both loaders read the same seven columns. The video query uses the Images column
        // constants, which name the same shared media columns.
        CursorLoader loader = null;
        switch (id) {
            case 100:
                loader = new CursorLoader(
                        getActivity(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Images.ImageColumns.BUCKET_ID,
                                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.ImageColumns.DATE_TAKEN,
                                MediaStore.Images.ImageColumns._ID,
                                MediaStore.Images.ImageColumns.DATA,
                                MediaStore.Images.ImageColumns.MIME_TYPE,
                                MediaStore.Images.ImageColumns.DATE_MODIFIED
                        },
                        getDisplayWidth(), null,
                        getVideosSelection());
                break;
            case 200:
                loader = new CursorLoader(
                        getActivity(),
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Images.ImageColumns.BUCKET_ID,
                                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.ImageColumns.DATE_TAKEN,
                                MediaStore.Images.ImageColumns._ID,
                                MediaStore.Images.ImageColumns.DATA,
                                MediaStore.Images.ImageColumns.MIME_TYPE,
                                MediaStore.Images.ImageColumns.DATE_MODIFIED
                        },
                        getDisplayWidth(), null,
                        getVideosSelection());
                break;
        }
        // Null for any id other than 100 or 200.
        return loader;
    }

    public void dispatchLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        log4.d("onLoadFinished: " + loader.getId());
        switch (loader.getId()) {
            case 100:
                onImagesLoaded(cursor);
                break;
            case 200:
                onVideosLoaded(cursor);
                break;
            default:
                throw new IllegalArgumentException("unknown loader id = " + loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        log4.d("onLoadReset: " + loader.getId());
        switch (loader.getId()) {
            case 100:
                onImagesReset();
                break;
            case 200:
                onVideosReset();
                break;
            default:
                throw new IllegalArgumentException("unknown loader id = " + loader.getId());
        }
    }

    /**
     * The first cursor creates the model, and later ones are swapped into it, so callers already
     * holding getImageModel keep a live reference.
     */
    public void setImagesCursor(Cursor cursor) {
        if (imageModel != null) {
            imageModel.setCursor(cursor);
        } else {
            imageModel = new MediaCursor(getActivity(), cursor);
        }
    }

    public void setVideosCursor(Cursor cursor) {
        if (videoModel != null) {
            videoModel.setCursor(cursor);
        } else {
            videoModel = new MediaCursor(getActivity(), cursor);
        }
    }

    public MediaCursor getImageModel() {
        return imageModel;
    }

    /**
     * True only for a model that exists and whose cursor is not closed.
     */
    protected boolean hasData(MediaCursor model) {
        return model != null && !model.isClosed();
    }

    public MediaCursor getVideoModel() {
        return videoModel;
    }

    /**
     * Stops both queries; the ids must match those used in startLoaders.
     */
    protected void destroyLoaders() {
        getActivity().getSupportLoaderManager().destroyLoader(100);
        getActivity().getSupportLoaderManager().destroyLoader(200);
    }

    protected void releaseImages() {
        if (imageModel != null) {
            imageModel.closeCursor();
        }
    }

    protected void releaseVideos() {
        if (videoModel != null) {
            videoModel.closeCursor();
        }
    }

    /**
     * Divides cache.size() by the heap size in megabytes, scales the result by 0.7 and rounds,
     * e.g. 200 and 100 give 1.4, rounded to 1. A heap size of 0 gives infinity, which rounds to
     * Long.MAX_VALUE for a positive size.
     */
    protected static long computeRatio(BitmapCache cache, int deviceHeapSizeInMb) {
        return Math.round((double) cache.size() / deviceHeapSizeInMb * 0.7);
    }

    /**
     * Receives the images cursor from dispatchLoadFinished for loader id 100.
     */
    protected abstract void onImagesLoaded(Cursor cursor);

    protected abstract void onVideosLoaded(Cursor cursor);

    /**
     * Passed to both loaders, together with getVideosSelection, as query arguments.
     */
    protected abstract String getDisplayWidth();

    protected abstract String getVideosSelection();


}
