package ru.pelraro.mailbox.cmd;

/**
 * Keeps the one undoable change of the data manager: registering a new one closes the undo of
 * the one before, as a new undo delay also ends the previous delay.
 */
public class UndoController {

    private Undoable mCurrent;

    public void register(Undoable undoable) {
        Undoable previous;
        synchronized (this) {
            previous = mCurrent;
            mCurrent = undoable;
        }
        if (previous != null && previous != undoable) {
            previous.cancel();
        }
    }
}
