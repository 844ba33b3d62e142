package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Property;
import android.view.View;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A gallery page that animates from the attachment's row in the mail to its place on the page.
 * The picture that flies is a stack of drawables ({@link #collectDrawables()}, bottom first) drawn
 * by the page's animating view; each layer keeps its own bounds, so a page can move its layers
 * separately (a file icon inside its card, a badge over it). A page says where its content ends
 * up ({@link #getFittedBounds()}), which color its background fades to
 * ({@link #getBackgroundColor()}) and how its views look while the file loads
 * ({@link #showProgress()}), once it is there ({@link #showPreview()}) and once an image is
 * decoded ({@link #showImage()}).
 */
public abstract class BaseAttachPageFragment extends AttachFragment {

    private static final int ALPHA_OPAQUE = 255;
    private static final int ALPHA_TRANSPARENT = 0;

    private View mAttachContainer;
    private Drawable mPreviewDrawable;

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        mAttachContainer = root.findViewById(R.id.attach_container);
    }

    /**
     * The copy of the attachment's row the page lays out under its content: its thumbnail and file
     * icon are where the flying picture starts from.
     */
    protected View getAttachContainer() {
        return mAttachContainer;
    }

    /**
     * The layers of the flying picture, bottom first: the base holds the page's preview drawable.
     * The list is a fresh mutable one, so an override adds its own layers to it.
     */
    protected List<Drawable> collectDrawables() {
        List<Drawable> drawables = new ArrayList<>();
        mPreviewDrawable = getPreviewDrawable();
        drawables.add(mPreviewDrawable);
        return drawables;
    }

    @Override
    protected void setPreviewImage() {
        List<Drawable> drawables = collectDrawables();
        getAnimatingView().setDrawable(new LayerDrawable(drawables.toArray(new Drawable[drawables.size()])));
    }

    /**
     * Puts the preview layer at the given bounds; an override places its own layers too.
     */
    protected void applyBounds(Rect bounds) {
        if (mPreviewDrawable != null) {
            mPreviewDrawable.setBounds(bounds);
            mPreviewDrawable.invalidateSelf();
        }
    }

    @Override
    protected final void setPreviewBounds(Rect bounds) {
        applyBounds(bounds);
    }

    /**
     * Where the page's content lies inside the animating view once the enter animation is over;
     * the flying picture ends there.
     */
    protected abstract Rect getFittedBounds();

    @Override
    protected final Rect getContentRect() {
        return getFittedBounds();
    }

    /**
     * The color behind the page's content.
     */
    protected abstract int getBackgroundColor();

    @Override
    protected final int getDefaultBackground() {
        return getBackgroundColor();
    }

    /**
     * The flying picture needs clip bounds (API 18) and is skipped when the user turned animations
     * off in the developer options.
     */
    @Override
    protected boolean isAnimationEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        float scale = Settings.Global.getFloat(getActivity().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        return scale > 0f;
    }

    @Override
    protected final void showUnknownFile() {
        showPreview();
    }

    @Override
    protected final void showLoading() {
        showProgress();
    }

    /**
     * The file is at hand and the page shows its card (name, size, open button). An override
     * calls this first and then shows or hides its own views.
     */
    protected void showPreview() {
        super.showUnknownFile();
    }

    /**
     * The file is being downloaded: the card shows the progress and the cancel button. An
     * override calls this first and then shows or hides its own views.
     */
    protected void showProgress() {
        super.showLoading();
    }

    /**
     * The decoded image is on screen: the file actions of the menu apply to it.
     */
    protected void showImage() {
        invalidateMenu();
    }

    /**
     * Fades a layer in over the enter animation.
     */
    protected Animator createDrawableAnimator(Drawable drawable) {
        return createAlphaAnimator(drawable, ALPHA_TRANSPARENT, ALPHA_OPAQUE, getAnimationDuration());
    }

    /**
     * Fades a layer out over the exit animation, from the alpha it has reached.
     */
    protected Animator createReverseDrawableAnimator(Drawable drawable) {
        int from = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? drawable.getAlpha() : ALPHA_OPAQUE;
        return createAlphaAnimator(drawable, from, ALPHA_TRANSPARENT, getExitDuration());
    }

    private static Animator createAlphaAnimator(Drawable drawable, int from, int to, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofInt(drawable, new AlphaProperty(), from, to);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Sets a drawable's alpha and redraws it; the getter needs API 19 and reads opaque before.
     */
    private static class AlphaProperty extends Property<Drawable, Integer> {

        AlphaProperty() {
            super(Integer.class, "alpha");
        }

        @Override
        public Integer get(Drawable drawable) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? drawable.getAlpha() : ALPHA_OPAQUE;
        }

        @Override
        public void set(Drawable drawable, Integer alpha) {
            drawable.setAlpha(alpha);
            drawable.invalidateSelf();
        }
    }
}
