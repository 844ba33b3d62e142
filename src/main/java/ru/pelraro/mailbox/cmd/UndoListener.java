package ru.pelraro.mailbox.cmd;

/**
 * Hears about the undo of one {@link Undoable}.
 */
public interface UndoListener {

    /**
     * The change is done and can now be undone through the given command. The undo message is
     * the text the undoable carries; it has none of its own when null, so the listener shows its
     * own text.
     */
    void onUndoAvailable(Undoable command, String undoMessage);

    /**
     * The undo is over: it was done, cancelled or replaced by a newer one.
     */
    void onFinished();
}
