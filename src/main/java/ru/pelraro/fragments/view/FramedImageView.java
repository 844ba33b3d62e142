/*
 * Draws an optional frame drawable, read from the FramedImageView styled attributes, over whatever
 * CropImageView draws, inset by the padding and following the view's current drawable state.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class FramedImageView extends CropImageView {
    private Drawable frameDrawable;
    private boolean hasFrame;

    public FramedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadFrameAttributes(attrs);
    }

    public FramedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramedImageView(Context context) {
        this(context, null);
    }

    private void loadFrameAttributes(AttributeSet attrs) {
        TypedArray a = null;
        try {
            // Only index 0 of the styleable is read, as the frame drawable; the attributes are
            // recycled in the finally block even if reading fails.
            a = getContext().getTheme().obtainStyledAttributes(attrs, ru.pelraro.mailapp.R.styleable.FramedImageView, 0, 0);
            frameDrawable = a.getDrawable(0);
            hasFrame = frameDrawable != null;
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The content is drawn first so the frame always lies on top of it.
        drawContent(canvas);
        drawFrame(canvas);
    }

    protected void drawContent(Canvas canvas) {
        super.onDraw(canvas);
    }

    protected void drawFrame(Canvas canvas) {
        if (hasFrame && frameDrawable != null) {
            // Bounds are recomputed on every draw so the frame follows size and padding changes.
            frameDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
            // Copies the view's state, such as pressed or focused, so a state-list frame matches
            // the view.
            frameDrawable.setState(getDrawableState());
            frameDrawable.draw(canvas);
        }
    }
}
