/*
 * A BannerPlacement whose hasMore is always true and whose isHighlighted is always false. Equality
 * and hashing add those two constant flags to start and step, so two instances are equal exactly
 * when both are DateSortOrder with the same start and step.
 */
package ru.pelraro.fragments.adapter;

public class DateSortOrder extends BannerPlacement {

    public DateSortOrder(int start, int step) {
        super(start, step);
    }

    @Override
    public boolean hasMore() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DateSortOrder)) return false;
        if (!super.equals(o)) return false;
        DateSortOrder dateSortOrder = (DateSortOrder) o;

        return hasMore() == dateSortOrder.hasMore() && isHighlighted() == dateSortOrder.isHighlighted();

    }

    public boolean isHighlighted() {
        return false;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = 31 * result + (hasMore() ? 1231 : 1237);
        result = 31 * result + (isHighlighted() ? 1231 : 1237);
        return result;
    }
}
