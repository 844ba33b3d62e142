package ru.pelraro.util.bitmapfun.upgrade;

/**
 * The old and the new id of one stored image, as a disk cache migration renames it.
 */
public class ImageIdPair<T> {
    private final T mFirst;
    private final T mSecond;

    public ImageIdPair(T first, T second) {
        mFirst = first;
        mSecond = second;
    }

    /**
     * @return the old id.
     */
    public T getFirst() {
        return mFirst;
    }

    /**
     * @return the new id.
     */
    public T getSecond() {
        return mSecond;
    }
}
