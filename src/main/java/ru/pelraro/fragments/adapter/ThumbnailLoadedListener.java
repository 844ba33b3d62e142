/*
 * Receives finished thumbnail loads for an attachment view and shows them. A loaded bitmap
 * cross-fades in over the current drawable, the icon and link icon are cleared and the frame is
 * shown. The attachment's inner view is then resized to a fixed height, with its width derived
 * from the image and kept between the minimum and maximum widths read from resources at
 * construction. The holder is held weakly, so a result that arrives after the holder is gone is
 * ignored.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import gmail.google.mail.app.R;

import java.lang.ref.WeakReference;

import ru.pelraro.filemanager.media.SizedBitmapDrawable;
import ru.pelraro.fragments.view.AutoRotateImageView;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageTarget;
import ru.pelraro.util.bitmapfun.upgrade.BitmapWorker;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ThumbnailLoadedListener")
public class ThumbnailLoadedListener extends AvatarImageTarget {
    /**
     * A weak reference so that a pending load does not keep the view holder alive.
     */
    private final WeakReference<AttachmentViewBinder.AttachmentViewHolder> viewRef;
    private final int height;
    private final int minWidth, maxWidth;

    public ThumbnailLoadedListener(Context context, AttachmentViewBinder.AttachmentViewHolder attachmentViewHolder) {
        super(attachmentViewHolder.thumbnail);
        minWidth = context.getResources().getDimensionPixelOffset(R.dimen.attachment_min_width);
        maxWidth = context.getResources().getDimensionPixelOffset(R.dimen.attachment_max_width);
        height = context.getResources().getDimensionPixelOffset(R.dimen.attachment_height);
        viewRef = new WeakReference<AttachmentViewBinder.AttachmentViewHolder>(attachmentViewHolder);
    }

    @Override
    public void onFileLoaded(BitmapWorker.AsyncDrawable drawable) {
        // This overload puts the drawable straight into the target image view, if that view is
        // still there.
        ImageView imageView = getImageView();
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    @Override
    public void onFileLoaded(SizedBitmapDrawable sizedBitmapDrawable) {
        AttachmentViewBinder.AttachmentViewHolder holder = viewRef.get();
        if (holder != null) {
            // The thumbnail view is told whether the bitmap is valid before it gets the drawable.
            holder.thumbnail.setBitmapValid(sizedBitmapDrawable.hasValidBitmap());
            if (holder.thumbnail.getDrawable() != null) {
                // The old drawable stays as the first layer so the new bitmap fades in over 200 ms
                // instead of replacing it at once.
                TransitionDrawable fadeInTransition = new TransitionDrawable(new Drawable[]{
                        holder.thumbnail.getDrawable(), sizedBitmapDrawable});
                fadeInTransition.setCrossFadeEnabled(true);
                holder.thumbnail.setImageDrawable(fadeInTransition);
                fadeInTransition.startTransition(200);
            } else {
                holder.thumbnail.setImageDrawable(sizedBitmapDrawable);
            }
            holder.thumbnail.setBackgroundResource(R.drawable.preview_animation);
            holder.icon.setImageDrawable(null);
            holder.frame.setVisibility(View.VISIBLE);
            holder.attachLinkIcon.setVisibility(View.GONE);
            // The new layout params are RelativeLayout params, so the inner view's parent must be
            // a RelativeLayout.
            applyLayoutParams(holder.thumbnail, sizedBitmapDrawable, holder.attachInternal);
        }
    }

    private void applyLayoutParams(AutoRotateImageView thumbnail, BitmapDrawable thumbnailDrawable, View attachInternal) {
        float width;
        // Orientation 0 measures the bitmap itself; any other orientation takes the width and
        // height from the image matrix.
        if (thumbnail.getOrientation() == 0) {
            width = computeWidth(thumbnailDrawable.getBitmap());
        } else {
            width = computeWidthFromMatrix(thumbnail.getImageMatrix());
        }
        attachInternal.setLayoutParams(new RelativeLayout.LayoutParams((int) width, height));
    }

    private int computeWidth(Bitmap bitmap) {
        return clampWidth(bitmap.getWidth(), bitmap.getHeight());
    }

    private int computeWidthFromMatrix(Matrix matrix) {
        float[] f = new float[9];
        matrix.getValues(f);
        // The matrix's X and Y translation values are passed as the width and height.
        return clampWidth(f[Matrix.MTRANS_X], f[Matrix.MTRANS_Y]);
    }

    private int clampWidth(float width, float height) {
        // Taller images are scaled down to the fixed height. For example, with a height of 100, a
        // 400x200 bitmap gives 100 / 200 * 400 = 200, which is then held between the minimum and
        // maximum widths. Images no taller than that height keep their width.
        float actualWidth = height > this.height ? Math.round((float) this.height/ height * width) : width;
        return Math.round(Math.min(maxWidth, Math.max(minWidth, actualWidth)));
    }
}
