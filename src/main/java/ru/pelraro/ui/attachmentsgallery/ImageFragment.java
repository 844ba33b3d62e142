/*
 * Shows one image attachment as a gallery page on a black background. The list thumbnail grows
 * into a centred, aspect-fitted rectangle while the animating layout's clip bounds narrow. The
 * downloaded file is then decoded off the main thread and handed to the image view. setupContent
 * chooses between the error view and the image or progress views. onFileReady either reuses a
 * bitmap that is already set or starts ImageDecodeTask, whose onPostExecute swaps the progress
 * view for the image or for the error and placeholder state. animationDrawable is assigned in
 * collectDrawables, and applyBounds and the enter and exit animators all dereference it, so
 * collectDrawables must run first.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import gmail.google.mail.app.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.filemanager.media.BitmapUtils;
import ru.pelraro.fragments.view.AttachImageView;
import ru.pelraro.fragments.view.ClipRelativeLayout;
import ru.pelraro.fragments.view.FitBitmapDrawable;
import ru.pelraro.fragments.view.ImageTransformerView;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.immerse.ImmerseEffect;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ImageFragment")
public class ImageFragment extends BaseAttachPageFragment {

    private AttachImageView imageView;
    private View progressView;
    private View contentLayout;

    /**
     * One instance serves both the image view and the animating view, so a tap on either toggles
     * the immersive effect; clearListeners sets it to null.
     */
    private ImageClickListener clickListener = new ImageClickListener();

    /**
     * Set to true only by ImageDecodeTask, when decoding produced no bitmap.
     */
    private boolean showingPlaceholder;

    /**
     * The preview animation drawable, inserted ahead of the base drawables; its bounds are moved
     * by applyBounds and by the enter and exit animators.
     */
    private Drawable animationDrawable;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views and the shared listener are detached here so neither outlives the fragment's
        // view.
        clearListeners();
    }

    @Override
    protected int getBackgroundColor() {
        return Color.BLACK;
    }

    @Override
    protected List<Drawable> collectDrawables() {
        List<Drawable> drawables = super.collectDrawables();
        animationDrawable = getResources().getDrawable(R.drawable.preview_animation);
        // Index 0 puts this drawable ahead of everything the base class collected.
        drawables.add(0, animationDrawable);
        return drawables;
    }

    @Override
    protected Rect getFittedBounds() {
        BitmapDrawable drawable = getThumbnailDrawable();
        int bmpWidth = drawable.getBitmap().getWidth();
        int bmpHeight = drawable.getBitmap().getHeight();
        float containerWidth = getAnimatingView().getWidth();
        float containerHeight = getAnimatingView().getHeight();
        // The smaller of the two scale factors keeps the thumbnail's aspect ratio inside the
        // container. Example: a 200x100 bitmap in a 1080x1920 view gives ratios 5.4 and 19.2, so
        // 5.4 is used; the result is 1080x540 with left 0 and top 690, which is Rect(0, 690, 1080,
        // 1230).
        float maxIncreaseRatio = Math.min(containerWidth / bmpWidth, containerHeight / bmpHeight);
        int width = Math.round(bmpWidth * maxIncreaseRatio);
        int left = Math.round((containerWidth - width) / 2f);
        int height = Math.round(bmpHeight * maxIncreaseRatio);
        int top = Math.round((containerHeight - height) / 2f);
        return new Rect(left, top, left + width, top + height);
    }

    private BitmapDrawable getThumbnailDrawable() {
        View startView = getAttachContainer();
        ImageView thumbnail = (ImageView) startView.findViewById(R.id.attachment_thumbnail);
        Drawable thumbnailDrawable = thumbnail.getDrawable();
        // The thumbnail is either a plain BitmapDrawable or a TransitionDrawable whose layer 1
        // holds the bitmap; any other drawable type throws ClassCastException.
        if (thumbnailDrawable instanceof BitmapDrawable) {
            return (BitmapDrawable) thumbnailDrawable;
        } else {
            return (BitmapDrawable) ((TransitionDrawable) thumbnailDrawable).getDrawable(1);
        }
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        imageView = (AttachImageView) view.findViewById(R.id.image);
        progressView = view.findViewById(R.id.progress);
        contentLayout = view.findViewById(R.id.content_layout);
    }

    @Override
    protected void setupContent(Bundle bundle, View view) {
        super.setupContent(bundle, view);
        boolean showError = shouldShowError(bundle);
        setVisibilityAnimated(showError, getUnknownFileContainer());
        setVisibilityAnimated(!showError, imageView);
        // Progress is shown only when there is no error and no image has been set yet.
        boolean progressVisible = !showError && !hasDrawable(imageView);
        setVisibilityAnimated(progressVisible, progressView, getAnimatingView());
        startPreviewAnimation(bundle);
        imageView.setOnClickListener(clickListener);
        getAnimatingView().setOnClickListener(clickListener);
    }

    @Override
    public void restoreImage() {
        // Only an image view that already holds a drawable is restored.
        if (hasDrawable(imageView)) {
            imageView.restore();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Listeners are cleared before the base back handling, so taps during the exit no longer
        // toggle immersion.
        clearListeners();
        return super.handleBackPressed();
    }

    public boolean hasBitmap() {
        // This is false when there is no drawable, and also when the decode task set a
        // BitmapDrawable wrapping a null bitmap. It assumes any drawable on the view is a
        // BitmapDrawable.
        return hasDrawable(imageView) && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.attach_media_page;
    }

    @Override
    public int getMenuResId() {
        return R.menu.attachments_gallery_image;
    }

    @Override
    protected void showImage() {
        super.showImage();
        // The progress view stays up for as long as the image view has no drawable.
        boolean progressVisible = !hasDrawable(imageView);
        setVisibilityAnimated(progressVisible, progressView, getAnimatingView());
        setVisibilityAnimated(hasDrawable(imageView), imageView, getUnknownFileContainer());
    }

    @Override
    protected void showPreview() {
        super.showPreview();
        setVisibilityAnimated(true, getUnknownFileContainer());
        setVisibilityAnimated(false, imageView, progressView, getAnimatingView());
    }

    @Override
    protected void showProgress()  {
        super.showProgress();
        setVisibilityAnimated(true, progressView, getAnimatingView());
        setVisibilityAnimated(false, imageView, getUnknownFileContainer());
    }

    @Override
    protected void onFileReady(File file) {
        super.onFileReady(file);
        displayFile(file);
    }

    private void clearListeners() {
        getAnimatingView().setOnClickListener(null);
        imageView.setOnClickListener(null);
        clickListener = null;
    }

    private void startPreviewAnimation(Bundle bundle) {
        if (!shouldShowError(bundle)) {
            getLoader().onStart();
        }
    }

    private void showImageView() {
        setVisibilityAnimated(true, imageView);
        setVisibilityAnimated(false, progressView, getAnimatingView());
    }

    private void setShowingPlaceholder(boolean showingPlaceholder) {
        this.showingPlaceholder = showingPlaceholder;
    }

    private class ImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AttachFragment.ImmerseEffectProvider provider = getImmerseProvider();
            if (provider != null && provider.getImmerseEffect() != null) {
                provider.getImmerseEffect().toggle();
            }

        }
    }

    private void displayFile(File file) {
        // A bitmap that is already decoded is shown directly. Otherwise the file is decoded in the
        // background at a target size equal to the screen size.
        if (hasBitmap()) {
            showImage();
            showImageView();
        } else {
            new ImageDecodeTask(this, createRequestedSize()).execute(file);
        }
    }

    private AttachImageView getImageView() {
        return imageView;
    }

    private View getContentView() {
        return getUnknownFileContainer();
    }

    private View getProgressView() {
        return progressView;
    }

    private ImageDecodeTask.RequestedSize createRequestedSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The requested size is the default display's pixel size in its current orientation.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return new ImageDecodeTask.RequestedSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }


    private static boolean hasDrawable(ImageTransformerView view) {
        return view != null && view.getDrawable() != null;
    }

    @Override
    public void onShown() {
        super.onShown();
        enableOptionsMenu();
    }

    @Override
    protected Drawable getPreviewDrawable() {
        BitmapDrawable drawable = getThumbnailDrawable();
        return new FitBitmapDrawable(drawable.getBitmap(), 0f);
    }

    @Override
    protected List<Animator> createEnterAnimators(Rect startRect, Rect endRect) {
        List<Animator> enterAnimation = new ArrayList<Animator>(super.createEnterAnimators(startRect, endRect));
        enterAnimation.add(createClipBoundsAnimator(getClipRect(), getClipStartBounds(), getAnimationDuration()));
        enterAnimation.add(createBoundsAnimator(animationDrawable, startRect, endRect, getAnimationDuration()));
        enterAnimation.add(createDrawableAnimator(animationDrawable));
        return enterAnimation;
    }

    /**
     * A clip that covers the whole animating layout, which is where the enter clip animation
     * starts.
     */
    protected Rect getClipStartBounds() {
        return new Rect(0, 0, getAnimatingLayout().getWidth(), getAnimatingLayout().getHeight());
    }

    @Override
    @SuppressLint("NewApi")
    protected List<Animator> createExitAnimators(Rect fromBounds, Rect toBounds) {
        List<Animator> exitAnimation = new ArrayList<>(super.createExitAnimators(fromBounds, toBounds));
        // The exit clip starts from the current clip bounds rather than a fixed rect, so it
        // continues from wherever the clip was left.
        exitAnimation.add(createClipBoundsAnimator(getAnimatingLayout().getClipBounds(), getClipRect(), getExitDuration()));
        // Drawable.getBounds returns the drawable's own Rect. It is copied so the bounds animator
        // does not change its own start value while it calls setBounds.
        Rect from = new Rect(animationDrawable.getBounds());
        exitAnimation.add(createBoundsAnimator(animationDrawable, from, fromBounds, getExitDuration()));
        exitAnimation.add(createReverseDrawableAnimator(animationDrawable));
        return exitAnimation;
    }

    @Override
    @SuppressLint("NewApi")
    protected void applyBounds(Rect bounds) {
        super.applyBounds(bounds);
        // The clip is reset to the full layout and the drawable is placed at the given bounds,
        // matching the start state of the enter animation.
        getAnimatingLayout().setClipBounds(getClipStartBounds());
        animationDrawable.setBounds(bounds);
    }

    public ObjectAnimator createClipBoundsAnimator(final Rect from, final Rect to, long duration) {
        // RectEvaluator interpolates each edge of the clip rect between from and to, and
        // ClipBoundsProperty writes every frame back to the layout.
        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(getAnimatingLayout(), new ClipBoundsProperty(),
                new AttachFragment.RectEvaluator(), new Rect[]{from, to});
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.setDuration(duration);
        return objectAnimator;
    }

    /**
     * Lets ObjectAnimator read and write a ClipRelativeLayout's clip bounds under the property
     * name "clipBounds".
     */
    private static class ClipBoundsProperty extends Property<ClipRelativeLayout, Rect> {

        public ClipBoundsProperty() {
            super(Rect.class, "clipBounds");
        }

        @SuppressLint("NewApi")
        @Override
        public Rect get(ClipRelativeLayout layout) {
            return layout.getClipBounds();
        }

        @SuppressLint("NewApi")
        @Override
        public void set(ClipRelativeLayout layout, Rect value) {
            layout.setClipBounds(value);
        }
    }

    @Override
    protected void prepareExit() {
        super.prepareExit();
        // The real content is hidden and the animating view is shown, so the exit animation draws
        // the drawables instead of the image view.
        contentLayout.setVisibility(View.INVISIBLE);
        getAnimatingView().setVisibility(View.VISIBLE);
    }

    @Override
    public ImmerseEffect getImmerseEffect() {
        // From API 24, a window in multi-window mode uses the action-bar effect. Everywhere else,
        // and when the fragment has no activity, the immersive effect is used.
        return Build.VERSION.SDK_INT >= 24 && getActivity() != null && getActivity().isInMultiWindowMode() ? ImmerseEffect.obtainActionBar() : ImmerseEffect.obtainImmersive();
    }

    /**
     * Decodes the image file in the background, sized to the screen and limited by heap size, and
     * delivers the bitmap with its EXIF rotation to the fragment. onPreExecute registers the task
     * with the fragment, and onDetach cancels it without interrupting the thread.
     */
    private static class ImageDecodeTask extends AsyncTaskDetachable<File, Void, DecodeResult, ImageFragment> {

        private final RequestedSize mRequestedSize;

        public ImageDecodeTask(ImageFragment fragment, RequestedSize size) {
            super(fragment);
            mRequestedSize = size;
        }

        @Override
        protected void onPreExecute() {
            getFragment().addDetachableWithFlag(this, true);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            cancel(false);
        }

        @Override
        protected DecodeResult doInBackground(File... params) {
            // The steps are: read only the bounds, pick a sample size for the screen, then double
            // it until it fits memory. The file is decoded only when BitmapUtils.needsSubsampling
            // accepts the options; otherwise bitmap stays null and only the orientation is
            // returned.
            final File imageFile = params[0];
            BitmapFactory.Options options = readBounds(imageFile);
            options.inJustDecodeBounds = false;
            applySampleSize(options);
            fitToMemory(options);
            Bitmap bitmap = null;

            if (BitmapUtils.needsSubsampling(options)) {
                // These values are captured before decoding, because decodeFile rewrites outWidth
                // and outHeight, and the memory error report needs the inputs the decode was tried
                // with.
                int outHeight = options.outHeight;
                int outWidth = options.outWidth;
                int inSampleSize = options.inSampleSize;
                try {
                    bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                } catch (OutOfMemoryError error) {
                    // An OutOfMemoryError is rethrown as a report error carrying the file info and
                    // the sample sizes.
                    throw new DecodeBitmapFileMemoryError.ReportBuilder(error)
                            .appendFileInfo(imageFile)
                            .appendBitmapOptions(outHeight, outWidth, inSampleSize, getRequestedSize().mHeight, getRequestedSize().mWidth)
                            .build(getFragment().getContext());
                }
            }
            // The EXIF orientation is turned into degrees and later passed to setDrawable together
            // with the bitmap.
            int orientation = ImageResizeUtils.orientationToDegrees(ImageResizeUtils.readExifOrientation(imageFile.getAbsolutePath()));
            return new DecodeResult(bitmap, orientation);
        }

        private static long getMaxMemory() {
            return Runtime.getRuntime().maxMemory();
        }

        private void applySampleSize(BitmapFactory.Options options) {
            // The screen size serves as the target. The helper takes height before width for both
            // the source and the target.
            options.inSampleSize = ImageResizeUtils.computeSampleSize(options.outHeight, options.outWidth, getRequestedSize().mHeight, getRequestedSize().mWidth);
        }

        // Keeps doubling the sample size until the decoded bitmap needs at most 4% of the heap
        private void fitToMemory(BitmapFactory.Options options) {
            // Example: a 4000x3000 image with sample size 1 and a 256 MiB heap needs 48,000,000
            // bytes, a ratio of 0.179. Sample 2 gives 0.0447, still above the limit, and sample 4
            // gives 0.0112, so 4 is kept.
            long maxMemory = getMaxMemory();
            while (memoryUsageRatio(options, maxMemory) > 0.04f) {
                options.inSampleSize *= 2;
            }
        }

        private float memoryUsageRatio(BitmapFactory.Options options, long maxMemory) {
            // Four bytes per pixel is the ARGB_8888 cost of each decoded pixel.
            return pixelCount(options) * 4f / maxMemory;
        }

        private long pixelCount(BitmapFactory.Options options) {
            // Sampling divides each dimension by inSampleSize, so the pixel count falls by its
            // square.
            return options.outHeight * options.outWidth / (options.inSampleSize * options.inSampleSize);
        }

        private BitmapFactory.Options readBounds(File imageFile) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
            // allocates no bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            return options;
        }

        @Override
        protected void onCancelled() {
            // After a cancel, only the base post-execute step runs, with no result, and this
            // class's view updates are skipped.
            super.onPostExecute(null);
        }

        @Override
        protected void onPostExecute(DecodeResult decodeResult) {
            super.onPostExecute(decodeResult);
            final ImageFragment fragment = getFragment();
            // A fragment that is gone by now gets no view updates.
            if (fragment != null) {
                // A BitmapDrawable is set even when the bitmap is null, so hasDrawable becomes
                // true while hasBitmap stays false.
                fragment.getImageView().setDrawable(new BitmapDrawable(getFragment().getResources(),
                        decodeResult.bitmap), decodeResult.orientation);
                fragment.setVisibilityAnimated(false, fragment.getProgressView());
                // With a bitmap, the image and the content's open button are shown; without one,
                // the content and error containers are shown instead.
                fragment.setVisibilityAnimated(decodeResult.bitmap != null, fragment.getImageView(),
                                fragment.getContentView().findViewById(R.id.open_btn));
                fragment.setVisibilityAnimated(decodeResult.bitmap == null, fragment.getContentView(),
                        fragment.getErrorContainer());
                // A failed decode marks the placeholder state and rebuilds the options menu.
                if (decodeResult.bitmap == null) {
                    fragment.setShowingPlaceholder(true);
                    fragment.invalidateMenu();
                }
            }
        }

        private RequestedSize getRequestedSize() {
            return mRequestedSize;
        }

        /**
         * The target decode size in pixels, taken from the display metrics.
         */
        private static class RequestedSize implements Serializable {
            private int mWidth;
            private int mHeight;

            public RequestedSize(int width, int height) {
                mWidth = width;
                mHeight = height;
            }
        }
    }

    /**
     * The decoded bitmap, which may be null, and its EXIF rotation in degrees.
     */
    private static class DecodeResult {
        final Bitmap bitmap;
        final int orientation;

        private DecodeResult(Bitmap bitmap, int orientation) {
            this.bitmap = bitmap;
            this.orientation = orientation;
        }
    }
}
