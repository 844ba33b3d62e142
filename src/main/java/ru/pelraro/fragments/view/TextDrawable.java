package ru.pelraro.fragments.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a short text (such as a contact's initial) centred in its bounds with the given paint.
 */
public class TextDrawable extends Drawable {

    private final String mText;
    private final Paint mPaint;
    private final Rect mTextBounds = new Rect();

    public TextDrawable(String text, Paint paint) {
        mText = text == null ? "" : text;
        mPaint = paint;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawText(mText, bounds.exactCenterX(), bounds.exactCenterY() - mTextBounds.exactCenterY(), mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
