/*
 * Single-method callback that receives one value of type T.
 */
package ru.pelraro.fragments.adapter;

public interface ValueCallback<T> {

    void accept(T value);
}
