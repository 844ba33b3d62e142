package ru.pelraro.fragments.mailbox;

import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Decides for the reader whether a mail's images are shown, following the image policy, and keeps
 * that state across the reader's pause, resume and recreation.
 */
public interface MailViewStateHolder {

    /**
     * Starts following the image policy.
     */
    void clear();

    /**
     * Called when a mail is shown; returns whether its images may be shown.
     */
    boolean hasData();

    void onResume();

    void onPause();

    Parcelable saveState();

    void restoreState(@NonNull Parcelable state);
}
