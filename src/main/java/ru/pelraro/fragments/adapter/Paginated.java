package ru.pelraro.fragments.adapter;

/**
 * Marks content that can load further pages.
 */
public interface Paginated
{

    /**
     * Returns true if there are more items
     */
    boolean hasMore();
}
