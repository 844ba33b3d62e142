/*
 * Contract for deciding whether images may load and for telling a listener when that decision
 * changes.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

public interface ImagePolicy {

    boolean isImagesAllowed();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    interface Listener {

        void onImagesAllowed();

        void onImagesDenied();

    }

}
