/*
 * Callback that receives an element of type T when it is selected.
 */
package ru.pelraro.filemanager;

public interface SelectionListener<T> {
    void onSelected(T element);
}
