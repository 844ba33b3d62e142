package ru.pelraro.util;

import android.content.Context;

/**
 * Keeps an action that may still be undone, so that the screen that shows the undo offer can find
 * it by the id passed in its intent ({@link DetachableRegistry#get(int)}).
 */
public final class UndoEventRegistry {
    private final DetachableRegistry mRegistry;

    private UndoEventRegistry(DetachableRegistry registry) {
        mRegistry = registry;
    }

    public static UndoEventRegistry from(Context context) {
        return new UndoEventRegistry(DetachableRegistry.getInstance(context));
    }

    public int register(Object undoableEvent) {
        return mRegistry.register(undoableEvent);
    }
}
