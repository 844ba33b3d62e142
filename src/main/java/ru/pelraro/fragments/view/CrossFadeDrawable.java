package ru.pelraro.fragments.view;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * Fades from a loading picture to the loaded one. Both are {@link RoundDrawable}s, so the fade
 * keeps the rounding, margin and matrix of the image view it is shown in.
 */
public class CrossFadeDrawable extends TransitionDrawable {

    private final RoundDrawable mStart;
    private final RoundDrawable mEnd;

    public CrossFadeDrawable(RoundDrawable start, RoundDrawable end) {
        super(new Drawable[]{start, end});
        mStart = start;
        mEnd = end;
    }

    public RoundDrawable getStartDrawable() {
        return mStart;
    }

    public RoundDrawable getEndDrawable() {
        return mEnd;
    }

    public void setCornerRadius(float cornerRadius) {
        mStart.setCornerRadius(cornerRadius);
        mEnd.setCornerRadius(cornerRadius);
    }

    public void setMargin(int margin) {
        mStart.setMargin(margin);
        mEnd.setMargin(margin);
    }

    public void setMatrix(Matrix matrix) {
        mStart.setMatrix(matrix);
        mEnd.setMatrix(matrix);
    }
}
