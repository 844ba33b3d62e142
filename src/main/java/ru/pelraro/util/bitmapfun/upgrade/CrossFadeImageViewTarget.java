/*
 * An AvatarImageTarget that fades from the loading bitmap to the loaded one over 200 ms. When the
 * view already shows the same bitmap, whether as a RoundDrawable or as the end of a running
 * cross-fade, the result is set directly so the fade is not replayed. A result without a bitmap
 * falls back to the loading image resource, when one is set.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import ru.pelraro.filemanager.media.SizedBitmapDrawable;
import ru.pelraro.fragments.view.CrossFadeDrawable;
import ru.pelraro.fragments.view.RoundDrawable;

public class CrossFadeImageViewTarget extends AvatarImageTarget{

    public CrossFadeImageViewTarget(ImageView imageView){
        super(imageView);
    }

    @Override
    public void setResult(SizedBitmapDrawable result) {
        ImageView view = viewRef.get();
        if (view != null){
            // -1 means no loading resource was set; in that case a null bitmap goes on to the
            // comparisons below.
            if (result.getBitmap() == null && getLoadingImageResource() != -1) {
                view.setImageResource(getLoadingImageResource());
            } else if (view.getDrawable() instanceof RoundDrawable
                    && ((RoundDrawable) view.getDrawable()).getBitmap().equals(result.getBitmap())) {
                view.setImageDrawable(result);
            } else {
                // Replaces a cross-fade directly only when it already ends on this bitmap, so
                // reloading the same image does not fade again.
                if (view.getDrawable() instanceof CrossFadeDrawable) {
                    if (((CrossFadeDrawable) view.getDrawable()).getEndDrawable().getBitmap().equals(result.getBitmap())) {
                        view.setImageDrawable(result);
                    } else {
                        showCrossFade(view, result);
                    }
                } else {
                    showCrossFade(view, result);
                }
            }
        }

    }

    private void showCrossFade(ImageView view, BitmapDrawable result) {
        // Both ends are wrapped in RoundDrawable, starting from the loading bitmap; the transition
        // starts only after the drawable is attached to the view.
        CrossFadeDrawable crossFadeDrawable = new CrossFadeDrawable(new RoundDrawable(getLoadingBitmap(), 0f, 0),
                new RoundDrawable(result.getBitmap(), 0f, 0));
        crossFadeDrawable.setCrossFadeEnabled(true);
        view.setImageDrawable(crossFadeDrawable);
        crossFadeDrawable.startTransition(200);
    }
}
