/*
 * A BannerPlacement that reports no more content and no highlight. Equality requires another
 * IntervalPlacement with the same start and step, since the two added flags are constants.
 */
package ru.pelraro.fragments.adapter;

public class IntervalPlacement extends BannerPlacement {

    public IntervalPlacement(int start, int step) {
        super(start, step);
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    public boolean isHighlighted() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IntervalPlacement)) return false;
        if (!super.equals(o)) return false;

        IntervalPlacement that = (IntervalPlacement) o;

        return hasMore() == that.hasMore() && isHighlighted() == that.isHighlighted();

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Example: with start 3 and step 4 the base hash is 97, then 97 * 31 + 1237 = 4244, then
        // 4244 * 31 + 1237 = 132801.
        result = 31 * result + (hasMore() ? 1231 : 1237);
        result = 31 * result + (isHighlighted() ? 1231 : 1237);
        return result;
    }
}
