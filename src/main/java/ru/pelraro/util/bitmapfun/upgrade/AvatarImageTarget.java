package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import ru.pelraro.filemanager.media.SizedBitmapDrawable;

/**
 * Where a loaded image goes: an image view, held weakly so that a pending load does not keep a
 * closed screen alive. While loading, the view shows the loading drawable; then the loaded image,
 * or the placeholder resource when the image could not be loaded.
 */
public class AvatarImageTarget {
    protected final WeakReference<ImageView> viewRef;
    private Bitmap mLoadingBitmap;
    private int mLoadingImageResource = -1;

    public AvatarImageTarget(ImageView imageView) {
        viewRef = new WeakReference<>(imageView);
    }

    public ImageView getImageView() {
        return viewRef.get();
    }

    public void setLoadingBitmap(Bitmap loadingBitmap) {
        mLoadingBitmap = loadingBitmap;
    }

    public Bitmap getLoadingBitmap() {
        return mLoadingBitmap;
    }

    /**
     * @param resource the drawable shown when the image cannot be loaded; -1 for none
     */
    public void setLoadingImageResource(int resource) {
        mLoadingImageResource = resource;
    }

    public int getLoadingImageResource() {
        return mLoadingImageResource;
    }

    public void setPlaceholder(int resource) {
        setLoadingImageResource(resource);
    }

    /**
     * A load has started: the view shows the drawable that stands for it.
     */
    public void onFileLoaded(BitmapWorker.AsyncDrawable drawable) {
        ImageView view = viewRef.get();
        if (view != null) {
            view.setImageDrawable(drawable);
        }
    }

    /**
     * The image was loaded.
     */
    public void onFileLoaded(SizedBitmapDrawable drawable) {
        setResult(drawable);
    }

    /**
     * Shows the result; one without a bitmap shows the placeholder, when there is one.
     */
    public void setResult(SizedBitmapDrawable result) {
        ImageView view = viewRef.get();
        if (view == null) {
            return;
        }
        if (result.getBitmap() == null) {
            if (mLoadingImageResource != -1) {
                view.setImageResource(mLoadingImageResource);
            }
        } else {
            view.setImageDrawable(result);
        }
    }
}
