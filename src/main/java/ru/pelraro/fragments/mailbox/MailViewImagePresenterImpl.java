/*
 * Tracks whether a mail view may show images and drives the view's primary and secondary actions
 * from that. One paused flag controls it. While the flag is false, clear subscribes to the
 * ImagePolicy and hasData fires onPrimaryAction when images are not allowed. onResume runs the
 * secondary action and dismiss, unsubscribes and sets the flag, and onPause clears it again. The
 * listener callbacks act only after hasData has run once, and the flag survives restarts through
 * the parcelable State.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

class MailViewImagePresenterImpl implements ImagePolicy.Listener, MailViewStateHolder {

    private final ImagePolicy loader;
    private final MailboxCallbacks view;
    /**
     * Volatile, so a change made on one thread is visible to readers on other threads.
     */
    private volatile boolean paused;
    /**
     * Set on the first hasData call. Until then, image allow and deny callbacks are ignored.
     */
    private boolean wasShown;

    public MailViewImagePresenterImpl(ImagePolicy loader, MailboxCallbacks view) {
        this.view = view;
        this.loader = loader;
    }

    @Override
    public void clear() {
        if (!paused) {
            loader.addListener(this);
        }
    }

    @Override
    public boolean hasData() {
        wasShown = true;
        boolean imagesAllowed = loader.isImagesAllowed();
        if (!imagesAllowed && !paused) {
            view.onPrimaryAction();
        }
        // Returns false exactly in the case that fires onPrimaryAction. With images denied and the
        // flag clear the result is false; every other combination returns true.
        return !(!imagesAllowed && !paused);
    }

    @Override
    public void onResume() {
        // The secondary action, dismiss and unsubscribe happen only when the flag is clear. Later
        // calls just keep it set.
        if (!paused) {
            view.onSecondaryAction();
            view.onDismiss();
            loader.removeListener(this);
        }
        paused = true;
    }

    @Override
    public void onPause() {
        paused = false;
        loader.removeListener(this);
    }

    @Override
    public Parcelable saveState() {
        return createState();
    }

    public State createState() {
        return new State(paused);
    }

    @Override
    public void restoreState(@NonNull Parcelable state) {
        // Restores only the flag. wasShown stays false, so callbacks wait for the next hasData.
        paused = ((State) state).paused;
    }

    @Override
    public void onImagesAllowed() {
        if (wasShown) {
            view.onSecondaryAction();
            view.onDismiss();
        }
    }

    @Override
    public void onImagesDenied() {
        if (wasShown) {
            view.onPrimaryAction();
        }
    }

    public static class State implements Parcelable {

        private final boolean paused;

        private State(boolean paused) {
            this.paused = paused;
        }

        protected State(Parcel in) {
            // Reads one byte, where nonzero means true, matching the 1 or 0 that writeToParcel
            // writes.
            paused = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (paused ? 1 : 0));
        }

        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
    }
}
