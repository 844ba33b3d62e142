/*
 * Draws a bitmap scaled uniformly and centred inside its bounds, clipped to the area the scaled
 * bitmap covers so the margins stay empty. setBounds hands setMatrix a fit-centre matrix, and
 * onBoundsChange derives the clip rect from getRect() with the same fit.
 */
package ru.pelraro.fragments.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "RoundDrawable", logLevel = Level.D)
public class FitBitmapDrawable extends RoundDrawable {
    private static Matrix fitMatrix = new Matrix();
    private RectF rect = new RectF();

    public FitBitmapDrawable(Bitmap bitmap, float roundRadius) {
        super(bitmap, roundRadius, 0);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        fitMatrix.reset();
        // CENTER keeps the aspect ratio and centres the result; a 100x100 bitmap in 200x100 bounds
        // maps to 50..150 horizontally.
        fitMatrix.setRectToRect(new RectF(0, 0, getIntrinsicWidth(), getIntrinsicHeight()), new RectF(left, top, right, bottom), Matrix.ScaleToFit.CENTER);
        setMatrix(fitMatrix);
    }

    @Override
    public void onBoundsChange(Rect b) {
        super.onBoundsChange(b);

        RectF boubnds = getRect();

        // Same fit as the matrix: if getRect() is 200x100 and the bitmap 100x100, scale is 1, dx
        // 50 and dy 0, so the clip rect is the middle 100x100.
        float scale = Math.min(boubnds.width() / getIntrinsicWidth(),
                boubnds.height() / getIntrinsicHeight());

        float dx = (boubnds.width() - scale * getIntrinsicWidth()) / 2;
        float dy = (boubnds.height() - scale * getIntrinsicHeight()) / 2;

        rect = new RectF(boubnds.left + dx, boubnds.top + dy, boubnds.right - dx, boubnds.bottom - dy);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(rect);
        super.draw(canvas);
        canvas.restore();
    }
}
