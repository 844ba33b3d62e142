/*
 * Builds a colour matrix that multiplies red, green and blue by param and leaves alpha untouched,
 * so param 0.5 halves each colour channel.
 */
package ru.pelraro.fragments.view;

import android.graphics.ColorMatrix;

public class AlphaColorMatrixFilter extends BaseColorFilter {
    @Override
    protected ColorMatrix createColorMatrix(Float param) {
        return new ColorMatrix(new float[]{
                param, 0, 0, 0, 0,
                0, param, 0, 0, 0,
                0, 0, param, 0, 0,
                0, 0, 0, 1.0f, 0,
        });
    }
}
