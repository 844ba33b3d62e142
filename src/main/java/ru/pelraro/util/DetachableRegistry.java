package ru.pelraro.util;

import android.content.Context;
import android.util.SparseArray;

/**
 * Keeps objects that one screen hands to the next one through an intent, which can carry only
 * their id: the event that loaded a message for the reader, a move that may still be undone. The
 * newest {@link #CAPACITY} objects are kept for the life of the process.
 */
public final class DetachableRegistry {
    static final int CAPACITY = 32;

    private static DetachableRegistry sInstance;

    private final SparseArray<Object> mObjects = new SparseArray<>();
    private int mNextId = 1;

    private DetachableRegistry() {
    }

    public static synchronized DetachableRegistry getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DetachableRegistry();
        }
        return sInstance;
    }

    /**
     * @return the id under which the object can be got back.
     */
    public synchronized int register(Object object) {
        int id = mNextId++;
        mObjects.put(id, object);
        mObjects.remove(id - CAPACITY);
        return id;
    }

    /**
     * @return the object registered under the id, or null when it is unknown or already dropped.
     */
    public synchronized Object get(int id) {
        return mObjects.get(id);
    }
}
