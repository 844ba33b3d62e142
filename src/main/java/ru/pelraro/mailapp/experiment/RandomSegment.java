/*
 * Fixes a random boolean segment the first time a store has none and reuses the stored value
 * afterwards, so the draw happens once per store.
 */
package ru.pelraro.mailapp.experiment;

import java.util.Random;

class RandomSegment implements Segment {

    private boolean value;

    /**
     * The store is consulted only here; inSegment later returns the cached value.
     */
    public RandomSegment(SegmentStore store) {
        if (store.hasSegment()) {
            value = store.loadSegment();
        } else {
            value = drawRandom();
            store.saveSegment(value);
        }
    }

    private boolean drawRandom() {
        return random.nextBoolean();
    }

    @Override
    public boolean inSegment() {
        return value;
    }

    /**
     * One Random instance is shared by all segments.
     */
    public static final Random random = new Random();

    public interface SegmentStore {

        void saveSegment(boolean value);

        boolean hasSegment();

        /**
         * call only if hasSegment==true
         */
        boolean loadSegment();
    }
}
