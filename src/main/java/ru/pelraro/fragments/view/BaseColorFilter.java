package ru.pelraro.fragments.view;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Property;
import android.view.View;

/**
 * Animatable colour filter of a view: the animated value is turned into a colour matrix by the
 * subclass and drawn through the view's hardware layer paint.
 */
public abstract class BaseColorFilter extends Property<View, Float> {

    private Float mValue = 1f;

    protected BaseColorFilter() {
        super(Float.class, "colorFilter");
    }

    protected abstract ColorMatrix createColorMatrix(Float param);

    @Override
    public Float get(View view) {
        return mValue;
    }

    @Override
    public void set(View view, Float value) {
        mValue = value;
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(createColorMatrix(value)));
        view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }
}
