package ru.pelraro.mailbox.cmd;

/**
 * A change made by an editor that can be taken back while its undo is open. Listeners hear when
 * the undo becomes available and when it is over; cancelling closes it without undoing.
 */
public interface Undoable extends Cancelable {

    void addListener(UndoListener listener);

    void removeListener(UndoListener listener);

    /**
     * Restores the state saved before the change and closes the undo.
     */
    void undo();
}
