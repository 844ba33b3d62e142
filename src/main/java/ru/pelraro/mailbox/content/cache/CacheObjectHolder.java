package ru.pelraro.mailbox.content.cache;

/**
 * An entity together with the id it is cached under.
 */
public class CacheObjectHolder<ID, T> {

    private final ID mId;
    private final T mItem;

    public CacheObjectHolder(ID id, T item) {
        mId = id;
        mItem = item;
    }

    public ID getId() {
        return mId;
    }

    public T getItem() {
        return mItem;
    }

    @Override
    public String toString() {
        return "CacheObjectHolder{" + mId + "=" + mItem + "}";
    }
}
