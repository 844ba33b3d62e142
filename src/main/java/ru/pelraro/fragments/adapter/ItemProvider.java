package ru.pelraro.fragments.adapter;



/**
 * Maps an adapter position to its source adapter and relative position.
 */
public interface ItemProvider<T> {

    /**
     * Throws when the position lies outside the combined list.
     */
    AdapterPositionInfo getItem(int position) throws IndexOutOfBoundsException;

    void registerObserver(T observer);

    void unregisterObserver(T observer);

    /**
     * Lays the positions out again from the sources.
     */
    void invalidate();

}
