/*
 * Declares how a host tracks selected items of type T, switches selection mode, routes item clicks
 * and redraws.
 */
package ru.pelraro.filemanager;

import android.view.View;

public interface SelectionController<T> {
    void setOnItemClickListener(View.OnClickListener onItemClickListener);

    void setSelected(T item, boolean selected);

    boolean isSelected(T item);

    void refresh();

    void setSelectionMode(boolean selectionMode);
}
