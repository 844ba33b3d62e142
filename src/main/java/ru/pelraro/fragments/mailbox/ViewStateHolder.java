/*
 * Contract for a component that holds view data, saves and restores it as a Parcelable, and
 * follows resume and pause.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Parcelable;
import android.support.annotation.NonNull;

public interface ViewStateHolder {

    void clear();

    Parcelable saveState();

    void restoreState(@NonNull Parcelable state);

    boolean hasData();

    void onResume();

    void onPause();

}
