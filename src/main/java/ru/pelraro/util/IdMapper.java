/*
 * Two-way mapping between values and ids; toValue may return null.
 */
package ru.pelraro.util;

import android.support.annotation.Nullable;

public interface IdMapper<ID, V> {
    ID toId(V value);

    @Nullable
    V toValue(ID id);
}
