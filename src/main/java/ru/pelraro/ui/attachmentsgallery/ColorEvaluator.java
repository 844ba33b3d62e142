package ru.pelraro.ui.attachmentsgallery;

import android.animation.TypeEvaluator;

/**
 * Blends two ARGB colors channel by channel, so a fade from transparent white to black passes
 * through grey with a rising alpha instead of through the garbage colors that interpolating the
 * packed int would give.
 */
public class ColorEvaluator implements TypeEvaluator<Integer> {

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int start = startValue;
        int end = endValue;
        int alpha = blend(fraction, start >>> 24, end >>> 24);
        int red = blend(fraction, (start >> 16) & 0xff, (end >> 16) & 0xff);
        int green = blend(fraction, (start >> 8) & 0xff, (end >> 8) & 0xff);
        int blue = blend(fraction, start & 0xff, end & 0xff);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static int blend(float fraction, int from, int to) {
        return from + Math.round(fraction * (to - from));
    }
}
