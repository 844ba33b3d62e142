package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ru.pelraro.mailapp.Styles;
import ru.pelraro.util.bitmapfun.upgrade.BitmapWorker.AsyncDrawable;
import ru.pelraro.uikit.view.RecyclingBitmapDrawable;

public class RoundedImageView extends FramedImageView {

    private float cornerRadius = 0;
    private int margin = 0;

    public RoundedImageView(final Context context) {
        this(context, null);
    }

    public RoundedImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        loadFrameAttributes(attrs);
    }

    private void loadFrameAttributes(AttributeSet attributeSet) {
        TypedArray typedArray = null;
        try {
            typedArray = getContext().getTheme().obtainStyledAttributes(attributeSet, Styles.RoundedImageViewAttrs.ATTRS, 0, 0);
            // attribute index 1 holds the corner radius, index 2 the margin
            cornerRadius = typedArray.getDimension(1, -1);
            margin = typedArray.getDimensionPixelOffset(2, 2);
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        // Crop it if it is not already cropped
        if (getDrawingCache() == null || !getDrawingCache().equals(bitmap)) {
            setRoundDrawable(new RoundDrawable(bitmap, getRadius(), margin));
        }
    }

    /**
     * Decodes the resource as a bitmap and wraps it into a {@link RoundDrawable};
     * falls back to the framework implementation if the resource is not a bitmap.
     *
     * @param resId resourse id of drawable or bitmap that might be decoded
     */
    @Override
    public void setImageResource(int resId) {
        // Loading a drawable just to compare it runs on every call; equals on drawables compares
        // identity unless a subclass overrides it.
        if (getDrawable() == null || !getDrawable().equals(getResources().getDrawable(resId))) {
            Bitmap source = BitmapFactory.decodeResource(getResources(), resId);
            if (source != null) {
                setRoundDrawable(new RoundDrawable(source, getRadius(), margin));
            } else {
                super.setImageResource(resId);
            }
        }
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        if (getDrawable() == null || !getDrawable().equals(drawable)) {
            if (drawable instanceof BitmapDrawable) {
                // This is a bitmap drawable, we crop it
                if (((BitmapDrawable) drawable).getBitmap() == null) {
                    super.setImageDrawable(drawable);

                } else if (drawable instanceof RecyclingBitmapDrawable) {
                    setRoundDrawable(new RoundDrawable((RecyclingBitmapDrawable) drawable, getRadius(), margin));

                } else if (drawable instanceof AsyncDrawable) {
                    setRoundDrawable(new RoundDrawable((AsyncDrawable) drawable, getRadius(), margin));

                } else {
                    // Plain bitmap drawable: wrap its bitmap
                    setRoundDrawable(new RoundDrawable(((BitmapDrawable) drawable).getBitmap(), getRadius(), margin));
                }
            } else if (drawable instanceof CrossFadeDrawable) {
                // Directly set the radius and margin
                ((CrossFadeDrawable) drawable).setCornerRadius(getRadius());
                ((CrossFadeDrawable) drawable).setMargin(margin);

                super.setImageDrawable(drawable);
            } else {
                // This is not a bitmap, nor a crossfade or recycling drawable, we let the superclass to manage it
                super.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Do not use the {@link #setImageBitmap(android.graphics.Bitmap)} because
     * it has early return on same bitmap
     * <p/>
     * In any cases, this method should set {@code drawable} to the ImageView
     */
    void setRoundDrawable(RoundDrawable source) {
        // The current image matrix goes to the new drawable before it is set, so the bitmap keeps
        // its mapping.
        source.setMatrix(getImageMatrix());
        super.setImageDrawable(source);
    }

    @Override
    public void draw(final Canvas canvas) {
        // The bounds are reset to the full view size before drawing whenever shouldUpdateBounds()
        // says so, so the rounded shape covers the view.
        if ((getDrawable() instanceof RoundDrawable || getDrawable() instanceof CrossFadeDrawable) && shouldUpdateBounds()) {
            // Just update the drawing area
            getDrawable().setBounds(0, 0, getWidth(), getHeight());
        }
        super.draw(canvas);
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        final boolean sizeChanged = super.setFrame(l, t, r, b);
        // Only a size change resets the radius, because the default radius depends on the width.
        if (sizeChanged) {
            final Drawable drawable = this.getDrawable();
            if (drawable instanceof RoundDrawable) {
                // Directly set the radius
                ((RoundDrawable) drawable).setCornerRadius(getRadius());
            } else if (drawable instanceof CrossFadeDrawable) {
                ((CrossFadeDrawable) drawable).setCornerRadius(getRadius());
            }
        }
        return sizeChanged;
    }

    /**
     * Prevent the getter/setter to replace our RoundedDrawable
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        // Round and cross-fade drawables take the matrix into their shader, since the framework
        // matrix would not reach it.
        final Drawable drawable = getDrawable();
        if (drawable instanceof RoundDrawable) {
            ((RoundDrawable) drawable).setMatrix(matrix);
        } else if (drawable instanceof CrossFadeDrawable) {
            ((CrossFadeDrawable) drawable).setMatrix(matrix);
        } else {
            super.setImageMatrix(matrix);
        }
    }

    @Override
    protected void applyDrawable(Drawable drawable, int resolvedLayoutDirection, int level) {
        // Each side of the cross-fade is applied on its own and given the draw matrix, so both map
        // their bitmaps the same way.
        if (drawable instanceof CrossFadeDrawable) {
            CrossFadeDrawable crossFadeDrawable = (CrossFadeDrawable) drawable;
            super.applyDrawable(crossFadeDrawable.getStartDrawable(), resolvedLayoutDirection, level);
            crossFadeDrawable.getStartDrawable().setMatrix(getDrawMatrix());
            super.applyDrawable(crossFadeDrawable.getEndDrawable(), resolvedLayoutDirection, level);
            crossFadeDrawable.getEndDrawable().setMatrix(getDrawMatrix());
        } else {
            super.applyDrawable(drawable, resolvedLayoutDirection, level);
        }
    }

    @Override
    public Matrix getImageMatrix() {
        if (getDrawable() instanceof RoundDrawable) {
            return ((RoundDrawable) getDrawable()).getMatrix();
        }
        return super.getImageMatrix();
    }

    /**
     * @return the configured corner radius, or the view width if none was set
     */
    public float getRadius() {
        // -1 means no radius was set; the width is then used as the radius.
        return cornerRadius == -1.0F ? getWidth() : cornerRadius;
    }

}
