package ru.pelraro.ui.attachmentsgallery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The page background fades between two colors with alpha: the fade starts and ends exactly on
 * them and passes through each channel's midpoint, alpha included, rather than through whatever
 * the packed integers would average to.
 */
public class ColorEvaluatorTest {

    private final ColorEvaluator mEvaluator = new ColorEvaluator();

    @Test
    public void blendsEachChannel() {
        int mid = mEvaluator.evaluate(0.5f, 0x00ffffff, 0xff000000);
        assertEquals(0x80, mid >>> 24);
        assertEquals(0x80, (mid >> 16) & 0xff);
        assertEquals(0x80, (mid >> 8) & 0xff);
        assertEquals(0x80, mid & 0xff);

        int quarter = mEvaluator.evaluate(0.25f, 0xff102030, 0xff506070);
        assertEquals(0xff203040, quarter);
    }
}
