/*
 * Describes a chainable editor for mail items. Methods that return T, namely withCompleteListener,
 * withUndoListener and unsubscribe, keep the concrete editor type so calls can be chained. Each
 * mail action instead returns an Undoable and may throw AccessibilityException, and move needs the
 * target folder id as a long.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.UndoListener;
import ru.pelraro.mailbox.cmd.Undoable;

public interface Editor<T extends Editor<?>> extends ActionBuilder<T> {

    T unsubscribe() throws AccessibilityException;

    Undoable mark(MarkOperation operation) throws AccessibilityException;

    Undoable remove() throws AccessibilityException;

    Undoable unspam() throws AccessibilityException;

    Undoable spam() throws AccessibilityException;

    Undoable read() throws AccessibilityException;

    Undoable unread() throws AccessibilityException;

    Undoable move(long to) throws AccessibilityException;

    T withCompleteListener(CommandCompleteListener2 listener);

    T withUndoListener(UndoListener listener);

    Undoable flag() throws AccessibilityException;

    Undoable unflag() throws AccessibilityException;
}
